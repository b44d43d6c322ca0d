/*
 * Tests the My apps screen of the main activity and the windows my apps open. store writes one
 * JSON file per app into myapps, and openMyApps builds the main activity and moves to the screen,
 * returning its list. Tapping a row sends a service intent whose APPID is "widget_" plus the id;
 * launch turns that intent into a FloatWindow whose view tree find searches. Adding goes through
 * the fab and a two-row type dialog, then either the URL edit dialog or the widget pick, configure
 * and name steps, each ending in a new JSON file and a back-button preference. setUp grants
 * overlay permission and tearDown closes windows a test left open.
 */
package com.selvalix.android.flapps.activities;

import static com.selvalix.android.flapps.activities.ActivitiesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.FloatWindow;
import com.selvalix.android.flapps.activities.widget.InterceptingHostView;
import com.selvalix.android.flapps.apps.ActiveWindowsApp;
import com.selvalix.android.flapps.apps.BrowserWidgetApp;
import com.selvalix.android.flapps.common.StorageFiles;
import com.valejo.floatwindows.free.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The My apps list, opening a my app, adding URL and widget apps. */
@RunWith(RobolectricTestRunner.class)
public class MyAppsTest {

    /**
     * Fixed ids give predictable file names and APPID values.
     */
    private static final String A = "11111111-1111-4111-8111-111111111111";
    private static final String B = "22222222-2222-4222-8222-222222222222";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        resetState();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // The window count is read through a static method, so windows left open would carry into
        // the next test; idle runs the queued close work.
        if (ActiveWindowsApp.getWindowCount() > 0) ActiveWindowsApp.closeAll();
        idle();
    }

    /**
     * Forces id and configure=false but leaves delete to the caller, so a test can store a deleted
     * app.
     */
    private void store(String id, JSONObject json) throws Exception {
        FileUtils.writeStringToFile(StorageFiles.getOrCreateFilesSubFile(app, "myapps", id + ".json"),
                json.put("id", id).put("configure", false).toString(), "UTF-8");
    }

    private ListView openMyApps() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        NavigationView nav = (NavigationView) main.findViewById(R.id.navigation_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_myapps));
        main.getFragmentManager().executePendingTransactions();
        idle();
        // The list belongs to the fragment now placed in the content area.
        return (ListView) main.getFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.list_apps);
    }

    private View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Depth-first search returning the first view of the given type in child order, or null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void listShowsEnabledAppsByNameAndATapOpensTheUrlWindow() throws Exception {
        store(A, new JSONObject().put("type", "url").put("name", "Zeta").put("url", "http://zeta.example/").put("delete", false));
        store(B, new JSONObject().put("type", "url").put("name", "Alpha").put("url", "http://alpha.example/").put("delete", false));
        store("33333333-3333-4333-8333-333333333333", new JSONObject().put("type", "url").put("name", "Gone").put("url", "x").put("delete", true));
        ListView list = openMyApps();
        // The app marked delete is left out, and rows are sorted by name: Alpha comes first though
        // stored second.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alpha", ((TextView) row(list, 0).findViewById(R.id.app_name)).getText().toString());

        row(list, 0).performClick();
        Intent tap = lastService();
        assertEquals("widget_" + B, tap.getStringExtra("APPID"));
        // Launching the tap intent gives a browser window; idle lets the web view load the stored
        // address.
        FloatWindow w = launch(tap);
        assertTrue(w.window.listener instanceof BrowserWidgetApp);
        WebView web = find(w.window.view, WebView.class);
        idle();
        assertEquals("http://alpha.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aTapOnAWidgetAppOpensTheWidgetWindow() throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, "example.ClockWidget");
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(42, info);
        store(A, new JSONObject().put("type", "widget").put("name", "Clock").put("delete", false).put("widgetHostId", 7).put("widgetId", 42)
                .put("widgetIcon", R.drawable.ico_custom).put("widgetPackage", app.getPackageName()).put("widgetClass", "example.ClockWidget"));
        // The stored colour becomes the widget host view's ColorDrawable background.
        prefs("General").edit().putInt("ALLAPPS_COLOR_widget_" + A, 0xFF000000).commit();
        ListView list = openMyApps();
        row(list, 0).performClick();
        FloatWindow w = launch(lastService());
        InterceptingHostView host = find(w.window.view, InterceptingHostView.class);
        assertNotNull(host);
        assertEquals(0xFF000000, ((ColorDrawable) host.getBackground()).getColor());
    }

    @Test
    public void emptyListShowsTheHint() {
        ListView list = openMyApps();
        // With no stored apps the list is gone and the hint is shown in its place.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.myapps_div1).getVisibility());
    }

    /** Taps the add button and the given row of the type picker. */
    private void addType(ListView list, int row) {
        ((View) list.getParent()).getRootView().findViewById(R.id.fab).performClick();
        AlertDialog types = (AlertDialog) latestDialog();
        // Row 0 of the type dialog is URL and row 1 is widget.
        assertEquals(2, types.getListView().getCount());
        assertTrue(text(types.getListView().getAdapter().getView(0, null, types.getListView())).contains(app.getString(R.string.myapps_type_url)));
        types.getListView().performItemClick(null, row, row);
        idle();
    }

    @Test
    public void addedUrlAppIsStoredWithTheSchemeAddedAndGetsItsFavicon() throws Exception {
        // The proxy answers the icon request with bytes that are not an image.
        Future<String> favicon = proxyOnce("not an image".getBytes("UTF-8"));
        ListView list = openMyApps();
        addType(list, 0);
        AlertDialog edit = (AlertDialog) latestDialog();
        ((EditText) edit.findViewById(R.id.app32_name)).setText("Example");
        ((EditText) edit.findViewById(R.id.app32_url)).setText("example.org");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Only .json files are counted, since the icon .png lands in the same folder.
        File[] files = StorageFiles.getFilesFile(app, "myapps").listFiles((d, n) -> n.endsWith(".json"));
        assertEquals(1, files.length);
        JSONObject json = new JSONObject(FileUtils.readFileToString(files[0], "UTF-8"));
        assertEquals("url", json.getString("type"));
        assertEquals("Example", json.getString("name"));
        assertEquals("http://example.org", json.getString("url"));
        // A URL app's back button defaults to go_back, while an added widget gets close.
        assertEquals("go_back", prefs("General").getString("ALLAPPS_BACKBUTTON_widget_" + json.getString("id"), null));
        assertEquals(1, list.getAdapter().getCount());

        // The favicon service is asked for the site; an undecodable answer leaves the tinted icon.
        assertEquals("GET /s2/favicons?domain_url=http%3A%2F%2Fexample.org HTTP/1.1", favicon.get(20, TimeUnit.SECONDS));
        File png = new File(files[0].getParentFile(), json.getString("id") + ".png");
        // The icon file appears after the save returns, so it is polled up to 100 times at 50 ms,
        // five seconds at most.
        for (int i = 0; i < 100 && !png.exists(); i++) Thread.sleep(50);
        assertTrue(png.exists());
    }

    @Test
    public void addedWidgetIsPickedConfiguredAndNamed() throws Exception {
        ListView list = openMyApps();
        addType(list, 1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
        // The pick intent carries the widget id the activity allocated; a default of -1 makes a
        // missing extra visible.
        int widgetId = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, "example.ClockWidget");
        info.configure = new ComponentName(app, "example.ClockConfigure");
        info.label = "Clock";
        // The widget is bound before the pick result arrives, so the activity finds provider info
        // with a configure component and a label.
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(widgetId, info);
        Intent picked = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked);

        ShadowActivity.IntentForResult configure = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(info.configure, configure.intent.getComponent());
        // The configure result returns the same id, after which the name dialog opens prefilled
        // with the widget's label.
        shadowOf(main).receiveResult(configure.intent, Activity.RESULT_OK, picked);

        AlertDialog name = (AlertDialog) latestDialog();
        EditText field = find(name.getWindow().getDecorView(), EditText.class);
        assertEquals("Clock", field.getText().toString());
        field.setText("My clock");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        File[] files = StorageFiles.getFilesFile(app, "myapps").listFiles((d, n) -> n.endsWith(".json"));
        JSONObject json = new JSONObject(FileUtils.readFileToString(files[0], "UTF-8"));
        assertEquals("widget", json.getString("type"));
        assertEquals("My clock", json.getString("name"));
        assertEquals(widgetId, json.getInt("widgetId"));
        // A widget added through its configure activity is stored with configure true.
        assertTrue(json.getBoolean("configure"));
        assertEquals("close", prefs("General").getString("ALLAPPS_BACKBUTTON_widget_" + json.getString("id"), null));
    }
}
