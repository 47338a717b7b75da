/*
 * Shows one web page in an AgentWeb view placed inside the layout's FrameLayout, taking the URL
 * and title from the launching intent. start() packs url, title and finishOnPause into extras,
 * onCreate inflates the layout, and initWeb builds AgentWeb and loads the URL. The pause, resume
 * and destroy callbacks pass to AgentWeb's web lifecycle, and key events go to AgentWeb first,
 * which can consume them before the activity does.
 */
package android.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.OpenMtaSDK.R;
import com.blankj.utilcode.util.LogUtils;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.nil.sdk.nb.utils.NbWebviewUtils;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.Spu;
import com.nil.sdk.utils.StringUtils;

import main.app.ggplayer.AppConfig;

public class OnlineWebUI extends BaseAppCompatActivity {
    protected static final String TAG = OnlineWebUI.class.getSimpleName();
    /**
     * Used when the intent has no usable url extra; initWeb overwrites it otherwise.
     */
    protected String url = AppConfig.DEFAULT_URL;

    /**
     * The extra keys must match those read in initWeb and onPause; finishOnPause set to true
     * closes the screen the first time it is paused.
     */
    public static void start(Activity activity, String url, String title, boolean finishOnPause) {
        Intent intent = new Intent(activity, OnlineWebUI.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("finishOnPause", finishOnPause);
        BaseUtils.startActivity(activity, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xmta_online_web_ui);
        initWeb();
    }

    protected void initWeb() {
        // This local url shadows the field; only a value that passes the isNullStr check replaces
        // the default.
        String url = getIntent().getStringExtra("url");
        if (!StringUtils.isNullStr(url)) {
            this.url = url;
        }
        String title = getIntent().getStringExtra("title");
        // The title and up button are set only when a title extra is given; otherwise the activity
        // keeps its default title.
        if (!StringUtils.isNullStr(title)) {
            setTitle(title);
            setDisplayHomeAsUpEnabled(true);
        }
        FrameLayout flwv = findViewById(R.id.flwv);

        // LayoutParams(-1, -1) is MATCH_PARENT in both directions. The clients attached here are
        // field initializers, so they already exist when onCreate calls initWeb. Unknown URL
        // schemes are intercepted, and opening another app asks the user first.
        agentWeb = AgentWeb.with(getActivity())
                .setAgentWebParent(flwv, new LinearLayout.LayoutParams(-1, -1))
                .closeIndicator()
                .setWebChromeClient(webChromeClient)
                .setWebViewClient(webViewClient)
                // 打开其他应用时，弹窗咨询用户是否前往其他应用
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
                .interceptUnkownUrl()
                .createAgentWeb()
                .ready()
                .go(this.url);
        NbWebviewUtils.closeWebviewBug(agentWeb);
    }

    /**
     * Stays null until initWeb runs, which is why every lifecycle and key handler checks it.
     */
    protected AgentWeb agentWeb;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (agentWeb != null) {
            // A true result means AgentWeb consumed the key, so the activity's default handling is
            // skipped.
            if (agentWeb.handleKeyEvent(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        if (agentWeb != null) {
            agentWeb.getWebLifeCycle().onPause();
        }
        super.onPause();
        // Checked after super.onPause. The extra set by start() for this screen decides whether it
        // finishes.
        if (getIntent().getBooleanExtra("finishOnPause", false)) {
            finish();
        }
    }

    @Override
    public void onResume() {
        if (agentWeb != null) {
            agentWeb.getWebLifeCycle().onResume();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (agentWeb != null) {
            agentWeb.getWebLifeCycle().onDestroy();
        }
        super.onDestroy();
    }

    /**
     * onPageStarted has an empty body, and URL loading decisions are left to the AgentWeb default.
     */
    protected WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(android.webkit.WebView view, java.lang.String url, android.graphics.Bitmap favicon) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(webview, request);
        }
    };
    protected WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView webview, int newProgress) {
            // Progress is logged only when Spu.isSucK(TAG) holds.
            if (Spu.isSucK(TAG)){
                LogUtils.iTag(TAG, newProgress+">>>");
            }
        }

        @Override
        public void onReceivedTitle(final WebView webview, String title) {
            super.onReceivedTitle(webview, title);
        }
    };

}
