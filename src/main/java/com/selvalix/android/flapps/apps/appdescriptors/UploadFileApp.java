/*
 * Describes the upload-file entry to AppItem, which opens a FileChooserWindow. It borrows the file
 * manager icon, takes its name from a dialog string, and sorts in group 1001, far above the 3 to
 * 31 used by the other descriptors here.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.filebrowser.FileChooserWindow;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class UploadFileApp extends AppItem {

    public UploadFileApp(Context context) {
        super(context);
    }

    /**
     * Builds a new list on each call, with the write external-storage permission before the read
     * one.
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
        return getContext().getString(R.string.dialog_upload_file);
    }

    @Override
    public int getSortGroup() {
        return 1001;
    }

    @Override
    public String getAppId() {
        return "upload_file";
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_filemgr;
    }

    @Override
    public AppWindowBase createHolder() {
        return new FileChooserWindow();
    }

    /**
     * Returns -1 instead of a drawable reference; it is the only descriptor here with no
     * notification icon resource.
     */
    @Override
    public int getNotifyIconRes() {
        return -1;
    }
}
