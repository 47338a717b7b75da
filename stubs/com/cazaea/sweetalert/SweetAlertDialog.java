// Stand-in for SweetAlertDialog, cazaea fork (not served by any registry): an alert dialog with a type mark, title, content and two buttons.
package com.cazaea.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SweetAlertDialog extends Dialog {

    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int PROGRESS_TYPE = 5;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    private final View mMark;
    private final ProgressBar mProgress;
    private final TextView mTitle;
    private final TextView mContent;
    private final Button mConfirm;
    private final Button mCancel;
    private OnSweetClickListener mConfirmListener;
    private OnSweetClickListener mCancelListener;

    /**
     * The alert type only picks a colour for a plain round mark here, while SweetAlertDialog
     * itself draws animated error, success and warning icons and a progress wheel.
     */
    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int dp = Math.round(context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(24 * dp, 20 * dp, 24 * dp, 20 * dp);
        root.setBackgroundColor(Color.WHITE);
        root.setMinimumWidth(280 * dp);
        mMark = new View(context);
        root.addView(mMark, new LinearLayout.LayoutParams(48 * dp, 48 * dp));
        mProgress = new ProgressBar(context);
        root.addView(mProgress, new LinearLayout.LayoutParams(48 * dp, 48 * dp));
        mTitle = new TextView(context);
        mTitle.setTextSize(19);
        mTitle.setTextColor(0xFF575757);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setPadding(0, 12 * dp, 0, 0);
        mTitle.setVisibility(View.GONE);
        root.addView(mTitle);
        mContent = new TextView(context);
        mContent.setTextSize(14);
        mContent.setTextColor(0xFF797979);
        mContent.setGravity(Gravity.CENTER);
        mContent.setPadding(0, 8 * dp, 0, 0);
        mContent.setVisibility(View.GONE);
        root.addView(mContent);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, 16 * dp, 0, 0);
        root.addView(buttons);
        mCancel = button(context, buttons, android.R.string.cancel, 0xFF9E9E9E, dp);
        mCancel.setVisibility(View.GONE);
        mConfirm = button(context, buttons, android.R.string.ok, 0xFF3F8CD6, dp);
        mCancel.setOnClickListener(v -> {
            if (mCancelListener != null) mCancelListener.onClick(this);
            else dismissWithAnimation();
        });
        mConfirm.setOnClickListener(v -> {
            if (mConfirmListener != null) mConfirmListener.onClick(this);
            else dismissWithAnimation();
        });
        setContentView(root);
        changeAlertType(alertType);
    }

    private static Button button(Context context, LinearLayout parent, int text, int color, int dp) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 40 * dp);
        lp.setMargins(6 * dp, 0, 6 * dp, 0);
        parent.addView(button, lp);
        return button;
    }

    /** The mark's colour tells the type (red error, green success, orange warning); progress shows a spinner and no confirm button. */
    public void changeAlertType(int alertType) {
        int color = alertType == ERROR_TYPE ? 0xFFF27474 : alertType == SUCCESS_TYPE ? 0xFFA5DC86
                : alertType == WARNING_TYPE ? 0xFFF8BB86 : 0;
        GradientDrawable mark = new GradientDrawable();
        mark.setShape(GradientDrawable.OVAL);
        mark.setColor(color);
        mMark.setBackground(mark);
        mMark.setVisibility(color == 0 ? View.GONE : View.VISIBLE);
        mProgress.setVisibility(alertType == PROGRESS_TYPE ? View.VISIBLE : View.GONE);
        mConfirm.setVisibility(alertType == PROGRESS_TYPE ? View.GONE : View.VISIBLE);
    }

    public SweetAlertDialog setTitleText(String text) {
        mTitle.setText(text);
        mTitle.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        mContent.setText(text);
        mContent.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    /** A cancel text shows the cancel button. */
    public SweetAlertDialog setCancelText(String text) {
        if (text != null) {
            mCancel.setText(text);
            mCancel.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        if (text != null) mConfirm.setText(text);
        return this;
    }

    /** Without a listener the button dismisses the dialog. */
    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        mConfirmListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        mCancelListener = listener;
        return this;
    }

    /**
     * Dismisses at once, while SweetAlertDialog itself first plays its closing animation and
     * dismisses when that animation ends.
     */
    public void dismissWithAnimation() {
        dismiss();
    }
}
