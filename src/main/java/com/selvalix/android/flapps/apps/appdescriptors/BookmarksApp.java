/*
 * Describes the bookmarks window to AppItem: it lists two storage permissions as keywords, reports
 * itself hidden, sorts in group 27, and creates a new bookmarks window on each createHolder call.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class BookmarksApp extends AppItem {
    public BookmarksApp(Context ctx) {
        super(ctx);
    }

    /**
     * Builds a new mutable list on each call holding the write and then the read external-storage
     * permission names, so a caller may change it without affecting later calls.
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
        return getContext().getString(R.string.app_bookmarks);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_bookmarks;
    }

    @Override
    public int getSortGroup() {
        return 27;
    }

    /**
     * Fully qualified because the window class has the same simple name as this descriptor.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.BookmarksApp();
    }

    @Override
    public String getAppId() {
        return "bookmarks";
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_bookmarks;
    }
}
