/*
 * Mutable holder of style settings whose fields are package-private, with public getters only for
 * count, height, offset and width. Width and offset start at 0, index at -1 and colors at null,
 * and children is a final list that starts empty.
 */
package app.dratelor;

import android.support.annotation.ColorInt;

import java.util.ArrayList;
import java.util.List;

public class StyleAttributes {
    ThemeColors style;
    boolean enabled;
    int gravity;
    int padding;
    int width = 0;
    int height;
    int offset = 0;
    int count;
    @ColorInt
    int color;
    int radius;
    @ColorInt
    int[] colors = null;
    final List<ThemeColors> children = new ArrayList();
    int index = -1;

    public int getCount() {
        return count;
    }

    public int getHeight() {
        return height;
    }

    public int getOffset() {
        return offset;
    }

    public int getWidth() {
        return width;
    }
}
