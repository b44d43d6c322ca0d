/*
 * Registers the "paint" entry as an AppItem, and createHolder returns a new PaintApp on every
 * call. It reports sort group 37, a localized name, the ico_paint and dico_paint drawables and the
 * two storage permission names, and leaves the subtitle and visibility to AppItem.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.PaintApp;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class PaintDescriptor extends AppItem {

    public PaintDescriptor(Context context) {
        super(context);
    }

    @Override
    public List<String> getKeywords() {
        // A new list on each call, so callers may change it without affecting later results.
        List<String> permissions = new LinkedList<>();
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        return permissions;
    }

    @Override
    public int getSortGroup() {
        return 37;
    }

    @Override
    public AppWindowBase createHolder() {
        return new PaintApp();
    }

    @Override
    public String getAppId() {
        return "paint";
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_paint);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_paint;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_paint;
    }

}
