/*
 * Registers the "compass" entry as an AppItem whose createHolder returns a new CompassApp each
 * time. It reports sort group 41, a localized name and the ico_compass and dico_compass drawables,
 * and isVisible always answers false.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.CompassApp;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class CompassDescriptor extends AppItem {

    public CompassDescriptor(Context context) {
        super(context);
    }

    @Override
    public List<String> getKeywords() {
        // Fine location comes before coarse. Unlike most of the other descriptors, this list has
        // no storage permissions, and it is rebuilt on every call.
        List<String> permissions = new LinkedList<>();
        permissions.add("android.permission.ACCESS_FINE_LOCATION");
        permissions.add("android.permission.ACCESS_COARSE_LOCATION");
        return permissions;
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_compass);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_compass;
    }

    @Override
    public int getSortGroup() {
        return 41;
    }

    @Override
    public AppWindowBase createHolder() {
        return new CompassApp();
    }

    @Override
    public String getAppId() {
        return "compass";
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_compass;
    }

}
