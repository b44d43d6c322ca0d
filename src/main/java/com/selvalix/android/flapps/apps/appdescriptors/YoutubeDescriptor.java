/*
 * Registers the "youtube" entry as an AppItem, and createHolder constructs a new YoutubeApp on
 * each call. It gives sort group 34, a localized name, the ico_youtube and dico_youtube drawables
 * and the two storage permission names, and hides the entry.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.YoutubeApp;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class YoutubeDescriptor extends AppItem {

    public YoutubeDescriptor(Context context) {
        super(context);
    }

    @Override
    public List<String> getKeywords() {
        // Freshly built on each call, with write before read.
        List<String> permissions = new LinkedList<>();
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        return permissions;
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_youtube);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_youtube;
    }

    @Override
    public int getSortGroup() {
        return 34;
    }

    @Override
    public AppWindowBase createHolder() {
        return new YoutubeApp();
    }

    @Override
    public String getAppId() {
        return "youtube";
    }

    @Override
    public boolean isVisible() {
        // Hard-coded false, so no runtime condition can make this entry visible through this
        // method.
        return false;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_youtube;
    }

}
