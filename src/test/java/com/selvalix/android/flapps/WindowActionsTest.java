/*
 * Drives a floating window's own controls as a user would: the header buttons, the settings menu,
 * the back key, drags on the header and resize corner, and configuration changes. Each test opens
 * a window with send, looks it up with window and acts on views in the window's root view. menu
 * opens the settings popup, finds it among the overlay windows and clicks the row of a given type.
 * Assertions read the window's fields and bounds; saved sizes and places must survive clearing the
 * cached preference instances.
 */
package com.selvalix.android.flapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The window's buttons, its menu and the back key. */
@RunWith(RobolectricTestRunner.class)
public class WindowActionsTest extends FloatingTestBase {

    /**
     * Searches from the root view, so controls outside the content view, such as the header
     * buttons, are found.
     */
    private View root(FloatWindow w) {
        return w.window.view.getRootView();
    }

    /** Opens the window's menu and taps the row of the given type. */
    private void menu(FloatWindow w, int type) {
        root(w).findViewById(R.id.window_settings).performClick();
        idle();
        ListView list = null;
        // The popup opens as an overlay of its own, so all overlays are searched; if several hold
        // a menu list, the last one is used.
        for (View v : overlays()) if (v.findViewById(R.id.menu_list) != null) list = (ListView) v.findViewById(R.id.menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem2) list.getAdapter().getItem(i)).getType() == type) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        // Reached only when no row has the type, so the failure names the missing type.
        fail("no menu row of type " + type);
    }

    @Test
    public void minimizeAndCloseButtons() {
        send("stopwatch", null);
        FloatWindow w = window("stopwatch");
        int x = w.getX();
        root(w).findViewById(R.id.window_minimize).performClick();
        assertTrue(w.minimized);
        // Minimizing is expected to move the window 10000 to the left, and unminimize below to put
        // it back at the same x.
        assertEquals(x - 10000, w.getX());

        w.unminimize();
        assertEquals(x, w.getX());
        root(w).findViewById(R.id.window_close).performClick();
        assertNull(window("stopwatch"));
        // Closing must drop the window from the service and also remove its view from the window
        // manager.
        assertFalse(overlays().contains(root(w)));
    }

    @Test
    public void menuMaximizesAndRestores() {
        send("actives", null);
        FloatWindow w = window("actives");
        // The row of type 2 is expected to maximize and the row of type 8 to restore.
        menu(w, 2);
        assertTrue(w.maximized);
        menu(w, 8);
        assertFalse(w.maximized);
    }

    @Test
    public void savedSizeIsUsedByTheNextWindowAfterARestart() {
        send("actives", null);
        FloatWindow w = window("actives");
        w.setSize(300, 200, false);
        // The row of type 10 is expected to store the current size; clearing the cached preference
        // instances then makes the next window read it back from storage.
        menu(w, 10);
        w.close();

        FileSharedPreferences.clearInstances();
        send("actives", null);
        // getBounds()[0] is the width, expected to be the 300 set above.
        assertEquals(300, window("actives").getBounds()[0]);
    }

    @Test
    public void backKeyDoesWhatTheAppIsSetTo() {
        // Set before the window opens, so the window has the minimize action from its start.
        general().edit().putString("ALLAPPS_BACKBUTTON_stopwatch", "minimize").commit();
        send("stopwatch", null);
        FloatWindow w = window("stopwatch");
        View content = root(w).findViewById(R.id.window_content);
        // The key event goes to the focused content view, as a real key would.
        content.requestFocus();
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(w.minimized);
    }

    @Test
    public void splitIsRedoneAfterRotation() {
        send("actives", null);
        FloatWindow w = window("actives");
        // The row of type 4 is expected to split the screen; after the switch to landscape and the
        // broadcast, the split must be redone, giving a narrower width and y 0.
        menu(w, 4);
        int portraitWidth = w.getBounds()[0];
        RuntimeEnvironment.setQualifiers("+land");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        assertTrue(w.getBounds()[0] < portraitWidth);
        assertEquals(0, w.getY());
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now, with meta state 0; x and y are relative to the
        // view the event is sent to.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void drag(FloatWindow w, int dx, int dy) {
        // Only the down goes to the header; the move and up go to the root view, and the window is
        // expected to follow the pointer by dx and dy.
        touch(w.window.view.getRootView().findViewById(R.id.window_header), MotionEvent.ACTION_DOWN, 10, 10);
        touch(w.window.view.getRootView(), MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy);
        touch(w.window.view.getRootView(), MotionEvent.ACTION_UP, 10 + dx, 10 + dy);
    }

    @Test
    public void headerDragMovesCornerResizesDoubleTapMaximizes() {
        send("actives", null);
        FloatWindow w = window("actives");
        View header = root(w).findViewById(R.id.window_header);
        int x = w.getX(), y = w.getY(), width = w.getBounds()[0];
        drag(w, 30, 50);
        assertEquals(x + 30, w.getX());
        assertEquals(y + 50, w.getY());
        // A second drag straight after is no double tap.
        drag(w, -30, -50);
        assertFalse(w.maximized);

        View corner = root(w).findViewById(R.id.window_resize);
        // Dragging the resize corner 50 to the left must make the window narrower.
        touch(corner, MotionEvent.ACTION_DOWN, 300, 300);
        touch(corner, MotionEvent.ACTION_MOVE, 250, 300);
        touch(corner, MotionEvent.ACTION_UP, 250, 300);
        assertTrue(w.getBounds()[0] < width);

        // Two quick taps on the header, each a down and an up with no move between, are expected
        // to maximize the window.
        for (int i = 0; i < 2; i++) {
            touch(header, MotionEvent.ACTION_DOWN, 10, 10);
            touch(root(w), MotionEvent.ACTION_UP, 10, 10);
        }
        assertTrue(w.maximized);
    }

    @Test
    public void savedPlaceIsUsedNextTimeAndScaledOnRotation() {
        send("actives", null);
        FloatWindow w = window("actives");
        drag(w, 30, 50);
        int x = w.getX(), y = w.getY();
        // The row of type 12 is expected to store the current place, and the next window of this
        // app must reuse it exactly.
        menu(w, 12);
        w.close();
        send("actives", null);
        w = window("actives");
        assertEquals(x, w.getX());
        assertEquals(y, w.getY());

        RuntimeEnvironment.setQualifiers("+land");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        // After the turn to landscape the stored place is expected to be scaled to the wider
        // screen, so x grows.
        assertTrue(w.getX() > x);
    }

    @Test
    public void appMenuRowsReachTheAppAndBorderRowThinsTheHeader() {
        send("actives", null);
        FloatWindow w = window("actives");
        menu(w, 7); // the app's own "close after selection" checkbox
        assertFalse(general().getBoolean("ACTIVES_CLOSE_AUTO", true));
        // The row of type 16 is expected to thin the header.
        menu(w, 16);
        assertTrue(w.isHeaderMinimized());
    }
}
