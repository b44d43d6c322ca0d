/*
 * Shows a settings screen for one floating app and saves each change at once into the "General"
 * FileSharedPreferences store, under keys made of a prefix plus the app's key, such as
 * ALLAPPS_COLOR_, OPEN_MINIMAL_ and ALLAPPS_BACKBUTTON_. onCreate reads the launching intent and
 * binds either a built-in app found through AppList (extra "app", handled by bindMyAppInfo) or a
 * user-made entry loaded from a descriptor file (extra "myapp", handled by bindAppInfo). Both
 * binders fill the same layout, attach listeners that write preferences or send commands to
 * FloatingService, and end by calling setupBackButton. Commands that affect floating windows
 * travel as startService intents carrying an "APPID" extra and sometimes an "APPDATA" extra.
 */
package com.selvalix.android.flapps.activities;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppList;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.activities.widget.FaviconLoader;
import com.selvalix.android.flapps.common.AppDescriptor;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.InterstitialAds;
import com.selvalix.android.flapps.common.MyApps;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.android.flapps.common.ViewTints;
import com.selvalix.lib.colorpicker.ColorPickerDialog;
import com.valejo.floatwindows.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity where it is possible to set up the app's background color, name and other options.
 */
public class ActivityAppDetail extends android.support.v7.app.AppCompatActivity {

    /**
     * Only bindAppInfo assigns this, and only the reconfigure click listener set up there reads
     * it. Screens bound through bindMyAppInfo leave it null and attach no listener that uses it.
     */
    private AppWidgetManager appWidgetManager = null;

    /**
     * Colors offered for app backgrounds.
     */
    private static final int[] PALETTE_DEFAULT = {-11355394, -1074534, -1092784, -769226, -59580, -2818048, -1023342, -1294214,
            -720809, -3238952, -5552196, -2817799, -6982195, -8497214, -10149889, -6313766, -10720320, -11309570,
            -12756226, -7288071, -12409355, -14575885, -14059009, -8268550, -14043402, -16537100, -8331542, -14235942,
            -16732991, -15138817, -8336444, -14244198, -10158118, -14816842, -8271996, -10044566, -11751600, -9834322,
            -16718218, -5319295, -6501275, -5046439, -8978685, -10167017, -1642852, -2825897, -1114303, -3735808, -2659,
            -4520, -256, -5632, -8062, -13784, -10432, -15360, -13184, -18611, -22746, -37632, -30107, -36797, -37312,
            -49920, -4412764, -6190977, -7508381, -1118482, -2039584, -4342339, -6381922, -5194043, -7297874, -8875876,
            -10453621};

    /**
     * Colors offered for widget backgrounds, starting with light and dark shades.
     */
    private static final int[] PALETTE_ALT = {-1, -2565928, -5592406, -11711155, -14540254, -15395563, -16777216, -16755831,
            -16683854, -16678959, -11355394, -1074534, -1092784, -769226, -59580, -2818048, -1023342, -1294214, -720809,
            -3238952, -5552196, -2817799, -6982195, -8497214, -10149889, -6313766, -10720320, -11309570, -12756226,
            -7288071, -12409355, -14575885, -14059009, -8268550, -14043402, -16537100, -8331542, -14235942, -16732991,
            -15138817, -8336444, -14244198, -10158118, -14816842, -8271996, -10044566, -11751600, -9834322, -16718218,
            -5319295, -6501275, -5046439, -8978685, -10167017, -1642852, -2825897, -1114303, -3735808, -2659, -4520,
            -256, -5632, -8062, -13784, -10432, -15360, -13184, -18611, -22746, -37632, -30107, -36797, -37312, -49920,
            -4412764, -6190977, -7508381, -1118482, -2039584, -4342339, -6381922, -5194043, -7297874, -8875876,
            -10453621};

