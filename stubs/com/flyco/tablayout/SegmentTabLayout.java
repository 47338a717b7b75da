// Stand-in for FlycoTabLayout's SegmentTabLayout (not served by any registry): a segmented bar of text tabs with a sliding indicator.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.OnTabSelectListener;

public class SegmentTabLayout extends FrameLayout {

    // Read at every draw, so a value written from outside shows at the next invalidate().
    private int mBarColor = Color.TRANSPARENT;
    private int mIndicatorColor = 0xFF222831;
    private int mTextSelectColor = Color.WHITE;
    private int mTextUnselectColor = 0xFF222831;

    private final LinearLayout mTabs;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mDp;
    private int mCurrentTab;
    private OnTabSelectListener mListener;

    public SegmentTabLayout(Context context, AttributeSet attrs) {
        // The AttributeSet goes only to FrameLayout, so colour and indicator attributes set in the
        // layout have no effect here, while FlycoTabLayout reads them; the selected tab also jumps
        // instead of sliding.
        super(context, attrs);
        setWillNotDraw(false);
        mDp = context.getResources().getDisplayMetrics().density;
        mTabs = new LinearLayout(context);
        addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTabData(String[] titles) {
        // An empty array just leaves no tabs and resets the current tab to 0, while FlycoTabLayout
        // throws IllegalStateException for null or empty titles.
        mTabs.removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setMaxLines(1);
            tab.setPadding((int) (12 * mDp), (int) (6 * mDp), (int) (12 * mDp), (int) (6 * mDp));
            tab.setOnClickListener(v -> {
                if (mCurrentTab != position) {
                    setCurrentTab(position);
                    if (mListener != null) mListener.onTabSelect(position);
                } else if (mListener != null) {
                    mListener.onTabReselect(position);
                }
            });
            mTabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        mCurrentTab = Math.max(0, Math.min(mCurrentTab, titles.length - 1));
        invalidate();
    }

    public void setCurrentTab(int currentTab) {
        mCurrentTab = currentTab;
        invalidate();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = 4 * mDp;
        float stroke = mDp;
        mRect.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mBarColor);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(mIndicatorColor);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        int count = mTabs.getChildCount();
        for (int i = 0; i < count; i++) {
            TextView tab = (TextView) mTabs.getChildAt(i);
            tab.setTextColor(i == mCurrentTab ? mTextSelectColor : mTextUnselectColor);
            if (i == mCurrentTab) {
                mRect.set(tab.getLeft(), 0, tab.getRight(), getHeight());
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(mRect, radius, radius, mPaint);
            }
        }
    }
}
