/*
 * Sends boot and push broadcasts to the app and checks what they leave behind: started service
 * intents, posted notifications and values in the Cloud preference file. It then checks
 * PushRegistrar's request body and its retry schedule. Receivers may finish their work off the
 * main thread, so tests idle the looper and poll with short sleeps before reading results.
 * resetState runs before every test so that preferences and recorded starts do not carry over from
 * earlier tests.
 */
package com.selvalix.android.flapps.activities;

import static com.selvalix.android.flapps.activities.ActivitiesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.selvalix.android.flapps.backup.PushRegistrar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Boot and push broadcasts, push registration. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        resetState();
    }

    /**
     * Builds a push intent with an id, both subtitles, a link and the link's button label. The
     * title is left out when null, which models an incomplete message.
     */
    private Intent push(String id, String title) {
        // The package name is added as a category so the broadcast is aimed at this app's push
        // receiver.
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        i.putExtra("id", id).putExtra("subtitle", "Short").putExtra("subtitle_long", "The long text");
        if (title != null) i.putExtra("title", title);
        return i.putExtra("url", "https://example.org/news").putExtra("url_button", "Read");
    }

    @Test
    public void bootBroadcastStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals("start", nextService().getStringExtra("APPID"));
    }

    @Test
    public void pushShowsANotificationThatOpensTheDialog() throws Exception {
        app.sendBroadcast(push("n1", "News"));
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 100 times at 50 ms, about five seconds in all, because the notification is
        // posted asynchronously.
        for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++) Thread.sleep(50);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("News", shadowOf(n).getContentTitle().toString());

        // The notification's pending intent targets ActivityMain, which is then built with that
        // intent so the push dialog appears.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(ActivityMain.class, open).setup();
        Dialog d = latestDialog();
        assertTrue(text(d).contains("The long text"));
        assertTrue(text(d).contains("Read"));
        // Showing the dialog writes pushDialogShow as false, so reading it with a default of true
        // proves the flag was written.
        assertFalse(prefs("Cloud").getBoolean("pushDialogShow", true));
    }

    @Test
    public void repeatedOrIncompletePushIsDropped() {
        app.sendBroadcast(push("n2", null));
        idle();
        // Without a title, the id is still recorded as pushLastId, but no dialog is scheduled.
        assertEquals("n2", prefs("Cloud").getString("pushLastId", null));
        assertFalse(prefs("Cloud").getBoolean("pushDialogShow", false));

        // Storing n3 as the last id first turns the following n3 push into a repeat, which must
        // also be dropped.
        prefs("Cloud").edit().putString("pushLastId", "n3").commit();
        app.sendBroadcast(push("n3", "News"));
        idle();
        assertFalse(prefs("Cloud").getBoolean("pushDialogShow", false));
    }

    @Test
    public void registrationCarriesDeviceAndTokenAndRetriesWhenNoServerAnswers() throws Exception {
        PushRegistrar registrar = new PushRegistrar();
        // buildRequestJson is not public, so it is reached through reflection.
        Method build = PushRegistrar.class.getDeclaredMethod("buildRequestJson", Context.class);
        build.setAccessible(true);
        JSONObject body = new JSONObject((String) build.invoke(registrar, app));
        assertEquals(InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null), body.getString("pushId"));
        assertNotNull(body.getString("deviceId"));
        assertFalse(body.getBoolean("fullVersion"));
        assertEquals("gpFree", body.getString("buildConfigFlavor"));

        // Posted through a local proxy that answers nothing: no outside network is reached.
        Future<String> request = proxyOnce(null);
        // before is the earliest time the retry can be scheduled from.
        long before = System.currentTimeMillis();
        registrar.sendPushRegistration(app);
        // The first line the local proxy receives must be a CONNECT to the registration host on
        // port 443. The wait for it is capped at 20 seconds.
        assertEquals("CONNECT services.vendor.example:443 HTTP/1.1", request.get(20, TimeUnit.SECONDS));
        // Polls up to 400 times at 50 ms, about 20 seconds, until the failed request has stored a
        // retry time.
        for (int i = 0; i < 400 && prefs("Cloud").getLong("pushNextRequest", 0) == 0; i++) Thread.sleep(50);
        long next = prefs("Cloud").getLong("pushNextRequest", 0);
        // The retry must be set 15 minutes (900000 ms) after a moment between before and now. For
        // example, with before at 1000000 ms the value must lie between 1900000 ms and now plus
        // 900000 ms.
        assertTrue(next >= before + 15 * 60 * 1000 && next <= System.currentTimeMillis() + 15 * 60 * 1000);
    }
}
