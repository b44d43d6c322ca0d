/*
 * The tick runnable writes the time and date, refreshes the active-windows list and reschedules
 * itself on the main looper. getView starts the loop by calling tick once, and destroy stops it.
 * getCurrentDescription formats a fresh time on its own rather than reading the views.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.valejo.floatwindows.free.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Floating clock: the current time and date, updated every second while the window is open.
 */
public class ClockApp extends AppWindowBase {

    /**
     * Bound to the main looper, so tick always runs on the UI thread, wherever it is posted from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView timeView = null;
    private TextView dateView = null;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Date now = new Date();
            timeView.setText(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(now));
            dateView.setText(DateFormat.getDateInstance(DateFormat.FULL).format(now));
            ActiveWindowsApp.refresh(false);
            // Waits until the next whole second, e.g. 750 ms when called at .250, so updates stay
            // on second boundaries instead of drifting.
            handler.postDelayed(this, 1000 - now.getTime() % 1000);
        }
    };

    @Override
    public void destroy() {
        // Without this the runnable keeps rescheduling after the window closes and keeps writing
        // to its views.
        handler.removeCallbacks(tick);
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        menu.buildItems(false);
        return menu;
    }

    @Override
    public String getCurrentDescription() {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.app_40_clock, null);
        timeView = (TextView) view.findViewById(R.id.app40_time);
        dateView = (TextView) view.findViewById(R.id.app40_date);
        // Runs once immediately, so the view shows the time before the first delay, and schedules
        // the next tick.
        tick.run();
        return view;
    }

    @Override
    public WindowDefaults getSettings() {
        // As tall as two rows of the theme's font size (in px), e.g. 140 dp, so the date fits.
        int px = ThemeUtils.getDimension(getContext(), R.attr.fsApp2RowsHeight);
        return new WindowDefaults(200, (int) (px / getContext().getResources().getDisplayMetrics().density), false);
    }
}
