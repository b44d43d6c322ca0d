package com.selvalix.android.flapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: the window's buttons, its menu and the back key. */
@RunWith(RobolectricTestRunner.class)
public class WindowActionsTest extends FloatingTestBase {

    private View root(FloatWindow w) {
        return w.window.view.getRootView();
    }

    /** Opens the window's menu and taps the row of the given type. */
    private void menu(FloatWindow w, int type) {
        root(w).findViewById(R.id.window_settings).performClick();
        idle();
        ListView list = null;
        for (View v : overlays()) if (v.findViewById(R.id.menu_list) != null) list = (ListView) v.findViewById(R.id.menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem2) list.getAdapter().getItem(i)).getType() == type) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        fail("no menu row of type " + type);
    }

    @Test
    public void minimizeAndCloseButtons() {
        send("stopwatch", null);
        FloatWindow w = window("stopwatch");
        int x = w.getX();
        root(w).findViewById(R.id.window_minimize).performClick();
        assertTrue(w.minimized);
        assertEquals(x - 10000, w.getX());

        w.unminimize();
        assertEquals(x, w.getX());
        root(w).findViewById(R.id.window_close).performClick();
        assertNull(window("stopwatch"));
        assertFalse(overlays().contains(root(w)));
    }

    @Test
    public void menuMaximizesAndRestores() {
        send("actives", null);
        FloatWindow w = window("actives");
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
        menu(w, 10);
        w.close();

        FileSharedPreferences.clearInstances();
        send("actives", null);
        assertEquals(300, window("actives").getBounds()[0]);
    }

    @Test
    public void backKeyDoesWhatTheAppIsSetTo() {
        general().edit().putString("ALLAPPS_BACKBUTTON_stopwatch", "minimize").commit();
        send("stopwatch", null);
        FloatWindow w = window("stopwatch");
        View content = root(w).findViewById(R.id.window_content);
        content.requestFocus();
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(w.minimized);
    }

    @Test
    public void splitIsRedoneAfterRotation() {
        send("actives", null);
        FloatWindow w = window("actives");
        menu(w, 4);
        int portraitWidth = w.getBounds()[0];
        RuntimeEnvironment.setQualifiers("+land");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        assertTrue(w.getBounds()[0] < portraitWidth);
        assertEquals(0, w.getY());
    }
}
