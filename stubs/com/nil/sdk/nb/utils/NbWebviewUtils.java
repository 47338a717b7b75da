// Stand-in for the maker's SDK WebView fixes (com.nil.sdk.nb.utils.NbWebviewUtils): closes the known WebView holes.
package com.nil.sdk.nb.utils;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.just.agentweb.AgentWeb;

public class NbWebviewUtils {
    public static void closeWebviewBug(WebSettings settings) {
        settings.setSavePassword(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
    }

    /** The same for AgentWeb's view, which also loses the system's exposed script bridges. */
    public static void closeWebviewBug(AgentWeb agentWeb) {
        WebView view = agentWeb.getWebCreator().getWebView();
        view.removeJavascriptInterface("searchBoxJavaBridge_");
        view.removeJavascriptInterface("accessibility");
        view.removeJavascriptInterface("accessibilityTraversal");
        closeWebviewBug(view.getSettings());
    }
}
