/*
 * Picks a vendor settings screen from the manufacturer name, then shows a dialog whose OK button
 * launches it. A flag in the "General" preferences makes the dialog appear at most once per
 * install of those preferences.
 */
package com.selvalix.android.flapps.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.valejo.floatwindows.free.R;

import java.util.Locale;

/**
 * Huawei and Xiaomi phones stop background apps unless the user allows them in the vendor's own
 * settings screen. On such a phone the user is offered that screen, once.
 */
public class VendorPromptDetector {

    private Activity activity = null;

    public VendorPromptDetector(Activity activity) {
        this.activity = activity;
    }

    public static boolean isActivityAvailable(Context context, Intent intent) {
        // True when the package manager finds at least one activity for the intent; an empty list
        // means the screen is missing on this device.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public void checkVendorPrompts() {
        // Locale.US keeps the lower-casing independent of the device language; under a Turkish
        // locale, for example, "I" would not become "i".
        String maker = Build.MANUFACTURER.toLowerCase(Locale.US);
        final Intent intent = new Intent();
        if (maker.contains("huawei")) {
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        } else if (maker.contains("xiaomi")) {
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else {
            return;
        }
        SharedPreferences prefs = FileSharedPreferences.getInstance(activity, "General");
        // When the screen is missing the flag stays unset, so a later call checks again.
        if (prefs.getBoolean("VENDOR_PROMPT_SHOWN", false) || !isActivityAvailable(activity, intent)) {
            return;
        }
        // The flag is written before the dialog shows, so dismissing it or leaving the screen
        // still counts as shown.
        prefs.edit().putBoolean("VENDOR_PROMPT_SHOWN", true).commit();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialog);
        builder.setTitle(R.string.detector_title);
        builder.setMessage(R.string.detector_text);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // A failure to start the screen, such as a SecurityException, is ignored, and
                    // the dialog just closes.
                    activity.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        // A null listener means the button only dismisses the dialog.
        builder.setNegativeButton(R.string.detector_huawei_not_now, null);
        builder.show();
    }
}
