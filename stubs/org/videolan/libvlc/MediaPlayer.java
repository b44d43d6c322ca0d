// Stand-in for libVLC's MediaPlayer (API before libvlc 3.x). A native player cannot run here, so
// nothing is decoded or heard: it keeps the player's state (media, playing, paused, time, volume)
// and posts the events a player sends on the main thread. The length cannot be known: -1.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import java.util.ArrayList;

public class MediaPlayer {

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    public static class Event extends VLCEvent {
        static final int Stopped = 262;
        static final int TimeChanged = 267;

        Event(int type) {
            super(type);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private volatile EventListener listener = null;
    private Media media = null;
    private boolean playing = false;
    private boolean paused = false;
    private long time = 0;
    private long startedAt = 0;
    private volatile int volume = 100;

    public MediaPlayer(LibVLC libVlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
    }

    public void play() {
        if (media == null || !media.fd.valid() || playing) {
            return;
        }
        if (!paused) {
            time = 0;
        }
        playing = true;
        paused = false;
        startedAt = SystemClock.uptimeMillis();
        // This is posted once here, whereas a real player keeps sending TimeChanged while playing.
        // A real player also sends Playing, Paused and EndReached, which this stub never posts, so
        // playback never ends on its own.
        post(Event.TimeChanged);
    }

    public void pause() {
        if (!playing) {
            return;
        }
        time = getTime();
        playing = false;
        paused = true;
    }

    public void stop() {
        if (!playing && !paused) {
            return;
        }
        playing = false;
        paused = false;
        time = 0;
        post(Event.Stopped);
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isSeekable() {
        return playing || paused;
    }

    /** -1 while there is no input, as libVLC answers. */
    public long getTime() {
        if (!playing && !paused) {
            return -1;
        }
        return playing ? time + SystemClock.uptimeMillis() - startedAt : time;
    }

    public void setTime(long time) {
        if (isSeekable()) {
            this.time = time;
            startedAt = SystemClock.uptimeMillis();
            post(Event.TimeChanged);
        }
    }

    public void setPosition(float position) {
        // a position is a fraction of the length, which is unknown here: only the start is known
        if (position == 0) {
            setTime(0);
        }
    }

    public long getLength() {
        return -1;
    }

    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public int getVolume() {
        return volume;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void release() {
        stop();
        listener = null;
        media = null;
    }

    private void post(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (l != null) {
                    l.onEvent(new Event(type));
                }
            }
        });
    }

    private static class Vout implements IVLCVout {

        private final ArrayList<Callback> callbacks = new ArrayList<>();
        private TextureView view = null;
        private boolean attached = false;

        @Override
        public void setVideoView(TextureView view) {
            this.view = view;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void attachViews() {
            if (view != null && !attached) {
                attached = true;
                for (Callback c : new ArrayList<>(callbacks)) {
                    c.onSurfacesCreated(this);
                }
            }
        }

        @Override
        public void detachViews() {
            if (attached) {
                attached = false;
                for (Callback c : new ArrayList<>(callbacks)) {
                    c.onSurfacesDestroyed(this);
                }
            }
        }

        /**
         * This is ignored, and onNewLayout is never called because no video is decoded, whereas
         * libVLC calls it once the video size is known.
         */
        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
