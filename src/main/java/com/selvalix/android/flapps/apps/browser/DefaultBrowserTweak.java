/*
 * A WebViewTweak that enables zoom by gesture without on-screen buttons, and keeps download
 * notifications shown both during the download and after it completes.
 */
package com.selvalix.android.flapps.apps.browser;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.webkit.WebView;

/**
 * Lint's NewApi check is silenced for the whole class rather than guarded call by call.
 */
@SuppressLint("NewApi")
public class DefaultBrowserTweak extends WebViewTweak {

    @Override
    public void applyWebViewOptions(WebView webview) {

        webview.getSettings().setBuiltInZoomControls(true);
        // Hides the on-screen zoom buttons, while the pinch zoom enabled above keeps working.
        webview.getSettings().setDisplayZoomControls(false);
    }

    @Override
    public void applyDownloadOptions(DownloadManager.Request request) {
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    }
}
