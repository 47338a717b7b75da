/*
 * Shows a screen from which the user can check for an update, copy a support QQ number, view and
 * copy a machine code, or exit the app. launch opens it with FLAG_ACTIVITY_CLEAR_TOP and finishes
 * the caller. onCreate registers this activity as the single click listener for all four buttons,
 * and onClick routes each click by view id. The close button and the back key both end in
 * BaseUtils.onExit.
 */
package android.app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.OpenMtaSDK.R;
import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.ACacheUtils;
import com.nil.sdk.utils.AppUtils;
import com.nil.sdk.utils.AutoUpdateUtil;
import com.nil.sdk.utils.StringUtils;
import com.nil.vvv.utils.AdSwitchUtils;

/**
 * 限制新版本
 */
public class VersionLimitUI extends BaseAppCompatActivity implements View.OnClickListener{

    Button checkUpdateButton;
    Button contactUsButton;
    Button appCodeButton;
    Button closeAppButton;
    TextView appInfoView;

    /**
     * Finishes the calling activity right after starting this one, so the caller cannot be
     * returned to with back. If starting throws, the exception is printed and ignored, and the
     * caller is not finished because finish is never reached.
     */
    public static void launch(Activity activity)
    {
        try {
            Intent intent = new Intent(activity, VersionLimitUI.class);
            // If an instance of this screen already sits in the task, the activities above it are
            // cleared rather than a copy being stacked on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            BaseUtils.startActivity(activity, intent);
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xmta_version_limit);
        hideActionBar();

        checkUpdateButton = (Button) findViewById(R.id.btn_version_limit_check_update);
        contactUsButton = (Button) findViewById(R.id.btn_version_limit_contact_us);
        appCodeButton = (Button) findViewById(R.id.btn_version_limit_app_code);
        closeAppButton = (Button) findViewById(R.id.btn_version_limit_close_app);
        checkUpdateButton.setOnClickListener(this);
        contactUsButton.setOnClickListener(this);
        appCodeButton.setOnClickListener(this);
        closeAppButton.setOnClickListener(this);
        appInfoView = (TextView) findViewById(R.id.tv_appInfo);
        // A long press on the app-info line opens BaseUtils.showInnerLog. Returning true consumes
        // the press so no ordinary click follows it.
        appInfoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                BaseUtils.showInnerLog(getActivity());
                return true;
            }
        });
        // Produces text such as "MyApp | Version 1.2.0" from the app name and version name.
        appInfoView.setText(String.format("%s | Version %s", AppUtils.getAppName(getActivity()), AppUtils.getVersionName(getActivity())));
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btn_version_limit_check_update)
        {
            AutoUpdateUtil.checkUpdate(getActivity(), false);
        }
        else if (v.getId() == R.id.btn_version_limit_contact_us)
        {
            // Copies the online-configured kf_qq value, with the hard-coded default passed to
            // StringUtils.getValue as its fallback, then confirms with a long toast.
            ClipboardUtils.copyText(StringUtils.getValue(AdSwitchUtils.Vs.kf_qq.value, "123456789"));
            ToastUtils.showLong("QQ号已经复制成功，请到手机QQ添加好友咨询");
        }
        else if (v.getId() == R.id.btn_version_limit_app_code)
        {
            // The dialog text embeds ACacheUtils.getCode(). The confirm listener calls getCode
            // again rather than reusing the shown string, puts the result on the system clipboard
            // as plain text, then dismisses the dialog.
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), 0)
                    .setTitleText("机器码")
                    .setContentText("联系客服时请告之你的机器码以方便帮你解决问题:\n" + ACacheUtils.getCode())
                    .setConfirmText("复制机器码")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog)
                        {
                            // 将文本内容放到系统剪贴板里
                            ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setPrimaryClip(ClipData.newPlainText("text", ACacheUtils.getCode()));
                            ToastUtils.showLong("机器码已经复制");
                            sDialog.dismiss();
                        }
                    }).setCancelText("取消");
            pDialog.show();
        }
        else if (v.getId() == R.id.btn_version_limit_close_app)
        {
            // Delegates to onBackPressed so the close button and the back key share one exit path.
            onBackPressed();
        }
    }

    /**
     * Replaces the default back handling with BaseUtils.onExit.
     */
    @Override
    public void onBackPressed() {
        BaseUtils.onExit(this);
    }

}
