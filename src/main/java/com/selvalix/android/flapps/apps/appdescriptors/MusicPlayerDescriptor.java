/*
 * Registers the "music_player" entry as an AppItem whose createHolder returns a new MusicPlayer
 * window each time. It shares sort group 33, the app_musicplayer name and the music drawables with
 * MusicSelectorDescriptor. It differs from that descriptor in its id and, unlike it, is hidden.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.MusicPlayer;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class MusicPlayerDescriptor extends AppItem {

    public MusicPlayerDescriptor(Context context) {
        super(context);
    }

    @Override
    public List<String> getKeywords() {
        // Storage write and read permission names in a new list on each call.
        List<String> permissions = new LinkedList<>();
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        return permissions;
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_musicplayer);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_music;
    }

    @Override
    public int getSortGroup() {
        return 33;
    }

    @Override
    public AppWindowBase createHolder() {
        return new MusicPlayer();
    }

    @Override
    public String getAppId() {
        return "music_player";
    }

    @Override
    public boolean isVisible() {
        // Hard-coded false, so this entry is hidden while the selector entry that shares its name
        // is not.
        return false;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_music;
    }

}
