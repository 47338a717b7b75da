// Stand-in for SmartRefreshLayout (not served): only its layout params, whose one field a wrapped refresh view hands to the layout.
package com.scwang.smartrefresh.layout;

import android.view.ViewGroup;

public class SmartRefreshLayout {

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int 更瀆螺谁礲磱雍鐐摟麃膐;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
