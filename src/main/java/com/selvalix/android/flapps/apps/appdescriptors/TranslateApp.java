/*
 * Describes the translate window to AppItem: the storage permissions as keywords, sort group 17,
 * id "translate", and a new translate window from each createHolder call.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class TranslateApp extends AppItem {

    public TranslateApp(Context ctx) {
        super(ctx);
    }

    /**
     * Builds a new mutable list on each call, with the write permission before the read
     * permission.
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
        return getContext().getString(R.string.app_translate);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_translate;
    }

    @Override
    public int getSortGroup() {
        return 17;
    }

    /**
     * Fully qualified because the window class has the same simple name as this descriptor; no
     * instance is kept between calls.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.TranslateApp();
    }

    @Override
    public String getAppId() {
        return "translate";
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_translate;
    }
}
