/*
 * Decides whether the app may draw overlays and builds an Intent that leads the user to grant that
 * permission. Both static methods branch on the platform version and keep no state. The intent
 * builder also branches on manufacturer checks, and each branch ends with the app details intent
 * as the fallback.
 */
package app.dratelor;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;

/**
 * Helper to check the overlay permission and build permission intents.
 */
final class OverlayPermissions {
    /**
     * From Marshmallow on, the platform is asked directly. From KitKat to Marshmallow,
     * AppOpsHelper is asked about the named op with its numeric code. Older versions return true
     * with no check.
     */
    static boolean hasOverlayPermission(@NonNull Context context) {
        if (SdkVersion.isAtLeastMarshmallow()) {
            return Settings.canDrawOverlays(context);
        } else if (SdkVersion.isAtLeastKitKat()) {
            return AppOpsHelper
                    .isOpAllowed(context, "OP_SYSTEM_ALERT_WINDOW", 24);
        } else {
            return true;
        }
    }

    static Intent buildOverlayPermissionIntent(@NonNull Context context) {
        if (SdkVersion.isAtLeastMarshmallow()) {
            if (SdkVersion.isAtLeastNougat() &&
                    DeviceChecks.isXiaomi() && DeviceChecks.hasPermissionEditor()) {
                // Xiaomi starts permission editor
                return SubIntentUtils.attachSubIntent(IntentFactory.miuiPermissionIntent(context),
                        IntentFactory.appDetailsIntent(context));
            } else {
                // Use standard manage overlay permission intent
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(AppOpsHelper.packageUri(context));
                // The standard overlay settings action is returned only if some activity can
                // handle it. Otherwise the app details intent is returned.
                if (AppOpsHelper.canHandleIntent(context, intent)) {
                    return intent;
                } else {
                    // Use manager app details activity as the last option
                    return IntentFactory.appDetailsIntent(context);
                }
            }
        } else {
            // Before Marshmallow the manufacturer checks run in this order and the first match
            // wins. Devices matching none of them get the app details intent.
            if (DeviceChecks.isHuawei()) {
                // Huawei starts permission manager
                return SubIntentUtils.attachSubIntent(IntentFactory.huaweiIntent(context),
                        IntentFactory.appDetailsIntent(context));
            } else if (DeviceChecks.isXiaomi()) {
                // Xiaomi starts permission editor
                return SubIntentUtils.attachSubIntent(DeviceChecks.hasPermissionEditor()
                        ? IntentFactory.xiaomiIntent(context) : null, IntentFactory.appDetailsIntent(context));
            } else if (DeviceChecks.isMeizu()) {
                // Meizu starts security management
                return SubIntentUtils.attachSubIntent(IntentFactory.meizuIntent(context),
                        IntentFactory.appDetailsIntent(context));
            } else if (DeviceChecks.isOppo()) {
                // Oppo starts privacy permissions
                return SubIntentUtils.attachSubIntent(IntentFactory.oppoIntent(context),
                        IntentFactory.appDetailsIntent(context));
            } else if (DeviceChecks.isVivo()) {
                // VIVO
                return SubIntentUtils.attachSubIntent(IntentFactory.vivoIntent(context),
                        IntentFactory.appDetailsIntent(context));
            } else {
                // Use manager app details activity as the last option
                return IntentFactory.appDetailsIntent(context);
            }
        }
    }
}
