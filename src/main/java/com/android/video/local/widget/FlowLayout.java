/*
 * Lays children out left to right and starts a new row whenever the next child would overflow the
 * width inside the padding. onMeasure and onLayout walk the visible children in the same order
 * with the same wrap rule, so the measured height matches the rows that are later placed; GONE
 * children are skipped in both passes. The spacing set through setSpacing is shared by both
 * passes. The layout-params overrides make every child carry MarginLayoutParams, so both passes
 * can cast and read margins.
 */
package com.android.video.local.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
    /**
     * Gaps in pixels between rows and between neighbours in a row; both start at 0 and change only
     * through setSpacing.
     */
    private int verticalSpacing = 0;
    private int horizontalSpacing = 0;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes dp values and stores rounded pixels: at density 1.5, a spacing of 5 gives (int)(0.5 +
     * 7.5) = 8. It then asks for a new layout so both passes use the new gaps.
     */
    public void setSpacing(int horizontalSpacing, int verticalSpacing) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        this.horizontalSpacing = (int) (.5f + scale * horizontalSpacing);
        this.verticalSpacing = (int) (.5f + scale * verticalSpacing);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        int lineHeight = 0;
        int lineWidth = 0;
        int measuredHeight = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin; //子view占据的宽度
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;//子view占据的高度
            // Wraps when the child plus one gap no longer fits, but never on an empty row, so a
            // child wider than the whole row still gets a row of its own. With width 300, spacing
            // 10 and three 120-wide children: 120 fits, then 120+10+120=250 fits, then
            // 250+10+120=380 wraps.
            if (childWidth + lineWidth + horizontalSpacing > width && lineWidth > 0) {//换行
                // The finished row's tallest child and one vertical gap are committed here; the
                // row still in progress is added after the loop.
                measuredHeight += lineHeight + verticalSpacing;
                lineHeight = childHeight;
                lineWidth = childWidth;
            } else {//不换行
                lineWidth += childWidth + (lineWidth > 0 ? horizontalSpacing : 0);
                lineHeight = Math.max(lineHeight, childHeight);
            }
        }

        int height = measuredHeight + lineHeight;
        int specHeight = MeasureSpec.getMode(heightMeasureSpec);
        // EXACTLY takes the parent's height, AT_MOST caps the content height, and any other mode
        // keeps the content height; the width always takes the spec size.
        if (specHeight == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (specHeight == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

        int lineHeight = 0;
        int xPos = getPaddingLeft();
        int yPos = getPaddingTop();
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int childRight = params.leftMargin + childWidth + params.rightMargin;
            int childBottom = params.topMargin + childHeight + params.bottomMargin;

            // Same rule as in onMeasure: xPos already includes the gap after the previous child,
            // so xPos + childRight equals the row width so far plus one gap plus this child.
            if ((xPos + childRight) > (getPaddingLeft() + width) && xPos > getPaddingLeft()) {
                xPos = getPaddingLeft();
                yPos += lineHeight + verticalSpacing;
                lineHeight = 0;
            }
            int childLeft = xPos + params.leftMargin;
            int childTop = yPos + params.topMargin;

            child.layout(childLeft, childTop, childWidth + childLeft, childHeight + childTop);
            xPos += childRight + horizontalSpacing;
            // Row height includes vertical margins, matching the childHeight used when measuring.
            lineHeight = Math.max(lineHeight, childBottom);
        }
    }


    /**
     * These overrides keep every child's params a MarginLayoutParams, which the casts in both
     * passes rely on.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
