/*
 * A pair of abstract hooks, one for WebView settings and one for a DownloadManager request, which
 * BrowserTweaks applies.
 */
package com.selvalix.android.flapps.apps.browser;

import android.app.DownloadManager;
import android.webkit.WebView;

public abstract class WebViewTweak {
    public abstract void applyWebViewOptions(WebView webview);
    public abstract void applyDownloadOptions(DownloadManager.Request request);
}
