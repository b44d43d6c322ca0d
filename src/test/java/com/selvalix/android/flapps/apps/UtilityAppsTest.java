/*
 * Robolectric tests that open the dialer, stopwatch, launcher, system-info and dice windows
 * through the `MiniAppTestBase` helpers (`open`, `content`, `pick`, `openWindow`) and drive their
 * real views. Each test clicks or taps views, then checks the shown text, the window description,
 * stored preferences or the intent the window started. `idle()` runs queued main-looper work after
 * each step, so results posted by the window are visible before an assertion reads them.
 */
package com.selvalix.android.flapps.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dialer, stopwatch, launcher, system info and dice. */
@RunWith(RobolectricTestRunner.class)
public class UtilityAppsTest extends MiniAppTestBase {

    /**
     * Reads the current text of a `TextView` (or subclass) found by id under the given root; a
     * missing id or a view of another type throws.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Simulates a finger tap by sending a DOWN then an UP event at the same point, both stamped
     * with the current uptime, so the view sees one short touch.
     */
    private static void tap(View view, float x, float y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
            view.dispatchTouchEvent(e);
            // Events from `obtain` come from a shared pool, so each one goes back once it has been
            // dispatched.
            e.recycle();
        }
        idle();
    }

    @Test
    public void dialerTypesDeletesAndCalls() {
        AppWindowBase dialer = open("dialer", null);
        View root = content(dialer);
        // Keys pressed in this order type "12#3"; the long press on 0 then appends "+", so the
        // field reads "12#3+".
        for (int id : new int[] {R.id.app3_button1, R.id.app3_button2, R.id.app3_buttonSharp, R.id.app3_button3}) {
            root.findViewById(id).performClick();
        }
        root.findViewById(R.id.app3_button0).performLongClick();
        assertEquals("12#3+", text(root, R.id.app3_textView));
        // Back removes only the last character, leaving "12#3" both in the field and as the window
        // description.
        root.findViewById(R.id.app3_backButton).performClick();
        assertEquals("12#3", dialer.getCurrentDescription());

        // The SMS intent carries the number as typed, with '#' left raw, while the call intent
        // below has '#' percent-encoded as %23.
        pick(dialer, app.getString(R.string.app_dialer_sendsms));
        assertEquals("sms:12#3", shadowOf(app).getNextStartedActivity().getDataString());

        root.findViewById(R.id.app3_callButton).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:12%233", call.getDataString());
        // After placing the call the dialer window is no longer open.
        assertNull(openWindow("dialer"));
    }

    @Test
    public void stopwatchRunsPausesAndClears() throws Exception {
        AppWindowBase stopwatch = open("stopwatch", null);
        View root = content(stopwatch);
        Button start = (Button) root.findViewById(R.id.app9_startButton);
        start.performClick();
        // Letting 120 ms pass makes the millisecond field differ from "000" while the description
        // still begins "00:00:0".
        Thread.sleep(120);
        // The second click pauses the watch, so the button label turns to the "continue" text.
        start.performClick();
        idle();
        assertEquals(app.getString(R.string.app_stopwatch_continue), start.getText().toString());
        assertNotEquals("000", text(root, R.id.app9_millisView));
        assertTrue(stopwatch.getCurrentDescription().startsWith("00:00:0"));

        // Clearing resets the millisecond field to "000" and the label back to "start".
        root.findViewById(R.id.app9_clearButton).performClick();
        assertEquals("000", text(root, R.id.app9_millisView));
        assertEquals(app.getString(R.string.app_stopwatch_start), start.getText().toString());
    }

    @Test
    public void launcherListsInstalledAppsKeepsFavouritesAndStartsOne() throws Exception {
        // A fake launcher activity is registered for MAIN/LAUNCHER so the launcher's package query
        // returns it along with any other entries.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = "com.example.notes.Main";
        info.activityInfo.packageName = "com.example.notes";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.example.notes";
        info.nonLocalizedLabel = "Example Notes";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);

        View root = content(open("launcher", null));
        ListView list = (ListView) root.findViewById(R.id.app28_list);
        // The list adapter is filled off the main thread; this polls up to 50 times 20 ms, about
        // one second, until it appears.
        for (int i = 0; i < 50 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        int pos = 0;
        while (!"Example Notes".equals(text(list.getAdapter().getView(pos, null, list), R.id.app10_nameView))) pos++;
        View row = list.getAdapter().getView(pos, null, list);
        // Ticking the favourite box stores the entry as activity name, '@', package name in the
        // "app10_favourite_apps" preference.
        row.findViewById(R.id.app10_favouriteCheckBox).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("app10_favourite_apps", "")
                .contains("com.example.notes.Main@com.example.notes"));

        ((EditText) root.findViewById(R.id.app28_filter)).setText("example n");
        idle();
        // The filter "example n" leaves only the registered app, so the item clicked at position 0
        // is that app.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(row, 0, 0);
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"),
                shadowOf(app).getNextStartedActivity().getComponent());
        // Starting an app closes the launcher window.
        assertNull(openWindow("launcher"));
    }

    @Test
    public void systemInfoShowsTheBatteryLevel() {
        // A sticky battery broadcast with level 45 out of scale 50 must be shown as 45 / 50 = 90%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        SystemInfoApp info = (SystemInfoApp) open("sysinfo", null);
        idle();
        // `refresh()` makes the window read the battery state again; the `idle()` after it lets
        // the refreshed rows reach the list.
        info.refresh();
        idle();
        ListView list = (ListView) content(info);
        boolean found = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows are matched by the battery label; the test fails if no such row exists.
            if (text(row, R.id.app1_desc).equals(app.getString(R.string.app_systeminfo_battery))) {
                assertEquals(app.getString(R.string.app_systeminfo_remaining) + ": 90%", text(row, R.id.app1_name2));
                found = true;
            }
        }
        assertTrue(found);
    }

    @Test
    public void diceChooserLeadsToCoinOrDiceAndBackReturnsToIt() {
        AppWindowBase dice = open("dice-coin", null);
        View board = content(dice);
        // Tap positions are fractions of the board size, so the board must already be laid out
        // with a nonzero width.
        assertTrue(board.getWidth() > 0);
        String back = app.getString(R.string.app_browser_back);

        // A tap at three quarters of the width picks one side of the chooser and enables the first
        // menu item, which is Back.
        tap(board, board.getWidth() * 0.75f, board.getHeight() / 2f);
        assertFalse(dice.getContextMenu().getItems().get(0).isDisabled());
        pick(dice, back);
        // Back returns to the chooser, where that item is disabled again.
        assertTrue(dice.getContextMenu().getItems().get(0).isDisabled());

        // A tap at the left quarter picks the other side; the tap at the centre follows, after
        // which Back is enabled again.
        tap(board, board.getWidth() * 0.25f, board.getHeight() / 2f);
        tap(board, board.getWidth() / 2f, board.getHeight() / 2f);
        assertFalse(dice.getContextMenu().getItems().get(0).isDisabled());
    }
}
