/*
 * Registers the "camera" entry as an AppItem that opens a new CameraApp on each createHolder call.
 * It pairs a fixed id and sort group 52 with a localized name, the ico_camera and dico_camera
 * drawables and the claim_new_app subtitle, and isVisible returns false.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.CameraApp;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class CameraDescriptor extends AppItem {

    public CameraDescriptor(Context context) {
        super(context);
    }

    @Override
    public List<String> getKeywords() {
        // Four permission names in a fixed order: storage write, storage read, camera and audio
        // recording. This is the longest keyword list among these descriptors, and a new list is
        // returned on each call.
        List<String> permissions = new LinkedList<>();
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        permissions.add("android.permission.CAMERA");
        permissions.add("android.permission.RECORD_AUDIO");
        return permissions;
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_camera);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_camera;
    }

    @Override
    public int getSortGroup() {
        return 52;
    }

    @Override
    public AppWindowBase createHolder() {
        return new CameraApp();
    }

    @Override
    public String getAppId() {
        return "camera";
    }

    @Override
    public String getSubtitle() {
        return getContext().getString(R.string.claim_new_app);
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_camera;
    }

}
