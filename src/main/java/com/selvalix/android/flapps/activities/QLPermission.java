/*
 * Obtains either the overlay permission or a set of runtime permissions, then starts
 * FloatingService with the app it was asked to open. onStart reads the extras once and branches on
 * PERMISSION. The overlay path opens the system settings screen with request code 17, and
 * onActivityResult checks the outcome. The runtime path requests with code 18, and
 * onRequestPermissionsResult checks the answers. Both result handlers read the appId and appData
 * that onStart stored and pass them to the service.
 */
package com.selvalix.android.flapps.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.selvalix.android.flapps.FloatingService;
import com.valejo.floatwindows.free.R;

public class QLPermission extends Activity {

    /**
     * onStart runs each time the activity becomes visible, including on return from the settings
     * screen. This flag limits reading the extras and making the request to the first call.
     */
    private boolean firstRun = true;
    /**
     * Forwarded to FloatingService once permission is granted. It stays null when the launching
     * intent had no APPID extra, and then no app is started.
     */
    private String appId = null;
    private String appData = null;

    @Override
    protected void onStart() {
        super.onStart();
        if (firstRun) {
            firstRun = false;

            appId = getIntent().getStringExtra("APPID");
            appData = getIntent().getStringExtra("APPDATA");

            String permission = getIntent().getStringExtra("PERMISSION");

            if (permission != null) {

                // Any PERMISSION value other than these two finishes the activity at once.
                if (permission.equals("PermissionOverlay")) {
                    showOverlayPermissionDialog(false);
                } else if (permission.equals("PermissionDangerous")) {

                    final String[] permissions = getIntent().getStringArrayExtra("PERMISSIONS");

                    if (permissions != null) {

                        boolean rationale = false;
                        // The explanation dialog is shown if the system asks for a rationale on at
                        // least one permission. An empty array leaves the flag false and goes
                        // straight to the request.
                        for (String p : permissions) {
                            rationale |= ActivityCompat.shouldShowRequestPermissionRationale(this, p);
                        }

                        if (rationale) {
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(/* --- context --- */ QLPermission.this, /* --- context (style) --- */ R.style.MyDialog);
                            builder.setTitle(R.string.permission_title);
                            builder.setMessage(R.string.permission_other_text);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Uses the same code 18 as the direct request below, so
                                    // onRequestPermissionsResult handles both paths.
                                    ActivityCompat.requestPermissions(QLPermission.this, // --- context ---
                                            permissions,       // --- permissions ---
                                            18);              // --- request code ---
                                }
                            });
                            builder.show();
                        } else {
                            ActivityCompat.requestPermissions(QLPermission.this, // --- context ---
                                    permissions, // --- permissions ---
                                    18);                // --- request code ---
                        }
                    }
                } else {
                    // Error
                    finish();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the runtime request from onStart is handled here. Other codes leave the activity
        // open.
        if (requestCode == 18) {
            // Starts true and is and-ed with each result, so a single denial makes it false.
            boolean granted = true;
            for (int g : grantResults) {
                granted &= (g == PackageManager.PERMISSION_GRANTED);
            }

            if (granted) {
                // Without an APPID extra no service is started, but the activity still finishes
                // below.
                if (appId != null) {
                    Intent s = new Intent(QLPermission.this, FloatingService.class);
                    s.putExtra("APPID", appId);
                    if (appData != null) {
                        s.putExtra("APPDATA", appData);
                    }
                    startService(s);
                }
            }

            // Finishes whether or not the permissions were granted.
            finish();
        }
    }

    /**
     * Shows a non-cancelable overlay explanation. OK opens the system overlay settings for this
     * package with code 17, which onActivityResult checks. canClose adds a button that finishes
     * the activity. onStart passes false; a second show after a failed check passes true.
     */
    private void showOverlayPermissionDialog(boolean canClose) {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(/* --- context --- */ QLPermission.this, /* --- context (style) --- */ R.style.MyDialog);
        builder.setTitle(R.string.permission_title);
        builder.setMessage(R.string.permission_draw_text);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                try {
                    // If the settings screen cannot be started, an error dialog asks the user to
                    // enable the setting by hand. The activity stays open behind that dialog.
                    startActivityForResult(intent, 17);
                } catch (Exception ee) {
                    AlertDialog.Builder errorBuilder;
                    errorBuilder = new AlertDialog.Builder(/* --- context --- */ QLPermission.this, /* --- context (style) --- */ R.style.MyDialog);
                    errorBuilder.setTitle("Internal Android Error!");
                    errorBuilder.setMessage("Internal Android error occured. Configuration screen 'Draw Over Other Apps' cannot be opened. Please open it manually and enable 'Draw Over Other Apps' for Floating Apps.");
                    errorBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    });
                    errorBuilder.show();
                }
            }
        });
        if (canClose) {
            builder.setNegativeButton(R.string.detector_huawei_not_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            });
        }
        builder.show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The check runs 500 ms after the result arrives, posted to the main looper through a
        // Handler created here.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Only the overlay request is handled here. Code 18 results arrive in
                // onRequestPermissionsResult instead.
                if (requestCode == 17) {

                    // Settings.canDrawOverlays exists only from API 23, so older releases skip the
                    // check.
                    if (Build.VERSION.SDK_INT >= 23) {
                        // When granted, three commands are sent in this order before the requested
                        // app: "enable_qlaunch", "refresh_fmenu_noshow", then
                        // "enable_fmenu_quiet".
                        if (Settings.canDrawOverlays(QLPermission.this)) {
                            Intent s = new Intent(QLPermission.this, FloatingService.class);
                            s.putExtra("APPID", "enable_qlaunch");
                            startService(s);

                            Intent rm = new Intent(QLPermission.this, FloatingService.class);
                            rm.putExtra("APPID", "refresh_fmenu_noshow");
                            startService(rm);

                            Intent ms = new Intent(QLPermission.this, FloatingService.class);
                            ms.putExtra("APPID", "enable_fmenu_quiet");
                            startService(ms);

                            if (appId != null) {
                                Intent m = new Intent(QLPermission.this, FloatingService.class);
                                m.putExtra("APPID", appId);
                                if (appData != null) {
                                    m.putExtra("APPDATA", appData);
                                }
                                startService(m);
                            }
                            finish();
                        } else {
                            // Still not granted, so the dialog is shown again, this time with the
                            // button that lets the user close the activity.
                            showOverlayPermissionDialog(true);
                        }
                    }
                }
            }
        }, 500);

        super.onActivityResult(requestCode, resultCode, data);
    }
}
