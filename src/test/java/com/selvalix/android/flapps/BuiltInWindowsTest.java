/*
 * Drives three built-in floating windows through FloatingService intents and checks what tapping
 * their rows does. The grid test hides one app through an ALLAPPS_ALLOWED_ flag and launches
 * another. The Active windows test restores a minimized window and then closes it. The Quick
 * actions test picks its items by position. Every window is opened through send, so one service
 * instance from FloatingTestBase carries state across the steps of a test.
 */
package com.selvalix.android.flapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.apps.ActiveWindowsApp;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The all-apps grid, the Active windows list and Quick actions. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInWindowsTest extends FloatingTestBase {

    /**
     * Builds each adapter row afresh and returns the first one whose textId view shows exactly
     * text, or null; textId must exist in every row, or reading its text throws.
     */
    private static View cell(AdapterView<?> list, String text, int textId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) v.findViewById(textId)).getText().toString())) return v;
        }
        return null;
    }

    @Test
    public void gridListsAllowedAppsAndTapLaunchesOne() {
        general().edit().putBoolean("ALLAPPS_ALLOWED_calculator", false).commit();
        send("allapps", null);
        // The "allapps" id opens a window whose header id is "allapps2", so the lookups use that
        // id.
        GridView grid = (GridView) window("allapps2").window.view.findViewById(R.id.app_list);
        assertNull(cell(grid, app.getString(R.string.app_calculator), R.id.app1_name2));
        // The grid must not list itself.
        assertNull(cell(grid, AppList.findApp(app, "allapps2").getName(), R.id.app1_name2));

        cell(grid, app.getString(R.string.app_stopwatch), R.id.app1_name2).performClick();
        // A tap closes the grid and only records a service start for the app; that intent has to
        // be sent back by hand before the stopwatch window appears.
        assertNull(window("allapps2"));
        send(startedService("stopwatch"));
        assertNotNull(window("stopwatch"));
    }

    @Test
    public void activeWindowsListRestoresAndClosesWindows() {
        send("stopwatch", null);
        FloatWindow stopwatch = window("stopwatch");
        stopwatch.minimize();
        send("actives", null);
        ListView list = (ListView) window("actives").window.view.findViewById(R.id.app21_list);
        // Only the minimized stopwatch is counted, so the Active windows list leaves itself out.
        assertEquals(1, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        row.performClick();
        assertFalse(stopwatch.minimized);
        assertNull(window("actives"));

        send("actives", null);
        list = (ListView) window("actives").window.view.findViewById(R.id.app21_list);
        // The list closed after the restore, so it is opened again before the row's delete button
        // is used.
        list.getAdapter().getView(0, null, list).findViewById(R.id.app1_delete).performClick();
        assertNull(window("stopwatch"));
    }

    @Test
    public void quickActionsActOnAllWindowsAndSettings() {
        send("stopwatch", null);
        send("actions", null);
        ListView list = (ListView) window("actions").window.view;
        // Items are picked by position, so reordering the Quick actions list changes what these
        // indexes hit.
        shadowOf(list).performItemClick(4); // minimize all
        assertTrue(window("stopwatch").minimized);
        assertNull(window("actions"));

        send("actions", null);
        shadowOf((ListView) window("actions").window.view).performItemClick(5); // restore all
        assertFalse(window("stopwatch").minimized);

        send("actions", null);
        try {
            shadowOf((ListView) window("actions").window.view).performItemClick(2); // turn the bubble off
            assertFalse(FileSharedPreferences.getInstance(app, "Settings").getBoolean("qlaunch_enabled", true));
            assertNotNull(startedService("disable_qlaunch"));
        } finally {
            // Switched back on even if an assertion fails, so later steps and tests start with the
            // bubble enabled.
            AppSettings.getInstance().setQlaunchEnabled(true);
        }

        send("actions", null);
        shadowOf((ListView) window("actions").window.view).performItemClick(6); // close all
        assertEquals(0, ActiveWindowsApp.getWindowCount());
    }
}
