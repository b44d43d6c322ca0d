/*
 * Drives each QL* activity through Robolectric and checks the intents it emits. Most of them
 * forward an APPID, and sometimes APPDATA, to a started service, and nextService reads those back
 * one at a time. The open and share activities instead wrap their intent in an ACTION_CHOOSER,
 * which the chosen helper unwraps. QLPermission is run either through its runtime request callback
 * or through the overlay settings round trip before the pending app is forwarded. nextService
 * hands out started services in start order, so each test's assertions must follow the order in
 * which the activity under test starts them.
 */
package com.selvalix.android.flapps.activities;

import static com.selvalix.android.flapps.activities.ActivitiesTestSupport.nextService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.selvalix.android.flapps.FloatWindow;
import com.selvalix.android.flapps.apps.ActiveWindowsApp;
import com.valejo.floatwindows.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.List;

/** The QL* entry points. */
@RunWith(RobolectricTestRunner.class)
public class QuickLaunchActivitiesTest {

    /**
     * Robolectric application, used here for package manager queries, string resources and
     * component names.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the first activity the given activity started, fails the test unless that start is an
     * ACTION_CHOOSER, and returns the target intent carried in EXTRA_INTENT so callers can assert
     * on the real request.
     */
    private Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void homeShortcutAndLauncherAliasOpenTheirApp() {
        // QLShortcut takes its app id from the APPID extra and finishes after forwarding it, so no
        // screen is left behind.
        Activity a = Robolectric.buildActivity(QLShortcut.class, new Intent().putExtra("APPID", "browser")).create().get();
        assertEquals("browser", nextService().getStringExtra("APPID"));
        assertTrue(a.isFinishing());

        // A launcher alias (enabled from the app detail) carries APPID and an ACTTYPE other than SHORT.
        Intent alias = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, "com.selvalix.android.flapps.icon.notes"));
        // The alias intent carries no APPID extra, so the "notes" id checked below has to come
        // from the alias component itself. That component is enabled before QLApp is built from
        // it.
        app.getPackageManager().setComponentEnabledSetting(alias.getComponent(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        Robolectric.buildActivity(QLApp.class, alias).create();
        assertEquals("notes", nextService().getStringExtra("APPID"));
    }

    @Test
    public void addShortcutReturnsTheMenuShortcutWhichOpensTheMenu() {
        // With the component pointing at QLAddShortcut itself, the result is expected to be the
        // floating menu shortcut, named by R.string.app_floating_menu.
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(new ComponentName(app, QLAddShortcut.class));
        Activity a = Robolectric.buildActivity(QLAddShortcut.class, create).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(app.getString(R.string.app_floating_menu), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Creating a shortcut only returns a result, and no service may start until the shortcut
        // is used.
        assertNull(nextService());

        // The returned EXTRA_SHORTCUT_INTENT is replayed through QLApp, as a launcher would do on
        // a tap, and it must forward the fmenu id.
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        Robolectric.buildActivity(QLApp.class, shortcut).create();
        assertEquals("fmenu", nextService().getStringExtra("APPID"));
    }

    @Test
    public void launcherShortcutListOffersEachAppWhoseShortcutOpensItsWindow() {
        ComponentName calculator = null;
        // GET_META_DATA makes each ResolveInfo carry its meta-data bundle, which the loop reads
        // for APPID to find the calculator entry.
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), PackageManager.GET_META_DATA);
        for (ResolveInfo r : entries) {
            if ("calculator".equals(r.activityInfo.metaData.getString("APPID"))) calculator = new ComponentName(app, r.activityInfo.name);
        }
        // The count of 1 + 34 is one floating menu entry plus 34 app entries. Adding or removing
        // any CREATE_SHORTCUT entry changes it.
        assertEquals(1 + 34, entries.size()); // the floating menu and each app with a launcher alias
        // Building QLAddShortcut with the calculator entry as its component selects that app's
        // shortcut instead of the menu one.
        Activity a = Robolectric.buildActivity(QLAddShortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(calculator)).create().get();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(app.getString(R.string.app_calculator), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(QLApp.class.getName(), shortcut.getComponent().getClassName());
        assertEquals("calculator", shortcut.getStringExtra("APPID"));

        Robolectric.buildActivity(QLApp.class, shortcut).create();
        // Overlay drawing is allowed so that launch can turn the forwarded service intent into an
        // open FloatWindow.
        ShadowSettings.setCanDrawOverlays(true);
        FloatWindow opened = ActivitiesTestSupport.launch(nextService());
        // closeAll runs before the check. The app id is read from the kept FloatWindow reference,
        // so the check does not depend on the window still being open.
        ActiveWindowsApp.closeAll();
        assertEquals("calculator", opened.window.listener.getHeader().getAppId());
    }

    @Test
    public void quickActionsOpenTheActionsWindow() {
        // Built without any extra, QLQuickActions still forwards the actions id.
        Robolectric.buildActivity(QLQuickActions.class).create();
        assertEquals("actions", nextService().getStringExtra("APPID"));
    }

    @Test
    public void grantedRuntimePermissionOpensThePendingApp() {
        // PERMISSION selects the runtime permission path and PERMISSIONS lists what to request.
        // APPID and APPDATA describe the app to open once the permission is granted.
        Intent i = new Intent().putExtra("PERMISSION", "PermissionDangerous")
                .putExtra("PERMISSIONS", new String[]{Manifest.permission.CAMERA}).putExtra("APPID", "camera").putExtra("APPDATA", "x");
        // start() runs after create() because the test expects the permission request to have been
        // made by the time the activity is started.
        QLPermission a = Robolectric.buildActivity(QLPermission.class, i).create().start().get();
        // The result below must be reported with this same request code, 18, for QLPermission to
        // act on it.
        assertEquals(18, shadowOf(a).getLastRequestedPermission().requestCode);
        // The grant is delivered by calling the callback directly, since Robolectric only records
        // the request and never answers it.
        a.onRequestPermissionsResult(18, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent s = nextService();
        assertEquals("camera", s.getStringExtra("APPID"));
        // APPDATA passes through unchanged alongside the APPID.
        assertEquals("x", s.getStringExtra("APPDATA"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void deniedRuntimePermissionOpensNothing() {
        Intent i = new Intent().putExtra("PERMISSION", "PermissionDangerous")
                .putExtra("PERMISSIONS", new String[]{Manifest.permission.CAMERA}).putExtra("APPID", "camera");
        QLPermission a = Robolectric.buildActivity(QLPermission.class, i).create().start().get();
        // A denial still finishes the activity, but nothing is forwarded.
        a.onRequestPermissionsResult(18, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(nextService());
        assertTrue(a.isFinishing());
    }

    @Test
    public void overlayPromptLeadsToSettingsThenOpensTheApp() {
        // With overlays refused, QLPermission is expected to show a dialog instead of opening the
        // app.
        ShadowSettings.setCanDrawOverlays(false);
        Intent i = new Intent().putExtra("PERMISSION", "PermissionOverlay").putExtra("APPID", "browser");
        ActivityController<QLPermission> c = Robolectric.buildActivity(QLPermission.class, i).create().start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button leads to the overlay settings screen. The main looper is idled so
        // work posted by the click has run before the started activity is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The settings screen is started for a result, and returning that result is what makes the
        // activity continue the launch.
        Intent settings = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // The result is delivered with overlays now allowed. Idling the looper for 600 ms lets
        // posts delayed up to that time run before the service starts are read.
        shadowOf(c.get()).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // enable_qlaunch, refresh_fmenu_noshow and enable_fmenu_quiet are started before the
        // pending browser id, and nextService must return them in exactly this order.
        assertEquals("enable_qlaunch", nextService().getStringExtra("APPID"));
        assertEquals("refresh_fmenu_noshow", nextService().getStringExtra("APPID"));
        assertEquals("enable_fmenu_quiet", nextService().getStringExtra("APPID"));
        assertEquals("browser", nextService().getStringExtra("APPID"));
    }

    @Test
    public void openAndShareEntryPointsUseChoosers() {
        // QLOpenURL wraps a view of the URL extra in a chooser.
        Intent view = chosen(Robolectric.buildActivity(QLOpenURL.class, new Intent().putExtra("URL", "https://example.org")).create().get());
        assertEquals(Uri.parse("https://example.org"), view.getData());
        // Without a URL the browser gets an empty http address.
        assertEquals(Uri.parse("http://"), chosen(Robolectric.buildActivity(QLOpenURL.class).create().get()).getData());

        // QLShareURL puts the URL extra into EXTRA_TEXT of the chosen intent.
        Intent url = chosen(Robolectric.buildActivity(QLShareURL.class, new Intent().putExtra("URL", "https://example.org")).create().get());
        assertEquals("https://example.org", url.getStringExtra(Intent.EXTRA_TEXT));

        // QLShareVCF shares the card text as EXTRA_TEXT and ends the subject with ": " followed by
        // the NAME extra. The subject's start is not checked.
        Intent vcf = chosen(Robolectric.buildActivity(QLShareVCF.class, new Intent().putExtra("VCF", "BEGIN:VCARD").putExtra("NAME", "Ann")).create().get());
        assertEquals("BEGIN:VCARD", vcf.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(vcf.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(": Ann"));
    }

    @Test
    public void shareTextSharesTheNotesText() {
        // setup() drives the activity through create, start and resume before the chooser is read.
        // The extra key here is the lower-case "text".
        Activity a = Robolectric.buildActivity(QLShareText.class, new Intent().putExtra("text", "my note")).setup().get();
        Intent send = chosen(a);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("my note", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(a.isFinishing());
    }

    @Test
    public void viewFileUsesTheExtensionsMimeType() {
        // The pdf extension is registered on the shadow MimeTypeMap so the lookup has an answer.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        Activity a = Robolectric.buildActivity(QLViewFile.class, new Intent().putExtra("file", "/sdcard/a.PDF")).create().get();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Uri.parse("file:///sdcard/a.PDF"), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void viewersHandTheDataToTheFloatingPlayers() {
        // For a file URI the image viewer gets the plain path as APPDATA. For the content URI
        // below, the whole URI string is passed on.
        Robolectric.buildActivity(QLViewImage.class, new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a.jpg"))).setup();
        Intent s = nextService();
        assertEquals("image_viewer", s.getStringExtra("APPID"));
        assertEquals("/sdcard/a.jpg", s.getStringExtra("APPDATA"));

        Robolectric.buildActivity(QLViewAudio.class, new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/audio/7"))).setup();
        s = nextService();
        assertEquals("music_player", s.getStringExtra("APPID"));
        assertEquals("content://media/audio/7", s.getStringExtra("APPDATA"));

        Robolectric.buildActivity(QLViewVideo.class, new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/v.mp4"))).setup();
        assertEquals("video_player", nextService().getStringExtra("APPID"));

        // Nothing to show: no service start.
        Robolectric.buildActivity(QLViewVideo.class, new Intent(Intent.ACTION_VIEW)).setup();
        // An ACTION_VIEW intent without data must start no service.
        assertNull(nextService());
    }
}
