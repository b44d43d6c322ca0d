// Stand-in for libVLC's IVLCVout (video output of a MediaPlayer) and its layout callbacks.
package org.videolan.libvlc;

import android.view.TextureView;

public interface IVLCVout {

    interface Callback {
        void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
        void onSurfacesCreated(IVLCVout vout);
        void onSurfacesDestroyed(IVLCVout vout);
        void onHardwareAccelerationError(IVLCVout vout);
    }

    void setVideoView(TextureView view);
    void addCallback(Callback callback);
    void removeCallback(Callback callback);
    void attachViews();
    void detachViews();
    void setWindowSize(int width, int height);
}
