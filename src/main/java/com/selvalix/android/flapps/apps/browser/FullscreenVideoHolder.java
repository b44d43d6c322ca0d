/*
 * Holds fullscreen video state. The VideoView and its CustomViewCallback are stored together and
 * read back separately, a WebChromeClient is kept alongside them, and all three start as null.
 */
package com.selvalix.android.flapps.apps.browser;

import android.webkit.WebChromeClient;
import android.widget.VideoView;

public class FullscreenVideoHolder {

    private VideoView videoView = null;
    private WebChromeClient.CustomViewCallback viewCallback = null;
    private WebChromeClient chromeClient = null;

    public VideoView getVideoView() {
        return videoView;
    }

    public WebChromeClient.CustomViewCallback getViewCallback() {
        return viewCallback;
    }

    /**
     * Both fields are replaced together, so passing nulls clears the pair.
     */
    public void setFullscreenView(VideoView videoView, WebChromeClient.CustomViewCallback viewCallback) {
        this.videoView = videoView;
        this.viewCallback = viewCallback;
    }

    public void setChromeClient(WebChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

}
