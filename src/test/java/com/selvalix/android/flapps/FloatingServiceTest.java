/*
 * Sends FloatingService the same intents a tap would and checks the windows, permission requests
 * and floating views that result. Window tests look windows up by app id through ActiveWindowsApp.
 * View tests sort the on-screen overlays into named kinds through shown, so each command's effect
 * reads as a short sorted list. Tests that switch a setting off switch it back on in finally, so
 * the shared settings do not leak into later tests.
 */
package com.selvalix.android.flapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvalix.android.flapps.activities.QLPermission;
import com.selvalix.android.flapps.apps.ActiveWindowsApp;
import com.selvalix.android.flapps.common.AppSettings;
import com.valejo.floatwindows.free.R;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** FloatingService commands and opening an app by its id. */
@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest extends FloatingTestBase {

    @Test
    public void appIdOpensItsWindowOnScreen() {
        send("stopwatch", null);
        FloatWindow w = window("stopwatch");
        assertNotNull(w);
        // The window's root view must be one of the views the window manager has attached.
        assertTrue(overlays().contains(w.window.view.getRootView()));
        assertTrue(w.active);
    }

    @Test
    public void appDataReachesTheWindow() {
        // Grants the storage permissions first, since the other tests show that a missing
        // permission yields a request in place of a window.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        send("browser", "https://example.org/");
        assertEquals("https://example.org/", window("browser").window.listener.getWindowSettings().url);
    }

    @Test
    public void missingOverlayPermissionAsksForItInstead() {
        // With overlays refused, no window opens; instead QLPermission is started with the app id
        // and PermissionOverlay.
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
        // No runtime permissions are granted here, so the recorder is expected to be refused and a
        // PermissionDangerous request started.
        send("recorder", null);
        assertNull(window("recorder"));
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals("PermissionDangerous", asked.getStringExtra("PERMISSION"));
    }

    @Test
    public void singleInstanceAppIsShownAgainNotOpenedTwice() {
        // Sending actions again while its window is minimized restores that window instead of
        // adding a second one.
        send("actions", null);
        window("actions").minimize();
        send("actions", null);
        assertEquals(1, ActiveWindowsApp.getWindowCount());
        assertFalse(window("actions").minimized);
    }

    @Test
    public void disableClosesEverythingAndStops() {
        send("stopwatch", null);
        send("fa_disable", null);
        assertEquals(0, ActiveWindowsApp.getWindowCount());
        // fa_disable is expected to remove every floating view and stop the service; fa_enable
        // then brings back the bubble and the menu edge.
        assertEquals("[]", shown());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        send("fa_enable", null);
        assertEquals("[bubble, edge]", shown());
    }

    @Test
    public void switchedOffServiceRefusesAppsAndStops() {
        // start comes first so the service exists before the setting is switched off.
        send("start", null);
        AppSettings.getInstance().setEnabled(false);
        try {
            send("stopwatch", null);
        } finally {
            // Switched back on in finally so the other tests run with the service enabled.
            AppSettings.getInstance().setEnabled(true);
        }
        assertNull(window("stopwatch"));
        assertEquals(app.getString(R.string.settings_disable_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** The floating views on screen: the bubble, the side menu open or at its edge, its handle, the badge. */
    private String shown() {
        Set<String> shown = new TreeSet<>();
        for (View v : overlays()) {
            // The side menu counts as open when its x is 0 and as only its edge otherwise; the
            // TreeSet keeps the names sorted and once each, for example "[bubble, edge]".
            if (v.findViewById(R.id.fm_list) != null) shown.add(((WindowManager.LayoutParams) v.getLayoutParams()).x == 0 ? "menu" : "edge");
            else if (v.findViewById(R.id.notify_count) != null) shown.add("badge");
            else if (v instanceof ImageView) shown.add("bubble");
            else if (v instanceof TextView) shown.add("handle");
        }
        return shown.toString();
    }

    @Test
    public void commandsShowAndHideTheBubbleAndTheSideMenu() {
        // Each step pairs a command with the views expected after it; the steps run in order, so
        // each expectation builds on the steps before it, for example disable_fmenu right after
        // enable_fmenu leaves just the bubble.
        String[][] steps = {
                {"start", "[bubble, edge]"}, {"disable_qlaunch", "[edge]"}, {"enable_qlaunch", "[bubble, edge]"},
                {"enable_fmenu", "[bubble, handle, menu]"}, {"disable_fmenu", "[bubble]"}, {"enable_fmenu_quiet", "[bubble, edge]"},
                {"fmenu", "[bubble, menu]"}, {"refresh_fmenu_noshow", "[bubble, edge]"}, {"toggle_fmenu", "[bubble, menu]"},
                {"toggle_fmenu", "[bubble, edge]"}, {"refresh_fmenu", "[bubble, handle, menu]"}, {"restart_state", "[bubble, edge]"}};
        for (String[] step : steps) {
            send(step[0], null);
            // The command name is the failure message, so a mismatch names its step.
            assertEquals(step[0], step[1], shown());
        }
        // refresh_qlaunch lays the bubble out again from the stored position
        general().edit().putInt("POS_LAUNCHER_X", 50).commit();
        send("refresh_qlaunch", null);
        View bubble = null;
        for (View v : overlays()) if (v instanceof ImageView) bubble = v;
        // A stored x of 50 percent puts the bubble at half the display width.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / 2, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
    }
}
