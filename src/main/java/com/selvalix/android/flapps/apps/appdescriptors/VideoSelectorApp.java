/*
 * Describes the video selector to AppItem: it reuses the video player's name, icons and sort group
 * 18, with its own id "video_selector" and a FileSelectorApp window.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class VideoSelectorApp extends AppItem {
    public VideoSelectorApp(Context ctx) {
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

    @Override
    public String getName() {
        return getContext().getString(R.string.app_videoplayer);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_video;
    }

    @Override
    public int getSortGroup() {
        return 18;
    }

    /**
     * Creates a FileSelectorApp rather than a video player window, so the two video entries differ
     * only in this window and their app id.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.FileSelectorApp();
    }

    @Override
    public String getAppId() {
        return "video_selector";
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_video;
    }
}
