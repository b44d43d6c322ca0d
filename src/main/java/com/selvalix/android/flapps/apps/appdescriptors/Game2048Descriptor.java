/*
 * Registers the "game-2048" entry as an AppItem, and createHolder builds a new Game2048App on each
 * call. The entry carries sort group 43, a localized name, the ico_g2048 and dico_g2048 drawables
 * and the storage permission names from getKeywords.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.Game2048App;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class Game2048Descriptor extends AppItem {

    public Game2048Descriptor(Context context) {
        super(context);
    }

    @Override
    public List<String> getKeywords() {
        // A new two-element list on each call, with the write permission first and then read.
        List<String> permissions = new LinkedList<>();
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        return permissions;
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_game_2048);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_g2048;
    }

    @Override
    public int getSortGroup() {
        return 43;
    }

    @Override
    public AppWindowBase createHolder() {
        return new Game2048App();
    }

    @Override
    public String getAppId() {
        return "game-2048";
    }

    @Override
    public boolean isVisible() {
        // Always false here, so the entry stays hidden whatever the context.
        return false;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_g2048;
    }

}
