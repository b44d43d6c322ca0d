/*
 * Assembles a plain-text report with one field per line: device id, app version, Android build,
 * display, CPU ABIs and locale, optionally followed by package and installer names, and ending
 * with the current time in milliseconds.
 */
package com.selvalix.android.flapps.backup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

public class DeviceInfo {

    /**
     * Builds some debug info about the app and the device.
     */
	public static String buildDebugInfo(Context context, boolean includeSensitiveInfo) {

		StringBuilder sb = new StringBuilder();
		
		// Device ID
        sb.append("Id: " + (new DeviceId(context)).getDeviceId() + "\n");

        // Version
        try {
			// Flag 0 asks only for basic package fields; a missing package yields the line
			// Version: N/A.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        sb.append("Version: " + pInfo.versionName + "\n");

		} catch (PackageManager.NameNotFoundException e) {
	        sb.append("Version: N/A\n");
		} 

		StringBuilder abis = new StringBuilder();

		// On API 21 and up, all supported ABIs are joined with ", ", for example arm64-v8a,
		// armeabi-v7a; older releases use the primary and secondary ABI fields.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (Build.SUPPORTED_ABIS != null) {
				for (String abi : Build.SUPPORTED_ABIS) {
					if (abis.length() > 0) abis.append(", ");
					abis.append(abi);
				}
			}
		} else {
			if (Build.CPU_ABI != null) {
				abis.append(Build.CPU_ABI);
			}
			if (Build.CPU_ABI2 != null) {
				abis.append(", ");
				abis.append(Build.CPU_ABI2);
			}
		}

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int usedWidthPixels = metrics.widthPixels;
        int usedHeightPixels = metrics.heightPixels;
        float physicalWidthDpi = metrics.xdpi;
        float physicalHeightDpi = metrics.ydpi;

        // Android
        sb.append("Android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")" + "\n");
        sb.append("Manufacturer: " + Build.MANUFACTURER + "\n");
        sb.append("Model: " + Build.MODEL + "\n");
        sb.append("Brand: " + Build.BRAND + "\n");
        sb.append("Product: " + Build.PRODUCT + "\n");
        sb.append("Device: " + Build.DEVICE + "\n");
        // Pixel size, then physical dpi on x and y, for example 1080x1920 (420.0, 420.0).
        sb.append("Display: " + (usedWidthPixels + "x" + usedHeightPixels + " (" + physicalWidthDpi + ", " + physicalHeightDpi + ")") + "\n");
        sb.append("Hardware: " + Build.HARDWARE + "\n");

		sb.append("ABIS: " + abis.toString() + "\n");

		sb.append("Locale: " + Locale.getDefault().toString() + "\n");

		// Fixed text, not read from the installed package.
		String flavor = "gpFree" + "-" + "4.0.1";
		sb.append("Internal: " +  flavor + "\n");

		if(includeSensitiveInfo) {
			sb.append("Package: " + context.getPackageName() + "\n");
			sb.append("Origin: " + getInstallerPackage(context) + "\n");
		}

        // Timestamp
        sb.append("Timestamp: " + System.currentTimeMillis());
        
        // The timestamp line has no trailing newline.
        return sb.toString();
	}

	private static String getInstallerPackage(Context context) {
		String res = "---";
		try {
			// "---" is kept only when the call throws; a null installer name is printed as null by
			// the string concatenation in the caller.
			res = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (Exception e) { }
		return res;
	}
}
