/*
 * Drives the app's startup under Robolectric and checks what each entry point starts, shows or
 * stores: the main screen, the tutorial, the vendor-settings dialog, the ACRA setup, the default
 * preferences and the accessibility service. launch() and tutorialDone() are the shared steps.
 * Tests that need the apps list call tutorialDone() before launch(), because a launch without the
 * TUTORIAL flag starts the tutorial instead, which
 * firstRunShowsTheTutorialThenOnlyMissingPermissions relies on. State is read back through
 * FileSharedPreferences under file names such as "Accessibility" and "Settings".
 */
package com.selvalix.android.flapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.activities.ActivityAppDetail;
import com.selvalix.android.flapps.activities.ActivityMain;
import com.selvalix.android.flapps.activities.ActivityTutorial;
import com.selvalix.android.flapps.activities.ApplicationFloatingApps;
import com.selvalix.android.flapps.activities.AppsFragment;
import com.selvalix.android.flapps.activities.ServiceAccessibility;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The Application, ActivityMain with the Apps screen, the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest extends FloatingTestBase {

    /**
     * Robolectric's setup() runs create, start, postCreate, resume and visible, so whatever
     * ActivityMain does on first display has happened before idle() and the asserts that follow.
     */
    private ActivityMain launch() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        return main;
    }

    /**
     * Marks the tutorial as seen and grants both storage permissions, so launch() opens the apps
     * list directly; commit() writes synchronously, so the flag is stored before the activity
     * reads it.
     */
    private void tutorialDone() {
        general().edit().putBoolean("TUTORIAL", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void mainListsTheAppsAndStartsTheFloatingSide() {
        tutorialDone();
        ActivityMain main = launch();

        // The fragment placed in R.id.content has a ListView as its root view; the count is
        // compared with >= so the list may hold more rows than the built-in apps returned for the
        // false argument.
        ListView list = (ListView) ((AppsFragment) main.getFragmentManager().findFragmentById(R.id.content)).getView();
        assertTrue(list.getAdapter().getCount() >= BuiltInApps.getBuiltInApps(app, false).size());
        assertNotNull(startedService("start"));
        // The default is true, so this passes only when "CONNECTED" is stored as false; no
        // accessibility service has connected in this test.
        assertFalse(FileSharedPreferences.getInstance(app, "Accessibility").getBoolean("CONNECTED", true));
        // With the tutorial done and the permissions granted, the launch itself starts no further
        // activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // a tap on a row opens the app's detail screen
        int stopwatch = -1;
        // Scans every row for the app id "stopwatch"; the last match wins, and the index stays -1
        // if none matches.
        for (int i = 0; i < list.getCount(); i++) {
            if ("stopwatch".equals(((AppItem) list.getItemAtPosition(i)).getAppId())) stopwatch = i;
        }
        shadowOf(list).performItemClick(stopwatch);
        // The row click starts ActivityAppDetail with the tapped app's id in the "app" extra.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAppDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("stopwatch", detail.getStringExtra("app"));
    }

    @Test
    public void hiddenEntryOffersTheFullVersion() {
        tutorialDone();
        ActivityMain main = launch();
        ListView list = (ListView) main.getFragmentManager().findFragmentById(R.id.content).getView();
        int hidden = 0;
        while (!((AppItem) list.getItemAtPosition(hidden)).isHidden()) hidden++;
        shadowOf(list).performItemClick(hidden);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A hidden entry does not open its detail screen; it shows a dialog whose message is
        // main_demo_from_app.
        assertEquals(main.getString(R.string.main_demo_from_app), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void firstRunShowsTheTutorialThenOnlyMissingPermissions() {
        // Without the TUTORIAL flag the first launch starts ActivityTutorial. Because the default
        // is true, the assert checks that permissionOnly is actually set to false, which selects
        // the full walkthrough.
        Intent tutorial = shadowOf(launch()).getNextStartedActivity();
        assertEquals(ActivityTutorial.class.getName(), tutorial.getComponent().getClassName());
        assertFalse(tutorial.getBooleanExtra("tutorialActivity.permissionOnly", true));
        org.robolectric.android.controller.ActivityController<ActivityTutorial> pages = Robolectric.buildActivity(ActivityTutorial.class, tutorial).setup();
        // Three taps on Next move from the first page to the fourth, the permission page.
        for (int page = 0; page < 3; page++) pages.get().findViewById(R.id.tutorialNext).performClick();
        // The permission page is still the fourth page when the activity comes back from its saved state.
        assertNotNull(pages.recreate().get().findViewById(R.id.tutorial_button_2));

        // With the overlay permission taken away, the next launch starts the tutorial again, this
        // time with permissionOnly true.
        ShadowSettings.setCanDrawOverlays(false);
        tutorial = shadowOf(launch()).getNextStartedActivity();
        assertTrue(tutorial.getBooleanExtra("tutorialActivity.permissionOnly", false));

        ActivityTutorial screen = Robolectric.buildActivity(ActivityTutorial.class, tutorial).setup().get();
        // The second button on the permission page opens the system overlay-permission settings.
        screen.findViewById(R.id.tutorial_button_2).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void vendorSettingsAreOfferedOnceOnPhonesThatNeedThem() {
        tutorialDone();
        // Registering the autostart activity lets the package manager resolve it; together with
        // the manufacturer name, this makes ActivityMain show the detector dialog on launch.
        ComponentName autostart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);
        ShadowBuild.setManufacturer("Xiaomi");
        ActivityMain main = launch();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.detector_text), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the positive button is pressed, the activity started is exactly the registered
        // component.
        assertEquals(autostart, shadowOf(main).getNextStartedActivity().getComponent());

        launch();
        // A second launch shows no new dialog, because the latest dialog is still the same
        // instance, so the offer is made only once.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void crashesAreReportedThroughTheHockeyAppSender() throws Exception {
        assertTrue(org.acra.ACRA.isInitialised());
        // The first report sender factory in the ACRA config must create the app's crash sender
        // for this Application.
        Class<? extends org.acra.sender.ReportSenderFactory> factory = org.acra.ACRA.getConfig().reportSenderFactoryClasses().get(0);
        assertTrue(factory.newInstance().create(app, org.acra.ACRA.getConfig()) instanceof com.selvalix.tools.hockeyapp.HockeyAppCrashSender);
    }

    @Test
    public void defaultPreferencesAreTheSettingsFile() {
        assertTrue(app instanceof ApplicationFloatingApps);
        // Writes to the platform's default preferences name, <package>_preferences. After
        // clearInstances() drops the cached instances, "Settings" must read the same value, so
        // both names refer to one store.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("qlaunch_lock", true).commit();
        FileSharedPreferences.clearInstances();
        assertTrue(FileSharedPreferences.getInstance(app, "Settings").getBoolean("qlaunch_lock", false));
    }

    @Test
    public void accessibilityServiceReportsItsConnection() {
        // create() runs only onCreate. onServiceConnected is protected in AccessibilityService, so
        // it is called by reflection, and it must store "CONNECTED" as true.
        ServiceAccessibility service = Robolectric.buildService(ServiceAccessibility.class).create().get();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        assertTrue(FileSharedPreferences.getInstance(app, "Accessibility").getBoolean("CONNECTED", false));
    }
}
