/*
 * Shows the privacy text, formatted with the app name and followed by a tip, with agree and
 * disagree buttons. Agreeing stores consent and opens the main screen, and anything else exits.
 */
package android.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.OpenMtaSDK.R;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.AppUtils;

/**
 * The agreement, shown until the user agrees: agreeing goes on into the app, as the privacy dialog does; not agreeing
 * leaves it.
 */
public class AgreementUI extends BaseAppCompatActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement_ui);
        setTitle(R.string.xmta_privacy_dlg_title);
        TextView content = (TextView) findViewById(R.id.tvAgreementContent);
        // The body is the privacy text with the app name filled in, then a blank line, then the
        // agreement tip.
        content.setText(getString(R.string.xmta_privacy_dlg_content, AppUtils.getAppName(this))
                + "\n\n" + getString(R.string.xmta_agreement_tip));
        findViewById(R.id.btnAgree).setOnClickListener(this);
        findViewById(R.id.btnDisagree).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAgree) {
            AppUtils.setAgreePrivacyPolicy(true);
            BaseUtils.gotoMainUI(this);
        } else {
            BaseUtils.onExit(this);
        }
    }
}
