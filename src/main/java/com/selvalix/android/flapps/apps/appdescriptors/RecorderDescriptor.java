/*
 * Registers the "recorder" entry as an AppItem backed by a new RecorderApp on each createHolder
 * call, with sort group 45, a localized name and the ico_recorder and dico_recorder drawables.
 * Neither the subtitle nor visibility is overridden.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.RecorderApp;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class RecorderDescriptor extends AppItem {

    public RecorderDescriptor(Context context) {
        super(context);
    }

    @Override
    public List<String> getKeywords() {
        // Storage write, storage read and audio recording permission names, in that order. The
        // camera permission that CameraDescriptor adds is absent here, and the list is rebuilt on
        // each call.
        List<String> permissions = new LinkedList<>();
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        permissions.add("android.permission.RECORD_AUDIO");
        return permissions;
    }

    @Override
    public int getSortGroup() {
        return 45;
    }

    @Override
    public AppWindowBase createHolder() {
        return new RecorderApp();
    }

    @Override
    public String getAppId() {
        return "recorder";
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_recorder);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_recorder;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_recorder;
    }

}
