// Stand-in for Google Play services' Drive API (not served on Maven Central; the Drive Android API
// is also shut down). A small working replacement: "Google Drive" is the local folder
// <external files dir>/drive of the app (files/drive when there is no external storage). Files
// saved through DriveApi's create-file screen land there and its open-file screen lists them.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {

    public static final Api API = new Api();
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    /**
     * The local folder standing for the user's Drive; made on first use.
     */
    public static File getFolder(Context context) {
        File folder = context.getExternalFilesDir("drive");
        if (folder == null) {
            folder = new File(context.getFilesDir(), "drive");
        }
        folder.mkdirs();
        return folder;
    }
}
