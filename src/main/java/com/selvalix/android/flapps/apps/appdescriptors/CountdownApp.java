/*
 * Describes the countdown entry to AppItem: sort group 8, id "countdown", a new CountdownContent
 * from each createHolder call, and a name and two icons taken from resources; it overrides neither
 * keywords nor visibility.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.CountdownContent;
import com.valejo.floatwindows.free.R;

public class CountdownApp extends AppItem {
    public CountdownApp(Context ctx) {
        super(ctx);
    }

    @Override
    public int getSortGroup() {
        return 8;
    }

    @Override
    public AppWindowBase createHolder() {
        return new CountdownContent();
    }

    @Override
    public String getAppId() {
        return "countdown";
    }

    /**
     * Looked up through getContext() on each call, so the string comes from the context's current
     * resources.
     */
    @Override
    public String getName() {
        return getContext().getString(R.string.app_countdown);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_countdown;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_countdown;
    }
}
