/*
 * Describes the stopwatch to AppItem: its name, an icon pair, sort group 9 and id "stopwatch",
 * with no keywords and no visibility override.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

public class StopwatchApp extends AppItem {
    public StopwatchApp(Context ctx) {
        super(ctx);
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_stopwatch);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_stopwatch;
    }

    @Override
    public int getSortGroup() {
        return 9;
    }

    /**
     * Fully qualified because the window class has the same simple name as this descriptor; a new
     * stopwatch window is built on each call.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.StopwatchApp();
    }

    @Override
    public String getAppId() {
        return "stopwatch";
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_stopwatch;
    }
}
