/*
 * Holds the user's settings as one lazily created, process-wide instance. getInstance loads it
 * from the "Settings" file preferences through the static context, so setInstance or initDisplay
 * must have stored a context first. Loading runs one-time migrations, then reads each group and
 * applies the saved locale. initDisplay fills the static status bar height, and the size getters
 * use it to turn stored sizes into pixels. The setters only change fields in memory.
 */
package com.selvalix.android.flapps.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppList;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * Static fields such as instance, context, statusBarHeight and density are not part of the
 * serialized form.
 */
public class AppSettings implements Serializable {
	
	private static AppSettings instance = null;
	private static Context context = null;
	
	/**
	 * Installs an instance obtained elsewhere. A null settings value is ignored and leaves the
	 * stored context unchanged. With activityRecreate, the saved language is reapplied to the
	 * given context.
	 */
	public static void setInstance(AppSettings settings, Context context, boolean activityRecreate) {
		if (settings != null) {
			AppSettings.context = context;
			instance = settings;
			if (activityRecreate) {
				instance.reapplyLanguage(context);
			}
		}
	}
	
	/**
	 * Should run before the pixel size getters; otherwise statusBarHeight keeps its fallback of
	 * 32.
	 */
	public static void initDisplay(Context context) {
		AppSettings.context = context;
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the platform has no such dimension, and then the previous
		// height is kept.
		if (resourceId > 0) {
		    statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		} 
		
		density = metrics.density;
	}
	
