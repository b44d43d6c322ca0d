/*
 * Checks the side menu that FloatingService shows: which rows it lists from the General
 * preferences, in what order, and what tapping each kind of row starts. Each test writes FLOATM_
 * flags and lists before sending fmenu or toggle_fmenu. It then finds rows in the fm_list of
 * whichever overlay holds one and taps them. Launches are read back from the recorded service and
 * activity starts.
 */
package com.selvalix.android.flapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvalix.android.flapps.activities.ActivityMain;
import com.selvalix.android.flapps.common.StorageFiles;
import com.valejo.floatwindows.free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The side menu. */
@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest extends FloatingTestBase {

    private List<View> rows() {
        ViewGroup list = null;
        // The last overlay holding an fm_list wins; with no menu on screen, list stays null and
        // the loop below throws.
        for (View v : overlays()) if (v.findViewById(R.id.fm_list) != null) list = v.findViewById(R.id.fm_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private View row(String text) {
        for (View r : rows()) {
            TextView t = (TextView) r.findViewById(R.id.menu_app_text);
            // Rows without a menu_app_text view are skipped instead of failing the match.
            if (t != null && t.getText().toString().equals(text)) return r;
        }
        return null;
    }

    @Test
    public void enabledAppsAreListedInTheStoredOrderAndTapLaunches() {
        // FLOATM_<id> switches an entry on, and FLOATMSORT lists ids separated by "|" in display
        // order, so the close row is expected first here.
        general().edit().putBoolean("FLOATM_stopwatch", true).putBoolean("FLOATM_special_close", true)
                .putString("FLOATMSORT", "special_close|stopwatch").commit();
        send("fmenu", null);

        assertEquals(app.getString(R.string.fm_close_menu), ((TextView) rows().get(0).findViewById(R.id.menu_app_text)).getText().toString());
        // App rows carry their app id as the tag.
        assertEquals("stopwatch", rows().get(1).getTag());
        assertNull(row(app.getString(R.string.app_calculator)));

        rows().get(1).performClick();
        send(startedService("stopwatch"));
        assertNotNull(window("stopwatch"));
    }

    @Test
    public void customEntryStartsItsActivity() {
        // A custom entry is stored in FLOATMAPPS as package&&activity class, and its switch key
        // puts special_app_ in front of that.
        general().edit().putString("FLOATMAPPS", app.getPackageName() + "&&" + ActivityMain.class.getName())
                .putBoolean("FLOATM_special_app_" + app.getPackageName() + "&&" + ActivityMain.class.getName(), true).commit();
        // toggle_fmenu also opens a menu that is closed.
        send("toggle_fmenu", null);
        View custom = null;
        for (View r : rows()) if (String.valueOf(r.getTag()).startsWith("special_app_")) custom = r;
        custom.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void activeWindowsSectionRestoresAWindow() {
        general().edit().putBoolean("FLOATM_special_actives", true).commit();
        send("stopwatch", null);
        FloatWindow w = window("stopwatch");
        w.minimize();
        send("fmenu", null);
        // The Active windows section lists windows by their header name.
        row(w.window.listener.getHeader().getName()).performClick();
        assertFalse(w.minimized);
    }

    /**
     * Id of the stored my-app entry; it names both the JSON file and the widget_ app id that the
     * entry's row launches.
     */
    private static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";

    @Test
    public void myAppAndRecentTaskRowsLaunchThem() throws Exception {
        // Writes a url-type entry straight into the myapps folder before the menu is built.
        FileUtils.writeStringToFile(StorageFiles.getOrCreateFilesSubFile(app, "myapps", ID + ".json"),
                "{\"id\":\"" + ID + "\",\"type\":\"url\",\"name\":\"My page\",\"url\":\"https://example.org/\",\"delete\":false}", "UTF-8");
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        // A recent task pointing back at this app's main activity, so its row is expected to show
        // the app name.
        task.id = -1;
        task.baseIntent = new Intent().setComponent(new ComponentName(app, ActivityMain.class));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Collections.singletonList(task));
        general().edit().putBoolean("FLOATM_widget_" + ID, true).putBoolean("FLOATM_special_recent", true).commit();
        send("fmenu", null);

        row("My page").performClick();
        // A my-app row launches through the service as widget_ followed by the entry's id.
        assertNotNull(startedService("widget_" + ID));
        row(app.getString(R.string.app_name)).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
