/*
 * Each method returns an Intent for one maker's screen for the draw-over-apps permission. Two of
 * them target a security center's permission editor activity by class name and pass the package
 * name as an extra. Four return a security app's launch intent, which PackageManager gives as null
 * when that package is missing. appDetailsIntent is the system's generic page.
 */
package app.dratelor;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Intents of the screens where the user allows the app to draw over other apps. A maker's screen
 * is its security app, or null where that app is not installed.
 */
final class IntentFactory {

    /**
     * Opens the system app details page for the Uri that AppOpsHelper.packageUri builds.
     */
    static Intent appDetailsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, AppOpsHelper.packageUri(context));
    }

    static Intent miuiPermissionIntent(Context context) {
        return miuiEditor(context, "com.miui.permcenter.permissions.PermissionsEditorActivity");
    }

    static Intent xiaomiIntent(Context context) {
        return miuiEditor(context, "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
    }

    static Intent huaweiIntent(Context context) {
        return launchIntent(context, "com.huawei.systemmanager");
    }

    static Intent meizuIntent(Context context) {
        return launchIntent(context, "com.meizu.safe");
    }

    static Intent oppoIntent(Context context) {
        return launchIntent(context, "com.coloros.safecenter");
    }

    static Intent vivoIntent(Context context) {
        return launchIntent(context, "com.iqoo.secure");
    }

    /**
     * The explicit class name makes this intent never null, so an absent activity only shows up
     * when the intent is started.
     */
    private static Intent miuiEditor(Context context, String activity) {
        return new Intent("miui.intent.action.APP_PERM_EDITOR")
                .setClassName("com.miui.securitycenter", activity)
                .putExtra("extra_pkgname", context.getPackageName());
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
     * activity.
     */
    private static Intent launchIntent(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }
}
