/*
 * Registers the "music_selector" entry as an AppItem bound to one MusicPlayer chosen at
 * construction. Each createHolder call builds a new MusicChooserWindow around that same player, so
 * every chooser window made from this descriptor shares it. The name, icons, sort group 33 and
 * permission names match MusicPlayerDescriptor, while the id differs and isVisible is left to
 * AppItem.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.MusicChooserWindow;
import com.selvalix.android.flapps.apps.MusicPlayer;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class MusicSelectorDescriptor extends AppItem {

    /**
     * Set only by the constructor and never replaced. Whatever it holds, null included, is passed
     * unchecked to each chooser window.
     */
    private MusicPlayer player = null;

    public MusicSelectorDescriptor(Context context, MusicPlayer player) {
        super(context);
        this.player = player;
    }

    @Override
    public List<String> getKeywords() {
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
        return new MusicChooserWindow(player);
    }

    @Override
    public String getAppId() {
        return "music_selector";
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_music;
    }

}
