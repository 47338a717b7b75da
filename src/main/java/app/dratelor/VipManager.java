package app.dratelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;
import com.daltero.dratelor.bean.AppConfigVO;
import com.nil.sdk.utils.ACache;
import com.xvx.sdk.payment.utils.PayUtils;
import com.xvx.sdk.payment.vo.OrderBeanV2;

/**
 * The app config and the VIP state. VIP comes from the payment SDK alone; the config is the one
 * AppConfigVO.getAppConfigByVIP() reads (cache key "AppConfigVO").
 */
public class VipManager {

    private static final String KEY = "AppConfigVO";

    public static AppConfigVO getConfig(Context context) {
        return AppConfigVO.getAppConfigByVIP();
    }

    public static void saveAppConfig(Context context, AppConfigVO appConfig) {
        ACache.get(context).put(KEY, appConfig);
    }

    public static boolean isVip(Context context) {
        return OrderBeanV2.hasViP();
    }

    /**
     * The config's trial count less the exports made (counted by countExport, kept in preferences).
     */
    public static int getFreeExportCount() {
        return getConfig(Utils.getApp()).getTrial_count() - prefs(Utils.getApp()).getInt("export_count", 0);
    }

    /** Counts one export made, for the free-export quota. */
    public static void countExport(Context context) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt("export_count", prefs.getInt("export_count", 0) + 1).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("vip", Context.MODE_PRIVATE);
    }

    /**
     * Offers the VIP upgrade on the screen that is on top once the caller's screen has moved on.
     */
    public static void showVipDialog() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                final Activity activity = ActivityUtils.getTopActivity();
                if (activity == null || activity.isFinishing()) return;
                new AlertDialog.Builder(activity).setTitle("VIP功能")
                        .setMessage("刚才使用的是VIP特权功能，升级为VIP即可无限次数使用软件内所有功能~")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("升级为VIP", (dialog, which) -> PayUtils.gotoBuyViPUI(activity))
                        .show();
            }
        }, 500);
    }
}
