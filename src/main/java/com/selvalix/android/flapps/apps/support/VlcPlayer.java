/*
 * Plays a media path through libVLC without a video view. Each playWithVolume call releases the
 * previous LibVLC and MediaPlayer pair and builds a fresh one. A Timer re-applies the stored
 * volume every millisecond until player event 267 or 274 cancels it, and isTimerActive reports
 * whether it is still running. Event 265 releases the player and calls the PlaybackListener's
 * onCompleted, so setListener must be called before playback reaches that event. stop only halts
 * playback, while close frees everything.
 */
package com.selvalix.android.flapps.apps.support;

import android.content.Context;
import android.net.Uri;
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

public class VlcPlayer implements IVLCVout.Callback {

    public interface PlaybackListener {
        void onCompleted();
    }

    private LibVLC libVlc;

    private MediaPlayer mediaPlayer = null;
    private Context context = null;
    private PlaybackListener listener = null;
    /**
     * The volume the timer applies. It is set by playWithVolume before play, and by setVolume only
     * while a player exists.
     */
    private int volume = 0;

    public VlcPlayer(Context context) {
        this.context = context;
    }

    private Timer volumeTimer = null;

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }


    private void play(String audioPath) {

        release();

        try {
            final ArrayList<String> options = new ArrayList<>();
            // Compared with the video view, this uses a soxr quality value of 4 instead of 2, no
            // time-stretch option, and the -vvv verbosity flag.
            if (AppSettings.getInstance().isWinsetHwAudio()) { options.add("--aout=opensles"); }
            options.add("--audio-resampler=soxr");
            options.add("--soxr-resampler-quality=4");
            options.add("-vvv");
            libVlc = new LibVLC(options);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(this.eventListener);

            if (!audioPath.contains("://")) {
                audioPath = "file://" + audioPath;
            }

            Media media = new Media(libVlc, context.getContentResolver().openFileDescriptor(Uri.parse(audioPath), "r").getFileDescriptor());
            media.setHWDecoderEnabled(true, false);

            mediaPlayer.setMedia(media);
            media.release();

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

            mediaPlayer.play();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Cannot play the file!", Toast.LENGTH_LONG).show();
        }

    }

    private void release() {
        if (libVlc == null) {
            return;
        }

        try {
            if (volumeTimer != null) { volumeTimer.cancel(); volumeTimer = null; }
        } catch (Exception e) {

        }

        // One try covers every step, so a throw in any step skips the remaining ones. mediaPlayer
        // and libVlc are nulled only when every earlier call succeeds.
        try {
            mediaPlayer.stop();

            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            mediaPlayer.release();
            mediaPlayer = null;
            libVlc.release();
            libVlc = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }

    @Override
    public void onHardwareAccelerationError(IVLCVout vout) {
        // Hardware acceleration errors release the player outright instead of restarting it, and
        // the listener is not notified.
        release();
        Toast.makeText(context, "Error with hardware acceleration", Toast.LENGTH_LONG).show();
    }

    private class VlcEventHandler implements MediaPlayer.EventListener {

        private VlcPlayer owner = null;

        public VlcEventHandler(VlcPlayer ow) {
            this.owner = ow;
        }

        @Override
        public void onEvent(VLCEvent event) {
            handleEvent((MediaPlayer.Event)event);
        }

        public void handleEvent(MediaPlayer.Event event) {

            switch (event.type) {
                case 265:
                    // Releasing before onCompleted means the player is already gone when the
                    // listener runs, so isPlaying returns false inside it.
                    owner.release();
                    listener.onCompleted();
                    break;
                case 267:
                case 274:
                    // Reads the outer volume, mediaPlayer and volumeTimer fields directly; the
                    // owner reference is only used for release.
                    if (volume != mediaPlayer.getVolume()) {
                        mediaPlayer.setVolume(volume);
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

    private MediaPlayer.EventListener eventListener = new VlcEventHandler(this);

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

    public long getTime() {
        if (mediaPlayer == null) {
            return 1;
        }
        return mediaPlayer.getTime();
    }

    public long getLength() {
        if (mediaPlayer == null) {
            return 1;
        }
        return mediaPlayer.getLength();
    }

    public void playWithVolume(String path, int volume) {
        // The volume must be stored before play, since play's timer reads the field from its first
        // tick.
        this.volume = volume;
        play(path);
    }

    public void stop() {
        // Unlike close, this only halts playback and keeps the player and LibVLC instance
        // allocated.
        if (mediaPlayer == null) { return; }
        mediaPlayer.stop();
    }

    public void prepare() {
        if (mediaPlayer == null) { return; }
    }

    public void close() {
        release();
    }

    public void setVolume(int idxVolume) {
        // Ignored entirely without a player, so the value is not kept; the next playWithVolume
        // sets its own.
        if (mediaPlayer == null) { return; }
        this.volume = idxVolume;
        mediaPlayer.setVolume(idxVolume);
    }

    public boolean isTimerActive() {
        // True from play's timer setup until an event cancels the timer or the player is released.
        return volumeTimer != null;
    }
}
