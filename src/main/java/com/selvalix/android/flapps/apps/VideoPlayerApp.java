/*
 * Plays the video file named by the window's app data in a floating window. It tracks a shared
 * resume position in milliseconds across pause, seek and resume. A transparent overlay over the
 * video toggles playback: pausing shows a controls panel with position and volume seek bars, and a
 * second tap seeks to the stored position and resumes. A 250 ms timer refreshes the elapsed/total
 * text used in the window description. A phone-state listener pauses playback on call state
 * changes. The window is resized whenever the video reports its aspect ratio. destroy stops the
 * timer and unregisters the call listener.
 */
package com.selvalix.android.flapps.apps;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.apps.support.VideoView2;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerApp extends AppWindowBase {

    /**
     * Position in milliseconds to resume from. It is set on pause, replaced by dragging the
     * position bar, and passed to seekTo on resume.
     */
    private long position = 0;
    private SeekBar positionBar = null;
    private VideoView2 videoView = null;
    private TextView positionText = null;
    private View controls = null;
    private SeekBar volumeBar = null;
    /**
     * Elapsed and total time shown in the window description. It stays null until the timer or the
     * seek bar first sets it.
     */
    private String timeText = null;
    private Timer timer = null;
    /**
     * Stays 0 until VideoView2 reports a ratio; the resize menu item does nothing while it is 0.
     */
    private double aspectRatio = 0;
    private CallStateListener callListener = new CallStateListener();

    @Override
    public String getInternalForBackButton() {
        // The same id that processContextMenu uses to open the selector, so going back leads to
        // the file selector.
        return "video_selector";
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        MenuItem2 selectorItem = new MenuItem2(6, getContext().getString(R.string.app_videoplayer_select_file)).setExtra(0);
        MenuItem2 fileOp = new MenuItem2(6, getContext().getString(R.string.app_videoplayer_resize_to_aspect_ratio)).setExtra(1);
        menu.addItem(selectorItem);
        menu.addItem(fileOp);
        menu.buildItems(true);

        return menu;
    }

    @Override
    public void processContextMenu(MenuItem2 item) {
        if(item.getExtra() == 1 && aspectRatio != 0) {
            getWindow().resizeToAspectRatio(aspectRatio);
        }
        if(item.getType() == 6 && item.getExtra() == 0) {
            try {
                // Opens the selector through the service and closes this player. If starting it
                // throws, the player stays open.
                Intent intent = new Intent(getContext(), FloatingService.class);
                intent.putExtra("APPID", "video_selector");
                getContext().startService(intent);
                closeWindow();
            } catch (Exception e) {
                // Nothing
            }
        }
    }

    @Override
    public void destroy() {
        // Each cleanup step has its own try. If getView never ran and timer is null, the call
        // listener is still unregistered.
        try {
            timer.cancel();
        }
        catch(Exception e) {
            // Nothing
        }
        try {
            ((TelephonyManager)getContext().getSystemService(Service.TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
        }
        catch (Exception e) {
            // Nothing
        }
    }

    @Override
    public String getCurrentDescription() {
        // Only the part after the last slash is kept. For example, "/m/a.mp4" with timeText
        // "0:01:05 / 0:10:00" gives "a.mp4 (0:01:05 / 0:10:00)".
        String fileName = getWindowSettings().appData;
        int pos = fileName.lastIndexOf("/");
        if(pos != -1) {
            fileName = fileName.substring(pos+1);
        }
        return fileName + (timeText == null? "":" ("+timeText+")");
    }

    @Override
    public void destroyHolders(View view) {
        videoView.stop();
    }

    @Override
    public View getView() {
        RelativeLayout fl = new RelativeLayout(getContext());
        fl.setBackgroundColor(Color.BLACK);
        fl.setPadding(0, 0, 0, 0);

	    String storedVideoUri = getWindowSettings().appData;
        // The starting volume comes from the saved VIDEO_VOLUME, which defaults to 100 on first
        // use.
        videoView = new VideoView2(getContext(), storedVideoUri, FileSharedPreferences.getInstance(getContext(), "General").getInt("VIDEO_VOLUME", 100), new VideoView2.SizeListener() {
            @Override
            public void onAspectRatioChanged(double aspectRatio) {
                VideoPlayerApp.this.aspectRatio = aspectRatio;
				FaLog.info("Aspect Ratio: {}", aspectRatio);
                // Every reported ratio is also kept in the field, so the menu item can reapply it
                // after the user resizes the window.
                getWindow().resizeToAspectRatio(aspectRatio);
            }
        });
        videoView.setPadding(0, 0, 0, 0);
        videoView.setKeepScreenOn(true);
        // Matches the 250 by 200 window default returned by getSettings.
        videoView.setVideoSize(250, 200);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; its size comes from the cp params when it is added to fl.
        controls = inflater.inflate(R.layout.app_18_video_controls, null);

        positionText = (TextView)controls.findViewById(R.id.textPosition);
        positionBar = (SeekBar)controls.findViewById(R.id.seekPosition);
        volumeBar = (SeekBar)controls.findViewById(R.id.seekVolume);

        RelativeLayout.LayoutParams cp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Hidden until playback is paused by a tap or a call.
        controls.setVisibility(View.GONE);

        // An empty, clickable view stretched over the video. It catches the taps that toggle pause
        // and resume.
        TextView overlay = new TextView(getContext());
	    overlay.setText("");
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setBackgroundColor(Color.TRANSPARENT);

        timer = new Timer();
        // The first run comes after 250 ms, then runs repeat every 250 ms on the timer thread.
        // Posting to videoView moves the text update and the refresh onto the UI thread. Errors,
        // for example before the duration is known, are ignored.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                videoView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            timeText = formatTime(videoView.getCurrentPosition()) + " / " + formatTime(videoView.getDuration());
                            ActiveWindowsApp.refresh(false);
                        }
                        catch(Exception e) {
                            // Nothing
                        }
                    }
                });
            }
        }, 250, 250);

        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (videoView.isPlaying()) {
                        // The position is stored before pausing so the resume branch can seek back
                        // to it. The bar's maximum is the duration in milliseconds, so each bar
                        // step is one millisecond.
                        position = videoView.getCurrentPosition();
                        videoView.pause();
                        positionText.setText(formatTime(videoView.getCurrentPosition()) + " / " + formatTime(videoView.getDuration()));
                        positionBar.setMax((int) videoView.getDuration());
                        positionBar.setProgress((int) position);
                        controls.setVisibility(View.VISIBLE);

                        // While paused, dragging only records the new position and updates both
                        // time texts. The real seek happens on the next tap, in the resume branch.
                        positionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                position = i;
                                positionText.setText(formatTime(i) + " / " + formatTime(videoView.getDuration()));
                                timeText = formatTime(i) + " / " + formatTime(videoView.getDuration());
                                ActiveWindowsApp.refresh(false);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                // Only changes made by the user's hand change the volume. The
                                // setProgress call below reports fromUser false and is ignored.
                                if (b) {
                                    videoView.setVolume(i);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // The volume is saved once the drag ends, not on every step, and
                                // is used as the start volume by the next player.
                                SharedPreferences.Editor editor = FileSharedPreferences.getInstance(getContext(), "General").edit();
                                editor.putInt("VIDEO_VOLUME", seekBar.getProgress());
                                editor.commit();
                            }
                        });

                        // Set after the listener is installed. The resulting callback is not from
                        // the user, so it does not call setVolume.
                        volumeBar.setProgress(FileSharedPreferences.getInstance(getContext(), "General").getInt("VIDEO_VOLUME", 100));
                    } else {
                        // Resumes from position, which may have been moved by the position bar,
                        // then hides the controls again.
                        videoView.seekTo(position);
                        videoView.resume();
                        controls.setVisibility(View.GONE);
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Children added later draw on top. The overlay covers the video, and the controls, added
        // last, sit over the overlay so their seek bars receive touches.
        fl.addView(videoView, lp);
        fl.addView(overlay, lp2);
        fl.addView(controls, cp);

        ((TelephonyManager)getContext().getSystemService(Service.TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

        videoView.onRendererReady();

        return fl;
    }

    /**
     * The input is in milliseconds. For example, 3725000 becomes 3725 s, which gives hours 1,
     * minutes 62 % 60 = 2 and seconds 5, so the result is "1:02:05". Hours are not padded.
     */
    private String formatTime(long seconds) {
        seconds /= 1000;
        int realSeconds = (int)(seconds % 60);
        int minutes = (int)(seconds / 60 % 60);
        int hours = (int)(seconds / 3600);

        return hours + ":" + twoDigits(minutes) + ":" + twoDigits(realSeconds);
    }

    /**
     * Adds a leading zero to one-digit values, so 5 becomes "05"; values of two or more digits are
     * returned unchanged.
     */
    private String twoDigits(int value) {
        String s = String.valueOf(value);
        if(s.length() < 2) {
            s = "0" + s;
        }
        return s;
    }

    private void pauseForCall() {
        // Does nothing unless the video is playing. Otherwise it pauses like a tap does, but it
        // leaves the time text and volume bar untouched.
        if (videoView.isPlaying()) {
            position = videoView.getCurrentPosition();

            videoView.pause();

            positionBar.setMax((int) videoView.getDuration());
            positionBar.setProgress((int) position);
            controls.setVisibility(View.VISIBLE);

            // This replaces any listener set by a tap pause. Dragging now only updates position,
            // and the next overlay tap resumes from there.
            positionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    position = i;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(250, 200, true);
    }

    private class CallStateListener extends PhoneStateListener {

        private boolean callInProgress = false;

        @Override
        public void onCallStateChanged(int state, String numer) {
            // All three listed states, idle included, lead to pauseForCall. That method only acts
            // while the video is playing.
            switch(state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    pauseForCall();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    pauseForCall();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    pauseForCall();
                    break;
            }
        }
    }
}
