/*
 * Registers the "browser" entry as an AppItem backed by a BrowserApp that is created anew on every
 * createHolder call. It returns a fixed id, a localized name, the ico_browser and dico_browser
 * drawables and sort group 2. It does not override isVisible, so visibility comes from AppItem.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.BrowserApp;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class BrowserDescriptor extends AppItem {

    public BrowserDescriptor(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_browser);
    }

    @Override
    public String getAppId() {
        return "browser";
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_browser;
    }

    @Override
    public int getSortGroup() {
        return 2;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_browser;
    }

    @Override
    public AppWindowBase createHolder() {
        return new BrowserApp();
    }

    @Override
    public List<String> getKeywords() {
        // The write permission comes before the read one, and the list is allocated fresh on each
        // call with only these two names.
        List<String> permissions = new LinkedList<>();
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        return permissions;
    }

}
