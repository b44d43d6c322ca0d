/*
 * Describes the video player to AppItem: the storage permissions as keywords, sort group 18 shared
 * with VideoSelectorApp, id "video_player", and a new player window from each createHolder call.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class VideoPlayerApp extends AppItem {
    public VideoPlayerApp(Context ctx) {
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
     * Fully qualified because the window class has the same simple name as this descriptor.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.VideoPlayerApp();
    }

    @Override
    public String getAppId() {
        return "video_player";
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_video;
    }
}
