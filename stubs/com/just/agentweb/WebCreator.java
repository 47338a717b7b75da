// Stand-in for AgentWeb 4.x (not served by any registry): gives the web view AgentWeb created.
package com.just.agentweb;

import android.webkit.WebView;

public interface WebCreator {
    WebView getWebView();
}
