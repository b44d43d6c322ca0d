/*
 * Opens the Settings fragment inside ActivityMain with a live FloatingService bound to it, changes
 * preferences as the UI would, and checks both the Settings preference file and the current
 * AppSettings instance. Each test must call open first. It builds the activity, registers the
 * service's binder for bindService, navigates to the settings item and keeps the fragment in
 * settings. Reflection reaches Preference.onClick, Preference.callChangeListener and the
 * non-public AppSettings constructor and load method, so the stored file can be reloaded and
 * compared field by field with what the service holds.
 */
package com.selvalix.android.flapps.activities;

import static com.selvalix.android.flapps.activities.ActivitiesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.lib.preference.SliderPreference;
import com.valejo.floatwindows.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

/** The Settings screen, what it stores and what reaches FloatingService. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * main, settings and service are filled by open and stay null until a test calls it.
     */
    private ActivityMain main;
    private PreferenceFragment settings;
    private FloatingService service;

    @Before
    public void setUp() throws Exception {
        resetState();
        // Overlay drawing is allowed for every test, so the overlay permission is never what
        // decides an outcome here.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void open() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        // The running service answers the fragment's bindService with its Messenger.
        service = Robolectric.buildService(FloatingService.class).create().get();
        // The binder is registered before the settings item is selected, so the binding made when
        // the fragment starts reaches this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FloatingService.class), service.onBind(new Intent()));
        NavigationView nav = (NavigationView) main.findViewById(R.id.navigation_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_settings));
        // Committing the pending transaction now lets findFragmentById see the settings fragment.
        main.getFragmentManager().executePendingTransactions();
        idle();
        settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.content);
        // Drains every activity started while opening, so later getNextStartedActivity calls see
        // only starts caused by the test.
        while (shadowOf(main).getNextStartedActivity() != null) { }
    }

    /** What a tap on the preference does. */
    private static void tap(Preference p) throws Exception {
        // onClick is not public, so reflection reaches it. The looper is idled afterwards so
        // anything the click posted has run before the caller checks.
        Method onClick = Preference.class.getDeclaredMethod("onClick");
        onClick.setAccessible(true);
        onClick.invoke(p);
        idle();
    }

    @Test
    public void disablingStoresTheChoiceAndStopsTheService() throws Exception {
        open();
        // general_enabled defaults to checked, so a single tap unchecks it.
        tap(settings.findPreference("general_enabled"));
        assertFalse(prefs("Settings").getBoolean("general_enabled", true));
        assertFalse(AppSettings.getInstance().isEnabled());
        // Once the disabled setting reaches the service, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Changes every checkbox, list and slider as a user would; each is stored under the name AppSettings loads. */
    @Test
    public void everyPreferenceIsStoredAndReachesTheService() throws Exception {
        // The default locale is saved here and restored at the end, in case a list preference
        // changes it.
        Locale locale = Locale.getDefault();
        open();
        Method callChangeListener = Preference.class.getDeclaredMethod("callChangeListener", Object.class);
        callChangeListener.setAccessible(true);
        Constructor<AppSettings> create = AppSettings.class.getDeclaredConstructor();
        create.setAccessible(true);
        Method load = AppSettings.class.getDeclaredMethod("load", Context.class);
        load.setAccessible(true);
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The screen is walked two levels deep, and each top entry is cast to PreferenceGroup, so
        // a preference placed directly on the screen would fail the cast.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            PreferenceGroup group = (PreferenceGroup) screen.getPreference(i);
            for (int j = 0; j < group.getPreferenceCount(); j++) {
                Preference p = group.getPreference(j);
                // general_enabled stops the service (its own test); screens and the version store nothing.
                if (p.getKey().equals("general_enabled") || !p.isPersistent()) continue;
                // The stored value and the current AppSettings instance are captured first so that
                // the change can be proved afterwards.
                Object before = prefs("Settings").getAll().get(p.getKey());
                AppSettings sent = AppSettings.getInstance();
                if (p instanceof CheckBoxPreference) {
                    tap(p);
                } else if (p instanceof ListPreference) {
                    CharSequence[] values = ((ListPreference) p).getEntryValues();
                    // The last entry value is chosen. If it were already the stored value, the
                    // inequality check below would fail.
                    String v = values[values.length - 1].toString();
                    // callChangeListener decides whether the value may be kept, as it would for a
                    // choice in the dialog. Only then is the value set and persisted.
                    if ((Boolean) callChangeListener.invoke(p, v)) ((ListPreference) p).setValue(v);
                } else if (p instanceof SliderPreference) {
                    // The slider's view is inflated under the fragment's list to reach its
                    // SeekBar. Moving it to 5 and releasing stores the slider's minimum plus 5.
                    SeekBar bar = (SeekBar) p.getView(null, (ViewGroup) settings.getView().findViewById(android.R.id.list)).findViewById(android.R.id.progress);
                    bar.setProgress(5);
                    shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
                } else {
                    // Other preference types are skipped without any checks.
                    continue;
                }
                idle();
                assertNotEquals(p.getKey(), before, prefs("Settings").getAll().get(p.getKey()));
                // Each change must install a new AppSettings instance rather than modify the
                // previous one.
                assertNotSame(p.getKey(), sent, AppSettings.getInstance());
                // The copy the service now holds equals what AppSettings loads from the stored file.
                AppSettings stored = create.newInstance();
                load.invoke(stored, app);
                for (Field f : AppSettings.class.getDeclaredFields()) {
                    // Static fields are not per-instance settings values, so they are left out of
                    // the comparison.
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    assertEquals(p.getKey() + " " + f.getName(), f.get(stored), f.get(AppSettings.getInstance()));
                }
            }
        }
        Locale.setDefault(locale);
    }

    @Test
    public void sliderMovesAreSentLiveAndStoredOnRelease() {
        open();
        SliderPreference p = (SliderPreference) settings.findPreference("fmenu_transparency");
        SeekBar bar = (SeekBar) p.getView(null, (ViewGroup) settings.getView().findViewById(android.R.id.list)).findViewById(android.R.id.progress);
        // The bar spans max - min, so progress 0 stands for the minimum. For example, with a
        // minimum of 20 and a maximum of 100, the bar's max is 80.
        assertEquals(p.getMax() - p.getMin(), bar.getMax());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();

        AppSettings before = AppSettings.getInstance();
        bar.setProgress(40);
        // The listener is called by hand with fromUser true to model a drag.
        drag.onProgressChanged(bar, 40, true);
        idle();
        assertNotSame(before, AppSettings.getInstance());
        assertEquals(p.getMin() + 40, AppSettings.getInstance().getFmenuTransparency());
        // While dragging, the value reaches AppSettings but is not stored yet.
        assertFalse(prefs("Settings").getInt("fmenu_transparency", 0) == p.getMin() + 40);

        drag.onStopTrackingTouch(bar);
        idle();
        assertEquals(p.getMin() + 40, prefs("Settings").getInt("fmenu_transparency", 0));
        // The summary shows the position as a percent of the range using integer division. For
        // example, position 40 in a range of 80 gives 100 * 40 / 80 = 50%.
        int percent = 100 * 40 / (p.getMax() - p.getMin());
        assertEquals(percent + "%", p.getSummary().toString());
    }

    @Test
    public void storedValuesOutsideTheSliderShowClampedPercents() {
        // 150 and 0 are stored directly, bypassing the sliders. Their summaries must clamp to 100%
        // and 0% rather than showing a percent outside 0..100.
        prefs("Settings").edit().putInt("fmenu_transparency", 150).putInt("qlaunch_transparency", 0).commit();
        open();
        assertEquals("100%", settings.findPreference("fmenu_transparency").getSummary().toString());
        assertEquals("0%", settings.findPreference("qlaunch_transparency").getSummary().toString());
    }

    @Test
    public void versionEntryShowsTheVersionAndTheDebugInfo() throws Exception {
        open();
        Preference version = settings.findPreference("other_version");
        assertTrue(version.getSummary().toString().contains("4.0.1"));
        // Tapping the version entry shows a dialog whose debug text includes the version line.
        tap(version);
        assertTrue(text(latestDialog()).contains("Version: 4.0.1"));
    }

    @Test
    public void menuAndHiddenAppsEntriesOpenTheirScreens() {
        open();
        Preference menu = settings.findPreference("fmenu_configure");
        // The click listener is called directly, and each entry must start its own configuration
        // activity.
        menu.getOnPreferenceClickListener().onPreferenceClick(menu);
        assertEquals(ActivityFmenuConfig.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Preference hidden = settings.findPreference("qlaunch_hiddenapps");
        hidden.getOnPreferenceClickListener().onPreferenceClick(hidden);
        assertEquals(ActivityHiddenAppsConfig.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
