/*
 * Checks, through Robolectric shadows, which notifications the floating service posts and where
 * their PendingIntents lead. It covers the foreground notification under id 9999, the per-app ones
 * whose id is 100000 plus the app's sort group, and the 9998 foreground notification used for open
 * windows when the general one is switched off. Each test drives the service with the base class's
 * send and reads the results from the shadow NotificationManager or from the service's last
 * foreground notification.
 */
package com.selvalix.android.flapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selvalix.android.flapps.activities.ActivityMain;
import com.selvalix.android.flapps.activities.QLQuickActions;
import com.selvalix.android.flapps.common.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The general notification and the per-app ones. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends FloatingTestBase {

    /**
     * Recovers the Intent a PendingIntent was built from, as the Robolectric shadow saved it, so
     * tests can check its extras and target component.
     */
    private static Intent target(android.app.PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    @Test
    public void generalNotificationOpensAllAppsAndItsActions() {
        FloatingService s = send("start", null);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(9999, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("allapps", target(n.contentIntent).getStringExtra("APPID"));
        // Action order matters: the first action is expected to open QLQuickActions and the second
        // ActivityMain.
        assertEquals(QLQuickActions.class.getName(), target(n.actions[0].actionIntent).getComponent().getClassName());
        assertEquals(ActivityMain.class.getName(), target(n.actions[1].actionIntent).getComponent().getClassName());
    }

    @Test
    public void perAppNotificationFollowsNotifySetting() {
        FloatingService s = send("enable_notify", "stopwatch");
        assertTrue(general().getBoolean("NOTIFY_stopwatch", false));
        // The per-app id is expected to be 100000 plus the app's sort group, so a sort group of 3
        // gives 100003.
        int id = 100000 + AppList.findApp(app, "stopwatch").getSortGroup();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        assertNotNull(n);
        assertEquals("stopwatch", target(n.contentIntent).getStringExtra("APPID"));

        send("disable_notify", "stopwatch");
        assertFalse(general().getBoolean("NOTIFY_stopwatch", true));
        // Disabling must cancel the posted notification, not only clear the stored flag.
        assertNull(shadowOf(nm).getNotification(id));
    }

    @Test
    public void withoutTheGeneralOneOpenWindowsGetTheActiveWindowsNotification() {
        FloatingService s = send("start", null);
        // Switches the global setting off for this test only; the finally block switches it back
        // so later tests in the same process find it enabled.
        AppSettings.getInstance().setNotificationEnabled(false);
        try {
            send("general_notification", null);
            assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9999));
            send("stopwatch", null);
        } finally {
            AppSettings.getInstance().setNotificationEnabled(true);
        }
        // With the general notification off, opening a window must still put the service in the
        // foreground, under id 9998, and a tap on it targets the "actives" app.
        assertEquals(9998, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("actives", target(shadowOf(s).getLastForegroundNotification().contentIntent).getStringExtra("APPID"));
    }

    @Test
    public void notifySettingSurvivesARestart() {
        general().edit().putBoolean("NOTIFY_stopwatch", true).commit();
        // The flag is written before the restart, so the restored state must post the notification
        // from the stored preference alone.
        send("restart_state", null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(100000 + AppList.findApp(app, "stopwatch").getSortGroup()));
    }
}
