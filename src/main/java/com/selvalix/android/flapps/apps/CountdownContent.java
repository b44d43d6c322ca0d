/*
 * Runs a countdown timer in a floating window. The start button pauses a running count, resumes a
 * paused one, or reads the minute and second fields for a fresh one. A running count is an end
 * time on the uptime clock; the tick runnable recomputes what is left from it, updates the display
 * and stops at zero with the alarm. remaining and endTime hold the whole state: a non-zero endTime
 * means running, and a positive remaining with endTime 0 means paused. Reset and destroy remove
 * pending ticks so that none run after them.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

/**
 * Floating countdown: minutes and seconds are entered, then start, pause and reset. At zero it
 * vibrates and/or sounds as the General prefs COUNTDOWN_VIBRATE and COUNTDOWN_SOUND say.
 */
public class CountdownContent extends AppWindowBase {

    /**
     * Posts on the main looper because tick touches views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Remaining milliseconds; -1 until the first start after a reset. */
    private long remaining = -1;
    /** Uptime at which the running countdown reaches zero; 0 while stopped or paused. */
    private long endTime = 0;

    private EditText minutesView = null;
    private EditText secondsView = null;
    private TextView timeView = null;
    private Button startButton = null;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Deriving remaining from endTime on every run keeps late ticks from adding drift; max
            // clamps an overdue tick to 0.
            remaining = Math.max(0, endTime - SystemClock.uptimeMillis());
            timeView.setText(format(remaining));
            ActiveWindowsApp.refresh(false);
            if (remaining == 0) {
                endTime = 0;
                setRunning(false, R.string.app_stopwatch_start);
                alarm();
            } else {
                // Waiting no longer than what is left lands the last tick on zero. For example,
                // 130 ms left schedules the next run in 130 ms rather than 200.
                handler.postDelayed(this, Math.min(200, remaining));
            }
        }
    };

    @Override
    public void destroy() {
        handler.removeCallbacks(tick);
        endTime = 0;
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        // The defaults, true for vibrate and false for sound, must match those read in alarm.
        SharedPreferences prefs = FileSharedPreferences.getInstance(getContext(), "General");
        // Checkbox items (type 7) persisted in processContextMenu: extra 0 vibrates, extra 1 sounds.
        menu.addItem(new MenuItem2(7, getContext().getString(R.string.app_countdown_vibrate)).setChecked(prefs.getBoolean("COUNTDOWN_VIBRATE", true)).setExtra(0));
        menu.addItem(new MenuItem2(7, getContext().getString(R.string.app_countdown_sound)).setChecked(prefs.getBoolean("COUNTDOWN_SOUND", false)).setExtra(1));
        menu.buildItems(false);
        return menu;
    }

    @Override
    public void processContextMenu(MenuItem2 item) {
        if (item.getType() == 7) {
            FileSharedPreferences.getInstance(getContext(), "General").edit()
                    .putBoolean(item.getExtra() == 0 ? "COUNTDOWN_VIBRATE" : "COUNTDOWN_SOUND", item.isChecked()).commit();
        }
    }

    @Override
    public String getCurrentDescription() {
        // Null until a count has been started since the last reset.
        return remaining < 0 ? null : format(remaining);
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.app_08_countdown, null);
        minutesView = (EditText) view.findViewById(R.id.app8_minutes);
        secondsView = (EditText) view.findViewById(R.id.app8_seconds);
        timeView = (TextView) view.findViewById(R.id.app8_time);
        startButton = (Button) view.findViewById(R.id.app8_startButton);
        // The button starts in the stopped look, before any click.
        setRunning(false, R.string.app_stopwatch_start);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (endTime != 0) {
                    // Pause: keep what is left for the next start.
                    handler.removeCallbacks(tick);
                    // What is left is taken from the end time now, so resuming later continues
                    // from this point.
                    remaining = endTime - SystemClock.uptimeMillis();
                    endTime = 0;
                    setRunning(false, R.string.app_stopwatch_continue);
                    return;
                }
                // remaining is -1 after a reset and 0 after a finished run, so both cases read the
                // fields, while a paused positive value resumes. Example: 1 minute and 30 seconds
                // give (60 + 30) * 1000 = 90000 ms.
                if (remaining <= 0) {
                    remaining = (readNumber(minutesView) * 60L + readNumber(secondsView)) * 1000L;
                }
                // Empty, unparsable or zero fields give 0, so nothing starts.
                if (remaining > 0) {
                    endTime = SystemClock.uptimeMillis() + remaining;
                    setRunning(true, R.string.app_stopwatch_pause_stop);
                    handler.post(tick);
                }
            }
        });
        view.findViewById(R.id.app8_resetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(tick);
                endTime = 0;
                // -1 makes the next start read the fields and the description null. The display
                // previews the fields' value instead of what was left.
                remaining = -1;
                timeView.setText(format((readNumber(minutesView) * 60L + readNumber(secondsView)) * 1000L));
                setRunning(false, R.string.app_stopwatch_start);
                ActiveWindowsApp.refresh(false);
            }
        });
        return view;
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(200, 175, false);
    }

    private void setRunning(boolean running, int label) {
        // The label, the theme's button background and the play/pause icon all follow the running
        // state.
        startButton.setText(label);
        startButton.setBackgroundDrawable(ThemeUtils.getDrawable(getContext(), running ? R.attr.dwButtonDark : R.attr.dwButtonLight));
        startButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getDrawable(getContext(), running ? R.attr.icPlPause : R.attr.icPlPlay), null, null, null);
    }

    private void alarm() {
        SharedPreferences prefs = FileSharedPreferences.getInstance(getContext(), "General");
        // Vibration comes before the sound, so a failing tone does not stop it.
        if (prefs.getBoolean("COUNTDOWN_VIBRATE", true)) {
            ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
        }
        if (prefs.getBoolean("COUNTDOWN_SOUND", false)) {
            try {
                // Building a ToneGenerator can throw a RuntimeException when no audio resource is
                // available; the exception is logged and skipped.
                new ToneGenerator(AudioManager.STREAM_ALARM, 100).startTone(ToneGenerator.TONE_PROP_BEEP2, 1000);
            } catch (RuntimeException e) {
                FaLog.warn("Cannot play countdown sound.", e);
            }
        }
    }

    private static int readNumber(EditText field) {
        try {
            // Text that is not an integer gives 0. Signs are kept, so "-5" counts as -5.
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whole seconds rounded up, as "MM:SS", e.g. 61001 ms gives "01:02". */
    static String format(long millis) {
        // Adding 999 rounds up, so 1 ms shows "00:01" and only 0 shows "00:00". Minutes have no
        // cap: 6000000 ms gives "100:00".
        long seconds = (millis + 999) / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
