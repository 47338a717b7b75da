// Stand-in for the maker's SDK tip dialog (com.nil.sdk.ui.aid.MyTipDialog): an AlertDialog that calls back.
package com.nil.sdk.ui.aid;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

public class MyTipDialog {

    /** What a dialog's buttons call: sure for the positive one (with the input, if any), neutral, cancel. */
    public interface DialogMethod {
        void sure();

        default void sure(Object obj) {
        }

        default void neutral() {
        }

        default void cancel() {
        }
    }

    public static AlertDialog popDialog(Activity activity, String title, String msg, String okText) {
        return popDialog(activity, title, msg, okText, null, null, null, 0, true, true);
    }

    /** Buttons whose text is null are left out; a textSize of 0 keeps the message's own size. */
    public static AlertDialog popDialog(Activity activity, String title, String msg, String sureText, String neutralText,
                                        String cancelText, final DialogMethod dm, float textSize,
                                        boolean cancelable, boolean cancelOnTouchOutside) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(cancelable);
        if (sureText != null) b.setPositiveButton(sureText, (d, w) -> { if (dm != null) dm.sure(); });
        if (neutralText != null) b.setNeutralButton(neutralText, (d, w) -> { if (dm != null) dm.neutral(); });
        if (cancelText != null) b.setNegativeButton(cancelText, (d, w) -> { if (dm != null) dm.cancel(); });
        AlertDialog dialog = b.create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.show();
        TextView message = dialog.findViewById(android.R.id.message);
        if (textSize > 0 && message != null) message.setTextSize(textSize);
        return dialog;
    }
}
