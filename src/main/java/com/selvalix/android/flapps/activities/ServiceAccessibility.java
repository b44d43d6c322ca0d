/*
 * Records CONNECTED=true in the "Accessibility" preferences when the system binds the service. A
 * start with "refresh" set drops the cached preferences instance, and no events are handled.
 */
package com.selvalix.android.flapps.activities;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.selvalix.android.flapps.common.FileSharedPreferences;

/**
 * The accessibility service. Its "Accessibility" preferences say whether the system has connected
 * it (CONNECTED).
 */
public class ServiceAccessibility extends AccessibilityService {

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Only ever set to true here; nothing in this class clears it.
        FileSharedPreferences.getInstance(this, "Accessibility").edit().putBoolean("CONNECTED", true).commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("refresh", false)) {
            // A restore rewrote the file, so it is read again on the next use.
            FileSharedPreferences.removeInstance(this, "Accessibility");
        }
        // The command is not redelivered if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
