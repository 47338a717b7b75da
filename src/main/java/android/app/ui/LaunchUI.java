package android.app.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.android.OpenMtaSDK.R;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.ui.aid.MyTipDialog;
import com.nil.sdk.utils.AppUtils;
import com.nil.vvv.utils.AdSwitchUtils;

/**
 * 启动界面
 */
public class LaunchUI extends BaseAppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.launch_ui);
        hideActionBar();

        // Failures reading the version are caught so launch still proceeds.
        try {
            String version="V"+AppUtils.getVersionName(this);

            TextView text = (TextView)findViewById(R.id.tvVersionInfo);
            text.setText(version);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            TextView rightText = (TextView)findViewById(R.id.tvRightInfo);
            //版权
            String rightInfo = BaseUtils.getRightInfo(getActivity());
            if(rightInfo!=null&&!"".equals(rightInfo.trim())){
                rightText.setText(rightInfo);
            }
        }catch (Exception ex){ ex.printStackTrace(); }
        boolean ret = BaseUtils.popPrivateDlgGg(this, new MyTipDialog.DialogMethod() {
            @Override
            public void sure() {
                navigateNext();
            }
        });
        if(!ret){
            navigateNext();
        }
    }

    /**
     * Users who already agreed to the privacy policy go straight to the main screen; others go to
     * AgreementUI, passing 0 or 500 chosen by the Launch switch flag.
     */
    public void navigateNext(){
        boolean agree = AppUtils.hasAgreePrivacyPolicy();
        if(agree){
            BaseUtils.gotoMainUI(this);
            return ;
        }
        BaseUtils.gotoActivity(this, AgreementUI.class.getName(),
                AdSwitchUtils.Sws.Launch.flag?0L:500L);
    }

}
