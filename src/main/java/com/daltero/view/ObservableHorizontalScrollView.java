/*
 * Passes every scroll change to one listener together with the dragScroll flag. A DOWN or MOVE
 * touch sets the flag and only setDragScroll clears it. So later scrolls, such as a fling after
 * the finger lifts, still report true until code clears the flag.
 */
package com.daltero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports every scroll to its listener, telling whether the user's
 * finger drives it: a touch sets that state, setDragScroll clears or sets it from code.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldX, int oldY,
                             boolean isUserScrolling);
    }

    private OnScrollChangedListener onScrollListener;
    /**
     * False until the first touch or a call to setDragScroll(true).
     */
    private boolean dragScroll;

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollChangedListener listener) {
        onScrollListener = listener;
    }

    public void setDragScroll(boolean dragScroll) {
        this.dragScroll = dragScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN || ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            dragScroll = true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The listener is optional; with none set, scrolling behaves as in the base class.
        super.onScrollChanged(x, y, oldX, oldY);
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(this, x, y, oldX, oldY, dragScroll);
        }
    }
}
