/*
 * Registers the "clock" entry as an AppItem backed by a new ClockApp on each createHolder call,
 * with sort group 40, a localized name and the ico_clock and dico_clock drawables. It overrides
 * none of getKeywords, getSubtitle or isVisible, so those answers come from AppItem.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.ClockApp;
import com.valejo.floatwindows.free.R;

public class ClockDescriptor extends AppItem {

    public ClockDescriptor(Context context) {
        super(context);
    }

    @Override
    public int getSortGroup() {
        return 40;
    }

    @Override
    public AppWindowBase createHolder() {
        return new ClockApp();
    }

    @Override
    public String getAppId() {
        return "clock";
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_clock);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_clock;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_clock;
    }

}
