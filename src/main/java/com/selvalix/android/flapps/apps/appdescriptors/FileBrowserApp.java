/*
 * Describes the file browser to AppItem: id "file_browser", sort group 22, the storage permissions
 * as keywords, and FileManagerApp as the window it creates.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class FileBrowserApp extends AppItem {

    public FileBrowserApp(Context ctx) {
        super(ctx);
    }

    /**
     * Builds a new list on each call with WRITE_EXTERNAL_STORAGE first and READ_EXTERNAL_STORAGE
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
        return getContext().getString(R.string.app_filebrowser);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_filemgr;
    }

    /**
     * GooglePlusApp also returns 22, so these two entries share a sort group.
     */
    @Override
    public int getSortGroup() {
        return 22;
    }

    /**
     * Returns a new FileManagerApp on each call; the window class has a different name from this
     * descriptor.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.FileManagerApp();
    }

    @Override
    public String getAppId() {
        return "file_browser";
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_filemgr;
    }

}
