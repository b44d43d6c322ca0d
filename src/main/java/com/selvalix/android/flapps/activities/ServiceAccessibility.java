package com.selvalix.android.flapps.activities;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.selvalix.android.flapps.common.FileSharedPreferences;

/**
 * The accessibility service. Its "Accessibility" preferences say whether the system has connected
 * it (CONNECTED) and list the apps it is set up for (APPS, "~~~"-joined "package&&..." entries).
 */
public class ServiceAccessibility extends AccessibilityService {

    private String[] apps = new String[0];

    private void loadApps() {
        String value = FileSharedPreferences.getInstance(this, "Accessibility").getString("APPS", "");
        apps = value.length() == 0 ? new String[0] : value.split("\\~\\~\\~");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        FileSharedPreferences.getInstance(this, "Accessibility").edit().putBoolean("CONNECTED", true).commit();
        loadApps();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("refresh", false)) {
            // A restore rewrote the file, so it is read again.
            FileSharedPreferences.removeInstance(this, "Accessibility");
            loadApps();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
