/*
 * Registers the "actions" entry as an AppItem. It supplies a fixed id, a name read from string
 * resources through the item's Context, the ico_actions and dico_actions drawables and sort group
 * 44, and every createHolder call builds a new QuickMenuApp window.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.QuickMenuApp;
import com.valejo.floatwindows.free.R;

public class ActionsDescriptor extends AppItem {

    public ActionsDescriptor(Context context) {
        super(context);
    }

    @Override
    public int getSortGroup() {
        return 44;
    }

    @Override
    public AppWindowBase createHolder() {
        return new QuickMenuApp();
    }

    @Override
    public String getAppId() {
        return "actions";
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_qa);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_actions;
    }

    @Override
    public boolean isVisible() {
        // Hidden unconditionally, since nothing in the context or settings is consulted.
        return false;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_actions;
    }

}
