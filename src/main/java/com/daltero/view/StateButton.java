package com.daltero.view;

import android.content.Context;
import android.content.res.TypedArray;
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

    public StateButton(Context context) {
        this(context, null);
    }

    public StateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StateButton);
        int normal = a.getColor(R.styleable.StateButton_sb_normal_color,
                getResources().getColor(R.color.editOringeColor));
        int pressed = a.getColor(R.styleable.StateButton_sb_pressed_color, 0xFFB35F00);
        int unable = a.getColor(R.styleable.StateButton_sb_unable_color, 0xFF9E9E9E);
        float radius = a.getDimension(R.styleable.StateButton_sb_radius,
                4 * getResources().getDisplayMetrics().density);
        a.recycle();

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{-android.R.attr.state_enabled}, shape(unable, radius));
        background.addState(new int[]{android.R.attr.state_pressed}, shape(pressed, radius));
        background.addState(new int[]{}, shape(normal, radius));
        setBackground(background);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        int padding = Math.round(10 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setClickable(true);
    }

    private static GradientDrawable shape(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
