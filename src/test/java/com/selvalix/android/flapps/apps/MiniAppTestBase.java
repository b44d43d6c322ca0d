/*
 * Shared harness that opens mini-app windows the way the launcher does and finds their views
 * afterwards. The @Before resets cached preferences and grants overlay, storage and phone
 * permissions, and the @After closes every window. open() starts FloatingService with an APPID
 * intent, runs the main looper, then searches ActiveWindowsApp's windows by app id. Views are
 * looked up across every root the shadow window manager holds, so dialogs and menus count as well
 * as app windows. Helpers call idle() after each action because work posted to the main looper
 * does not run until the looper is idled.
 */
package com.selvalix.android.flapps.apps;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatWindow;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Opens mini-apps the way a tap in the all-apps grid does: an intent to FloatingService with APPID. */
abstract class MiniAppTestBase {

    /**
     * The Robolectric application, assigned before each test and used for strings, files,
     * permissions, services and preferences.
     */
    protected Application app;

    @Before
    public void allowWindows() {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test so preference values cached by an earlier test are not read back
        // by this one. Asserts on defaults depend on this.
        FileSharedPreferences.clearInstances();
        // Allows overlay drawing, which floating windows need.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void closeWindows() {
        // Closes every window so openWindow in the next test cannot find one left over from this
        // test; the idle runs their teardown.
        ActiveWindowsApp.closeAll();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends APPID (and APPDATA) to FloatingService and returns the newest window with that id. */
    static AppWindowBase open(String id, String data) {
        send(id, data);
        return find(id);
    }

    static void send(String id, String data) {
        Intent intent = new Intent().putExtra("APPID", id);
        if (data != null) intent.putExtra("APPDATA", data);
        // Each call builds a fresh service instance, creates it and delivers the intent with start
        // id 1.
        Robolectric.buildService(FloatingService.class, intent).create().startCommand(0, 1);
        idle();
    }

    static AppWindowBase find(String id) {
        AppWindowBase found = openWindow(id);
        assertNotNull("window " + id, found);
        return found;
    }

    /** The newest open window with this id, or null. */
    static AppWindowBase openWindow(final String id) {
        // A one-element array lets the anonymous visitor hand its result back. Later matches
        // overwrite earlier ones, so the last window visited with that id is the one returned.
        final AppWindowBase[] found = { null };
        ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {
            @Override
            public void visit(FloatWindow window) {
                if (window.window.listener.getHeader().getAppId().equals(id)) found[0] = window.window.listener;
            }
        });
        return found[0];
    }

    static View content(AppWindowBase window) {
        // The root view of the window's content, taken from its window settings.
        return window.getWindowSettings().view;
    }

    static String loaded(View root) {
        // The last URL the window's WebView was asked to load, as recorded by its shadow.
        return shadowOf((WebView) root.findViewById(R.id.browser_webView)).getLastLoadedUrl();
    }

    /** The view with this id in the newest floating window (dialogs included) that holds one. */
    View shown(int id) {
        View found = null;
        // Every root view added through the window manager is searched in order, and the last hit
        // is kept. The most recently added window, such as a dialog over its app, therefore wins.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v.findViewById(id) != null) found = v.findViewById(id);
        }
        assertNotNull("on screen", found);
        return found;
    }

    /** Shows the window's own menu and taps the row with this label. */
    void pick(AppWindowBase window, String label) {
        WindowMenu menu = window.getContextMenu();
        // Showing the menu is what puts its list view on screen, where shown() can find it.
        menu.show(0, 0, 2000);
        idle();
        ListView list = (ListView) shown(R.id.menu_list);
        // Position i in getItems() must equal the list row position, because performItemClick is
        // given i as both position and id, with no row view.
        for (int i = 0; i < menu.getItems().size(); i++) {
            MenuItem2 item = menu.getItems().get(i);
            if (label.equals(item.getLabel())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reaching this point means no row carried the label, and the test fails naming it.
        throw new AssertionError("no menu item " + label);
    }

    /** The latest intent sent to FloatingService with this APPID since the last call. */
    Intent sentTo(String appId) {
        Intent found = null;
        // Drains the queue of started-service intents, including those for other ids. A second
        // call therefore sees only intents sent after the first one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (appId.equals(i.getStringExtra("APPID"))) found = i;
        }
        assertNotNull("intent for " + appId, found);
        return found;
    }
}
