/*
 * Describes a Wikipedia entry to AppItem that creates a WikipediaApp window. It returns the same
 * id "wikipedia", name, icons, keywords and sort group 16 as the WikipediaApp descriptor, so only
 * the window class tells the two apart.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class WikipediaAltApp extends AppItem {

    public WikipediaAltApp(Context ctx) {
        super(ctx);
    }

    /**
     * Builds a new list on each call, with the write permission before the read permission.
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
     * Must be fully qualified, because in this package the simple name WikipediaApp resolves to
     * the descriptor class, not the window.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.WikipediaApp();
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
