// Stand-in for AgentWeb 4.x (not served by any registry): the chrome client its callers subclass.
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
