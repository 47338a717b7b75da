/*
 * Text view that adds no behaviour of its own over AppCompatTextView: the setText override only
 * calls the parent, and setAdaptiveText passes a String to the standard setText.
 */
package com.android.video.aid;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

public class SDAdaptiveTextView extends AppCompatTextView {

    public SDAdaptiveTextView(Context context) {
        super(context);
    }

    public SDAdaptiveTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SDAdaptiveTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
    }

    /**
     * Goes through setText(CharSequence), which reaches the override above with the view's current
     * buffer type.
     */
    public void setAdaptiveText(String text) {
        setText(text);
    }
}
