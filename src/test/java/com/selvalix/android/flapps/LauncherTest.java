/*
 * Checks the quick-launch bubble and the minimized-windows badge through their overlay views: taps
 * open or toggle windows, a drag stores the bubble position, and badge taps restore or list
 * windows. A tap only records a FloatingService start, so each test sends the recorded intent back
 * before looking for the window.
 */
package com.selvalix.android.flapps;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvalix.android.flapps.common.AppSettings;
import com.valejo.floatwindows.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quick-launch bubble and the minimized-windows badge. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends FloatingTestBase {

    private View bubble() {
        View found = null;
        // The bubble is told apart as the ImageView without an id; the last match is kept.
        for (View v : overlays()) if (v instanceof ImageView && v.getId() == View.NO_ID) found = v;
        return found;
    }

    private View badge() {
        View found = null;
        for (View v : overlays()) if (v.findViewById(R.id.notify_count) != null) found = v;
        return found;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down and move go straight to dispatchTouchEvent so the bubble's own touch handling runs,
        // not a click.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void bubbleTapOpensAndClosesTheAppGrid() {
        send("start", null);
        assertNotNull(bubble());

        bubble().performClick();
        send(startedService("allapps"));
        assertNotNull(window("allapps2"));

        bubble().performClick();
        assertNull(window("allapps2"));
        // The second tap closes the open grid directly and records no new allapps start.
        assertNull(startedService("allapps"));
    }

    @Test
    public void bubbleTogglesTheMenuWhenSetSo() {
        send("start", null);
        AppSettings.getInstance().setQlaunchFmenu(true);
        try {
            bubble().performClick();
        } finally {
            // Reset in finally so the later tests get the grid tap again.
            AppSettings.getInstance().setQlaunchFmenu(false);
        }
        assertNotNull(startedService("toggle_fmenu"));
    }

    @Test
    public void dragStoresThePositionInPercent() {
        send("start", null);
        View b = bubble();
        touch(b, MotionEvent.ACTION_DOWN, 0, 0);
        // Moving from 0,0 to 160,235 is expected to store 50 for both axes, the position as a
        // percent of the screen.
        touch(b, MotionEvent.ACTION_MOVE, 160, 235);
        assertEquals(50, general().getInt("POS_LAUNCHER_X", -1));
        assertEquals(50, general().getInt("POS_LAUNCHER_Y", -1));
    }

    @Test
    public void badgeCountsMinimizedWindowsAndRestoresOne() {
        send("stopwatch", null);
        FloatWindow w = window("stopwatch");
        assertNull(badge());
        w.minimize();
        // The badge appears only after posted work runs, so the looper is idled first.
        idle();
        View badge = badge();
        assertNotNull(badge);
        assertEquals("1", ((TextView) badge.findViewById(R.id.notify_count)).getText().toString());

        badge.performClick();
        // With one minimized window, a badge tap restores it directly.
        assertFalse(w.minimized);
    }

    @Test
    public void badgeOpensActiveWindowsWhenSeveralAreMinimized() {
        send("stopwatch", null);
        send("actions", null);
        window("stopwatch").minimize();
        window("actions").minimize();
        idle();
        badge().performClick();
        // With two minimized windows, the tap starts the actives window instead.
        send(startedService("actives"));
        assertNotNull(window("actives"));
    }
}
