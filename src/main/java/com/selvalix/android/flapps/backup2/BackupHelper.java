/*
 * Static helpers for the sync task. One checks whether a package is installed. One checks whether
 * the app descriptor next to an image offers a widget. One deletes a directory and ignores errors.
 * One copies a directory tree and records each copied file's source modification time in a
 * TimestampStore.
 */
package com.selvalix.android.flapps.backup2;

import android.content.Context;
import android.content.pm.PackageManager;

import com.selvalix.android.flapps.common.AppDescriptor;
import com.selvalix.tools.log.FaLog;

import java.io.File;

public class BackupHelper {

    /**
     * Asks PackageManager for the package info with no flags; any exception, such as the lookup
     * failing for an unknown package, yields false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed;
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * A ".png" image is mapped to the ".json" of the same name in the same folder, e.g. "app.png"
     * becomes "app.json"; any other file is handed to AppDescriptor as it is.
     */
    public static boolean isJsonEnabled(Context context, File image) {

        File fixedImage;
        if (image.getName().endsWith(".png")) {
            String jsonFile = image.getName().replace(".png", ".json");
            fixedImage = new File(image.getParentFile(), jsonFile);
        } else {
            fixedImage = image;
        }

        AppDescriptor desc = new AppDescriptor(fixedImage);
        return desc.isWidgetAvailable(context);
    }

    public static void deleteQuietly(File file) {
        try {
            org.apache.commons.io.FileUtils.deleteDirectory(file);
        } catch (Exception e) {
            // Just ignored.
        }
    }

    /**
     * Returns true when the source does not exist. A failing subtree clears the result, but the
     * loop still copies the remaining entries. An exception at this level makes the result false.
     */
    public static boolean copyTree(File source, File target, TimestampStore timestamps) {
        boolean ret = true;
        if (source.exists()) {
            if (!target.exists()) {
                target.mkdirs();
            }
            try {
                File[] files = source.listFiles();
                if (files != null) {
                    for (File one : files) {
                        File targetFile = new File(target, one.getName());
                        if (one.isDirectory()) {
                            ret &= copyTree(one, targetFile, timestamps);
                        } else {
                            FaLog.info("Overwritting: {}", one.getName());
                            org.apache.commons.io.FileUtils.copyFile(one, targetFile);
                            // Stamps the copy with the source's time through the store, which
                            // keeps a record when the file system cannot hold the rounded time.
                            timestamps.setTimestamp(targetFile, one.lastModified());
                        }
                    }
                }
                org.apache.commons.io.FileUtils.copyDirectory(source, target);
            } catch (Exception e) {
                ret = false;
            }
        }
        return ret;
    }
}
