/*
 * Builds its look in code: three rounded shapes of 4 dp radius in a state list, white centred text
 * and 10 dp side padding.
 */
package com.daltero.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.daltero.dratelor.R;

/**
 * A rounded text button whose background colour follows its state: normal, pressed, unable.
 */
public class StateButton extends AppCompatTextView {

    public StateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float radius = 4 * getResources().getDisplayMetrics().density;
        StateListDrawable background = new StateListDrawable();
        // A state list uses the first entry that matches, so the disabled grey comes first and
        // wins even while pressed.
        background.addState(new int[]{-android.R.attr.state_enabled}, shape(0xFF9E9E9E, radius));
        background.addState(new int[]{android.R.attr.state_pressed}, shape(0xFFB35F00, radius));
        // The empty state set matches every state, so it must stay last as the fallback.
        background.addState(new int[]{}, shape(getResources().getColor(R.color.editOringeColor), radius));
        setBackground(background);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        int padding = Math.round(10 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        // Being clickable lets the view take the pressed state that the pressed entry needs.
        setClickable(true);
    }

    private static GradientDrawable shape(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
