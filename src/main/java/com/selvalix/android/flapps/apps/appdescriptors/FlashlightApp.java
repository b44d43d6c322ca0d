/*
 * Describes the flashlight to AppItem: it is hidden through isVisible, sorts in group 12, has id
 * "flashlight" and takes CAMERA as its only keyword; each createHolder call yields a new
 * flashlight window.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class FlashlightApp extends AppItem {
    public FlashlightApp(Context ctx) {
        super(ctx);
    }

    /**
     * Returns a one-element list, since CAMERA is the only permission this descriptor names,
     * unlike the storage pair that most descriptors in this package use.
     */
    @Override
    public List<String> getKeywords() {
        List<String> l = new LinkedList<>();
        l.add(Manifest.permission.CAMERA);
        return l;
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_flashlight);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_flash;
    }

    @Override
    public int getSortGroup() {
        return 12;
    }

    /**
     * Fully qualified because the window class has the same simple name as this descriptor.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.FlashlightApp();
    }

    @Override
    public String getAppId() {
        return "flashlight";
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_flash;
    }
}
