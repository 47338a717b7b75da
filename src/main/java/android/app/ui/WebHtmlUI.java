/*
 * Deprecated HTML viewer that shows a URL or, when none is given, an assets file with
 * resource-array key substitution, in the layout's WebView. startWebPage passes the title, URL and
 * charset as intent extras. onCreate reads them and loads the page directly, with no online URL
 * fallback, no EL flag and no export.
 */
package android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.OpenMtaSDK.R;
import com.nil.sdk.nb.utils.NbWebviewUtils;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.StringUtils;

import java.io.InputStream;

@Deprecated
public class WebHtmlUI extends BaseAppCompatActivity
{
    protected WebView webView;
    protected String url;
    protected String title;
    /**
     * 注意：需要放在【assets】文件夹下
     */
    protected String assetsFileName = "privacy_policy.html";
    /**
     * An instance field here, so a charset from the intent affects only this activity instance.
     */
    protected String charsetName = "UTF-8";

    /**
     * 根据网络加载方式（不是本地assets）
     * @param context
     * @param mTitle
     * @param mUrl
     * @param mCharsetName
     */
    public static void startWebPage(Context context, String mTitle, String mUrl, String mCharsetName)
    {
        Intent intent = new Intent(context, WebHtmlUI.class);
        intent.putExtra("mTitle", mTitle);
        intent.putExtra("mUrl", mUrl);
        intent.putExtra("mCharsetName", mCharsetName);

        BaseUtils.startActivity(context, intent);
    }

    public static void startWebPage(Context context, String mTitle, String mUrl)
    {
        startWebPage(context, mTitle, mUrl, null);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xmta_web_html_ui);
        try
        {
            setDisplayHomeAsUpEnabled(true);

            String mTitle = getIntent().getStringExtra("mTitle");
            if (StringUtils.noNullStr(mTitle))
            {
                title = mTitle;
                setTitle(title);
            }

            String mUrl = getIntent().getStringExtra("mUrl");
            if (StringUtils.noNullStr(mUrl))
            {
                url = mUrl;
            }

            // Read like the other extras, but neither launcher in this class sets mAssetsFileName,
            // so these launches fall back to the default asset whenever no URL is given.
            String mAssetsFileName = getIntent().getStringExtra("mAssetsFileName");
            if (StringUtils.noNullStr(mAssetsFileName))
            {
                assetsFileName = mAssetsFileName;
            }

            String mCharsetName = getIntent().getStringExtra("mCharsetName");
            if (StringUtils.noNullStr(mCharsetName))
            {
                charsetName = mCharsetName;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        webView = (WebView) findViewById(R.id.webView);
        //修改web编码
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName(charsetName);
        NbWebviewUtils.closeWebviewBug(settings);

        if (StringUtils.noNullStr(url))
        {
            // The URL is loaded as is, with no key substitution.
            webView.loadUrl(url);
        } else if (StringUtils.noNullStr(assetsFileName)) {
            webView.loadDataWithBaseURL(null, readAssetHtml(assetsFileName)/*读取assets里面的html文件内容*/, "text/html", charsetName, null);
        }
    }

    /**
     * 将assets文件里面的html代码读成String
     * @param fileName
     * @return
     */
    public String readAssetHtml(String fileName)
    {
        // Unlike WebHtmlActivity, the bytes are always decoded as UTF-8 here regardless of
        // charsetName, which only reaches the WebView settings and loadDataWithBaseURL. Keys are
        // then replaced by position, keys[i] to values[i]. Any exception, including a values array
        // shorter than keys, returns the fixed error string.
        try {
            String[] keys = getResources().getStringArray(R.array.agreement_el_key);
            String[] values = getResources().getStringArray(R.array.agreement_el_value);
            InputStream in = getAssets().open(fileName);
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            String str =new String(buffer, "utf-8");
            for(int i=0;i<keys.length;i++){
                str = str.replace(keys[i], values[i]);
            }
            return str;
        } catch (Exception e) {
            e.printStackTrace();
            return "error:10086";
        }
    }
}
