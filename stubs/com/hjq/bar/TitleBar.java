// Stand-in for hjq TitleBar (not served by any registry): a bar with a left button, a centred title and a right button.
package com.hjq.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daltero.dratelor.R;

/** Layout attributes: app:title, app:leftTitle (default "返回"), app:rightTitle (the right button shows only with a text). */
public class TitleBar extends FrameLayout {

    private final TextView mLeft;
    private final TextView mTitle;
    private final TextView mRight;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(Math.round(48 * context.getResources().getDisplayMetrics().density));
        // Only the three text attributes are read, so icon and colour attributes that hjq TitleBar
        // takes from the layout are ignored here.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
        String left = a.getString(R.styleable.TitleBar_leftTitle);
        mLeft = text(left == null ? "返回" : left, Gravity.START | Gravity.CENTER_VERTICAL);
        mTitle = text(a.getString(R.styleable.TitleBar_title), Gravity.CENTER);
        mTitle.setTextSize(18);
        mRight = text(a.getString(R.styleable.TitleBar_rightTitle), Gravity.END | Gravity.CENTER_VERTICAL);
        a.recycle();
    }

    private TextView text(String text, int gravity) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(15);
        view.setGravity(Gravity.CENTER);
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, 0, pad, 0);
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity));
        return view;
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
        mTitle.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
    }

    public void setOnTitleBarListener(final OnTitleBarListener listener) {
        // A null listener throws NullPointerException on the first click here, while hjq TitleBar
        // ignores clicks when no listener is set.
        mLeft.setOnClickListener(v -> listener.onLeftClick(v));
        mTitle.setOnClickListener(v -> listener.onTitleClick(v));
        mRight.setOnClickListener(v -> listener.onRightClick(v));
    }
}
