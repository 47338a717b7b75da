/*
 * Shows a VIP information page in a WebView, using an address taken from the stored app config,
 * and offers two buttons that copy text to the clipboard. onCreate loads the config once into
 * appConfig, and the click handler later reads its weixin value from there. The second button
 * copies the value from CacheHelper.getCode() instead.
 */
package com.daltero.dratelor.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.ToastUtils;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.daltero.dratelor.R;
import com.daltero.dratelor.bean.AppConfigVO;
import com.daltero.dratelor.fragment.ThemeManager;

import app.dratelor.CacheHelper;
import app.dratelor.VipManager;

public class VIPZiLiaoActivity extends BaseAppCompatActivity {

    @BindView(R.id.webView)
    WebView webView;
    @BindView(R.id.btn_copy_weixin)
    Button btnCopyWeixin;
    @BindView(R.id.btn_copy_vip_code)
    Button btnCopyVipCode;
    @BindView(R.id.vg_bottom)
    LinearLayout vgBottom;
    AppConfigVO appConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_ziliao);
        ThemeManager.applyStatusBarAndDecorAlt(this);
        // Binding runs after setContentView so the annotated fields resolve against the inflated
        // layout. The WebView has to be bound before loadUrl is called below.
        ButterKnife.bind(this);
        setDisplayHomeAsUpEnabled(true);

        appConfig = VipManager.getConfig(this);
        webView.loadUrl(appConfig.getVip_ziliao_url());
    }

    /**
     * Both buttons share this handler, and the id decides what is copied. Any other id matches no
     * case and does nothing.
     */
    @OnClick({R.id.btn_copy_weixin, R.id.btn_copy_vip_code})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_copy_weixin:
                copyToClipboard(appConfig.getWeixin());
                ToastUtils.showLong("复制微信号成功");
                break;
            case R.id.btn_copy_vip_code:
                copyToClipboard(CacheHelper.getCode());
                ToastUtils.showLong("复制机器码成功");
                break;
        }
    }

    /**
     * Replaces the primary clip with a plain-text clip labelled "text" that holds content.
     */
    private void copyToClipboard(String content) {
        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("text", content));
    }
}