	/**
	 * The first call loads from AppSettings.context, so a context must already be stored by
	 * setInstance or initDisplay.
	 */
	public static AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
			instance.load(AppSettings.context);
		}
		return instance;
	}
	
	/**
	 * Private so that instances come only from getInstance or setInstance.
	 */
	private AppSettings() {
	}

	private boolean enabled = true;
	private String theme = null;
	private String fontSize = null;
	private String language = null;
	
	private boolean notificationEnabled = true;
	
	private boolean qlaunchEnabled = true;
	private boolean qlaunchFmenu = false;
	private boolean qlaunchLock = false;
	private int qlaunchSize = 0;
	private int qlaunchTransparency = 0;
	
	private boolean fmenuEnabled = true;
	private boolean fmenuRight = false;
	private boolean fmenuFullHeight = false;
	private boolean fmenuNoSwipe = false;
	/**
	 * These initial values are replaced by load, which supplies its own defaults.
	 */
	private int fmenuTransparency = 70;
	private int fmenuBackgroundTransparency = 100;
	
	private boolean miniconLock = false;
	private int miniconSize = 0;
	private int miniconTransparency = 0;
	
	private boolean winsetMaxicon = false;
	private boolean winsetSemitrans = true;
	private boolean winsetNormalActionMode = false;
	private boolean winsetHwAudio = true;
	
	private boolean pushValid = true;
	
	/** Used for calculating px size */
	private static int statusBarHeight = 32;
	
	/** Display density */
	private static double density = 0;
	
	/**
	 * migrate runs first so that its one-time resets are in the preferences before they are read.
	 */
	private void load(Context context) {
		// database
		migrate(context);
		SharedPreferences prefs = FileSharedPreferences.getInstance(context, "Settings");
		
		// language
		String defaultCountry = Locale.getDefault().getCountry();
		String defaultLanguage = Locale.getDefault().getLanguage();
		if (defaultLanguage == null) {
			defaultLanguage = "en";
		}
		if (defaultCountry == null) {
			defaultCountry = "";
		}
		
		// Builds a tag like "en-US". With an empty country it gives "en-", which applyLocale still
		// reads as plain "en".
		String defaultCombined = (defaultCountry != null ? defaultLanguage + "-" + defaultCountry : defaultLanguage);
		
		// general
		enabled = prefs.getBoolean("general_enabled", true);
		theme = prefs.getString("general_theme", "F5F5F5");
		fontSize = prefs.getString("general_fontSize", "normal");
		language = prefs.getString("general_language", defaultCombined);
		notificationEnabled = prefs.getBoolean("general_notification", true);

		// Uses the static context, not the parameter, to update the locale.
		reapplyLanguage(AppSettings.context);
		
		// qlaunch
		qlaunchEnabled = prefs.getBoolean("qlaunch_enabled", true);
		qlaunchFmenu = prefs.getBoolean("qlaunch_fmenu", false);
		qlaunchLock = prefs.getBoolean("qlaunch_lock", false);
		// The default of 60 makes the pixel size equal to statusBarHeight.
		qlaunchSize = prefs.getInt("qlaunch_size", 60);
		qlaunchTransparency = prefs.getInt("qlaunch_transparency", 90);
		
		// fmenu
		fmenuEnabled = prefs.getBoolean("fmenu_enabled", true);
		fmenuRight = prefs.getBoolean("fmenu_right", false);
		fmenuFullHeight = prefs.getBoolean("fmenu_fheight", false);
		fmenuNoSwipe = prefs.getBoolean("fmenu_noswipe", false);
		fmenuTransparency = prefs.getInt("fmenu_transparency", 70);
		fmenuBackgroundTransparency = prefs.getInt("fmenu_background_transparency", 100);

		// Opacity is capped at 90 only here; setFmenuTransparency does not cap it.
		if (fmenuTransparency > 90) {
			fmenuTransparency = 90;
		}

		// minicon
		miniconLock = prefs.getBoolean("minicon_lock", false);
		miniconSize = prefs.getInt("minicon_size", 60);
		miniconTransparency = prefs.getInt("minicon_transparency", 90);
		
		// window settings
		winsetMaxicon = prefs.getBoolean("winset_maxicon", false);
		winsetSemitrans = prefs.getBoolean("winset_semitrans", true);
		winsetNormalActionMode = prefs.getBoolean("winset_normal_action_mode", false);
		winsetHwAudio = prefs.getBoolean("winset_hw_audio", true);
		
		// push valid
		pushValid = FileSharedPreferences.getInstance(context, "Cloud").getBoolean("pushValid", true);

	}
	
	/**
	 * Each step is guarded by its own flag in "Settings". The flag is committed only inside the
	 * try, so a step that fails is retried on the next load.
	 */
	private void migrate(Context context) {
		
		// migrate enabled launcher icon components
		FileSharedPreferences prefs = FileSharedPreferences.getInstance(context, "Settings");
		if (!prefs.getBoolean("migratedAppDrawer", false)) {
			try {
				// For each listed app, enables the icon component under the second prefix if the
				// one under the first prefix is enabled. It never disables a component.
				List<AppItem> apps = AppList.getApps(context, false, false);
				for (AppItem app : apps) {
					ComponentName cn = new ComponentName(context.getPackageName(), "com.selvalix.android.flappsfull.icon." + app.getAppId());
					if (context.getPackageManager().getComponentEnabledSetting(cn) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
						ComponentName cn2 = new ComponentName(context.getPackageName(), "com.selvalix.android.flapps.icon." + app.getAppId());
						context.getPackageManager().setComponentEnabledSetting(cn2, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					}
				}
				prefs.edit().putBoolean("migratedAppDrawer", true).commit();
			} catch (Exception e) {
			}
		}
		
		// reset quick launch and minicon sizes once
		if (!prefs.getBoolean("migrateQLaunchSize385_2", false)) {
			// Overwrites both stored sizes with 60 once, whatever the user had set.
			try {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("migrateQLaunchSize385_2", true);
				editor.putInt("qlaunch_size", 60);
				editor.putInt("minicon_size", 60);
				editor.commit();
				FileSharedPreferences.removeInstance(context, "Settings");
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Set a new language and restart this activity.
	 * @param activity Activity to restart
	 * @param language Locale string
	 */
	public void setLanguage(Activity activity, String language, Context context) {
		// An equal language does nothing, including no restart. The argument must not be null.
		if (!language.equals(this.language)) {
			this.language = language;
			applyLocale(activity, context);
		}
	}
	
	/**
	 * Changes language of all screens in the application.
	 * @param context Context to change.
	 */
	public void reapplyLanguage(Context context) {
		// A null activity updates the resources' locale without restarting anything.
		applyLocale(null, context);
	}
	
	/**
	 * Set new language
	 * @param activity Activity to restart.
	 * @param context Context
	 */
	private void applyLocale(Activity activity, Context context) {
		// language
		String defaultCountry = Locale.getDefault().getCountry();
		// For example, "pt-BR" gives Locale("pt", "BR"). "de" or "de-" takes its country from the
		// current default locale. Locale.setDefault below changes that default for later calls as
		// well.
		String[] lang = language.split("\\-");
		String lan = lang[0];
		String country = (lang.length > 1 ? lang[1] : defaultCountry);
		
		Configuration config = context.getResources().getConfiguration();
		Locale appLang = new Locale(lan, country);
		Locale.setDefault(appLang);
		config.locale = appLang;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

		// Restarts by finishing the activity and starting its own intent again through context,
		// which is why FLAG_ACTIVITY_NEW_TASK is added.
		if (activity != null) {
			Intent intent = activity.getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.finish();
			context.startActivity(intent);
		}
	}
	
	public boolean isQlaunchLock() {
		return qlaunchLock;
	}
	
	public int getQlaunchSizePx() {
		// Scales the stored size by statusBarHeight/60 and truncates. With height 32 and size 90
		// that is 32/60*90 = 48 px, and size 60 gives exactly 32.
		return (int)(((double) statusBarHeight / 60) * qlaunchSize);
	}
	
	public void setQlaunchSize(int qlaunchSize) {
		this.qlaunchSize = qlaunchSize;
	}
	
	public int getQlaunchTransparency() {
		return qlaunchTransparency;
	}
	
	public void setQlaunchTransparency(int qlaunchTransparency) {
		this.qlaunchTransparency = qlaunchTransparency;
	}
	
	public void setQlaunchLock(boolean qlaunchLock) {
		this.qlaunchLock = qlaunchLock;
	}
	
	/**
	 * Same scaling as getQlaunchSizePx, applied to miniconSize.
	 */
	public int getMiniconSizePx() {
		return (int)(((double) statusBarHeight / 60) * miniconSize);
	}
	
	public boolean isMiniconLock() {
		return miniconLock;
	}
	
	public void setMiniconLock(boolean miniconLock) {
		this.miniconLock = miniconLock;
	}
	
	public void setMiniconSize(int miniconSize) {
		this.miniconSize = miniconSize;
	}
	
	public int getMiniconTransparency() {
		return miniconTransparency;
	}
	
	public void setMiniconTransparency(int miniconTransparency) {
		this.miniconTransparency = miniconTransparency;
	}
	
	public boolean isWinsetMaxicon() {
		return winsetMaxicon;
	}
	
	public void setWinsetMaxicon(boolean winsetMaxicon) {
		this.winsetMaxicon = winsetMaxicon;
	}
	
	public boolean isWinsetSemitrans() {
		return winsetSemitrans;
	}
	
	public void setWinsetSemitrans(boolean winsetSemitrans) {
		this.winsetSemitrans = winsetSemitrans;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isNotificationEnabled() {
		return notificationEnabled;
	}

	public void setNotificationEnabled(boolean notificationEnabled) {
		this.notificationEnabled = notificationEnabled;
	}

	/**
	 * Returns the stored tag as saved, for example "en-US".
	 */
	public String getLanguage2() {
		return language;
	}

	public boolean isQlaunchEnabled() {
		return qlaunchEnabled;
	}

	public void setQlaunchEnabled(boolean qlaunchEnabled) {
		this.qlaunchEnabled = qlaunchEnabled;
	}

	public boolean isQlaunchFmenu() {
		return qlaunchFmenu;
	}

	public void setQlaunchFmenu(boolean qlaunchFmenu) {
		this.qlaunchFmenu = qlaunchFmenu;
	}

	public boolean isFmenuEnabled() {
		return fmenuEnabled;
	}

	public void setFmenuEnabled(boolean showFmenu) {
		this.fmenuEnabled = showFmenu;
	}

	public boolean isFmenuRight() {
		return fmenuRight;
	}

	public void setFmenuRight(boolean fmenuRight) {
		this.fmenuRight = fmenuRight;
	}

	public boolean isFmenuFullHeight() {
		return fmenuFullHeight;
	}

	public void setFmenuFullHeight(boolean fmenuFullHeight) {
		this.fmenuFullHeight = fmenuFullHeight;
	}

	public boolean isFmenuNoSwipe() {
		return fmenuNoSwipe;
	}

	public void setFmenuNoSwipe(boolean fmenuNoSwipe) {
		this.fmenuNoSwipe = fmenuNoSwipe;
	}

	public int getFmenuTransparency() {
		return fmenuTransparency;
	}

	public void setFmenuTransparency(int fmenuTransparency) {
		this.fmenuTransparency = fmenuTransparency;
	}

	public int getFmenuBackgroundTransparency() {
		return fmenuBackgroundTransparency;
	}
	
	public void setFmenuBackgroundTransparency(int transparency) {
		this.fmenuBackgroundTransparency = transparency;
	}

	/**
	 * @return true if the hardware audio buttons setting is on.
	 */
	public boolean isWinsetHwAudio() {
		return winsetHwAudio;
	}

	/**
	 * @return true if the normal action mode setting is on.
	 */
	public boolean isWinsetNormalActionMode() {
		return winsetNormalActionMode;
	}

	/**
	 * @param winsetNormalActionMode true to turn the normal action mode setting on.
	 */
	public void setWinsetNormalActionMode(boolean winsetNormalActionMode) {
		this.winsetNormalActionMode = winsetNormalActionMode;
	}

	/**
	 * @param winsetHwAudio true to turn the hardware audio buttons setting on.
	 */
	public void setWinsetHwAudio(boolean winsetHwAudio) {
		this.winsetHwAudio = winsetHwAudio;
	}

	// The launcher windows and the float menu read these groups under their own names: notify is
	// minicon, launcher is qlaunch and menu is fmenu. Sizes are in px, the rest as stored.
	public int getNotifySize() { return getMiniconSizePx(); }
	public int getLauncherSize() { return getQlaunchSizePx(); }
	public int getNotifyAlpha() { return miniconTransparency; }
	public int getLauncherAlpha() { return qlaunchTransparency; }
	public boolean isNotifyLocked() { return miniconLock; }
	public boolean isLauncherLocked() { return qlaunchLock; }
	public boolean isLauncherTogglesMenu() { return qlaunchFmenu; }
	public boolean isMenuOnRight() { return fmenuRight; }
	public boolean isMenuFullHeight() { return fmenuFullHeight; }
	public boolean isMenuExtended() { return fmenuNoSwipe; }
	/**
	 * This value was capped at 90 on load, but a later setter call may exceed that.
	 */
	public int getMenuOpacity() { return fmenuTransparency; }
	public int getMenuBackgroundOpacity() { return fmenuBackgroundTransparency; }
}
