/*
 * Works on per-app files in the "myapps" storage folder, "<id>.json" and "<id>.png".
 */
package com.selvalix.android.flapps.common;

import android.content.Context;

import com.selvalix.android.flapps.backup.DeleteTracker;
import com.selvalix.tools.log.FaLog;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class MyApps {
	
	/**
	 * Finds new unused id.
	 * @param context Context
	 * @return new unused id.
	 */
	public static String newId(Context context) {
		// Tries random UUIDs until no file named exactly after one exists.
		while (true) {
			UUID id = UUID.randomUUID();
			if (StorageFiles.getOrCreateFilesSubFile(context, "myapps", id.toString()).exists()) {
				continue;
			} else {
				return id.toString();
			}
		}
	}
	
	/**
	 * Delete MyApp
	 * @param context Context
	 * @param id Application id
	 */
	public static void delete(Context context, String id) {
		File f1 = StorageFiles.getOrCreateFilesSubFile(context, "myapps", id + ".json");
		File f2 = StorageFiles.getOrCreateFilesSubFile(context, "myapps", id + ".png");
		// After deleting, DeleteTracker's background update starts even if deletion failed.
		try {
			f1.delete();
			f2.delete();
		} catch (Exception e) {
			FaLog.warn("Cannot delete my app.", e);
		}
		DeleteTracker.startBackgroundUpdate(context, false);
	}

	public static void updateNameAndUrl(Context context, String id, String name, String url) {
		File f1 = StorageFiles.getOrCreateFilesSubFile(context, "myapps", id + ".json");
		try {
			JSONObject jo  = new JSONObject(FileUtils.readFileToString(f1, "UTF-8"));
			// A null name or url leaves that key unchanged. The whole JSON is rewritten, and
			// errors are only logged.
			if (name != null) {
				jo.put("name", name);
			}
			
			if (url != null) {
				jo.put("url", url);
			}
			
			FileUtils.writeStringToFile(f1, jo.toString(), "UTF-8");
		} catch (Exception e) {
			FaLog.warn("Cannot change name/url for my app.", e);
		}
	}
}
