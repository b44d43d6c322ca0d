/*
 * Describes the Google+ window to AppItem: the storage permissions as keywords, sort group 22, id
 * "googleplus", and a new window from each createHolder call.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class GooglePlusApp extends AppItem {

    public GooglePlusApp(Context ctx) {
        super(ctx);
    }

    /**
     * Builds a fresh list on each call, with the write permission first and the read permission
     * second.
     */
    @Override
    public List<String> getKeywords() {
        List<String> l = new LinkedList<>();
        l.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        l.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        return l;
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_googleplus);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_googleplus;
    }

    /**
     * FileBrowserApp returns the same value, so the two entries share a sort group.
     */
    @Override
    public int getSortGroup() {
        return 22;
    }

    /**
     * Fully qualified because the window class has the same simple name as this descriptor.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.GooglePlusApp();
    }

    @Override
    public String getAppId() {
        return "googleplus";
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_googleplus;
    }
}
