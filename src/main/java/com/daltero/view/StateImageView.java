/*
 * Shows a different background image for the pressed, disabled and normal states by filling a
 * StateListDrawable and installing it as the view's background. The constructor reuses an existing
 * StateListDrawable background or makes a new one, then reads the three drawables and a fade
 * duration from XML attributes. It feeds them through setStateDrawables and then
 * setAnimationDuration. Both methods share the stateDrawable field, so the duration must be
 * applied again whenever setStateDrawables replaces the list.
 */
package com.daltero.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.IntRange;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.daltero.dratelor.R;

public class StateImageView extends AppCompatImageView {
    private int duration = 0;
    private StateListDrawable stateDrawable;
    private Drawable normalDrawable;
    private Drawable pressedDrawable;
    private Drawable disabledDrawable;
    private boolean statesAdded;
    // 0: pressed, 1: focused, 2: normal (enabled), 3: disabled
    private int[][] stateSets = new int[4][];

    public StateImageView(Context context) {
        this(context, null);
    }

    public StateImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Entries 0 and 1 both receive the pressed drawable, so a focused, enabled view also shows
        // the pressed image.
        stateSets[0] = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
        stateSets[1] = new int[]{android.R.attr.state_enabled, android.R.attr.state_focused};
        // The minus sign makes this entry match only when state_enabled is absent, that is, on a
        // disabled view.
        stateSets[3] = new int[]{-android.R.attr.state_enabled};
        stateSets[2] = new int[]{android.R.attr.state_enabled};

        Drawable drawable = getBackground();
        // When the XML background is already a StateListDrawable, the first call appends its
        // entries after that drawable's own, so under first-match order the existing entries keep
        // priority.
        if (drawable != null && (drawable instanceof StateListDrawable)) {
            stateDrawable = (StateListDrawable) drawable;
        } else {
            stateDrawable = new StateListDrawable();
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.StateImageView);
        normalDrawable = a.getDrawable(1);
        pressedDrawable = a.getDrawable(2);
        disabledDrawable = a.getDrawable(3);
        // This first call does not rebuild the list because statesAdded is still false, which is
        // why the duration read next is applied afterwards by setAnimationDuration.
        setStateDrawables(normalDrawable, pressedDrawable, disabledDrawable);
        duration = a.getInteger(0, duration);
        setAnimationDuration(duration);
        a.recycle();
    }

    /**
     * 设置不同状态显示的图片
     *
     * @param normal   正常状态下显示的图片
     * @param pressed  按下状态下显示的图片
     * @param disabled 不可用状态下显示的图片
     */
    public void setStateDrawables(Drawable normal, Drawable pressed, Drawable disabled) {
        normalDrawable = normal;
        pressedDrawable = pressed;
        disabledDrawable = disabled;
        // StateListDrawable picks the first matching entry in insertion order. Pressed must go in
        // before normal, because the plain enabled entry would also match a pressed view. Later
        // calls start from a fresh list so that earlier entries do not keep matching first.
        if (statesAdded) {
            stateDrawable = new StateListDrawable();
            setAnimationDuration(duration);
        }
        statesAdded = true;
        // A null drawable adds no entry for its state. For example, setStateDrawables(n, null,
        // null) adds only the enabled entry, so a pressed, enabled view also shows n.
        if (pressedDrawable != null) {
            stateDrawable.addState(stateSets[0], pressedDrawable);
            stateDrawable.addState(stateSets[1], pressedDrawable);
        }
        if (disabledDrawable != null) {
            stateDrawable.addState(stateSets[3], disabledDrawable);
        }
        if (normalDrawable != null) {
            stateDrawable.addState(stateSets[2], normalDrawable);
        }
        setBackgroundDrawable(stateDrawable);
    }

    /**
     * Applies the same value, in milliseconds, to both the fade-in of the new state image and the
     * fade-out of the old one, and 0 switches without fading. The field keeps the value so a
     * rebuilt list can get it again.
     */
    public void setAnimationDuration(@IntRange(from = 0) int duration) {
        this.duration = duration;
        stateDrawable.setEnterFadeDuration(this.duration);
        stateDrawable.setExitFadeDuration(this.duration);
    }
}