    /**
     * Initialize container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reapply language
        AppSettings.getInstance().reapplyLanguage(this);

        // Both extras are optional. If both are present, both binders run in the order below, and
        // bindAppInfo's setOnClickListener calls replace listeners set by bindMyAppInfo on shared
        // views. If neither is present, the layout shows with no bound data or listeners.
        String appId = getIntent().getStringExtra("app");
        String myApp = getIntent().getStringExtra("myapp");

        // Set content view
        setContentView(R.layout.main_fragment_detail);

        // The toolbar must be installed with setSupportActionBar before getSupportActionBar
        // returns it. The up indicator set here arrives as android.R.id.home in
        // onOptionsItemSelected.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(15.0f);
        actionBar.setTitle(R.string.main_app_detail_title);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Load app if not null
        if (appId != null) {
            // bindMyAppInfo calls createItem on the item without a null check, so this path relies
            // on findApp resolving the id.
            AppItem app = AppList.findApp(this, appId);
            bindMyAppInfo(app);
        }

        // Check my app and maybe bind data
        if (myApp != null) {
            // The extra is used as a file path. The descriptor built from it supplies the id,
            // name, URL or widget data that bindAppInfo reads.
            bindAppInfo(new AppDescriptor(new File(myApp)));
        }

        // Show google ads if allowed
        if (InterstitialAds.isAdsEnabled()) {
            // Both Exception and Error are caught. A failure inside the ad view or ad library,
            // including a class missing at runtime, then only prints a stack trace and leaves the
            // rest of the screen working.
            try {
                AdView mAdView = (AdView) this.findViewById(R.id.adView);
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } catch (Exception | Error ignored) {
                ignored.printStackTrace();
            }
        }

        // Run, save and back-button share one tint, delete gets its own, and the remaining buttons
        // share a third.
        ViewTints.tintButton(findViewById(R.id.checkb_run), 0xFF26A65B);
        ViewTints.tintButton(findViewById(R.id.checkb_clear), 0xFF016CB2);
        ViewTints.tintButton(findViewById(R.id.checkb_main_homeshortcut), 0xFF016CB2);
        ViewTints.tintButton(findViewById(R.id.checkb_main_inflmenu), 0xFF016CB2);
        ViewTints.tintButton(findViewById(R.id.checkb_widget_save), 0xFF26A65B);
        ViewTints.tintButton(findViewById(R.id.checkb_widget_reconfigure), 0xFF016CB2);
        ViewTints.tintButton(findViewById(R.id.checkb_delete), 0xFFD91E18);
        ViewTints.tintButton(findViewById(R.id.checkb_main_back_button), 0xFF26A65B);
    }

    /**
     * Gives a view a shared-element transition name. setTransitionName exists only from Lollipop,
     * so older releases skip the call and the view simply gets no name. The annotation silences
     * the API-level lint check that this guard already covers.
     */
    @SuppressLint("NewApi")
    private void applyTransitionName(View target, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            target.setTransitionName(name);
        }
    }

    /**
     * Handle the home button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                // supportFinishAfterTransition plays the reverse shared-element transition on
                // Lollipop and later when one was used to enter; otherwise it acts like finish.
                supportFinishAfterTransition();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }


    /**
     * Get contrast color.
     *
     * @param backgroundColor Background color
     */
    public static int contrastTextColor(int backgroundColor) {
        // Returns opaque black for light backgrounds and opaque white for dark ones, ignoring the
        // alpha bits. Each channel is pulled out with integer division, weighted 299/587/114 per
        // thousand, and the sum is divided as an int before widening to double. Example:
        // 0xFF52BAFE gives r = 0x520000/65535 = 82, g = 0xBA00/255 = 186 and b = 254. That makes y
        // = (24518 + 109182 + 28956)/1000 = 162, which is at least 128, so the result is black.
        int r = (backgroundColor & 0xFF0000) / 65535;
        int g = (backgroundColor & 0xFF00) / 255;
        int b = backgroundColor & 0xFF;
        double y = (299 * r + 587 * g + 114 * b) / 1000;
        return (y >= 128) ? 0xFF000000 : 0xFFFFFFFF;
    }

    /**
     * Bind app info
     * 
     * @param app App descriptor
     */
    private void bindAppInfo(final AppDescriptor app) {
        // URL entries take their icon from a saved PNG, widget entries from the provider's own
        // package. Every preference key and service extra in this binder is suffixed with
        // app.getWidgetKey().
        ImageView appIcon = (ImageView) findViewById(R.id.app_icon);

        // A URL entry looks for "<id>.png" in the "myapps" files folder. If that file is absent, a
        // bundled placeholder is shown and recolored instead.
        if (app.isUrl()) {
            File imageFile = StorageFiles.getOrCreateFilesSubFile(this, "myapps", app.getId() + ".png");
            if (imageFile.exists()) {
                appIcon.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
            } else {
                appIcon.setImageDrawable(this.getPackageManager().getDrawable(this.getPackageName(), R.drawable.ico_custom, null));
                int c = getResources().getColor(R.color.main_primary);
                // Every input color weight is zero and the main_primary channels sit in the offset
                // column. Each pixel therefore becomes that color while keeping its own alpha,
                // which turns the placeholder into a one-color silhouette. The channels are
                // extracted with the same integer divisions as contrastTextColor.
                float[] matrix = {
                        0, 0, 0, 0, (c & 0xFF0000)/65535,
                        0, 0, 0, 0, (c & 0xFF00)/255,
                        0, 0, 0, 0, (c & 0xFF),
                        0, 0, 0, 1, 0};
                appIcon.setColorFilter(new ColorMatrixColorFilter(matrix));
            }
        } else {
            // PackageManager.getDrawable returns null when the package or resource cannot be
            // found, and setting a null drawable leaves the icon view empty.
            appIcon.setImageDrawable(this.getPackageManager().getDrawable(app.getWidgetPackage(), app.getWidgetIcon(), null));
        }
        final TextView appName = (TextView) findViewById(R.id.app_name);
        appName.setText(app.getName());

        // Transform icon & name
        applyTransitionName(appIcon, app.getId() + "_icon");
        // A shared-element transition pairs views by name. The launching screen must therefore use
        // the same id-plus-suffix names for the icon and name to animate into these views.
        applyTransitionName(appName, app.getId() + "_name");

        // Toggle panels
        findViewById(R.id.checkb_main_normalapp).setVisibility(View.GONE);
        // The launcher-icon checkbox is hidden here because only bindMyAppInfo wires it. The
        // rename and actions cards are made visible for these entries.
        findViewById(R.id.card_rename).setVisibility(View.VISIBLE);
        findViewById(R.id.card_actions).setVisibility(View.VISIBLE);

        // Store appwidget manager
        appWidgetManager = AppWidgetManager.getInstance(this);
        // The reconfigure button is revealed only when the widget id still resolves to a provider
        // that declares a configuration activity. Otherwise it keeps its layout visibility.
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(app.getWidgetId());
        if (appWidgetInfo != null) {
            if (appWidgetInfo.configure != null) {
                findViewById(R.id.checkb_widget_reconfigure).setVisibility(View.VISIBLE);
            }
        }

        // Load preferences
        final SharedPreferences prefs = FileSharedPreferences.getInstance(this, "General");

        // Run app
        findViewById(R.id.checkb_run).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ActivityAppDetail.this, FloatingService.class);
                // FloatingService receives the widget key as APPID, the same key used as the
                // suffix of every preference below.
                i.putExtra("APPID", app.getWidgetKey());
                startService(i);
            }
        });

        // Bind background color event
        int defColor;
        // Widgets and other entries have different fallback colors. The same pair of defaults is
        // repeated in the picker and clear listeners below, so any change must be mirrored there.
        // defColor already holds the stored value when one exists, so the lookup on the next line
        // returns that same color, and the text contrast is computed from it.
        if (app.isWidget()) {
            defColor = prefs.getInt("ALLAPPS_COLOR_" + app.getWidgetKey(), 0xffffffff);
        } else {
            defColor = prefs.getInt("ALLAPPS_COLOR_" + app.getWidgetKey(), 0xFF52BAFE);
        }
        findViewById(R.id.checkb_color).setBackgroundColor(prefs.getInt("ALLAPPS_COLOR_" + app.getWidgetKey(), defColor));
        ((TextView) findViewById(R.id.checkb_color)).setTextColor(contrastTextColor(defColor));

        findViewById(R.id.checkb_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int[] palette;
                int selectedColor;
                // The picker opens with the stored color preselected. If no color is stored, it
                // falls back to the same per-type default used when binding.
                if (app.isWidget()) {
                    palette = ActivityAppDetail.PALETTE_ALT;
                    selectedColor = prefs.getInt("ALLAPPS_COLOR_" + app.getWidgetKey(), 0xFFffffff);
                } else {
                    palette = ActivityAppDetail.PALETTE_DEFAULT;
                    selectedColor = prefs.getInt("ALLAPPS_COLOR_" + app.getWidgetKey(), 0xFF52BAFE);
                }
                ColorPickerDialog dialog = ColorPickerDialog.newInstance(R.string.fa_name, palette, selectedColor, 4);
                dialog.setOnColorSelectedListener(new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int i) {
                        // The choice is stored first, then the button's background and contrasting
                        // text color are repainted to match, without reopening the screen.
                        prefs.edit().putInt("ALLAPPS_COLOR_" + app.getWidgetKey(), i).commit();
                        findViewById(R.id.checkb_color).setBackgroundColor(i);
                        ((TextView) findViewById(R.id.checkb_color)).setTextColor(contrastTextColor(i));
                    }
                });
                dialog.show(getFragmentManager(), "dash");
            }
        });
        findViewById(R.id.checkb_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing removes the key rather than writing a value, so later reads fall back
                // to the per-type default. The button is repainted with that same default.
                prefs.edit().remove("ALLAPPS_COLOR_" + app.getWidgetKey()).commit();
                if (app.isWidget()) {
                    findViewById(R.id.checkb_color).setBackgroundColor(0xffffffff);
                    ((TextView) findViewById(R.id.checkb_color)).setTextColor(contrastTextColor(0xffffffff));
                } else {
                    findViewById(R.id.checkb_color).setBackgroundColor(0xFF52BAFE);
                    ((TextView) findViewById(R.id.checkb_color)).setTextColor(contrastTextColor(0xFF52BAFE));
                }
            }
        });

        // Widget entries relabel the color button; other entries keep the layout's text.
        if (app.isWidget()) {
            ((TextView) findViewById(R.id.checkb_color)).setText(getString(R.string.main_app_widget_background));
        }

        // Delete
        findViewById(R.id.checkb_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Show dialog
                android.support.v7.app.AlertDialog.Builder deleteDialog = new android.support.v7.app.AlertDialog.Builder(ActivityAppDetail.this, R.style.MyDialog);
                deleteDialog.setTitle(getString(R.string.main_myapps_really_delete));
                // The confirmation message names the entry. "No" only dismisses; all removal
                // happens in the positive handler.
                deleteDialog.setMessage(getString(R.string.main_myapps_delete_text, app.getName()));
                deleteDialog.setNegativeButton(getString(R.string.common_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                deleteDialog.setPositiveButton(getString(R.string.common_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        // The widget id is released from its host first. Any exception is
                        // swallowed so that a failure there does not stop the rest of the removal.
                        try {
                            AppWidgetHost widgetHost = new AppWidgetHost(ActivityAppDetail.this, app.getWidgetHostId());
                            widgetHost.deleteAppWidgetId(app.getWidgetId());
                        } catch (Exception e) {
                        }

                        // FloatingService is told to drop any notification for this key before the
                        // descriptor is deleted. The "General" preferences are then saved
                        // explicitly and the screen closes, so nothing else on it runs against the
                        // deleted entry.
                        Intent intent = new Intent(ActivityAppDetail.this, FloatingService.class);
                        intent.putExtra("APPID", "disable_notify");
                        intent.putExtra("APPDATA", app.getWidgetKey());
                        startService(intent);

                        MyApps.delete(ActivityAppDetail.this, app.getId());

                        FileSharedPreferences.getInstance(ActivityAppDetail.this, "General").save();
                        finish();
                    }
                });
                deleteDialog.show();
            }
        });


        // Rename
        final EditText renameEdit = (EditText) findViewById(R.id.rename_edit);
        final EditText urlEdit = (EditText) findViewById(R.id.url_edit);
        renameEdit.setText(app.getName());
        // The URL title and field appear only for URL entries, prefilled with the stored address;
        // other entries hide both.
        if (app.isUrl()) {
            findViewById(R.id.url_title).setVisibility(View.VISIBLE);
            findViewById(R.id.url_edit).setVisibility(View.VISIBLE);
            urlEdit.setText(app.getUrl());
        } else {
            findViewById(R.id.url_title).setVisibility(View.GONE);
            findViewById(R.id.url_edit).setVisibility(View.GONE);
        }
        findViewById(R.id.checkb_widget_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.isUrl()) {
                    String url = urlEdit.getText().toString();
                    if (!url.contains("://")) {
                        url = "http://" + url;
                    }
                    MyApps.updateNameAndUrl(ActivityAppDetail.this, app.getId(), renameEdit.getText().toString(), url);
                    FaviconLoader.fetchFavicon(ActivityAppDetail.this, app.getId(), url, null);
                } else {
                    // Non-URL entries pass null as the URL, so only the name is updated.
                    MyApps.updateNameAndUrl(ActivityAppDetail.this, app.getId(), renameEdit.getText().toString(), null);
                }
                // The header name is updated straight from the edit field, without reloading the
                // descriptor.
                appName.setText(renameEdit.getText());
                Toast.makeText(ActivityAppDetail.this, R.string.common_saved, Toast.LENGTH_SHORT).show();

                // Hide the keyboard if a view has focus
                View view1 = ActivityAppDetail.this.getCurrentFocus();
                // The keyboard is hidden only when some view holds focus, because
                // hideSoftInputFromWindow needs that view's window token.
                if (view1 != null) {
                    InputMethodManager imm = (InputMethodManager) ActivityAppDetail.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
            }
        });

        // Close-by-click is offered only for widgets and reads as off when no value is stored.
        if (app.isWidget()) {
            // Close by click
            findViewById(R.id.checkb_main_close_by_click).setVisibility(View.VISIBLE);
            ((CheckBox) findViewById(R.id.checkb_main_close_by_click)).setChecked(prefs.getBoolean("ALLAPPS_CLOSE_BY_CLICK_" + app.getWidgetKey(), false));
            ((CheckBox) findViewById(R.id.checkb_main_close_by_click)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    prefs.edit().putBoolean("ALLAPPS_CLOSE_BY_CLICK_" + app.getWidgetKey(), b).commit();
                }
            });
        }

        // Quick launch
        ((CheckBox) findViewById(R.id.checkb_main_quickl)).setChecked(prefs.getBoolean("ALLAPPS_ALLOWED_" + app.getWidgetKey(), true));
        ((CheckBox) findViewById(R.id.checkb_main_quickl)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unlike the other switches here, quick launch reads as enabled when its key is
                // missing, so unchecking it writes an explicit false.
                prefs.edit().putBoolean("ALLAPPS_ALLOWED_" + app.getWidgetKey(), b).commit();
            }
        });

        // Reconfigure event
        findViewById(R.id.checkb_widget_reconfigure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The provider info is looked up again at click time rather than reused from bind
                // time, and a null result does nothing. The widget id goes in EXTRA_APPWIDGET_ID,
                // and request code 8812 tags the result.
                AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(app.getWidgetId());
                if (appWidgetInfo != null) {
                    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                    intent.setComponent(appWidgetInfo.configure);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, app.getWidgetId());
                    startActivityForResult(intent, 8812);
                }
            }
        });

        // Minimalized
        ((CheckBox) findViewById(R.id.checkb_main_open_minimal)).setChecked(prefs.getBoolean("OPEN_MINIMAL_" + app.getWidgetKey(), false));
        ((CheckBox) findViewById(R.id.checkb_main_open_minimal)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.edit().putBoolean("OPEN_MINIMAL_" + app.getWidgetKey(), b).commit();
            }
        });
        // Show in notify
        ((CheckBox) findViewById(R.id.checkb_main_innotify)).setChecked(prefs.getBoolean("NOTIFY_" + app.getWidgetKey(), false));
        ((CheckBox) findViewById(R.id.checkb_main_innotify)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // This listener does not write the NOTIFY_ key read above. It only sends
                // enable_notify or disable_notify to FloatingService with the widget key as
                // APPDATA.
                if (b) {
                    Intent i = new Intent(ActivityAppDetail.this, FloatingService.class);
                    i.putExtra("APPID", "enable_notify");
                    i.putExtra("APPDATA", app.getWidgetKey());
                    startService(i);
                } else {
                    Intent i = new Intent(ActivityAppDetail.this, FloatingService.class);
                    i.putExtra("APPID", "disable_notify");
                    i.putExtra("APPDATA", app.getWidgetKey());
                    startService(i);
                }
            }
        });

        // Home shortcut
        findViewById(R.id.checkb_main_homeshortcut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The inner intent opens QLShortcut with the widget key as APPID. Its flags start
                // it in a fresh, cleared task that keeps no history entry, and it is delivered
                // through the launcher's INSTALL_SHORTCUT broadcast.
                Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
                shortcutIntent.setClassName(ActivityAppDetail.this, QLShortcut.class.getName());
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // Set app
                shortcutIntent.putExtra("APPID", app.getWidgetKey());
                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, app.getName());
                try {
                    if (app.isUrl()) {
                        // URL entries use this app's own icon. Widget entries reference the
                        // provider's icon through a context for its package; createPackageContext
                        // throws when that package is missing, and the catch below falls back to
                        // this app's icon.
                        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ai_main));
                    } else {
                        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(createPackageContext(app.getWidgetPackage(), CONTEXT_IGNORE_SECURITY), app.getWidgetIcon()));
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ai_main));
                }
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                getApplicationContext().sendBroadcast(intent);
            }
        });

        // Inflating menu
        findViewById(R.id.checkb_main_inflmenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityFmenuConfig.start(ActivityAppDetail.this);
            }
        });

        // Only URL entries add "go_back" to the back-button choices, and this binder always allows
        // minimize.
        List<String> extraActions = new ArrayList<>();
        if (app.isUrl()) {
            extraActions.add("go_back");
        }

        // Back button
        setupBackButton(prefs, (AppCompatButton) findViewById(R.id.checkb_main_back_button), app.getWidgetKey(), extraActions, true);
    }

    /**
     * Bind app info
     *
     * @param item Desktop item
     */
    private void bindMyAppInfo(final AppItem item) {

        // createItem builds the window object whose header supplies the icon, name and id. That id
        // replaces the widget key as the preference suffix and as the APPID sent to
        // FloatingService.
        final AppWindowBase app = item.createItem();

        ImageView appIcon = (ImageView) findViewById(R.id.app_icon);
        // This is the same silhouette matrix used for URL placeholders in bindAppInfo, applied
        // here to every built-in icon before its resource is set.
        int c = getResources().getColor(R.color.main_primary);
        float[] matrix = {
                0, 0, 0, 0, (c & 0xFF0000)/65535,
                0, 0, 0, 0, (c & 0xFF00)/255,
                0, 0, 0, 0, (c & 0xFF),
                0, 0, 0, 1, 0};
        appIcon.setColorFilter(new ColorMatrixColorFilter(matrix));
        appIcon.setImageResource(app.getHeader().getIconRes());
        final TextView appName = (TextView) findViewById(R.id.app_name);
        appName.setText(app.getHeader().getName());

        // Transform icon & name
        applyTransitionName(appIcon, app.getHeader().getId() + "_icon");
        applyTransitionName(appName, app.getHeader().getId() + "_name");

        // Load preferences
        final SharedPreferences prefs = FileSharedPreferences.getInstance(this, "General");

        // Bind background color event
        findViewById(R.id.checkb_color).setBackgroundColor(prefs.getInt("ALLAPPS_COLOR_" + app.getHeader().getId(), 0xFF52BAFE));
        // Built-in apps use a single fallback color and PALETTE_DEFAULT. Unlike in bindAppInfo,
        // the button's text color is not recomputed from the background here.
        findViewById(R.id.checkb_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int selectedColor = prefs.getInt("ALLAPPS_COLOR_" + app.getHeader().getId(), 0xFF52BAFE);
                ColorPickerDialog dialog = ColorPickerDialog.newInstance(R.string.fa_name, PALETTE_DEFAULT, selectedColor, 4);
                dialog.setOnColorSelectedListener(new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int i) {
                        prefs.edit().putInt("ALLAPPS_COLOR_" + app.getHeader().getId(), i).commit();
                        findViewById(R.id.checkb_color).setBackgroundColor(i);
                    }
                });
                dialog.show(getFragmentManager(), "dash");
            }
        });
        findViewById(R.id.checkb_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.edit().remove("ALLAPPS_COLOR_" + app.getHeader().getId()).commit();
                // Removing the key makes later reads return the fallback color, which is painted
                // here.
                findViewById(R.id.checkb_color).setBackgroundColor(0xFF52BAFE);
            }
        });

        // Inflating menu
        findViewById(R.id.checkb_main_inflmenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityFmenuConfig.start(ActivityAppDetail.this);
            }
        });

        findViewById(R.id.checkb_run).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ActivityAppDetail.this, FloatingService.class);
                // The header id is sent as APPID, matching the suffix used by this binder's
                // preference keys.
                i.putExtra("APPID", app.getHeader().getId());
                startService(i);
            }
        });

        // Home shortcut
        findViewById(R.id.checkb_main_homeshortcut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
                shortcutIntent.setClassName(ActivityAppDetail.this, QLShortcut.class.getName());
                // Only NEW_TASK is added here, fewer flags than the widget shortcut uses. The icon
                // comes from AppList for this package, so there is no fallback path.
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Set app
                shortcutIntent.putExtra("APPID", app.getHeader().getId());

                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, app.getHeader().getName());
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), AppList.getAppIconRes(ActivityAppDetail.this, app.getHeader().getId())));
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                getApplicationContext().sendBroadcast(intent);
            }
        });

        // Minimalized
        if (!app.getHeader().getId().equals("allapps") && !app.getHeader().getId().endsWith("allapps2")) {
            ((CheckBox) findViewById(R.id.checkb_main_open_minimal)).setChecked(prefs.getBoolean("OPEN_MINIMAL_" + app.getHeader().getId(), false));
            ((CheckBox) findViewById(R.id.checkb_main_open_minimal)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    prefs.edit().putBoolean("OPEN_MINIMAL_" + app.getHeader().getId(), b).commit();
                }
            });
        } else {
            // Ids equal to "allapps" or ending in "allapps2" get no open-minimal option and no
            // back-button control. setupBackButton still runs below and binds listeners to the
            // hidden button.
            findViewById(R.id.checkb_main_back_button).setVisibility(View.GONE);
            findViewById(R.id.checkb_main_open_minimal).setVisibility(View.GONE);
            findViewById(R.id.checkb_main_open_minimal_space).setVisibility(View.GONE);
        }
        // Quick launch
        ((CheckBox) findViewById(R.id.checkb_main_quickl)).setChecked(prefs.getBoolean("ALLAPPS_ALLOWED_" + app.getHeader().getId(), true));
        ((CheckBox) findViewById(R.id.checkb_main_quickl)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Quick launch reads as enabled when its key is missing, so unchecking writes an
                // explicit false.
                prefs.edit().putBoolean("ALLAPPS_ALLOWED_" + app.getHeader().getId(), b).commit();
            }
        });
        // Show in notify
        ((CheckBox) findViewById(R.id.checkb_main_innotify)).setChecked(prefs.getBoolean("NOTIFY_" + app.getHeader().getId(), false));
        ((CheckBox) findViewById(R.id.checkb_main_innotify)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    Intent i = new Intent(ActivityAppDetail.this, FloatingService.class);
                    i.putExtra("APPID", "enable_notify");
                    i.putExtra("APPDATA", app.getHeader().getId());
                    startService(i);
                } else {
                    Intent i = new Intent(ActivityAppDetail.this, FloatingService.class);
                    i.putExtra("APPID", "disable_notify");
                    i.putExtra("APPDATA", app.getHeader().getId());
                    startService(i);
                }
            }
        });

        // App in app list
        ((CheckBox) findViewById(R.id.checkb_main_normalapp)).setChecked(
                getPackageManager().getComponentEnabledSetting(new ComponentName(getPackageName(), "com.selvalix.android.flapps.icon." + app.getHeader().getId())) == 1);
        ((CheckBox) findViewById(R.id.checkb_main_normalapp)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The checkbox shows whether the launcher component
            // "com.selvalix.android.flapps.icon.<id>" is explicitly enabled. The comparison with 1
            // matches COMPONENT_ENABLED_STATE_ENABLED, so the default state 0 shows unchecked.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Toggling enables or disables that component with DONT_KILL_APP, so this process
                // keeps running. The toast is shown before the call, and any exception from the
                // call is swallowed.
                if (b) {
                    try {
                        Toast.makeText(ActivityAppDetail.this, getString(R.string.main_shortcut_added, app.getHeader().getName()), Toast.LENGTH_LONG).show();
                        getPackageManager().setComponentEnabledSetting(new ComponentName(getPackageName(), "com.selvalix.android.flapps.icon." + app.getHeader().getId()), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        Toast.makeText(ActivityAppDetail.this, getString(R.string.main_shortcut_removed, app.getHeader().getName()), Toast.LENGTH_LONG).show();
                        getPackageManager().setComponentEnabledSetting(new ComponentName(getPackageName(), "com.selvalix.android.flapps.icon." + app.getHeader().getId()), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    } catch (Exception e) {
                    }
                }
            }
        });

        // Back button
        setupBackButton(prefs, (AppCompatButton) findViewById(R.id.checkb_main_back_button), app.getHeader().getId(), app.getBackButtonExtraActions(), app.getIsMinimize());
    }

    /**
     * Setup back button
     *
     * @param prefs Preferences
     * @param btn Button
     * @param appId App ID
     * @param extras Extra params
     * @param allowedMinimize Minimize allowed
     */
    private void setupBackButton(final SharedPreferences prefs, final AppCompatButton btn, final String appId, final List<String> extras, final boolean allowedMinimize) {

        // Set current value
        String action = prefs.getString("ALLAPPS_BACKBUTTON_" + appId, "nothing");
        // The stored action, defaulting to "nothing", picks the label shown on the button. A value
        // outside the four known strings falls to the default branch, which shares the "nothing"
        // text.
        String text;
        switch (action) {
            case "go_back":
                text = getString(R.string.app_browser_back);
                break;
            case "minimize":
                text = getString(R.string.main_app_bb_minimize_app);
                break;
            case "close":
                text = getString(R.string.main_app_bb_close_app);
                break;
            default:
            case "nothing":
                text = getString(R.string.main_app_bb_do_nothing);
                break;
        }

        btn.setText(getString(R.string.main_app_back_button, text));

        // Bind action
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // values and lbls are kept parallel, so the index the dialog reports selects both
                // the stored string and the label. "nothing" and "close" are always the first two
                // choices.
                final List<String> values = new ArrayList<String>();
                final List<String> lbls = new ArrayList<String>();

                lbls.add(getString(R.string.main_app_bb_do_nothing));
                values.add("nothing");
                lbls.add(getString(R.string.main_app_bb_close_app));
                values.add("close");
                // Minimize is offered only when allowed and never for the id "actives", and
                // go_back only when extras contain it. For a URL entry the list reads nothing,
                // close, minimize, go back, so tapping index 3 stores "go_back".
                if (allowedMinimize && !appId.equals("actives")) {
                    lbls.add(getString(R.string.main_app_bb_minimize_app));
                    values.add("minimize");
                }

                if (extras != null) {
                    if (extras.contains("go_back")) {
                        lbls.add(getString(R.string.app_browser_back));
                        values.add("go_back");
                    }
                }

                // Create items
                String[] items = new String[lbls.size()];
                // setItems needs a String array, so the label list is copied in order, keeping
                // indexes aligned with values.
                for (int i = 0; i < lbls.size(); i++) {
                    items[i] = lbls.get(i);
                }

                // Dialog
                android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(ActivityAppDetail.this, R.style.MyDialog);
                dialog.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The choice is stored under ALLAPPS_BACKBUTTON_<id>, and the button text
                        // is rebuilt with the same format string used at bind time.
                        prefs.edit().putString("ALLAPPS_BACKBUTTON_" + appId, values.get(i)).commit();
                        btn.setText(getString(R.string.main_app_back_button, lbls.get(i)));
                    }
                });
                // Cancelling, by tapping outside, pressing back or using the negative button,
                // leaves the stored action unchanged.
                dialog.setCancelable(true);
                dialog.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }
}
