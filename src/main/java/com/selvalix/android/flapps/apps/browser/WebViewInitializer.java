/*
 * A single-method callback that receives a WebView through onWebViewReady.
 */
package com.selvalix.android.flapps.apps.browser;

import android.webkit.WebView;

public interface WebViewInitializer {
    void onWebViewReady(WebView webView);
}
