/*
 * Describes the "actives" entry to the AppItem base class: its localized name, two icons, sort
 * group 21 and a factory for its window.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

public class ActivesApp extends AppItem {
    public ActivesApp(Context ctx) {
        super(ctx);
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_actives);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_actives;
    }

    @Override
    public int getSortGroup() {
        return 21;
    }

    /**
     * Builds a fresh ActiveWindowsApp on every call and keeps no reference to it, so each caller
     * gets its own window object.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.ActiveWindowsApp();
    }

    @Override
    public String getAppId() {
        return "actives";
    }

    /**
     * Always false, so this entry reports itself as not visible, whatever its context.
     */
    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_actives;
    }

}
