/*
 * Lists the user's own entries, which are URL shortcuts and home-screen widgets stored as JSON
 * files in the "myapps" files subdirectory, and lets new ones be added. onCreateView wires the add
 * button, the optional banner and the list adapter; reloadApps reads and sorts the files into the
 * shared apps list, and refreshList reloads it and switches between the list and an empty
 * placeholder. Adding a URL writes its JSON straight from a dialog. Adding a widget allocates an
 * id on an AppWidgetHost, launches the system picker (request 8810) and, if the provider needs it,
 * its configure activity (8811), then asks for a name and writes the JSON. The prefs store holds
 * per-app settings: the back-button action, the icon colour and the hidden flag.
 */
package com.selvalix.android.flapps.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.activities.widget.AppTypeAdapter;
import com.selvalix.android.flapps.activities.widget.FaviconLoader;
import com.selvalix.android.flapps.common.AppDescriptor;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.InterstitialAds;
import com.selvalix.android.flapps.common.MyApps;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class MyAppsFragment extends Fragment {
    /**
     * Filled lazily in showAddUrlDialog from the context's inflater service; the parameter of
     * onCreateView shadows this field and is never stored in it.
     */
    private LayoutInflater inflater = null;
    /**
     * The "General" preferences store, opened in onCreateView. The adapter reads colours and
     * hidden flags from it, and each save writes the new app's back-button action to it, so both
     * need onCreateView to have run.
     */
    private SharedPreferences prefs = null;

    private AppWidgetManager widgetManager = null;
    /**
     * Taken from the container in onCreateView; every dialog and file helper here uses it.
     */
    private Context context = null;
    private View rootView = null;
    private ListView listView = null;

    /**
     * Set together with widgetHostId in pickWidget. If the host is null when a result arrives, the
     * handlers rebuild it from widgetHostId so the allocated widget id can still be deleted.
     */
    private AppWidgetHost widgetHost = null;
    private int widgetHostId = 0;

    /**
     * The same list instance is handed to AppListAdapter. reloadApps clears and refills it in
     * place, so the adapter sees the changes without being replaced; reassigning this field would
     * detach the adapter from it.
     */
    ArrayList<AppDescriptor> apps = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppSettings.getInstance().reapplyLanguage(getActivity());

        // A null container would throw here, before anything else is set up.
        this.context = container.getContext();
        widgetManager = AppWidgetManager.getInstance(context);

        rootView = inflater.inflate(R.layout.main_fragment_myapps, null);
        prefs = FileSharedPreferences.getInstance(context, "General");

        // -----------------------------------------------------------------------------------------

        // Add icon
        rootView.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
                builder.setTitle(R.string.myapps_type_title);

                builder.setAdapter(new AppTypeAdapter(getActivity()), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Position 0 opens the URL form and position 1 starts widget
                                // picking; any other position only dismisses the dialog.
                                switch (which) {
                                case 0:
                                    showAddUrlDialog();
                                    break;
                                case 1:
                                    pickWidget();
                                    break;
                                default:
                                }

                                dialog.dismiss();
                            }
                        });

                builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        });

        // -----------------------------------------------------------------------------------------

        // Banners
        if (InterstitialAds.isAdsEnabled()) {
            // The same ad handling as the help screen: shown only when ads are enabled, and any
            // Exception or Error is printed and swallowed.
            try {
                AdView adView = (AdView) rootView.findViewById(R.id.adView);
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(new AdRequest.Builder().build());
            }
            catch (Exception | Error e) {
                e.printStackTrace();
            }
        }


        // -----------------------------------------------------------------------------------------

        reloadApps();
        // reloadApps has already filled apps by this point; during that call listView was still
        // null, so its adapter notification was skipped.
        final AppListAdapter adapter = new AppListAdapter(getActivity(), apps);
        listView = (ListView) rootView.findViewById(R.id.list_apps);
        listView.setAdapter(adapter);
        listView.setDivider(null);

        // Must come after the list view is found and given its adapter, because refreshList
        // dereferences listView and its adapter.
        refreshList();

        return rootView;
    }

    /**
     * Rebuilds apps from every file ending in ".json" in the "myapps" directory and keeps only the
     * enabled descriptors. A file that fails to load is logged and skipped, and a missing
     * directory (listFiles returning null) leaves the list empty.
     */
    private void reloadApps() {
        apps.clear();

        File[] files = StorageFiles.getFilesFile(context, "myapps").listFiles();
        if (files != null) {
            for(File file : files){
                if(file.getName().endsWith(".json")){
                    try {
                        AppDescriptor app = new AppDescriptor(file);

                        if (app.isEnabled()) {
                            apps.add(app);
                        }
                    } catch (Exception ex) {
                        FaLog.warn("Cannot load my app json.", ex);
                    }
                }
            }
        }


        // Orders by name using String.compareTo, which is case-sensitive: "Zed" sorts before
        // "apple" because uppercase letters have lower code points.
        Collections.sort(apps, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareByName((AppDescriptor)o1, (AppDescriptor)o2);
            }

            int compareByName(AppDescriptor a1, AppDescriptor a2) {
                return a1.getName().compareTo(a2.getName());
            }
        });

        // Skipped on the first call from onCreateView, when the list view does not exist yet.
        if (listView != null && listView.getAdapter() != null) {
            ((ArrayAdapter<AppDescriptor>) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from disk on every resume, so changes made to the JSON files while the fragment
        // was not in front are shown.
        refreshList();
    }

    /**
     * Reloads the data, redraws the rows and shows the myapps_div1 placeholder instead of the list
     * when there are no apps. It needs listView to be set, so it only works after onCreateView.
     */
    private void refreshList() {
        reloadApps();
        listView.invalidateViews();
        listView.invalidate();
        // The adapter wraps the shared apps list, so this count equals the number of enabled apps
        // just loaded.
        if (listView.getAdapter().getCount() == 0) {
            rootView.findViewById(R.id.myapps_div1).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.list_apps).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.myapps_div1).setVisibility(View.GONE);
            rootView.findViewById(R.id.list_apps).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the detail screen for one app, passing its path in the "myapp" extra, with a
     * shared-element animation for the row's icon and name.
     */
    @SuppressLint("NewApi")
    private void startDetailWithTransition(ImageView icon, TextView name, AppDescriptor app) {
        Intent intent = new Intent(getActivity(), ActivityAppDetail.class);
        intent.putExtra("myapp", app.getPath());

        Pair<View, String> pOne;
        Pair<View, String> pTwo;
        // These names must equal the ones set in applyTransitionNames, so that the row views are
        // matched as shared elements in the detail activity.
        pOne = Pair.create((View) icon, app.getId() + "_icon");
        pTwo = Pair.create((View) name, app.getId() + "_name");

        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pOne, pTwo).toBundle());
    }


    @SuppressLint("NewApi")
    public void openAppDetail(ImageView icon, TextView name, AppDescriptor app) {
        // Scene transitions need Lollipop or later; older devices start the same detail intent
        // without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startDetailWithTransition(icon, name, app);
        }
        else {
            Intent intent = new Intent(getActivity(), ActivityAppDetail.class);
            intent.putExtra("myapp", app.getPath());
            startActivity(intent);
        }
    }

    @SuppressLint("NewApi")
    public void applyTransitionNames(ImageView icon, TextView name, AppDescriptor app) {
        // setTransitionName exists only from Lollipop on; on older devices the rows keep no
        // transition names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon.setTransitionName(app.getId() + "_icon");
            name.setTransitionName(app.getId() + "_name");
        }
    }




    // pri click add app
    private void showAddUrlDialog() {
        // Asks for a name and an address, then saves a new "url" entry as JSON and starts fetching
        // its favicon.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialog);
        builder.setTitle(context.getString(R.string.main_myapps_add_url_app));

        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        }

        final View v = inflater.inflate(R.layout.main_myapp_edit_url, null);
        builder.setView(v);

        final EditText name = (EditText) v.findViewById(R.id.app32_name);
        final EditText url  = (EditText) v.findViewById(R.id.app32_url);
        // Prefills the scheme and puts the cursor after it, so the user types only the host.
        url.setText("http://");
        url.setSelection(url.getText().length());

        builder.setNegativeButton(context.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(context.getString(R.string.common_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                String xurl = url.getText().toString();
                if (!xurl.contains("://")) {
                    xurl = "http://" + xurl;
                }

                // Create new myapps-json
                try {
                    // The file is named appId + ".json", so reloadApps finds it on the next
                    // refresh.
                    String appId = MyApps.newId(getActivity());
                    JSONObject arr = new JSONObject();
                    arr.put("id",     appId);
                    arr.put("type",   "url");
                    arr.put("configure",  false);
                    arr.put("delete", false);

                    // URL
                    arr.put("url", xurl);

                    // Name
                    arr.put("name", name.getText().toString());

                    // Save app to a file
                    File orCreateFilesSubFile = StorageFiles.getOrCreateFilesSubFile(context, "myapps", appId + ".json");
                    // Written as UTF-8 so non-ASCII names and addresses survive the round trip
                    // through AppDescriptor.
                    FileUtils.writeStringToFile(orCreateFilesSubFile, arr.toString(), "UTF-8");

                    // Refresh
                    refreshList();

                    // Android settings - back button action
                    prefs.edit().putString("ALLAPPS_BACKBUTTON_widget_" + appId, "go_back").commit();

                    // When the fetch completes, refreshList is posted through listView so it runs
                    // on the UI thread and the row is redrawn after the favicon work finishes.
                    FaviconLoader.fetchFavicon(context, appId, xurl, new FaviconLoader.Callback() {
                        @Override
                        public void onComplete() {
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshList();
                                }
                            });
                        }
                    });


                }
                catch (Exception ex) {
                    FaLog.warn("Cannot save URL app.", ex);
                }

            }
        });

        builder.show();

    }



    private void pickWidget() {
        try {
            // Derives a host id from the clock, in the range 0 to 9999999; for example,
            // 1234567890123 ms gives 7890123. The id is later stored in each widget's JSON.
            widgetHostId = (int) (System.currentTimeMillis() % 10000000L);
            widgetHost = new AppWidgetHost(context, widgetHostId);
            // Allocated before picking; if the picker or the configure step is cancelled,
            // onActivityResult deletes this id again.
            int appWidgetId = widgetHost.allocateAppWidgetId();
            Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);

            // choose widget
            pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Supplies empty custom-info and custom-extras lists, so the picker gets no extra
            // entries beyond the installed providers.
            addCustomExtras(pickIntent);
            startActivityForResult(pickIntent, 8810);
        } catch (Exception ex) {
            showWidgetError(ex.getMessage(), ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results handled by this fragment skip the superclass call at the end; all others
        // are passed on.
        boolean parentIsNotified = false;

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 8810) {
                onWidgetPicked(data);
                parentIsNotified = true;
            }
            if (requestCode == 8811) {
                showWidgetConfigDialog(data);
                parentIsNotified = true;
            }
        } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (appWidgetId != -1) {
                try {
                    if (widgetHost == null) {
                        widgetHost = new AppWidgetHost(context, widgetHostId);
                    }

                    widgetHost.deleteAppWidgetId(appWidgetId);
                }
                catch (Exception ignored) {

                }
            }
        }
        if (!parentIsNotified) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



    /**
     * When the provider declares a configure activity, it is launched with request 8811 and naming
     * waits for its result. Otherwise the picker's own result intent, whose extras carry the
     * widget id, goes straight to the name dialog.
     */
    private void onWidgetPicked(Intent data) {
        try {
            Bundle extras = data.getExtras();
            final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            AppWidgetProviderInfo appWidget = widgetManager.getAppWidgetInfo(appWidgetId);
            if (appWidget.configure != null) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                intent.setComponent(appWidget.configure);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                startActivityForResult(intent, 8811);
            } else {
                showWidgetConfigDialog(data);
            }
        } catch (Exception ex) {
            showWidgetError(ex.getMessage(), ex);
        }
    }


    /**
     * Prompts for a name, prefilled with the provider's label. Save or the keyboard action writes
     * a "widget" JSON holding the host id, widget id, icon resource and provider class. Cancel
     * releases the widget id. Any exception thrown while building the dialog, for example when the
     * widget info is null, is shown through showWidgetError.
     */
    private void showWidgetConfigDialog(final Intent data) {
        try {
            Bundle extras = data.getExtras();
            final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            final AppWidgetProviderInfo appWidget = widgetManager.getAppWidgetInfo(appWidgetId);

            // v oknu predelej nazev
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
            builder.setTitle(context.getString(R.string.common_name));

            final EditText name =  new EditText(getActivity());
            name.setText(appWidget.label);
            name.setSingleLine();
            name.setImeOptions(EditorInfo.IME_ACTION_DONE);

            // Puts the cursor at the end of the prefilled label.
            name.setSelection(appWidget.label.length());

            // Converts 20 dp to pixels for the left, top and right margins: a density of 2.0 gives
            // 40 px.
            int marginIs = (int) (20.0F * context.getResources().getDisplayMetrics().density);
            int marginnis = (int) (8.0F * context.getResources().getDisplayMetrics().density);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(marginIs, marginIs, marginIs, 0);
            LinearLayout container = new LinearLayout(context);
            container.addView(name, params);
            builder.setView(container);

            // ----
            builder.setPositiveButton(context.getString(R.string.common_save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // Create new myapps-json
                        String appId = MyApps.newId(getActivity());
                        JSONObject arr = new JSONObject();
                        arr.put("id",     appId);
                        arr.put("type",   "widget");
                        // Records whether the provider has a configure activity, taken from the
                        // same widget info that decided whether 8811 was launched.
                        arr.put("configure",  appWidget.configure != null);
                        arr.put("name", name.getText().toString());
                        arr.put("delete", false);

                        // The host and widget ids are kept only in this JSON once the dialog
                        // closes, so an entry without them cannot be bound back to its widget.
                        arr.put("widgetHostId",  widgetHostId);
                        arr.put("widgetId",   appWidgetId);
                        arr.put("widgetIcon",   appWidget.icon);

                        // Widget data
                        arr.put("widgetPackage",      appWidget.provider.getPackageName());
                        arr.put("widgetClass",        appWidget.provider.getClassName());

                        // Save app to a file
                        File orCreateFilesSubFile = StorageFiles.getOrCreateFilesSubFile(context, "myapps", appId + ".json");
                        FileUtils.writeStringToFile(orCreateFilesSubFile, arr.toString(), "UTF-8");

                        // Refresh
                        refreshList();

                        // Android settings - back button action
                        prefs.edit().putString("ALLAPPS_BACKBUTTON_widget_" + appId, "close").commit();

                    }
                    catch (Exception ex) {
                        FaLog.warn("Cannot save WIDGET app.", ex);
                    }
                    // The dialog closes whether or not the save succeeded; a failure is only
                    // logged.
                    dialog.dismiss();
                }
            });

            // ----
            builder.setNegativeButton(context.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Reads the id from the intent with the same key used for the extras bundle,
                    // then releases it, because no entry refers to this widget.
                    final int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                    if (appWidgetId != -1) {
                        try {
                            if (widgetHost == null) {
                                widgetHost = new AppWidgetHost(context, widgetHostId);
                            }

                            widgetHost.deleteAppWidgetId(appWidgetId);
                        }
                        catch (Exception ignored) {

                        }
                    }
                }
            });

            // The dialog is created before the editor listener is attached, because that listener
            // needs the dialog reference in order to dismiss it.
            Dialog dialog = builder.create();
            dialog.show();

            // Lets the keyboard action save without tapping Save. It writes the same record as the
            // Save button and consumes the event by returning true. actionId is not checked, so
            // any editor action triggers the save.
            name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                    try {
                                // Create new myapps-json
                                String appId = MyApps.newId(getActivity());
                                JSONObject arr = new JSONObject();
                                arr.put("id",     appId);
                                arr.put("type",   "widget");
                                arr.put("configure",  appWidget.configure != null);
                                arr.put("name", name.getText().toString());
                                arr.put("delete", false);

                                arr.put("widgetHostId",  widgetHostId);
                                arr.put("widgetId",   appWidgetId);
                                arr.put("widgetIcon",   appWidget.icon);

                                // Widget data
                                arr.put("widgetPackage",      appWidget.provider.getPackageName());
                                arr.put("widgetClass",        appWidget.provider.getClassName());

                                // Save app to a file
                                File orCreateFilesSubFile = StorageFiles.getOrCreateFilesSubFile(context, "myapps", appId + ".json");
                                FileUtils.writeStringToFile(orCreateFilesSubFile, arr.toString(), "UTF-8");

                                // Refresh
                                refreshList();

                                // Android settings - back button action
                                prefs.edit().putString("ALLAPPS_BACKBUTTON_widget_" + appId, "close").commit();

                            }
                            catch (Exception ex) {
                                FaLog.warn("Cannot save WIDGET app.", ex);
                            }

                    dialog.dismiss();
                    return true;
                }
            });

        } catch (Exception ex) {
            showWidgetError(ex.getMessage(), ex);
        }
    }



    /**
     * Prints the stack trace when one is given and shows the message formatted into the error
     * string; callers pass the exception's getMessage(), which may be null.
     */
    public void showWidgetError(String message, Exception exception) {
        if (exception != null) {
            exception.printStackTrace();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
        builder.setTitle(context.getString(R.string.common_error));
        builder.setMessage(context.getString(R.string.main_myapps_widget_error, message));
        builder.setPositiveButton(context.getString(R.string.common_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * Fills the intent in place and returns the same instance.
     */
    public Intent addCustomExtras(Intent intent) {
        final ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<>();
        intent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
        final ArrayList<Bundle> customExtras = new ArrayList<>();
        intent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
        return intent;
    }

    // -------------------------------------------------------

    private class AppListAdapter extends ArrayAdapter<AppDescriptor> {
        private List<AppDescriptor> items = null;


        /**
         * simple_list_item_1 goes to the superclass, but getView inflates main_app_item itself, so
         * that layout is never shown.
         */
        public AppListAdapter(Context context, List<AppDescriptor> objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. Every view state below is therefore set on
            // each call, so nothing is carried over from the previous item.
            if (convertView == null) {
                convertView = ((LayoutInflater)getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_app_item, null);
            }

            final AppDescriptor item = getItem(position);

            // The click listener below reads this tag as the APPID that it sends to
            // FloatingService.
            convertView.setTag(item.getWidgetKey());

            final TextView name = (TextView) convertView.findViewById(R.id.app_name);
            name.setText(item.getName());
            name.setTag(item.getWidgetKey());

            name.setTextColor(0xff212121);

            // Icon by url-backgroud color or HD Icon
            final ImageView icon = ((ImageView) convertView.findViewById(R.id.app_icon));
            // Clears the alpha and tint left over from a recycled row before the icon is chosen.
            icon.setAlpha(255);
            icon.clearColorFilter();

            // URL entries use a saved favicon file, named id + ".png", when it exists, rendered
            // with a custom colour if one is set. Otherwise they show a generic icon tinted with
            // the stored colour or the primary colour. Widget entries use their provider's icon
            // resource.
            if (item.isUrl()) {
                File iconFile = StorageFiles.getOrCreateFilesSubFile(context, "myapps", item.getId() + ".png");
                if (iconFile.exists()) {
                    // Used as a sentinel default: a stored value equal to it means no custom
                    // colour has been set.
                    int bgColor = prefs.getInt("ALLAPPS_COLOR_" + item.getWidgetKey(), -11355394);
                    if (bgColor != -11355394) {
                        ((ImageView) convertView.findViewById(R.id.app_icon)).setImageDrawable(FaviconLoader.loadCustomIcon(getActivity(), bgColor, item.getId()));
                    } else {
                        ((ImageView) convertView.findViewById(R.id.app_icon)).setImageBitmap(BitmapFactory.decodeFile(iconFile.getAbsolutePath()));
                    }
                }
                else {
                    ((ImageView) convertView.findViewById(R.id.app_icon)).setImageDrawable(context.getPackageManager().getDrawable(context.getPackageName(), R.drawable.ico_custom, null));
                    int bgColor = prefs.getInt("ALLAPPS_COLOR_" + item.getWidgetKey(), -11355394);
                    if (bgColor == -11355394) {
                        int c = getResources().getColor(R.color.main_primary);
                        // Each of the first three rows has zeros except for its fifth entry, which
                        // is a constant offset, so the output red, green and blue are fixed values
                        // derived from c. The fourth row copies alpha, so the icon's shape is
                        // kept.
                        float[] mat = new float[] { 0, 0, 0, 0, (c & 0x00ff0000) / 65535, 0, 0, 0, 0, (c & 0x0000ff00) / 255, 0, 0, 0, 0, (c & 0x000000ff), 0, 0, 0, 1, 0 };
                        ColorMatrixColorFilter fil = new ColorMatrixColorFilter(mat);
                        ((ImageView) convertView.findViewById(R.id.app_icon)).setColorFilter(fil);
                    }
                    else {
                        ((ImageView) convertView.findViewById(R.id.app_icon)).setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
                    }
                }

            }
            else {
                ((ImageView) convertView.findViewById(R.id.app_icon)).setImageDrawable(context.getPackageManager().getDrawable(item.getWidgetPackage(), item.getWidgetIcon(), null));
            }

            // Gives the row's views the names that openAppDetail pairs for the shared-element
            // transition.
            applyTransitionNames(icon, name, item);

            // Hide icon
            if (prefs.getBoolean("ALLAPPS_ALLOWED_" + (item.getWidgetKey()), true) == false) {
                // The hidden indicator shows only when ALLAPPS_ALLOWED_ is stored as false; a
                // missing key counts as allowed.
                convertView.findViewById(R.id.app_hidden).setVisibility(View.VISIBLE);
            }
            else {
                convertView.findViewById(R.id.app_hidden).setVisibility(View.GONE);
            }

            // Tapping the row starts FloatingService with the widget key from the row's tag, not
            // with the item captured here.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FloatingService.class);
                    intent.putExtra("APPID", ((String) v.getTag()));
                    getActivity().startService(intent);
                }
            });

            // Captures this row's icon, name and item, so both the edit button and the hidden
            // indicator open the detail screen for this entry.
            View.OnClickListener onOpenEditor = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppDetail(icon, name, item);
                }
            };

            convertView.findViewById(R.id.toggle_edit).setOnClickListener(onOpenEditor);
            convertView.findViewById(R.id.app_hidden).setOnClickListener(onOpenEditor);

            // Grayscale edit button
            ColorMatrix matrixB = new ColorMatrix();
            // A saturation of 0 renders the edit button in grayscale.
            matrixB.setSaturation(0);
            ColorMatrixColorFilter filterB = new ColorMatrixColorFilter(matrixB);
            convertView.findViewById(R.id.toggle_edit).setVisibility(View.VISIBLE);
            ((ImageView)convertView.findViewById(R.id.toggle_edit)).setColorFilter(filterB);
            return convertView;
        }

    }

}
