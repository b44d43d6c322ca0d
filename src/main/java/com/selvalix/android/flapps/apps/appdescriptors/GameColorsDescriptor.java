/*
 * Registers the "game-colors" entry as an AppItem whose holder is a ColorsGameApp, built anew by
 * every createHolder call. It returns sort group 42, a localized name, the ico_gcolors and
 * dico_gcolors drawables and the two storage permission names.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.ColorsGameApp;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class GameColorsDescriptor extends AppItem {

    public GameColorsDescriptor(Context context) {
        super(context);
    }

    @Override
    public List<String> getKeywords() {
        // Allocated fresh on each call, holding the write and then the read storage permission
        // names.
        List<String> permissions = new LinkedList<>();
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        return permissions;
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_game_colors);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_gcolors;
    }

    @Override
    public int getSortGroup() {
        return 42;
    }

    @Override
    public AppWindowBase createHolder() {
        return new ColorsGameApp();
    }

    @Override
    public String getAppId() {
        return "game-colors";
    }

    @Override
    public boolean isVisible() {
        // Fixed at false, as for the other game entry.
        return false;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_gcolors;
    }

}
