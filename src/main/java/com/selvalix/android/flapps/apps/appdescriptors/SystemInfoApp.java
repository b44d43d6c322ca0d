/*
 * Describes the system info window to AppItem: it is hidden through isVisible and sorts in group
 * 31, the highest here apart from UploadFileApp's 1001. It has id "sysinfo" and creates a new
 * system info window on each createHolder call.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class SystemInfoApp extends AppItem {
    public SystemInfoApp(Context ctx) {
        super(ctx);
    }

    /**
     * Returns three entries in order: the storage write permission, the storage read permission,
     * then READ_PHONE_STATE; a new list is built on each call.
     */
    @Override
    public List<String> getKeywords() {
        List<String> l = new LinkedList<>();
        l.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        l.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        l.add(Manifest.permission.READ_PHONE_STATE);
        return l;
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_systeminfo);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_system;
    }

    @Override
    public int getSortGroup() {
        return 31;
    }

    /**
     * Fully qualified because the window class has the same simple name as this descriptor.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.SystemInfoApp();
    }

    @Override
    public String getAppId() {
        return "sysinfo";
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_system;
    }
}
