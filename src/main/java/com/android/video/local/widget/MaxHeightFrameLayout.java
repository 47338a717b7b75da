/*
 * Frame layout whose height is capped by shrinking the height spec before the normal frame
 * measurement runs.
 */
package com.android.video.local.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaxHeightFrameLayout extends FrameLayout {
    /**
     * Cap in pixels, used as given; zero or negative, like the default -1, means no cap.
     */
    private int maxHeight = -1;
    public MaxHeightFrameLayout(Context context) {
        super(context);
    }

    public MaxHeightFrameLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size is lowered and the mode is kept: an AT_MOST 1000 spec with a cap of 400
        // becomes AT_MOST 400.
        if (maxHeight>0 && MeasureSpec.getSize(heightMeasureSpec)>maxHeight){
            heightMeasureSpec= MeasureSpec.makeMeasureSpec(maxHeight,MeasureSpec.getMode(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
