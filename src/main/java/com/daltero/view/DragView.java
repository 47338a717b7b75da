package com.daltero.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer over the preview that holds movable, resizable boxes (MoveLayout): a watermark or
 * crop area, a picture, a text or a sticker. Positions are pixels of this view.
 */
public class DragView extends RelativeLayout {

    private final List<MoveLayout> mMoveLayoutList = new ArrayList<>();

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<MoveLayout> getmMoveLayoutList() {
        return mMoveLayoutList;
    }

    /** Replaces every box with one box showing the layout. */
    public void setDragLayout(int layoutRes, int left, int top, int right, int bottom,
                              boolean fixedSize, boolean fixedPosition) {
        removeAllViews();
        mMoveLayoutList.clear();
        addDragLayout(layoutRes, left, top, right, bottom, fixedSize, fixedPosition);
    }

    public void addDragLayout(int layoutRes, int left, int top, int right, int bottom,
                              boolean fixedSize, boolean fixedPosition) {
        View content = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        addDragView(content, left, top, right, bottom, fixedSize, fixedPosition, false);
    }

    /** Wraps the view in a new box at the given rectangle. */
    public void addDragView(View view, int left, int top, int right, int bottom,
                            boolean fixedSize, boolean fixedPosition, boolean keepRatio) {
        MoveLayout moveLayout = new MoveLayout(getContext(), fixedSize, fixedPosition, keepRatio);
        moveLayout.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutParams lp = new LayoutParams(right - left, bottom - top);
        lp.setMargins(left, top, 0, 0);
        addView(moveLayout, lp);
        mMoveLayoutList.add(moveLayout);
    }

    /** Shows the picture at path in every box. */
    public void setBG(String path) {
        for (MoveLayout moveLayout : mMoveLayoutList) {
            Drawable picture = Drawable.createFromPath(path);
            moveLayout.getChildAt(0).setBackground(picture);
        }
    }
}
