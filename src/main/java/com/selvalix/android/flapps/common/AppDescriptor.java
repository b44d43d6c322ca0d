/*
 * Loads one app entry from a JSON file into fields for its id, type and name, plus a URL for type
 * "url" or host, widget id, icon, package and class for type "widget". The constructor decides
 * enabled once: it is true only if every required key parses and "delete" is false.
 * isWidgetAvailable builds on that flag, and for widget apps it also asks AppWidgetManager whether
 * the stored widget id is still bound.
 */
package com.selvalix.android.flapps.common;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.selvalix.tools.log.FaLog;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Describes an application of various types (like URL or widget).
 * 
 *
 */
public class AppDescriptor { 

	/** Id of application */
	private String id = null;
	/** Type of application */
	private String type = null;
	/** Name of application */
	private String name = null;
	/** URL */
	private String url = null;
	/** Host id */
	private int widgetHostId = 0;
	/** Selected widget id */
	private int widgetId = 0;
	/** Selected widget icon */
	private int widgetIcon = 0;
	/** Widget package */
	private String widgetPackage = null;
	/** Widget class */
	private String widgetClass = null;
	/** File */
	private File file = null;
	
	/**
	 * Stays false unless the constructor gets through every read, including "delete".
	 */
	private boolean enabled = false;
	
	public AppDescriptor(File appFile) {
		this.file = appFile;
		
		try {
			// data
			String data = FileUtils.readFileToString(appFile, "UTF-8");
			JSONObject jo  = new JSONObject(data);
			this.id = jo.getString("id");
			this.type = jo.getString("type");
			this.name = jo.getString("name");
			// Only the keys for the file's own type are read, and a missing one throws a
			// JSONException, so the app ends up disabled.
			if (type.equals("url")) {
				this.url = jo.getString("url");
			}
			if (type.equals("widget")) {
				this.widgetHostId = jo.getInt("widgetHostId");
				this.widgetId = jo.getInt("widgetId");
				this.widgetIcon = jo.getInt("widgetIcon");
				this.widgetPackage = jo.getString("widgetPackage");
				this.widgetClass = jo.getString("widgetClass");
			}	

			// check if app is enabled
			if (type == null) {
				throw new Exception("Invalid type.");
			}
			// The "delete" key must be present; a file without it counts as disabled.
			boolean delete = jo.getBoolean("delete");
			enabled = !delete;
			
		} catch (Exception e) {
			// On any failure (unreadable file, bad JSON or a missing key), the fields read before
			// the failure keep their values.
			enabled = false;
		}
	}

	/**
	 * Relies on type having been read; it stays null if the file failed to parse before that key.
	 */
	public boolean isUrl() {
		return this.type.equals("url");
	}
	
	public boolean isWidget() {
		return this.type.equals("widget");
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}
	
	public int getWidgetId() {
		return widgetId;
	}
	
	public int getWidgetIcon() {
		return widgetIcon;
	}
	
	public String getWidgetPackage() {
		return widgetPackage;
	}
	
	public int getWidgetHostId() {
		return widgetHostId;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPath() {
		return file.getAbsolutePath();
	}
	
	/**
	 * For example, id "abc" gives "widget_abc".
	 */
	public String getWidgetKey() {
		return "widget_" + getId();
	}
	
	/**
	 * A URL app only has to be enabled. A widget app also needs getAppWidgetInfo to return
	 * provider info for widgetId, and a null result or an exception counts as unavailable.
	 */
	public boolean isWidgetAvailable(Context context) {
		if (!enabled) {
			return false;
		}
		if (type.equals("url")) {
			return true;
		} else {
			try {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);				
				AppWidgetProviderInfo provider = appWidgetManager.getAppWidgetInfo(widgetId);
				FaLog.info("Testing app: {} => {}", getId(), provider);
				if (provider != null) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
	}
}
