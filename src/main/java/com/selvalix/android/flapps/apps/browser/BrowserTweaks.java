/*
 * Static helpers that pick a WebViewTweak and apply it either to a WebView's settings or to a
 * download request.
 */
package com.selvalix.android.flapps.apps.browser;

import android.app.DownloadManager;
import android.webkit.WebView;

public class BrowserTweaks {

    /**
     * Returns a new DefaultBrowserTweak whatever object is passed in, and both helpers skip the
     * tweak only if this returns null.
     */
    private static WebViewTweak createTweak(Object o) {
        return new DefaultBrowserTweak();
    }

    public static void applyToWebView(WebView webview) {
        WebViewTweak tweak = createTweak(webview);
        if (tweak != null) {
            tweak.applyWebViewOptions(webview);
        }
    }

    public static void applyToDownload(DownloadManager.Request request) {
        WebViewTweak tweak = createTweak(request);
        if (tweak != null) {
            tweak.applyDownloadOptions(request);
        }

    }

}
