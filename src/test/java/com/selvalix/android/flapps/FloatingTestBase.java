/*
 * Gives the tests one FloatingService, built on the first intent and fed every later intent as a
 * new start command, plus helpers to read what it put on screen and what it started. Each send
 * runs the main looper ahead so that posted work finishes before the assertions. setUp grants
 * overlay permission and clears the cached preference stores. tearDown closes the windows and
 * notifications a test left behind.
 */
package com.selvalix.android.flapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.selvalix.android.flapps.apps.ActiveWindowsApp;
import com.selvalix.android.flapps.common.FileSharedPreferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts FloatingService as Android does and sends it the intents a tap sends. */
abstract class FloatingTestBase {

    protected Application app;
    protected ServiceController<FloatingService> service;
    /**
     * Each command gets a new, increasing start id, as the platform's start ids are.
     */
    private int startId = 1;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // Overlay permission is granted by default; tests that need it refused switch it off
        // themselves.
        FileSharedPreferences.clearInstances();
    }

    @After
    public void tearDownHost() {
        // Cleans up only when a test started the service; idle afterwards lets posted removals run
        // before the next test.
        if (service != null) {
            ActiveWindowsApp.closeAll();
            AppNotification.clearAll();
            idle();
        }
    }

    protected FloatingService send(String appId, String appData) {
        return send(new Intent(app, FloatingService.class).putExtra("APPID", appId).putExtra("APPDATA", appData));
    }

    protected FloatingService send(Intent intent) {
        if (service == null) {
            // The first intent creates the service, so onCreate runs once; every intent, the first
            // included, then goes through startCommand.
            service = Robolectric.buildService(FloatingService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, startId++);
        idle();
        return service.get();
    }

    protected static void idle() {
        // Runs the main-looper tasks due within the next 500 ms, which covers work posted or
        // briefly delayed after each command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The views on screen now, once each. */
    protected List<View> overlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> attached = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.isAttachedToWindow() && !attached.contains(v)) attached.add(v);
        }
        return attached;
    }

    /** The most recent FloatingService intent started with this APPID, or null. */
    protected Intent startedService(String appId) {
        Intent found = null;
        // Drains the recorded service starts, so each start is seen once and a second call for the
        // same id returns null.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (appId.equals(i.getStringExtra("APPID"))) found = i;
        }
        return found;
    }

    protected FloatWindow window(String appId) {
        final List<FloatWindow> found = new ArrayList<>();
        ActiveWindowsApp.forEachWindow(w -> { if (w.window.listener.getHeader().getAppId().equals(appId)) found.add(w); });
        // The first window whose header has this app id, or null when none is open.
        return found.isEmpty() ? null : found.get(0);
    }

    protected static android.content.SharedPreferences general() {
        // The "General" store that the menu, bubble and app-grid tests write their settings into.
        return FileSharedPreferences.getInstance(RuntimeEnvironment.getApplication(), "General");
    }
}
