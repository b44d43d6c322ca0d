/*
 * Shows a floating window with a grid of launchable apps, built from AppList and filtered and
 * tinted through the "General" preferences. getView loads the preferences, inflates the layout and
 * only then builds AppListAdapter, which calls loadAppList to make one AppEntry per allowed app
 * and sorts them into the grid. A tap on an entry starts FloatingService with that app's id, or
 * opens ActivityMain with "BUY_PAID" for hidden entries. Each action that leaves the grid closes
 * this window, as do the close button, the back key and an ad that leaves the application.
 */
package com.selvalix.android.flapps.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppList;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.activities.ActivityMain;
import com.selvalix.android.flapps.apps.appdescriptors.StorageApp;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.InterstitialAds;
import com.valejo.floatwindows.free.R;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class AllAppsApp extends AppWindowBase {

    /**
     * Assigned in getView and read by loadAppList, so it is null until getView has run.
     */
    private SharedPreferences prefs = null;

    private GridView grid = null;
    private View view = null;
    private AdView adView = null;

    private String title = null;

    @Override
    public void destroy() {
    }

    @Override
    public View getView() {
        prefs = FileSharedPreferences.getInstance(getContext(), "General");

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.app_01_allapps_grid, null);

        // The grid is assigned before the adapter exists because sortApps, run from the adapter
        // constructor, calls grid.setSelection.
        grid = (GridView) view.findViewById(R.id.app_list);

        // If building or sorting the list throws, the grid stays without an adapter but the window
        // and its buttons still work.
        try {
            AppListAdapter adapter = new AppListAdapter(getContext());
            grid.setAdapter(adapter);
        } catch (Exception e ){
            e.printStackTrace();
        }

        view.findViewById(R.id.app1_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWindow();
            }
        });
        view.findViewById(R.id.app1_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i1 = new Intent();
                // The main activity is addressed by its class name string inside this package, and
                // the window closes once it is started.
                i1.setComponent(new ComponentName(getContext().getPackageName(),
                        "com.selvalix.android.flapps.activities.ActivityMain"));
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not
                // an Activity.
                i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getContext().startActivity(i1);

                closeWindow();
            }
        });

        // The root view must hold focus to receive key events, otherwise the back-key listener
        // below would never fire.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    closeWindow();
                    return true;
                } else {
                    return false;
                }
            }
        });


        // Both Exception and Error are caught, so a failure to load the ad only leaves the banner
        // as it is and never breaks the window.
        if (InterstitialAds.isAdsEnabled()) {
            try {
                adView = (AdView) view.findViewById(R.id.adView);
                adView.setVisibility(View.VISIBLE);
                AdRequest.Builder adBuilder = new AdRequest.Builder();
                AdRequest adRequest = adBuilder.build();
                adView.loadAd(adRequest);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLeftApplication() {
                        closeWindow();
                    }
                });
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    /**
     * Walks the apps from AppList in their returned order and skips ids starting with "allapps"
     * and any app whose "ALLAPPS_ALLOWED_<id>" preference is false; an app with no stored flag is
     * shown.
     */
    public List<AppEntry> loadAppList(){

        List<AppEntry> Result_List = new LinkedList<>();
        AppEntry entry;
        List<AppItem> apps = AppList.getApps(getContext(), false, true);
        for (AppItem info : apps){

            if (!info.getAppId().startsWith("allapps") && prefs.getBoolean("ALLAPPS_ALLOWED_" + info.getAppId(), true)){
                entry = new AppEntry();
                entry.label = info.getName();
                entry.icon = info.getIcon();
                entry.packageId = info.getAppId();
                entry.info = info;
                // Reads the per-app tint from "ALLAPPS_COLOR_<id>", using the fixed default when
                // none is stored.
                entry.color = prefs.getInt("ALLAPPS_COLOR_" + info.getAppId(), -11355394);
                // Color.WHITE means "no tint" in the adapter, so StorageApp icons are always drawn
                // in their own colors.
                if (info instanceof StorageApp) entry.color = Color.WHITE;
                Result_List.add(entry);
            }

        }

        return Result_List;

    }

    /**
     * One grid cell; info keeps the source AppItem for the hidden check and for ordering.
     */
    private class AppEntry {
        public Drawable icon = null;
        public String label = null;
        public String packageId = null;
        public int color = Color.WHITE;
        public AppItem info = null;

        /**
         * Visible apps come before hidden ones, then labels compare case-insensitively. Example:
         * visible "camera" against hidden "Alarm" gives -1 at the hidden check, so camera sorts
         * first even though "alarm" is alphabetically earlier.
         */
        public int compareTo2(AppEntry another){
            if (another==null) return 0;
            if (info.isHidden() != another.info.isHidden()) return info.isHidden() ? 1 : -1;
            if (!this.label.equalsIgnoreCase(another.label)) return this.label.toLowerCase().compareTo(another.label.toLowerCase());
            // Equal labels return 1 instead of 0, so the TreeSet in sortApps never treats two
            // non-null entries as duplicates and keeps both.
            return 1;
        }
    }

    private class AppListAdapter extends ArrayAdapter<AppEntry> {

        public AppListAdapter(Context context) {
            // The entry list comes from loadAppList and is reordered right away by sortApps.
            super(context,android.R.layout.simple_list_item_1,loadAppList());
            sortApps();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final AppEntry t = getItem(position);

            // A recycled cell keeps its old settings, so each branch below sets color filter,
            // alpha, clickability and listener again.
            if (convertView==null){
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.app_29_allapps_oneapp, null);
            }

            TextView name = (TextView)convertView.findViewById(R.id.app1_name2);
            name.setText(t.label);

            ImageView icon = (ImageView)convertView.findViewById(R.id.app1_icon);
            icon.setImageDrawable(t.icon);
            // Tinting uses SRC_IN, which paints the icon's opaque pixels in the entry's color.
            if (t.color != Color.WHITE){
                icon.setColorFilter(t.color, PorterDuff.Mode.SRC_IN);
            } else {
                icon.clearColorFilter();
            }

            // Hidden entries are dimmed to alpha 70 of 255 and grey text; their tap opens
            // ActivityMain with "BUY_PAID" set.
            if (t.info.isHidden()){
                name.setTextColor(0xffbbbbbb);
                icon.setAlpha(70);
                convertView.setClickable(false);
                convertView.setFocusable(false);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getContext(), ActivityMain.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("BUY_PAID", true);
                        getContext().startActivity(i);

                        closeWindow();
                    }
                });
            } else {
                name.setTextColor(Color.WHITE);
                icon.setAlpha(255);
                convertView.setClickable(true);
                convertView.setFocusable(true);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // FloatingService receives the entry's packageId under "APPID" and opens
                        // that app's window.
                        Intent i = new Intent(getContext(), FloatingService.class);
                        i.putExtra("APPID", t.packageId);
                        getContext().startService(i);

                        closeWindow();
                    }
                });
            }

            return convertView;
        }

        /**
         * Copies every adapter item into a TreeSet ordered by compareTo2, then refills the adapter
         * from the set in that order.
         */
        private void sortApps(){

            // Sort
            TreeSet<AppEntry> t = new TreeSet<>(new Comparator<AppEntry>() {
                @Override
                public int compare(AppEntry o1, AppEntry o2) {
                    return o1.compareTo2(o2);
                }
            });

            for (int i=0; i<getCount(); i++){
                t.add(getItem(i));
            }

            notifyDataSetChanged();
            // The adapter is emptied before re-adding, so the sorted items replace the loaded
            // order.
            clear();

            for (AppEntry item : t){
                add(item);
            }

            notifyDataSetInvalidated();

            // Scrolls the grid back to the first cell after reordering.
            grid.setSelection(0);
        }
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(225, 330, false, true, true);
    }
}
