/*
 * Shows a one-button alert with a fixed title over the given Activity, skips destroyed Activities,
 * and logs any failure instead of throwing it.
 */
package app.dratelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

public class DialogUtil {

    public static void showMessage(Activity context, String msg) {
        try {
            if (!context.isDestroyed()) {
                new AlertDialog.Builder(context).setTitle("提示").setMessage(msg)
                        .setPositiveButton("确定", (dialog, which) -> dialog.dismiss())
                        .show();
            }
        } catch (Exception e) {
            // A null context also ends up here, because the NullPointerException from isDestroyed
            // is caught.
            Log.e("DemoUtil", "Exception", e);
        }
    }

}
