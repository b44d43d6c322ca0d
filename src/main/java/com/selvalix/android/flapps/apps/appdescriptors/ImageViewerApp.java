/*
 * Describes the image viewer to AppItem: the storage permissions as keywords, sort group 19 shared
 * with ImageSelectorApp, id "image_viewer", and a new viewer window from each createHolder call.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class ImageViewerApp extends AppItem {
    public ImageViewerApp(Context ctx) {
        super(ctx);
    }

    /**
     * Builds a new mutable list on each call, with the write permission before the read
     * permission.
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

    /**
     * Fully qualified because the window class has the same simple name as this descriptor;
     * ImageSelectorApp creates an ImageBrowserApp instead.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.ImageViewerApp();
    }

    @Override
    public String getAppId() {
        return "image_viewer";
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_image;
    }
}
