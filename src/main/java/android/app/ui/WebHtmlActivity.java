/*
 * Displays an HTML page either from a URL or from a file under assets, optionally replacing
 * placeholder keys with values from the agreement_el_key and agreement_el_value resource arrays.
 * The static startWebPage and startAssetPage launchers pass the title, URL or asset name, charset
 * and the haveELKeys flag as intent extras. onCreate then picks one of three paths: download the
 * URL and substitute keys, hand the URL to AgentWeb, or read and substitute the asset. A long
 * press on tv_export_html writes the substituted asset to external app storage and offers to share
 * or open it. Lifecycle and key events are forwarded to AgentWeb only when it was created.
 */
package android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.OpenMtaSDK.R;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.nil.crash.utils.CrashApp;
import com.nil.sdk.nb.utils.NbFileUtils;
import com.nil.sdk.nb.utils.NbWebviewUtils;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.ui.aid.MyTipDialog;
import com.nil.sdk.utils.StringUtils;
import com.nil.vvv.utils.AdSwitchUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebHtmlActivity extends BaseAppCompatActivity
{
    /**
     * Set only on the AgentWeb path in onCreate. It stays null on the downloaded-URL and asset
     * paths, which is why every lifecycle and key override null-checks it.
     */
    protected AgentWeb agentWeb;
    /**
     * The layout's WebView, which the downloaded-URL and asset paths load into directly.
     */
    protected WebView webView;
    protected String url;
    protected String title;
    /**
     * 注意：需要放在【assets】文件夹下
     */
    protected String assetsFileName = "privacy_policy.html";
    /**
     * Static so that static fetchUrlContent can decode with it. A non-empty mCharsetName extra
     * overwrites it for the whole process, so later launches that pass no charset keep the last
     * value set.
     */
    protected static String charsetName = "UTF-8";

    /**
     * 根据网络加载方式（不是本地assets）
     * @param context
     * @param show 是否替换页面中的EL键
     * @param mTitle
     * @param mUrl
     * @param mCharsetName
     */
    public static void startWebPage(Context context, boolean show, String mTitle, String mUrl, String mCharsetName)
    {
        // Only this launcher sets haveELKeys; asset launches leave it absent, which onCreate reads
        // as false. No launcher here sets both mUrl and mAssetsFileName.
        Intent intent = new Intent(context, WebHtmlActivity.class);
        intent.putExtra("mTitle", mTitle);
        intent.putExtra("mUrl", mUrl);
        intent.putExtra("mCharsetName", mCharsetName);
        intent.putExtra("haveELKeys", show);
        BaseUtils.startActivity(context, intent);
    }

    public static void startWebPage(Context context, String mTitle, String mUrl)
    {
        // Passes a null charset, so the encoding is left to onCreate's check of the extra and
        // otherwise stays at the current static charsetName.
        startWebPage(context, false, mTitle, mUrl, null);
    }

    public static void startWebPage(Context context,boolean show, String mTitle, String mUrl)
    {
        startWebPage(context, show, mTitle, mUrl, null);
    }

    /**
     * 本地assets加载
     * @param context
     * @param mTitle
     * @param mAssetsFileName assets文件夹下方的文件
     * @param mCharsetName
     */
    public static void startAssetPage(Context context, String mTitle, String mAssetsFileName, String mCharsetName)
    {
        Intent intent = new Intent(context, WebHtmlActivity.class);
        intent.putExtra("mTitle", mTitle);
        intent.putExtra("mAssetsFileName", mAssetsFileName);
        intent.putExtra("mCharsetName", mCharsetName);
        BaseUtils.startActivity(context, intent);
    }

    public static void startAssetPage(Context context, String mTitle, String mAssetsFileName)
    {
        // Passes the current static charsetName, which may already differ from UTF-8 if an earlier
        // launch changed it.
        startAssetPage(context, mTitle, mAssetsFileName, charsetName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xmta_web_html_ui);
        // Read outside the try block so it keeps the launcher's value even if something below
        // throws. The fallback URL logic may still overwrite it.
        boolean elKeyMark = getIntent().getBooleanExtra("haveELKeys", false);
        try
        {
            setDisplayHomeAsUpEnabled(true);

            // The title matters beyond display: the fallback branch below compares it with the
            // privacy-policy and user-agreement title strings.
            String mTitle = getIntent().getStringExtra("mTitle");
            if (StringUtils.noNullStr(mTitle)) {
                title = mTitle;
                setTitle(title);
            }

            String mUrl = getIntent().getStringExtra("mUrl");
            if (StringUtils.noNullStr(mUrl)) {
                url = mUrl;
            }else {
                // With no explicit URL, a title equal to privacy_policy_title selects the
                // online-configured privacy URL, with the string resource as the getOnlineValue
                // default. The EL flag is then taken from the URL itself, ignoring case; for
                // example a URL ending in ?haveELKeys=TRUE turns substitution on.
                String privacy_policy_url = AdSwitchUtils.getInstance(this).getOnlineValue(AdSwitchUtils.Vs.privacy_policy_url.name(), R.string.privacy_policy_url);
                if (getString(R.string.privacy_policy_title).equals(title) && StringUtils.noNullStr(privacy_policy_url)) {//兼容privacy_policy_title
                    url = privacy_policy_url;
                    elKeyMark = StringUtils.containsIgnoreCase(privacy_policy_url,"haveELKeys=true");
                }
                // Checked after the privacy branch, so if both titles matched, the agreement URL
                // and its flag win. If neither title matches, url stays null and the asset path
                // runs.
                String user_agreement_url = AdSwitchUtils.getInstance(this).getOnlineValue(AdSwitchUtils.Vs.user_agreement_url.name(), R.string.user_agreement_url);
                if (getString(R.string.user_agreement_title).equals(title) && StringUtils.noNullStr(user_agreement_url)) {//兼容user_agreement_title
                    url = user_agreement_url;
                    elKeyMark = StringUtils.containsIgnoreCase(user_agreement_url,"haveELKeys=true");
                }
            }

            String mAssetsFileName = getIntent().getStringExtra("mAssetsFileName");
            if (StringUtils.noNullStr(mAssetsFileName)) {
                assetsFileName = mAssetsFileName;
            }

            String mCharsetName = getIntent().getStringExtra("mCharsetName");
            if (StringUtils.noNullStr(mCharsetName)) {
                charsetName = mCharsetName;
            }
        } catch (Exception e)
        {
            // A failure while reading extras is printed and the defaults already set are kept, so
            // loading below still proceeds.
            e.printStackTrace();
        }

        webView = (WebView) findViewById(R.id.webView);
        //修改web编码
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName(charsetName);
        NbWebviewUtils.closeWebviewBug(settings);

        if (StringUtils.noNullStr(url))
        {
            // URL with the EL flag: the page is downloaded as text so its keys can be replaced
            // before display, which loading the URL directly would not allow.
            if (elKeyMark)
            {
                // fetchUrlContent blocks on the network up to its timeouts, so it runs through
                // CrashApp.networkThread. The load is posted back with runOnUiThread because
                // WebView calls belong on the UI thread. A failed download still arrives, after
                // key replacement, as an error text page.
                CrashApp.networkThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String content = fetchUrlContent(url);
                        String str = replaceElKeys(content);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // With a null base URL, relative links in the downloaded HTML are
                                // not resolved against the original address.
                                webView.loadDataWithBaseURL(null, str, "text/html", charsetName, null);
                            }
                        });
                    }
                });
            }
            else
            {
                // Plain URL path: AgentWeb is hosted inside flwv and fills it, since -1 is
                // MATCH_PARENT for both width and height. It runs without a progress bar, asks
                // before opening other apps, and intercepts unknown schemes.
                FrameLayout fl = ((FrameLayout) findViewById(R.id.flwv));
                agentWeb = AgentWeb.with(getActivity())//传入activity
                        .setAgentWebParent(fl, new LinearLayout.LayoutParams(-1, -1))//传入AgentWeb 的父控件。
                        .closeIndicator()//关闭进度条
                        .setWebChromeClient(webChromeClient)
                        .setWebViewClient(webViewClient)
                        .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
                        .interceptUnkownUrl() //拦截找不到相关页面的Scheme
                        .createAgentWeb()
                        .ready()
                        .go(url);
                NbWebviewUtils.closeWebviewBug(agentWeb);
            }
        } else if (StringUtils.noNullStr(assetsFileName)) {
            // Runs only when no URL was resolved. readAssetHtml always replaces keys, so asset
            // pages are substituted whatever haveELKeys says.
            webView.loadDataWithBaseURL(null, readAssetHtml(assetsFileName), "text/html", charsetName, null);
        }



        // The export always reads the asset file, not the page shown from a URL. File writing runs
        // as an IO task through ThreadUtils, and the result is shown from onSuccess.
        findViewById(R.id.tv_export_html).setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                ThreadUtils.executeByIo(new ThreadUtils.Task<File>()
                {
                    @Override
                    public File doInBackground() throws Throwable
                    {
                        return writeExportFile();
                    }

                    @Override
                    public void onSuccess(File result)
                    {
                        showExportResult(result);
                    }

                    public File writeExportFile()
                    {
                        File file = null;
                        try
                        {
                            // An asset name containing privacy_policy in any case gives pkg.html;
                            // any other name gives pkg_ plus the name, so terms.html becomes
                            // pkg_terms.html, where pkg is the app package name.
                            String tmpName = StringUtils.containsIgnoreCase(assetsFileName, "privacy_policy") ? ".html" : "_" + assetsFileName;
                            String outHtmlLocationPath = PathUtils.getExternalAppFilesPath() + File.separator + AppUtils.getAppPackageName() + tmpName;

                            String strData = WebHtmlActivity.this.readAssetHtml(assetsFileName);
                            file = new File(outHtmlLocationPath);
                            // When the file is missing, creates one parent directory level with
                            // mkdir, then the file. The stream below opens with append set to
                            // false, so a repeated export overwrites the earlier content.
                            if (!file.exists())
                            {
                                file.getParentFile().mkdir();
                                file.createNewFile();
                            }
                            try (FileOutputStream fos = new FileOutputStream(file, false);
                                 OutputStreamWriter fw = new OutputStreamWriter(fos, charsetName);
                                 BufferedWriter bw = new BufferedWriter(fw))
                            {
                                bw.write(strData);
                            }
                        } catch (Exception e)
                        {
                            // Any failure yields null, which showExportResult turns into a failure
                            // toast.
                            file = null;
                            e.printStackTrace();
                        }
                        return file;
                    }

                    public void showExportResult(File file)
                    {
                        if (file == null)
                        {
                            ToastUtils.showLong("替换后的Html文件生成失败！");
                        } else
                        {
                            String path = file.getAbsolutePath();
                            // On success the dialog lists the file's attributes. Its sure button
                            // shares the file and its neutral button opens it, both as text/html.
                            MyTipDialog.popDialog(getActivity(), "Html文件导出成功", NbFileUtils.getFileAttribute(path), "分享文件", "查看文件", "关闭", new MyTipDialog.DialogMethod()
                            {
                                @Override
                                public void sure()
                                {
                                    NbFileUtils.shareFile(file, "text/html");
                                }

                                @Override
                                public void neutral()
                                {
                                    NbFileUtils.openFile(file, "text/html");
                                }
                            }, 16.0F, true, false);
                        }
                    }

                    // Cancel and failure callbacks do nothing, since errors inside writeExportFile
                    // are already caught and reported as a null result.
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFail(Throwable t) {

                    }
                });
                return true;
            }
        });
    }

    /**
     * 将assets文件里面的html代码读成String
     * @param fileName
     * @return
     */
    public String readAssetHtml(String fileName)
    {
        // Decodes the asset bytes with charsetName and runs them through replaceElKeys. Any
        // exception returns the fixed error string, which callers display or export as if it were
        // the page.
        try {
            InputStream in = getAssets().open(fileName);
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            return replaceElKeys(new String(buffer, charsetName));
        } catch (Exception e) {
            e.printStackTrace();
            return "error:10086";
        }
    }

    /**
     * 将agreement_el_key中的每个键替换为agreement_el_value中对应的值
     * @param str
     * @return
     */
    private String replaceElKeys(String str)
    {
        try {
            // Keys are replaced by position, every occurrence of keys[i] becoming values[i], in
            // array order. For example, with key [app] and value Demo, "Welcome to [app]" becomes
            // "Welcome to Demo". A values array shorter than keys, or a null input, throws, and
            // the whole result becomes an error message instead of partly replaced text.
            String[] keys = getResources().getStringArray(R.array.agreement_el_key);
            String[] values = getResources().getStringArray(R.array.agreement_el_value);
            for(int i=0;i<keys.length;i++){
                str = str.replace(keys[i], values[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            str = "error:显示失败，请重试！";
        }
        return str;
    }

    /**
     * 读取 url 链接
     * @param path
     * @return
     */
    public static String fetchUrlContent(String path)
    {
        HttpURLConnection conn = null;
        try
        {
            URL url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            // 8000 ms applies to connecting and to each read.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            // Only HTTP 200 returns content. Any other status or any exception falls through to
            // the error string, and the finally block disconnects in every case.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                byte[] readStream = readStreamBytes(conn.getInputStream());
                // Decoded with the static charsetName, the same charset later passed to
                // loadDataWithBaseURL.
                return new String(readStream, charsetName);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return "error:网络错误，请重试！";
    }

    public static byte[] readStreamBytes(InputStream is) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Copies in chunks of up to 9999 bytes until read returns -1, so the body size is not
        // limited by the buffer. The stream is closed only when reading finishes without an
        // exception.
        byte[] buffer = new byte[9999];
        int len = 0;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        is.close();
        return bos.toByteArray();
    }

    /**
     * Pass-through client used only on the AgentWeb path. onPageStarted is empty, so page-start
     * events are ignored.
     */
    protected WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }
    };

    /**
     * Used only on the AgentWeb path. Progress updates are ignored, and received titles are not
     * applied to the activity title.
     */
    protected WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // AgentWeb gets the key first. If it does not consume the key, or on the non-AgentWeb
        // paths, default handling applies.
        if (agentWeb != null && agentWeb.handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Lifecycle calls are forwarded only when AgentWeb exists. The layout WebView used by the
        // other paths receives no pause, resume or destroy calls here.
        if (agentWeb != null) {
            agentWeb.getWebLifeCycle().onPause(); // 暂停应用内所有WebView ， 调用mWebView.resumeTimers()/AgentWeb.getWebLifeCycle().onResume() 恢复。
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (agentWeb != null) {
            agentWeb.getWebLifeCycle().onResume(); //恢复
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (agentWeb != null) {//托管代理，WebView优雅的生命周期控制，避免出现内存泄漏。
            agentWeb.getWebLifeCycle().onDestroy();//优雅的结束
        }
        super.onDestroy();
    }
}
