/*
 * Supplies the all-apps window's metadata to AppItem: its name from R.string.app_applications, two
 * icons, sort group 29 and id "allapps2", with no keywords and no visibility override.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

public class AllAppsApp extends AppItem {
    public AllAppsApp(Context ctx) {
        super(ctx);
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_applications);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_allapps;
    }

    @Override
    public int getSortGroup() {
        return 29;
    }

    /**
     * The window class has the same simple name as this descriptor, so it is written fully
     * qualified to stop it resolving to this class; a new instance is built per call.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.AllAppsApp();
    }

    @Override
    public String getAppId() {
        return "allapps2";
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_allapps;
    }

}
