// Stand-in for AgentWeb 4.x (not served by any registry): the web client its callers subclass; it offers links to other apps to the app that opens them.
package com.just.agentweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Arrays;

public class WebViewClient extends android.webkit.WebViewClient {

    Activity activity;
    boolean interceptUnknownUrl;

    /** Web pages load in the view; other schemes go, once the user agrees, to the app that opens them, or are dropped when none can and unknown links are intercepted. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (Arrays.asList("http", "https", "file", "about", "data").contains(uri.getScheme())) return false;
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (activity == null || intent.resolveActivity(activity.getPackageManager()) == null) return interceptUnknownUrl;
        new AlertDialog.Builder(activity)
                .setMessage("是否离开本应用，打开其他应用？")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivity(intent))
                .show();
        return true;
    }
}
