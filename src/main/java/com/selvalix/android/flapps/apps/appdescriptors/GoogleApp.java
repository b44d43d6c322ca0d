/*
 * Describes the Google search entry to AppItem: its name, an icon pair, sort group 11 and id
 * "google", with a new GoogleSearchApp from each createHolder call and no keywords declared.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

public class GoogleApp extends AppItem {
    public GoogleApp(Context ctx) {
        super(ctx);
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_google);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_google;
    }

    @Override
    public int getSortGroup() {
        return 11;
    }

    /**
     * Each call constructs a separate GoogleSearchApp instance and keeps no reference to it.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.GoogleSearchApp();
    }

    @Override
    public String getAppId() {
        return "google";
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_google;
    }
}
