/*
 * Describes the Twitter window to AppItem: the storage permissions as keywords, sort group 15, id
 * "twitter", and a new window from each createHolder call.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class TwitterApp extends AppItem {

    public TwitterApp(Context ctx) {
        super(ctx);
    }

    /**
     * Builds a fresh list on each call: WRITE_EXTERNAL_STORAGE, then READ_EXTERNAL_STORAGE.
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
        return getContext().getString(R.string.app_twitter);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_twitter;
    }

    @Override
    public int getSortGroup() {
        return 15;
    }

    /**
     * Fully qualified because the window class has the same simple name as this descriptor; a new
     * instance is built per call.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.TwitterApp();
    }

    @Override
    public String getAppId() {
        return "twitter";
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_twitter;
    }
}
