package app.dratelor;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;

final class AppOpsHelper {

    /**
     * Whether the app op is allowed for this app. The op is AppOpsManager's hidden int constant of
     * that name, or the given code where the constant can't be read.
     */
    static boolean isOpAllowed(Context context, String opName, int opCode) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            int op = opCode;
            try {
                op = AppOpsManager.class.getField(opName).getInt(null);
            } catch (Exception ignored) {
            }
            Object mode = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class)
                    .invoke(manager, op, Process.myUid(), context.getPackageName());
            return mode instanceof Integer && (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The app's "package:" Uri, as settings screens take it.
     */
    static Uri packageUri(Context context) {
        return Uri.parse("package:" + context.getPackageName());
    }

    static boolean canHandleIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
