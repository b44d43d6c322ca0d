/*
 * Describes a Wikipedia entry to AppItem that creates a WikipediaSearchApp window, with the
 * storage permissions as keywords, sort group 16 and id "wikipedia".
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class WikipediaApp extends AppItem {

    public WikipediaApp(Context ctx) {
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
        return getContext().getString(R.string.app_wikipedia);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_wikipedia;
    }

    @Override
    public int getSortGroup() {
        return 16;
    }

    /**
     * This window class is the only thing that differs from WikipediaAltApp, which builds a
     * WikipediaApp window instead.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.WikipediaSearchApp();
    }

    @Override
    public String getAppId() {
        return "wikipedia";
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_wikipedia;
    }
}
