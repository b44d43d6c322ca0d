/*
 * Builds each path fresh on every call, from the context's files directory or the external storage
 * root, with nothing cached. The getOrCreate methods go through withParent, which makes the parent
 * folders and returns the same File. The app-area methods take a context but do not use it.
 */
package com.selvalix.android.flapps.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Two storage areas. The internal files area ("files" inside the app's private files directory)
 * holds configs, my apps, history, shortcuts and other private data. The app folder ("Floating
 * Apps" on external storage) holds what the user sees: notes, paints, playlists, recordings,
 * bookmarks, photos, videos, todos and backups. getX may return a missing folder; getOrCreateX
 * creates the folders, never the file itself.
 */
public class StorageFiles {

    private static File getFilesArea(Context context) {
        return new File(context.getFilesDir(), "files");
    }

    private static File getAppArea() {
        // Based on the external storage root, not on the context, so every app-area path is the
        // same for any context passed in.
        return new File(Environment.getExternalStorageDirectory(), "Floating Apps");
    }

    private static File withParent(File file) {
        // The mkdirs result is ignored. If the folders cannot be made, the File is still returned
        // and the problem shows up on the first read or write.
        file.getParentFile().mkdirs();
        return file;
    }

    public static File getFilesFile(Context context, String dir) {
        return new File(getFilesArea(context), dir);
    }

    public static File getOrCreateFilesSubFile(Context context, String dir, String name) {
        // For example ("configs", "General.cnf") gives <filesDir>/files/configs/General.cnf and
        // creates <filesDir>/files/configs.
        return withParent(new File(getFilesFile(context, dir), name));
    }

    /** relPath such as "myapps/<file>". */
    public static File getOrCreateFilesFile(Context context, String relPath) {
        return withParent(new File(getFilesArea(context), relPath));
    }

    public static File getAppFolder(Context context, String dir) {
        return new File(getAppArea(), dir);
    }

    public static File getDirectory(Context context, String dir) {
        // Same path as getAppFolder; nothing is created.
        return getAppFolder(context, dir);
    }

    /** relPath such as "notes/a.txt". */
    public static File getOrCreateAppFolder(Context context, String relPath) {
        // Creates the parent of relPath, not relPath itself: "notes/a.txt" creates Floating
        // Apps/notes and returns the path of a.txt.
        return withParent(new File(getAppArea(), relPath));
    }

    public static File getOrCreateAppFile(Context context, String dir, String name) {
        return withParent(new File(getAppFolder(context, dir), name));
    }

    public static File getCacheDir(Context context) {
        return context.getCacheDir();
    }
}
