/*
 * Tests the floating-menu configuration and hidden-apps configuration activities through their
 * list rows. Rows are built from the adapter with row(), so clicks reach views bound to the
 * adapter's current data. Checkbox, up, down and add actions write General preferences: FLOATM_
 * flags per entry, FLOATMSORT as a pipe-joined order and FLOATMAPPS for installed-app entries;
 * pausing the menu configuration then asks the service to refresh. The hidden-apps test compares
 * the list against AppList's apps, leaving out ids starting with "allapps".
 */
package com.selvalix.android.flapps.activities;

import static com.selvalix.android.flapps.activities.ActivitiesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppList;
import com.valejo.floatwindows.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Choosing and ordering the side menu, choosing the app grid's apps. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndHiddenAppsConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        resetState();
    }

    /**
     * Builds a new view on every call, so a row must be fetched again after the data changes.
     */
    private View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void menuEntriesAreChosenOrderedAndAddedThenTheMenuRefreshes() {
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Main");
        // A fake launcher activity makes an installed app named maps appear in the add dialog.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});

        ActivityController<ActivityFmenuConfig> c = Robolectric.buildActivity(ActivityFmenuConfig.class).setup();
        ListView list = (ListView) c.get().findViewById(R.id.config_list);
        String first = (String) list.getAdapter().getItem(0);
        String second = (String) list.getAdapter().getItem(1);

        ((CheckBox) row(list, 0).findViewById(R.id.config_check)).performClick();
        assertTrue(prefs("General").getBoolean("FLOATM_" + first, false));

        row(list, 0).findViewById(R.id.config_down).performClick();
        // Moving the first row down swaps the first two entries and writes the whole order: if
        // first is A and second is B, FLOATMSORT starts "B|A|".
        assertTrue(prefs("General").getString("FLOATMSORT", "").startsWith(second + "|" + first + "|"));
        // Row 0 now holds second, and up on the top row leaves it where it is.
        row(list, 0).findViewById(R.id.config_up).performClick();
        assertEquals(second, list.getAdapter().getItem(0));

        c.get().findViewById(R.id.config_add).performClick();
        AlertDialog pick = (AlertDialog) latestDialog();
        ListView apps = pick.getListView();
        int i = 0;
        while (i < apps.getCount() && !text(apps.getAdapter().getView(i, null, apps)).contains("maps")) i++;
        apps.performItemClick(null, i, i);
        idle();
        // An installed app is stored as package&&class, and listed and flagged with the
        // special_app_ prefix.
        String entry = "com.example.maps&&com.example.maps.Main";
        assertEquals(entry, prefs("General").getString("FLOATMAPPS", null));
        assertTrue(prefs("General").getBoolean("FLOATM_special_app_" + entry, false));
        assertTrue(list.getAdapter().getCount() > 0 && indexOf(list, "special_app_" + entry) >= 0);

        // Pausing the activity sends refresh_fmenu to the service.
        c.pause();
        assertEquals("refresh_fmenu", lastService().getStringExtra("APPID"));
    }

    /**
     * Linear search by equals over the adapter's items; -1 when absent.
     */
    private static int indexOf(ListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (id.equals(list.getAdapter().getItem(i))) return i;
        return -1;
    }

    @Test
    public void menuListsTheActionsAndKeepsTheStoredOrder() {
        // The stored order puts these two entries first and the other actions after them; the
        // FLOATMAPPS entry names a package that is not installed.
        prefs("General").edit().putString("FLOATMSORT", "special_close|notes").putString("FLOATMAPPS", "gone.pkg&&gone.Activity").commit();
        ListView list = (ListView) Robolectric.buildActivity(ActivityFmenuConfig.class).setup().get().findViewById(R.id.config_list);
        assertEquals("special_close", list.getAdapter().getItem(0));
        assertEquals("notes", list.getAdapter().getItem(1));
        assertTrue(indexOf(list, "special_actives") > 1);
        // An installed-app entry that no longer resolves is not listed.
        assertEquals(-1, indexOf(list, "special_app_gone.pkg&&gone.Activity"));
    }

    @Test
    public void hiddenAppsAreUntickedAndStored() {
        prefs("General").edit().putBoolean("ALLAPPS_ALLOWED_notes", false).commit();
        List<String> ids = new ArrayList<>();
        // Expected rows, in list order: AppList's apps minus the allapps ids.
        for (AppItem item : AppList.getApps(app, false, true)) if (!item.getAppId().startsWith("allapps")) ids.add(item.getAppId());

        ListView list = (ListView) Robolectric.buildActivity(ActivityHiddenAppsConfig.class).setup().get().findViewById(R.id.config_list);
        assertEquals(ids.size(), list.getCount());
        assertFalse(list.isItemChecked(ids.indexOf("notes")));
        // A row other than notes: index 1 when notes is first, else 0.
        int other = ids.indexOf("notes") == 0 ? 1 : 0;
        assertTrue(list.isItemChecked(other));
        // Clicking a checked row stores false for that app.
        list.performItemClick(row(list, other), other, other);
        assertFalse(prefs("General").getBoolean("ALLAPPS_ALLOWED_" + ids.get(other), true));
    }
}
