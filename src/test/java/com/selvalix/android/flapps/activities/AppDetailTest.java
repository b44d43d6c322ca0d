/*
 * Drives the app detail activity for a built-in app, passed as the "app" extra, and for a stored
 * my app, whose JSON file path is passed as the "myapp" extra. Each test builds the activity with
 * setup(), clicks its controls and checks what the clicks leave behind: General preferences keyed
 * by option plus app id, service and broadcast intents, started activities, and the rewritten or
 * deleted JSON file. A my app's file must be written by myApp before open builds the activity that
 * reads it. pickColour and findGrid reach a swatch inside the colour picker dialog.
 */
package com.selvalix.android.flapps.activities;

import static com.selvalix.android.flapps.activities.ActivitiesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.lib.colorpicker.ColorPickerDialog;
import com.valejo.floatwindows.free.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The detail screen of a built-in app and of a my app. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

    /**
     * Fixed id used both as the my-app file name and as the id inside its JSON, so keys and extras
     * built as "widget_" + ID can be predicted in the assertions.
     */
    private static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        resetState();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist by the time
     * findViewById is called.
     */
    private ActivityAppDetail builtIn(String appId) {
        return Robolectric.buildActivity(ActivityAppDetail.class, new Intent().putExtra("app", appId)).setup().get();
    }

    /**
     * Forces id, delete=false and configure=false into the caller's JSON, so every my app here is
     * live and not waiting for configuration whatever the caller passed; the file is returned so a
     * test can open it and read it back.
     */
    private File myApp(JSONObject json) throws Exception {
        File f = StorageFiles.getOrCreateFilesSubFile(app, "myapps", ID + ".json");
        FileUtils.writeStringToFile(f, json.put("id", ID).put("delete", false).put("configure", false).toString(), "UTF-8");
        return f;
    }

    /**
     * The activity receives the absolute file path, not the id.
     */
    private ActivityAppDetail open(File f) {
        return Robolectric.buildActivity(ActivityAppDetail.class, new Intent().putExtra("myapp", f.getAbsolutePath())).setup().get();
    }

    /** Opens the colour picker from the colour button and taps swatch index. */
    private void pickColour(ActivityAppDetail a, int index) {
        // Clicking the colour button adds the picker as a fragment tagged "dash";
        // executePendingTransactions makes the fragment and its dialog exist now instead of on a
        // later loop pass.
        a.findViewById(R.id.checkb_color).performClick();
        a.getFragmentManager().executePendingTransactions();
        ColorPickerDialog picker = (ColorPickerDialog) a.getFragmentManager().findFragmentByTag("dash");
        GridView grid = findGrid(picker.getDialog().getWindow().getDecorView());
        // The swatch view comes straight from the grid's adapter and is clicked with index as both
        // position and id.
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
        // A second flush applies the picker's removal, so the assertNull that follows proves the
        // tap closed it.
        a.getFragmentManager().executePendingTransactions();
        assertNull(a.getFragmentManager().findFragmentByTag("dash"));
    }

    /**
     * Depth-first search that returns the first GridView met in child order, or null when the tree
     * has none.
     */
    private static GridView findGrid(View v) {
        if (v instanceof GridView) return (GridView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                GridView g = findGrid(((android.view.ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        }
        return null;
    }

    @Test
    public void builtInIconColourIsPickedAndCleared() {
        ActivityAppDetail a = builtIn("browser");
        pickColour(a, 2);
        // A swatch tap stores its colour as an int under ALLAPPS_COLOR_ plus the app id; clear
        // removes the key instead of writing a value.
        assertEquals(-1092784, prefs("General").getInt("ALLAPPS_COLOR_browser", 0));
        a.findViewById(R.id.checkb_clear).performClick();
        assertFalse(prefs("General").contains("ALLAPPS_COLOR_browser"));
    }

    @Test
    public void builtInRunShortcutAndOptions() {
        ActivityAppDetail a = builtIn("browser");
        assertEquals(a.getString(R.string.app_browser), ((TextView) a.findViewById(R.id.app_name)).getText().toString());

        a.findViewById(R.id.checkb_run).performClick();
        // Run starts a service with the app id as APPID; nextService takes the next started
        // service intent.
        assertEquals("browser", nextService().getStringExtra("APPID"));

        a.findViewById(R.id.checkb_main_homeshortcut).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast is the one the shortcut click sent.
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        // The installed shortcut wraps an intent aimed at QLShortcut with the same APPID, so the
        // home icon launches this app.
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(QLShortcut.class.getName(), shortcut.getComponent().getClassName());
        assertEquals("browser", shortcut.getStringExtra("APPID"));

        ((CheckBox) a.findViewById(R.id.checkb_main_open_minimal)).performClick();
        // Each option checkbox flips a General preference named by option plus app id.
        assertTrue(prefs("General").getBoolean("OPEN_MINIMAL_browser", false));
        ((CheckBox) a.findViewById(R.id.checkb_main_quickl)).performClick();
        // Reading with a default of true means only a stored false makes this pass, so the click
        // must have written the key.
        assertFalse(prefs("General").getBoolean("ALLAPPS_ALLOWED_browser", true));
        ((CheckBox) a.findViewById(R.id.checkb_main_innotify)).performClick();
        // The notification checkbox writes no preference checked here; it sends enable_notify as
        // APPID with the app id as APPDATA.
        Intent notify = nextService();
        assertEquals("enable_notify", notify.getStringExtra("APPID"));
        assertEquals("browser", notify.getStringExtra("APPDATA"));

        a.findViewById(R.id.checkb_main_inflmenu).performClick();
        assertEquals(ActivityFmenuConfig.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appDrawerEntryIsSwitchedAndReadBack() {
        // Launcher alias for this app, whose enabled state the package manager holds.
        ComponentName alias = new ComponentName(app, "com.selvalix.android.flapps.icon.browser");
        ((CheckBox) builtIn("browser").findViewById(R.id.checkb_main_normalapp)).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(alias));

        // A second activity reads the checkbox state back from the alias's enabled setting, so it
        // starts checked; unchecking then disables the alias.
        CheckBox again = (CheckBox) builtIn("browser").findViewById(R.id.checkb_main_normalapp);
        assertTrue(again.isChecked());
        again.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(alias));
    }

    @Test
    public void backButtonActionIsChosenFromWhatTheWindowOffers() {
        Button btn = (Button) builtIn("browser").findViewById(R.id.checkb_main_back_button);
        btn.performClick();
        // The browser is offered four back-button actions, the fourth being its own go-back entry;
        // picking position 1 stores "close" and updates the button label.
        ListView items = ((AlertDialog) latestDialog()).getListView();
        assertEquals(4, items.getCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_browser_back), items.getItemAtPosition(3));
        items.performItemClick(null, 1, 1);
        assertEquals("close", prefs("General").getString("ALLAPPS_BACKBUTTON_browser", null));
        assertTrue(btn.getText().toString().contains(app.getString(R.string.main_app_bb_close_app)));

        // The active-windows list never offers minimize, and has no go-back.
        ShadowDialog.reset();
        // The active-windows app gets two entries in the same dialog.
        builtIn("actives").findViewById(R.id.checkb_main_back_button).performClick();
        assertEquals(2, ((AlertDialog) latestDialog()).getListView().getCount());
    }

    @Test
    public void urlAppIsRenamedWithTheSchemeAddedAndDeletedAfterConfirmation() throws Exception {
        File f = myApp(new JSONObject().put("type", "url").put("name", "Old").put("url", "http://old.example"));
        // proxyOnce captures the one site-icon request the activity makes; the Future yields that
        // request's text.
        Future<String> favicon = proxyOnce(null);
        ActivityAppDetail a = open(f);
        assertEquals("http://old.example", ((EditText) a.findViewById(R.id.url_edit)).getText().toString());
        ((EditText) a.findViewById(R.id.rename_edit)).setText("News");
        ((EditText) a.findViewById(R.id.url_edit)).setText("news.example");
        a.findViewById(R.id.checkb_widget_save).performClick();
        JSONObject saved = new JSONObject(FileUtils.readFileToString(f, "UTF-8"));
        assertEquals("News", saved.getString("name"));
        assertEquals("http://news.example", saved.getString("url"));
        assertEquals("News", ((TextView) a.findViewById(R.id.app_name)).getText().toString());
        assertTrue(favicon.get(20, TimeUnit.SECONDS).contains("domain_url=http%3A%2F%2Fnews.example"));

        a.findViewById(R.id.checkb_delete).performClick();
        AlertDialog confirm = (AlertDialog) latestDialog();
        // The negative button keeps the file; idle runs queued work before the existence check.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(f.exists());
        a.findViewById(R.id.checkb_delete).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(f.exists());
        // After deletion the notification entry for "widget_" + ID is turned off and the activity
        // finishes.
        Intent off = nextService();
        assertEquals("disable_notify", off.getStringExtra("APPID"));
        assertEquals("widget_" + ID, off.getStringExtra("APPDATA"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void widgetAppIsReconfiguredClosedByClickAndColoured() throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, "example.ClockWidget");
        info.configure = new ComponentName(app, "example.ClockConfigure");
        // Widget 42 matches the JSON's widgetId, so the activity finds this provider info, which
        // has a configure component.
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(42, info);
        File f = myApp(new JSONObject().put("type", "widget").put("name", "Clock").put("widgetHostId", 7).put("widgetId", 42)
                .put("widgetIcon", R.drawable.ico_custom).put("widgetPackage", app.getPackageName()).put("widgetClass", "example.ClockWidget"));
        ActivityAppDetail a = open(f);

        View reconfigure = a.findViewById(R.id.checkb_widget_reconfigure);
        assertEquals(View.VISIBLE, reconfigure.getVisibility());
        reconfigure.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Reconfigure starts the configure action for a result under request code 8812, passing
        // the widget id.
        assertEquals(8812, started.requestCode);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, started.intent.getAction());
        assertEquals(42, started.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        ((CheckBox) a.findViewById(R.id.checkb_main_close_by_click)).performClick();
        // Close-by-click for a my app is keyed by "widget_" + ID, not by the bare id.
        assertTrue(prefs("General").getBoolean("ALLAPPS_CLOSE_BY_CLICK_widget_" + ID, false));

        // Widget backgrounds use the light-first palette; index 6 is black, so the label turns white.
        pickColour(a, 6);
        assertEquals(0xFF000000, prefs("General").getInt("ALLAPPS_COLOR_widget_" + ID, 0));
        assertEquals(0xFFFFFFFF, ((TextView) a.findViewById(R.id.checkb_color)).getCurrentTextColor());
    }
}
