// Stand-in for the maker's SDK UI helpers (com.nil.sdk.ui.BaseUtils): toasts, dialogs, starting screens, background tasks.
package com.nil.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Toast;

import com.android.OpenMtaSDK.R;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.nil.crash.utils.CrashApp;
import com.nil.sdk.ui.aid.MyTipDialog;
import com.nil.sdk.utils.AppUtils;
import com.nil.sdk.utils.Spu;
import com.nil.sdk.utils.StringUtils;
import com.thirdcodes.andbase.AbTaskListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseUtils {
    private static final ExecutorService TASKS = Executors.newCachedThreadPool();

    public static boolean getIsDebug() {
        return com.blankj.utilcode.util.AppUtils.isAppDebug();
    }

    public static boolean getIsDebug(Context context) {
        return getIsDebug();
    }

    /** A string resource id (Integer) as its text; anything else as its own text. */
    public static String getS(Object o) {
        if (o == null) return null;
        if (o instanceof Integer) return Utils.getApp().getString((Integer) o);
        return String.valueOf(o);
    }

    public static void popMyToast(Context context, Object msg) {
        Toast.makeText(context.getApplicationContext(), getS(msg), Toast.LENGTH_SHORT).show();
    }

    public static void popMyToast(Object msg) {
        popMyToast(Utils.getApp(), msg);
    }

    public static void popDebugToast(String msg) {
        if (getIsDebug()) popMyToast(msg);
    }

    public static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            popMyToast(context, "没有可以打开的应用");
        }
    }

    /** Starts from the screen on top, or from the app when none shows. */
    public static void startActivity(Intent intent) {
        Activity top = ActivityUtils.getTopActivity();
        startActivity(top != null ? top : Utils.getApp(), intent);
    }

    public static void startActivity(Class<?> cls) {
        startActivity(new Intent(Utils.getApp(), cls));
    }

    /** Opens the named screen after the delay (ms) and closes this one. */
    public static void gotoActivity(final Activity act, final String className, long delay) {
        Runnable go = () -> {
            try {
                act.startActivity(new Intent().setClassName(act, className));
                act.finish();
            } catch (ActivityNotFoundException e) {
                LogUtils.e("no screen " + className);
            }
        };
        if (delay > 0) new Handler(Looper.getMainLooper()).postDelayed(go, delay);
        else go.run();
    }

    /** The way into the app: the splash screen, which opens the main screen. */
    public static void gotoMainUI(Activity act) {
        gotoActivity(act, "com.android.vy.SplashUI", 0L);
    }

    public static String getRightInfo(Activity act) {
        return "Copyright © " + Calendar.getInstance().get(Calendar.YEAR) + " "
                + AppUtils.getAppName(act) + " All Rights Reserved";
    }

    /**
     * Until the user agreed, shows the privacy dialog and returns true; both buttons call sure(), and only
     * "agree" is kept, so the caller goes on or shows the agreement again. Returns false once agreed.
     */
    public static boolean popPrivateDlgGg(Activity act, final MyTipDialog.DialogMethod dm) {
        if (AppUtils.hasAgreePrivacyPolicy()) return false;
        new AlertDialog.Builder(act)
                .setTitle(R.string.xmta_privacy_dlg_title)
                .setMessage(act.getString(R.string.xmta_privacy_dlg_content, AppUtils.getAppName(act)))
                .setCancelable(false)
                .setPositiveButton(R.string.xmta_privacy_agree, (d, w) -> {
                    AppUtils.setAgreePrivacyPolicy(true);
                    dm.sure();
                })
                .setNegativeButton(R.string.xmta_privacy_disagree, (d, w) -> dm.sure())
                .show();
        return true;
    }

    /** Runs get() off the main thread, then update() on it. */
    public static void doAbTask(final AbTaskListener task) {
        TASKS.execute(() -> {
            try {
                task.get();
            } catch (Exception e) {
                LogUtils.e(e);
            }
            new Handler(Looper.getMainLooper()).post(task::update);
        });
    }

    public static void onExit(Activity act) {
        ActivityUtils.finishAllActivities();
        act.finish();
    }

    /** A dialog with one text field; sure(text) gets what was typed. */
    public static void popEditDlg(Activity act, String title, String text, String hint, String ok, String cancel,
                                  int maxLength, final MyTipDialog.DialogMethod dm) {
        final EditText et = new EditText(act);
        et.setText(text);
        et.setHint(hint);
        if (maxLength > 0) et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        new AlertDialog.Builder(act).setTitle(title).setView(et)
                .setPositiveButton(ok, (d, w) -> dm.sure(et.getText().toString()))
                .setNegativeButton(cancel, (d, w) -> dm.cancel())
                .show();
    }

    public static void openCopy(Activity act, String text, boolean tip) {
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        if (tip) popMyToast(act, "已复制");
    }

    /** Turns log output on for this tag. */
    public static void openLogOut(Activity act, String tag) {
        Spu.openLog(tag);
    }

    /** Shows what CrashApp recorded. */
    public static void showInnerLog(Activity act) {
        String log = "";
        try {
            File f = CrashApp.getCrashLog(act);
            if (f.exists()) log = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log = StringUtils.getExcetionInfo(e);
        }
        MyTipDialog.popDialog(act, "日志", StringUtils.getValue(log, "暂无日志"), "关闭");
    }

    /** App-store rating stand-in: there is no store, so no good rating is ever known. */
    public static boolean hasGoodRate(Activity act) {
        return false;
    }

    /** Invitation codes are checked by the maker's server, which is not there: every code is refused. */
    public static void doCode(final Activity act) {
        popEditDlg(act, "邀请码", "", "请输入邀请码", "确定", "取消", 32, new MyTipDialog.DialogMethod() {
            @Override
            public void sure() {
            }

            @Override
            public void sure(Object code) {
                popMyToast(act, "邀请码无效");
            }
        });
    }
}
