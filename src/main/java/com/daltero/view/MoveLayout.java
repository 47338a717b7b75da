/*
 * Wraps one child in a box that a touch either drags or resizes, chosen when the finger goes down.
 * Near the lower right corner it resizes unless fixedSize; elsewhere it moves unless
 * fixedPosition. Both changes are written into the box's margins and size, clamped to keep it
 * inside its parent.
 */
package com.daltero.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * One box of a DragView: dragged by a finger inside it, resized from its lower right corner, kept
 * inside its parent.
 */
public class MoveLayout extends RelativeLayout {

    private final boolean fixedSize;
    private final boolean fixedPosition;
    private final boolean keepRatio;
    private final Paint paint = new Paint();
    private final float density;
    private boolean resizing;
    /**
     * Raw screen coordinates of the last event, so deltas stay correct while the box moves under
     * the finger.
     */
    private float lastX, lastY;

    public MoveLayout(Context context, boolean fixedSize, boolean fixedPosition, boolean keepRatio) {
        super(context);
        this.fixedSize = fixedSize;
        this.fixedPosition = fixedPosition;
        this.keepRatio = keepRatio;
        density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.WHITE);
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the border and corner marker stay on top of the content.
        canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
        float corner = 12 * density;
        canvas.drawRect(getWidth() - corner, getHeight() - corner, getWidth() - 1, getHeight() - 1, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float corner = 24 * density;
                // The grab zone is 24 dp square, twice the marker drawn in dispatchDraw.
                resizing = !fixedSize && event.getX() > getWidth() - corner && event.getY() > getHeight() - corner;
                // Returning false passes a fixed box's touch on; otherwise consuming DOWN keeps
                // the rest of the gesture here.
                if (!resizing && fixedPosition) return false;
                lastX = event.getRawX();
                lastY = event.getRawY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = Math.round(event.getRawX() - lastX);
                int dy = Math.round(event.getRawY() - lastY);
                lastX = event.getRawX();
                lastY = event.getRawY();
                if (resizing) resize(dx, dy);
                else move(dx, dy);
                return true;
            default:
                return true;
        }
    }

    private void move(int dx, int dy) {
        View parent = (View) getParent();
        LayoutParams lp = (LayoutParams) getLayoutParams();
        // Clamps to 0..parent size minus box size; a box larger than its parent gets margin 0.
        lp.leftMargin = Math.max(0, Math.min(getLeft() + dx, parent.getWidth() - getWidth()));
        lp.topMargin = Math.max(0, Math.min(getTop() + dy, parent.getHeight() - getHeight()));
        setLayoutParams(lp);
    }

    private void resize(int dx, int dy) {
        View parent = (View) getParent();
        int min = Math.round(24 * density);
        LayoutParams lp = (LayoutParams) getLayoutParams();
        int width = Math.max(min, Math.min(getWidth() + dx, parent.getWidth() - getLeft()));
        // With keepRatio the height keeps the old proportion, so a 200×100 box widened to 240
        // becomes 240×120.
        int height = keepRatio ? width * getHeight() / Math.max(1, getWidth())
                : Math.max(min, Math.min(getHeight() + dy, parent.getHeight() - getTop()));
        // If that height overruns the parent's bottom, the height is cut to the room left and the
        // width is recomputed from the old ratio.
        if (keepRatio && height > parent.getHeight() - getTop()) {
            height = parent.getHeight() - getTop();
            width = height * getWidth() / Math.max(1, getHeight());
        }
        // Margins come from the current position so the top left corner stays put while the size
        // changes.
        lp.leftMargin = getLeft();
        lp.topMargin = getTop();
        lp.width = width;
        lp.height = height;
        setLayoutParams(lp);
    }
}
