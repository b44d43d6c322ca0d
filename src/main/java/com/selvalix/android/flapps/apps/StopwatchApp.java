/*
 * A stopwatch window with start/pause and clear buttons. Starting creates a java.util.Timer whose
 * TickTask computes elapsed time from startTime, posts any changed digits to the views on the UI
 * thread, and schedules the next tick about every 17 ms. The timer field is non-null only while
 * running. Pausing cancels it and records pauseTime, and resuming shifts startTime so the time
 * already measured is kept. Clear resets the state only while stopped. elapsedText feeds the
 * window description, and destroy cancels the timer.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.valejo.floatwindows.free.R;

import java.util.Timer;
import java.util.TimerTask;

public class StopwatchApp extends AppWindowBase {

    /**
     * Non-null only while the stopwatch runs; the start button and the clear button both check it
     * to choose what to do.
     */
    private Timer timer = null;
    /**
     * Stays null until the first tick or clear, so the description is null before then.
     */
    private String elapsedText = null;

    @Override
    public void destroy() {
        // Cancelling makes the pending tick's reschedule throw, which ends the tick chain.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        menu.buildItems(false);
        return menu;
    }

    @Override
    public String getCurrentDescription() {
        return elapsedText;
    }

    @Override
    public View getView() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View linearLayout = inflater.inflate(R.layout.app_09_stopwatch_view, null);

        final Button startButton = (Button) linearLayout.findViewById(R.id.app9_startButton);
        Button clearButton = (Button) linearLayout.findViewById(R.id.app9_clearButton);

        final TextView hoursView = (TextView) linearLayout.findViewById(R.id.app9_hoursView);
        final TextView minutesView = (TextView) linearLayout.findViewById(R.id.app9_minutesView);
        final TextView secondsView = (TextView) linearLayout.findViewById(R.id.app9_secondsView);
        final TextView millisView = (TextView) linearLayout.findViewById(R.id.app9_millisView);

        // A 5 dp padding in pixels; for example, 10 px at density 2.0.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getContext().getResources().getDisplayMetrics());

        class StartStopListener implements View.OnClickListener {

            final int gravity = Gravity.CENTER;
            /**
             * -1 marks a stopwatch that has not been started since creation or the last clear.
             */
            public long startTime = -1;
            public long pauseTime = -1;

            @Override
            public void onClick(View v) {

                // A non-null timer means the stopwatch is running, so this click pauses it.
                if (timer != null) {

                    timer.cancel();
                    timer = null;

                    pauseTime = System.currentTimeMillis();

                    startButton.setText(getContext().getResources().getString(R.string.app_stopwatch_continue));
                    startButton.setBackgroundDrawable(ThemeUtils.getDrawable(getContext(), R.attr.dwButtonLight));
                    startButton.setCompoundDrawablePadding(padding);
                    startButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getDrawable(getContext(), R.attr.icPlPlay) , null, null, null);
                    startButton.setPadding(padding, padding, padding, padding);

                } else {

                    // Resuming keeps the time already measured before the pause
                    if (startTime != -1) {
                        // Moves startTime forward by the length of the pause. For example, a start
                        // at 1000 and a pause at 4000 measure 3000 ms; resuming at 10000 sets
                        // startTime to 7000, so the next tick shows 3000 again.
                        startTime = System.currentTimeMillis() - (pauseTime - startTime);
                    } else {
                        startTime = System.currentTimeMillis();
                    }

                    timer = new Timer();
                    // A delay of 0 makes the first tick run at once; each tick then schedules the
                    // next one.
                    timer.schedule(new TickTask(), 0);

                    startButton.setText(getContext().getResources().getString(R.string.app_stopwatch_pause_stop));
                    startButton.setBackgroundDrawable(ThemeUtils.getDrawable(getContext(), R.attr.dwButtonDark));
                    startButton.setPadding(padding, padding, padding, padding);

                    startButton.setCompoundDrawablePadding(padding);

                    startButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getDrawable(getContext(), R.attr.icPlPause) , null, null, null);
                }


            }


            class TickTask extends TimerTask {

                @Override
                public void run() {

                    long elapsed = System.currentTimeMillis() - startTime;

                    // Splits the milliseconds into fields. For example, 3723456 ms gives 1 hour, 2
                    // minutes, 3 seconds and 456 ms, shown as "01", "02", "03" and "456".
                    int hours = (int) elapsed / 1000 / 60 / 60;
                    int minutes = (int) (elapsed - (hours * 1000 * 60 * 60)) / 1000 / 60;
                    int seconds = (int) (elapsed - (hours * 1000 * 60 * 60) - (minutes * 1000 * 60)) / 1000;
                    int millis = (int) (elapsed - (hours * 1000 * 60 * 60) - (minutes * 1000 * 60) - (seconds * 1000));


                    final String hours_String = String.format("%02d", hours);
                    final String minutes_String = String.format("%02d", minutes);
                    final String seconds_String = String.format("%02d", seconds);
                    final String millis_String = String.format("%03d", millis);

                    // The description shows whole seconds only and omits milliseconds.
                    elapsedText = hours_String + ":" + minutes_String + ":" + seconds_String;

                    ActiveWindowsApp.refresh(false);

                    // Each view is updated only when its text changes. The update is posted
                    // because TimerTask runs on the timer's thread, not the UI thread.
                    if (!hours_String.equals(hoursView.getText().toString()))
                        hoursView.post(new Runnable() {
                            public void run() {
                                hoursView.setText(hours_String);
                            }
                        });
                    if (!minutes_String.equals(minutesView.getText().toString()))
                        minutesView.post(new Runnable() {
                            public void run() {
                                minutesView.setText(minutes_String);
                            }
                        });
                    if (!seconds_String.equals(secondsView.getText().toString()))
                        secondsView.post(new Runnable() {
                            public void run() {
                                secondsView.setText(seconds_String);
                            }
                        });
                    if (!millis_String.equals(millisView.getText().toString()))
                        millisView.post(new Runnable() {
                            public void run() {
                                millisView.setText(millis_String);
                            }
                        });

                    // The timer may have been cancelled in the meantime
                    try {
                        // Reads the timer field at run time. Once pause has set it to null or it
                        // has been cancelled, this call throws and the caught exception stops
                        // further ticks.
                        timer.schedule(new TickTask(), 17);
                    } catch(Exception e) {
                    }

                }
            }

        }

        final StartStopListener listener = new StartStopListener();


        startButton.setOnClickListener(listener);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only while stopped, so a running stopwatch cannot be reset under its ticks.
                if (timer == null) {
                    hoursView.setText("00");
                    minutesView.setText("00");
                    secondsView.setText("00");
                    millisView.setText("000");
                    // Resetting both times to -1 makes the next start count from zero instead of
                    // resuming.
                    listener.startTime = -1;
                    listener.pauseTime = -1;
                    elapsedText = "00:00:00";

                    ActiveWindowsApp.refresh(false);

                    startButton.setText(getContext().getResources().getString(R.string.app_stopwatch_start));
                    startButton.setBackgroundDrawable(ThemeUtils.getDrawable(getContext(), R.attr.dwButtonLight));
                    startButton.setPadding(padding, padding, padding, padding);

                    startButton.setCompoundDrawablePadding(padding);
                    startButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getDrawable(getContext(), R.attr.icPlPlay) , null, null, null);

                }
            }

        });

        return linearLayout;
    }

    @Override
    public WindowDefaults getSettings() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Converts the theme's two-row height to dp in the same way as other windows; the width is
        // fixed at 190.
        int px = ThemeUtils.getDimension(getContext(), R.attr.fsApp2RowsHeight);
        int dp = (int) (px /  dm.density);
        return new WindowDefaults(190, dp, false);
    }
}
