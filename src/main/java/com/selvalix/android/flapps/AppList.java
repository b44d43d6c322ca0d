/*
 * Builds and queries the list of app entries. Built-in entries from BuiltInApps are sorted first,
 * then user entries loaded from JSON descriptors in the myapps files folder are appended. The
 * notify filters split the full list using a per-app boolean preference. findApp resolves an id to
 * an entry, and getAppIconRes picks a notification icon or falls back to a default.
 */
package com.selvalix.android.flapps;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvalix.android.flapps.apps.appdescriptors.AllAppsApp;
import com.selvalix.android.flapps.apps.appdescriptors.ImageViewerApp;
import com.selvalix.android.flapps.apps.appdescriptors.StorageApp;
import com.selvalix.android.flapps.apps.appdescriptors.UploadFileApp;
import com.selvalix.android.flapps.apps.appdescriptors.VideoPlayerApp;
import com.selvalix.android.flapps.apps.appdescriptors.WikipediaAltApp;
import com.selvalix.android.flapps.common.AppDescriptor;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class AppList {
    public static Vector<AppItem> getApps(Context context, boolean includeExtras, boolean includeMyApps) {
        Vector<AppItem> builtin = BuiltInApps.getBuiltInApps(context, includeExtras);

        // Collections.sort is stable, so entries in the same sort group keep the order BuiltInApps
        // added them in. A group-1 entry sorts before any other group. Two entries in different
        // groups, neither of them group 1, are ordered by name.
        Collections.sort(builtin, new Comparator<AppItem>() {
            public int compare(AppItem i1, AppItem i2) {
                return compareItems(i1, i2);
            }

            public int compareItems(AppItem i1, AppItem i2) {
                if (i1.getSortGroup() == i2.getSortGroup()) {
                    return 0;
                }
                if (i1.getSortGroup() == 1) {
                    return -1;
                }
                if (i2.getSortGroup() == 1) {
                    return 1;
                }
                return (i1.getName().compareTo(i2.getName()));
            }
        });


        Vector<AppItem> all = new Vector<AppItem>(builtin);
        File d = StorageFiles.getFilesFile(context, "myapps");
        File[] files = d.listFiles();
        // listFiles gives null when the folder is absent or cannot be listed, and then no user
        // entries are added.
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".json")) {
                    // A descriptor that fails to load is logged and skipped, so one bad file does
                    // not stop the others. Disabled descriptors are left out without a log entry.
                    try {
                        AppDescriptor sa = new AppDescriptor(f);
                        if (sa.isEnabled())
                            all.add(new StorageApp(context, sa));
                    } catch (Exception e) {
                        FaLog.warn("Cannot load my app json.", e);
                    }
                }
            }
        }
        return includeMyApps ? all : builtin;
    }

    public static Vector<AppItem> getNotifyApps(Context context) {
        Vector<AppItem> result = new Vector<AppItem>();

        SharedPreferences prefs = FileSharedPreferences.getInstance(context, "General");
        // The key is NOTIFY_ plus the app id and defaults to false, so an app that was never
        // configured goes to the non-notify list. Between them, these two methods split the same
        // full list.
        Vector<AppItem> all = getApps(context, false, true);
        for (AppItem a : all) {
            if (prefs.getBoolean("NOTIFY_" + a.getAppId(), false)) {
                result.add(a);
            }
        }
        return result;
    }

    public static Vector<AppItem> getNonNotifyApps(Context context) {
        Vector<AppItem> result = new Vector<AppItem>();

        SharedPreferences prefs = FileSharedPreferences.getInstance(context, "General");
        Vector<AppItem> all = getApps(context, false, true);
        for (AppItem a : all) {
            if (!prefs.getBoolean("NOTIFY_" + a.getAppId(), false)) {
                result.add(a);
            }
        }
        return result;
    }

    public static AppItem findApp(Context context, String appId) {
        // An id of the form widget_<name> maps to <name>.json in myapps, because substring(7)
        // drops the seven-character prefix; for example, widget_notes becomes notes.json. A
        // disabled descriptor falls through to the checks below.
        if (appId.startsWith("widget_")) {
            String fileName = appId.substring(7);
            AppDescriptor sa = new AppDescriptor(StorageFiles.getOrCreateFilesSubFile(context, "myapps", fileName + ".json"));
            if (sa.isEnabled())
                return new StorageApp(context, sa);
        }

        // These ids get a new instance on each call instead of an entry from the cached built-in
        // list.
        if (appId.equals("browser_wikipedia")) {
            WikipediaAltApp result = new WikipediaAltApp(context);
            return result;
        }
        if (appId.equals("video_player")) {
            return new VideoPlayerApp(context);
        }
        if (appId.equals("image_viewer")) {
            return new ImageViewerApp(context);
        }
        if (appId.equals("allapps2")) {
            return new AllAppsApp(context);
        }
        if (appId.equals("upload_file")) {
            return new UploadFileApp(context);
        }
        // Otherwise the sorted built-in list without extras is searched. The fallback lookup also
        // covers the extras and gives null if nothing matches.
        Vector<AppItem> all = getApps(context, false, false);
        for (AppItem a : all) {
            if (a.getAppId().equals(appId))
                return a;
        }
        return BuiltInApps.findBuiltInApp(context, appId);
    }

    public static int getAppIconRes(Context context, String appId) {
        Vector<AppItem> all = BuiltInApps.getBuiltInApps(context, false);
        for (AppItem a : all) {
            if (appId.equals(a.getAppId())) {
                // -1 marks an entry that has no notification icon. Such entries, and unknown ids,
                // get the main app icon.
                if (a.getNotifyIconRes() != -1)
                    return a.getNotifyIconRes();
            }
        }
        return R.drawable.ai_main;
    }
}
