/*
 * TextureView that plays one media path through libVLC once its surface becomes available. play
 * tears down any earlier player, builds a fresh LibVLC and MediaPlayer, attaches this view as the
 * video output and opens the path through the content resolver. A Timer re-applies the stored
 * volume every millisecond until player event 267 cancels it. Events 262 and 265 and hardware
 * errors call restart. Layout reports from libVLC feed the aspect ratio to the SizeListener and
 * set the output window size, while release undoes everything step by step.
 */
package com.selvalix.android.flapps.apps.support;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.TextureView;
import android.widget.Toast;

import com.selvalix.android.flapps.common.AppSettings;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

public class VideoView2 extends TextureView implements TextureView.SurfaceTextureListener, IVLCVout.Callback {

    public interface SizeListener {
        void onAspectRatioChanged(double aspectRatio);
    }

    private LibVLC libVlc;

    private int videoWidth;
    private int videoHeight;
    private MediaPlayer mediaPlayer = null;
    private Context context = null;
    private String mediaPath = null;
    private Timer volumeTimer = null;
    /**
     * Volume pushed by the timer. It comes from the constructor and is updated only through
     * setVolume while a player exists.
     */
    private int volume = 0;
    private SizeListener sizeListener = null;

    public VideoView2(Context context, String path, int volume, SizeListener sizeListener) {
        super(context);

        this.volume = volume;
        this.context = context;
        this.mediaPath = path;
        this.sizeListener = sizeListener;
        this.setSurfaceTextureListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.setVideoSize(w, h);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        // The only call site of play, so playback starts only when a surface texture becomes
        // available.
        play(this.mediaPath);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        // Returning true lets the view release the SurfaceTexture. The player is left as is until
        // release or stop.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        // A size product of 1 or less, such as 0x0 or 1x1, or no player yet, only records the size
        // without passing it to the output.
        if (this.videoWidth * this.videoHeight <= 1 || mediaPlayer == null) {
            return;
        }
        final IVLCVout vout = mediaPlayer.getVLCVout();
        vout.setWindowSize(width, height);

    }


    private void play(String audioPath) {
        // Releasing first ensures the view holds at most one LibVLC and player pair.
        release();

        // init the libVLC class
        try {
            final ArrayList<String> options = new ArrayList<>();

            if (AppSettings.getInstance().isWinsetHwAudio()) { options.add("--aout=opensles"); }

            options.add("--audio-time-stretch");
            options.add("--audio-resampler=soxr");
            options.add("--soxr-resampler-quality=2");

            libVlc = new LibVLC(options);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(this.eventListener);

            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.setVideoView(this);
            vout.addCallback(this);
            vout.attachViews();

            if (!audioPath.contains("://")) {
                audioPath = "file://" + audioPath;
            }

            Media media = new Media(libVlc, context.getContentResolver().openFileDescriptor(Uri.parse(audioPath), "r").getFileDescriptor());
            media.setHWDecoderEnabled(true, false);

            mediaPlayer.setMedia(media);
            // The player was given the media first, so this only drops the local reference.
            media.release();

            if (volumeTimer != null) { volumeTimer.cancel(); volumeTimer = null; }

            volumeTimer = new Timer();
            // Runs on the timer's own thread with a 1ms delay and period. It checks the player for
            // null on each tick, since release may clear it.
            volumeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mediaPlayer != null) {
                        mediaPlayer.setVolume(volume);
                    }
                }
            }, 1L, 1L);

            mediaPlayer.play();

        } catch (Exception e) {
            // Any setup failure, such as a path the resolver cannot open, ends in a toast.
            e.printStackTrace();
            Toast.makeText(context, "Cannot play the file!", Toast.LENGTH_LONG).show();
        }

    }

    private void restart() {
        // Without a LibVLC instance there is nothing to restart.
        if (libVlc == null) {
            return;
        }

        try {

            // Stops and rewinds to position 0, then re-arms the volume timer the same way play
            // does; it does not call play.
            mediaPlayer.stop();
            mediaPlayer.setPosition(0);

            if (volumeTimer != null) { volumeTimer.cancel(); volumeTimer = null; }

            volumeTimer = new Timer();
            volumeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mediaPlayer != null) {
                        mediaPlayer.setVolume(volume);
                    }
                }
            }, 1L, 1L);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        if (libVlc == null) {
            return;
        }

        // Each step has its own try, so one failing step does not skip the rest. The fields are
        // nulled last, which also makes a second call a no-op.
        try {
            if (volumeTimer != null) { volumeTimer.cancel(); volumeTimer = null; }
        } catch (Exception e) {

        }

        try {
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            libVlc.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.videoWidth = 0;
            this.videoHeight = 0;
            mediaPlayer = null;
            libVlc = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

        // Zero sizes are ignored, which also keeps the aspect ratio from dividing by zero. A
        // 1920x1080 layout reports about 1.778.
        if (width * height == 0) {
            return;
        }

        this.videoWidth = width;
        this.videoHeight = height;

        if (sizeListener != null) {
            sizeListener.onAspectRatioChanged((double)videoWidth / videoHeight);
        }
        this.setVideoSize(videoWidth, videoHeight);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }

    @Override
    public void onHardwareAccelerationError(IVLCVout vout) {
        restart();
        Toast.makeText(context, "Error with hardware acceleration", Toast.LENGTH_LONG).show();
    }

    private class VideoEventHandler implements MediaPlayer.EventListener {

        public VideoEventHandler() {
        }

        @Override
        public void onEvent(VLCEvent event) {
            handleEvent((MediaPlayer.Event)event);
        }

        public void handleEvent(MediaPlayer.Event event) {

            switch (event.type) {
                case 262:
                    restart();
                    break;
                case 265:
                    restart();
                    break;
                case 267:
                    // apply the volume once more and stop the timer that kept setting it
                    if (volume != mediaPlayer.getVolume()) {
                        setVolume(volume);
                    }
                    if (volumeTimer != null) {
                        volumeTimer.cancel();
                        volumeTimer = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private MediaPlayer.EventListener eventListener = new VideoEventHandler();

    public boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    public void pause() {
        if (mediaPlayer != null && isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void seekTo(long timeInMillis) {
        if (mediaPlayer != null && mediaPlayer.isSeekable()) {
            mediaPlayer.setTime(timeInMillis);
        }
    }

    public void resume() {
        if (mediaPlayer != null) {
            mediaPlayer.play();
        }
    }

    public long getCurrentPosition() {
        if (mediaPlayer == null) {
            // Returns 1, not 0, when no player exists; getDuration does the same.
            return 1;
        }
        return mediaPlayer.getTime();
    }

    public long getDuration() {
        if (mediaPlayer == null) {
            return 1;
        }
        return mediaPlayer.getLength();
    }

    public void onRendererReady() {
    }

    public void stop() {
        // Releases everything rather than only stopping. Only a new surface texture starts
        // playback again.
        release();
    }

    public void setVolume(int idxVolume) {
        // Ignored entirely without a player, so the value is not kept.
        if (mediaPlayer == null) { return; }
        this.volume = idxVolume;
        mediaPlayer.setVolume(idxVolume);
    }

}
