/*
 * Describes the image selector to AppItem: it reuses the image viewer's name string, icons and
 * sort group 19 but has its own id "image_selector" and creates an ImageBrowserApp window.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class ImageSelectorApp extends AppItem {
    public ImageSelectorApp(Context ctx) {
        super(ctx);
    }

    /**
     * Builds a new list on each call: WRITE_EXTERNAL_STORAGE, then READ_EXTERNAL_STORAGE.
     */
    @Override
    public List<String> getKeywords() {
        List<String> l = new LinkedList<>();
        l.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        l.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        return l;
    }

    /**
     * Uses R.string.app_imageviewer, the same string ImageViewerApp returns, so both entries show
     * the same name; they differ only in app id and window class.
     */
    @Override
    public String getName() {
        return getContext().getString(R.string.app_imageviewer);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_image;
    }

    @Override
    public int getSortGroup() {
        return 19;
    }

    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.ImageBrowserApp();
    }

    @Override
    public String getAppId() {
        return "image_selector";
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_image;
    }
}
