/*
 * Draws and drives a two-handle range selector whose start and end are track pixels, kept so that
 * 0 ≤ start ≤ end ≤ track width. A touch that lands on a handle grabs it, and each move goes
 * through the matching setter, which clamps the value. The listener hears every change and the
 * release. Measuring takes the view's width from the track width, so setBodyWidth or setSelection
 * should run before layout.
 */
package com.daltero.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.daltero.dratelor.R;

/**
 * The range selector laid over the frame strip: a body as wide as the track, with a handle on
 * each side of the selection. Positions are pixels of the body, from 0 to the body width.
 */
public class FrameSelectorView extends View {

    public interface OnFrameSelectListener {
        /** While a handle is dragged. */
        void onFrameChanged(int startPx, int endPx);

        /** When the handle is let go. */
        void onFrameReleased(int startPx, int endPx);
    }

    private static final int NONE = 0, LEFT = 1, RIGHT = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int handleWidth;
    private int bodyWidth;
    private int start;
    private int end;
    /**
     * Which handle the current gesture moves; NONE outside a drag, so moves and releases of other
     * touches are ignored.
     */
    private int dragging = NONE;
    private OnFrameSelectListener listener;

    public FrameSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleWidth = getResources().getDimensionPixelSize(R.dimen.cutter_left_width);
    }

    public void setOnFrameSelectListener(OnFrameSelectListener listener) {
        this.listener = listener;
    }

    /** Sets the track width and selects all of it. */
    public void setBodyWidth(int bodyWidth) {
        this.bodyWidth = Math.max(0, bodyWidth);
        start = 0;
        end = this.bodyWidth;
        requestLayout();
        invalidate();
    }

    public void setStartPosition(int px) {
        // Keeps start within 0..end, so the left handle cannot pass the right one; e.g. end 120
        // and px 150 give 120.
        start = Math.max(0, Math.min(px, end));
        invalidate();
    }

    public void setEndPosition(int px) {
        // Keeps end within start..track width, so e.g. start 40 and px -5 give 40.
        end = Math.max(start, Math.min(px, bodyWidth));
        invalidate();
    }

    /** Selects length pixels from start on a track of total pixels, moved back to fit at the end. */
    public void setSelection(int start, int length, int total) {
        bodyWidth = Math.max(0, total);
        int len = Math.max(0, Math.min(length, bodyWidth));
        // Length is capped to the track first, then start is pulled back so the selection fits:
        // total 300, length 100 and start 250 give start 200 and end 300.
        this.start = Math.max(0, Math.min(start, bodyWidth - len));
        end = this.start + len;
        requestLayout();
        invalidate();
    }

    public int getBodyLeft() {
        return start;
    }

    public int getBodyRight() {
        return end;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is 56 dp unless the parent's spec overrides it, while the width ignores its spec
        // and is always the track plus both handles.
        int height = resolveSize(Math.round(56 * getResources().getDisplayMetrics().density), heightMeasureSpec);
        setMeasuredDimension(bodyWidth + 2 * handleWidth, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        float line = 2 * getResources().getDisplayMetrics().density;
        // the parts of the track outside the selection are dimmed
        paint.setColor(0x99000000);
        canvas.drawRect(handleWidth, 0, handleWidth + start, h, paint);
        canvas.drawRect(handleWidth + end, 0, handleWidth + bodyWidth, h, paint);
        paint.setColor(getResources().getColor(R.color.editOringeColor));
        canvas.drawRect(start, 0, start + handleWidth, h, paint);
        canvas.drawRect(handleWidth + end, 0, 2 * handleWidth + end, h, paint);
        canvas.drawRect(handleWidth + start, 0, handleWidth + end, line, paint);
        canvas.drawRect(handleWidth + start, h - line, handleWidth + end, h, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(start + handleWidth / 2f - line / 2, h / 3f, start + handleWidth / 2f + line / 2, h * 2 / 3f, paint);
        canvas.drawRect(handleWidth + end + handleWidth / 2f - line / 2, h / 3f,
                handleWidth + end + handleWidth / 2f + line / 2, h * 2 / 3f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A handle's hit area is the handle plus one handle width on its outer side.
                // Returning false on a miss lets the touch go to the views below.
                if (x >= start - handleWidth && x <= start + handleWidth) {
                    dragging = LEFT;
                } else if (x >= handleWidth + end && x <= end + 3 * handleWidth) {
                    dragging = RIGHT;
                } else {
                    return false;
                }
                // Stops parents from intercepting the rest of the gesture once a handle is
                // grabbed.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == LEFT) {
                    // Puts the left handle's centre, at start + handleWidth/2, under the finger.
                    setStartPosition(Math.round(x - handleWidth / 2f));
                } else if (dragging == RIGHT) {
                    // The right handle's centre is at end + 1.5·handleWidth, so with handleWidth
                    // 20 a finger at x 130 sets end to 100 before clamping.
                    setEndPosition(Math.round(x - handleWidth * 1.5f));
                }
                if (dragging != NONE && listener != null) listener.onFrameChanged(start, end);
                return dragging != NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clears the drag before the callback, and reports a release only if a handle was
                // actually held.
                boolean wasDragging = dragging != NONE;
                dragging = NONE;
                if (wasDragging && listener != null) listener.onFrameReleased(start, end);
                return wasDragging;
            default:
                return dragging != NONE;
        }
    }
}
