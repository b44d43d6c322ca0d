/*
 * Describes the launcher to AppItem: its name, an icon pair, sort group 10 and id "launcher", with
 * createHolder returning a new AppLauncher on each call; it declares no keywords and no visibility
 * override.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

public class LauncherApp extends AppItem {
    public LauncherApp(Context ctx) {
        super(ctx);
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_launcher);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_launcher;
    }

    @Override
    public int getSortGroup() {
        return 10;
    }

    /**
     * Each call constructs a separate AppLauncher, a class whose name differs from this
     * descriptor.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.AppLauncher();
    }

    @Override
    public String getAppId() {
        return "launcher";
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_launcher;
    }
}
