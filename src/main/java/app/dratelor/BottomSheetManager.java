/*
 * Holds a weak reference to a context, a CastManager built from it and an optional bottom-sheet
 * dialog. dismissDialog closes and drops the dialog. release calls dismissDialog first, then
 * releases the controller and clears the context and marker references.
 */
package app.dratelor;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;

import java.lang.ref.WeakReference;

public class BottomSheetManager {

    public interface DialogMarker {}

    /**
     * Weak reference, so this object does not keep the context alive.
     */
    private WeakReference<Context> contextRef;
    private CastManager controller;
    private BottomSheetDialog dialog;
    private DialogMarker dialogMarker;

    private boolean pending = false;

    private boolean cancelled = false;

    public BottomSheetManager(Context context) {
        contextRef = new WeakReference<>(context);
        controller = new CastManager(context);
    }

    /**
     * 安全关闭对话框：忽略关闭时抛出的异常
     */
    public void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
                // 关闭失败时忽略
            }
            // Cleared even when dismiss threw, so later calls skip the dismiss.
            dialog = null;
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        dismissDialog();
        if (controller != null) {
            controller.release();
            controller = null;
        }
        contextRef = null;
        dialogMarker = null;
    }

}
