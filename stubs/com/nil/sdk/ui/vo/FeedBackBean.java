// Stand-in for the maker's SDK feedback message (com.nil.sdk.ui.vo.FeedBackBean), as the feedback server sends it.
package com.nil.sdk.ui.vo;

import java.io.Serializable;
import java.util.List;

public class FeedBackBean implements Serializable {
    private int id;
    private String type;
    private String content;

    public FeedBackBean(String content) {
        this.content = content;
    }

    public int getID() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    /** The highest id in the list, 0 for none. */
    public static int getMaxID(List<FeedBackBean> list) {
        int max = 0;
        for (FeedBackBean b : list) max = Math.max(max, b.id);
        return max;
    }
}
