/*
 * Shows every floating-menu entry as a row with a checkbox and up/down buttons, and can add any
 * installed launcher app as a new entry. loadEntries fills labels (id to label) and ids (display
 * order) from the built-in apps, the stored extra apps and three fixed actions. The adapter only
 * reads those two collections. Checkbox changes, moves and picks are written straight to the
 * "General" preferences, and onPause asks FloatingService to rebuild the menu from them.
 */
package com.selvalix.android.flapps.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppList;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.StorageFiles;
import com.valejo.floatwindows.free.R;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chooses and orders the entries of the floating side menu. Writes the "General" keys FloatMenu
 * reads: FLOATM_<id> (shown or not), FLOATMSORT (ids joined by "|") and FLOATMAPPS (installed
 * apps as "package&&activity", joined by "~~~"). The menu is refreshed when the screen is left.
 */
public class ActivityFmenuConfig extends AppCompatActivity {

    /** Labels by entry id, built in FloatMenu's order. */
    private final Map<String, String> labels = new LinkedHashMap<>();
    /** Entry ids in menu order. */
    private final List<String> ids = new ArrayList<>();
    /**
     * Created in onCreate before loadEntries runs, because loadEntries ends with
     * notifyDataSetChanged on it and would fail on null.
     */
    private BaseAdapter adapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ActivityFmenuConfig.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_config_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.config_fmenu_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reads ids and labels directly with no copy, so every change to them must be followed by
        // notifyDataSetChanged.
        adapter = new BaseAdapter() {
            @Override public int getCount() { return ids.size(); }
            @Override public Object getItem(int position) { return ids.get(position); }
            @Override public long getItemId(int position) { return position; }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(ActivityFmenuConfig.this).inflate(R.layout.main_config_fmenu_item, parent, false);
                }
                final String id = ids.get(position);
                CheckBox check = (CheckBox) convertView.findViewById(R.id.config_check);
                // Recycled rows still carry the previous row's listener, so it is removed before
                // setChecked; otherwise binding would write this row's state under the old row's
                // FLOATM_ key.
                check.setOnCheckedChangeListener(null);
                check.setText(labels.get(id));
                // An entry that was never toggled has no key and counts as hidden.
                check.setChecked(prefs().getBoolean("FLOATM_" + id, false));
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        prefs().edit().putBoolean("FLOATM_" + id, b).commit();
                    }
                });
                // Each row's buttons capture its bind-time position, and move ignores targets
                // outside the list, so "up" on the first row and "down" on the last do nothing.
                convertView.findViewById(R.id.config_up).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { move(position, position - 1); }
                });
                convertView.findViewById(R.id.config_down).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { move(position, position + 1); }
                });
                return convertView;
            }
        };
        ((ListView) findViewById(R.id.config_list)).setAdapter(adapter);

        findViewById(R.id.config_add).setVisibility(View.VISIBLE);
        findViewById(R.id.config_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { pickApp(); }
        });

        // Runs after the adapter is attached so the first notifyDataSetChanged fills the visible
        // list.
        loadEntries();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sent on every pause, whether or not anything was changed.
        Intent i = new Intent(this, FloatingService.class);
        i.putExtra("APPID", "refresh_fmenu");
        startService(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Fetched on each use: the service drops the cached instance when it refreshes. */
    private SharedPreferences prefs() {
        return FileSharedPreferences.getInstance(this, "General");
    }

    /**
     * Lists the same entries as FloatMenu.rebuildItems: apps, FLOATMAPPS entries that still
     * resolve, the three actions; FLOATMSORT ids first, the rest in that order.
     */
    private void loadEntries() {
        SharedPreferences sp = prefs();
        labels.clear();
        // Built-in apps are put first, so the LinkedHashMap keeps them first in the default order.
        for (AppItem item : AppList.getApps(this, false, true)) {
            labels.put(item.getAppId(), item.getName());
        }
        // An empty FLOATMAPPS splits to [""], and entryName("") fails on as[1] and returns null,
        // so nothing is added. The trimmed text becomes the id, and a repeated entry collapses
        // into one key.
        for (String fm : sp.getString("FLOATMAPPS", "").split("~~~")) {
            String name = entryName(fm.trim());
            if (name != null) {
                labels.put("special_app_" + fm.trim(), name);
            }
        }
        // The three actions are always listed, after the apps.
        labels.put("special_actives", getString(R.string.fm_show_actives));
        labels.put("special_recent", getString(R.string.fm_show_recents));
        labels.put("special_close", getString(R.string.fm_show_close));

        ids.clear();
        // Saved ids come first, skipping ids that no longer resolve and repeats. For example,
        // "special_close|gone|special_close" yields [special_close], and every other label then
        // follows in insertion order, so new apps land at the bottom.
        for (String id : sp.getString("FLOATMSORT", "").split("\\|")) {
            if (labels.containsKey(id) && !ids.contains(id)) ids.add(id);
        }
        for (String id : labels.keySet()) {
            if (!ids.contains(id)) ids.add(id);
        }
        adapter.notifyDataSetChanged();
    }

    /** Label of a FLOATMAPPS entry, or null when it no longer resolves. */
    private String entryName(String fm) {
        try {
            String[] as = fm.split("&&");
            if (as[0].equals("fa_shortcut")) {
                DataInputStream is = new DataInputStream(new FileInputStream(StorageFiles.getOrCreateFilesSubFile(this, "shortcuts", as[1])));
                try {
                    return is.readUTF();
                } finally {
                    is.close();
                }
            }
            PackageManager pm = getPackageManager();
            // For an uninstalled package this throws, and the catch turns that into null so the
            // entry is dropped.
            return pm.getActivityInfo(new ComponentName(as[0], as[1]), 0).loadLabel(pm).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Swaps neighbours, then stores the whole current order. After the first move, FLOATMSORT
     * lists every id, e.g. [a,b,c] with move(2,1) gives [a,c,b], stored as "a|c|b".
     */
    private void move(int from, int to) {
        if (to < 0 || to >= ids.size()) return;
        Collections.swap(ids, from, to);
        prefs().edit().putString("FLOATMSORT", TextUtils.join("|", ids)).commit();
        adapter.notifyDataSetChanged();
    }

    /** Adds an installed app to FLOATMAPPS, shown. */
    private void pickApp() {
        final PackageManager pm = getPackageManager();
        // Launcher activities of all installed apps, sorted by display label before names is
        // built, so names[i] always matches acts[i].
        final List<ResolveInfo> acts = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        Collections.sort(acts, new ResolveInfo.DisplayNameComparator(pm));
        String[] names = new String[acts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = acts.get(i).loadLabel(pm).toString();
        }
        new AlertDialog.Builder(this, R.style.MyDialog)
                .setTitle(R.string.config_fmenu_add)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityInfo ai = acts.get(which).activityInfo;
                        String fm = ai.packageName + "&&" + ai.name;
                        String old = prefs().getString("FLOATMAPPS", "");
                        SharedPreferences.Editor ed = prefs().edit();
                        // Both sides are wrapped in "~~~" so only a whole entry matches; "p&&A" is
                        // not found inside "p&&AB". A repeat pick therefore does not append a
                        // duplicate.
                        if (!("~~~" + old + "~~~").contains("~~~" + fm + "~~~")) {
                            ed.putString("FLOATMAPPS", old.isEmpty() ? fm : old + "~~~" + fm);
                        }
                        // The entry is marked shown even when it was already listed. The reload
                        // then puts it after the saved order, since it is not in FLOATMSORT.
                        ed.putBoolean("FLOATM_special_app_" + fm, true).commit();
                        loadEntries();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }
}
