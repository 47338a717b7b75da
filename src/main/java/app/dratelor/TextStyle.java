/*
 * Immutable bundle of text color, shadow color, shadow offset, shadow radius and typeface, with a
 * shared DEFAULT of white text and a black shadow.
 */
package app.dratelor;

import android.graphics.Color;
import android.graphics.Typeface;

public final class TextStyle {
    /**
     * DEFAULT uses zero offsets, a shadow radius of -1 and a null typeface, so code that reads it
     * must accept a missing typeface.
     */
    public static final TextStyle DEFAULT = new TextStyle(Color.WHITE, Color.BLACK, 0, 0, -1, null);
    public final int textColor;
    public final int shadowColor;
    public final int shadowDx;
    public final int shadowDy;
    public final int shadowRadius;
    public final Typeface typeface;

    public TextStyle(int textColor, int shadowColor, int shadowDx, int shadowDy, int shadowRadius, Typeface typeface) {
        this.textColor = textColor;
        this.shadowColor = shadowColor;
        this.shadowDx = shadowDx;
        this.shadowDy = shadowDy;
        this.shadowRadius = shadowRadius;
        this.typeface = typeface;
    }
}
