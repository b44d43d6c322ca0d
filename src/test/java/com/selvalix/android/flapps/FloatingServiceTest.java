package com.selvalix.android.flapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selvalix.android.flapps.activities.QLPermission;
import com.selvalix.android.flapps.apps.ActiveWindowsApp;
import com.selvalix.android.flapps.common.AppSettings;
import com.valejo.floatwindows.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Job 2: FloatingService commands and opening an app by its id. */
@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest extends FloatingTestBase {

    @Test
    public void appIdOpensItsWindowOnScreen() {
        send("stopwatch", null);
        FloatWindow w = window("stopwatch");
        assertNotNull(w);
        assertTrue(overlays().contains(w.window.view.getRootView()));
        assertTrue(w.active);
    }

    @Test
    public void appDataReachesTheWindow() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        send("browser", "https://example.org/");
        assertEquals("https://example.org/", window("browser").window.listener.getWindowSettings().url);
    }

    @Test
    public void missingOverlayPermissionAsksForItInstead() {
        ShadowSettings.setCanDrawOverlays(false);
        send("stopwatch", null);
        assertNull(window("stopwatch"));
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(QLPermission.class.getName(), asked.getComponent().getClassName());
        assertEquals("stopwatch", asked.getStringExtra("APPID"));
        assertEquals("PermissionOverlay", asked.getStringExtra("PERMISSION"));
    }

    @Test
    public void missingRuntimePermissionAsksForIt() {
        send("recorder", null);
        assertNull(window("recorder"));
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals("PermissionDangerous", asked.getStringExtra("PERMISSION"));
    }

    @Test
    public void singleInstanceAppIsShownAgainNotOpenedTwice() {
        send("actions", null);
        window("actions").minimize();
        send("actions", null);
        assertEquals(1, ActiveWindowsApp.getWindowCount());
        assertFalse(window("actions").minimized);
    }

    @Test
    public void notifyCommandsStoreTheChoice() {
        send("enable_notify", "stopwatch");
        assertTrue(general().getBoolean("NOTIFY_stopwatch", false));
        send("disable_notify", "stopwatch");
        assertFalse(general().getBoolean("NOTIFY_stopwatch", true));
    }

    @Test
    public void disableClosesEverythingAndStops() {
        send("stopwatch", null);
        send("fa_disable", null);
        assertEquals(0, ActiveWindowsApp.getWindowCount());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void switchedOffServiceRefusesAppsAndStops() {
        send("start", null);
        AppSettings.getInstance().setEnabled(false);
        try {
            send("stopwatch", null);
        } finally {
            AppSettings.getInstance().setEnabled(true);
        }
        assertNull(window("stopwatch"));
        assertEquals(app.getString(R.string.settings_disable_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void everyCommandRunsWithoutOpeningAWindow() {
        for (String cmd : FloatingService.COMMANDS) {
            if (cmd.equals("fa_disable") || cmd.equals("actions")) continue;
            send(cmd, "stopwatch");
        }
        send("restart_state", null);
        assertEquals(0, ActiveWindowsApp.getWindowCount());
    }
}
