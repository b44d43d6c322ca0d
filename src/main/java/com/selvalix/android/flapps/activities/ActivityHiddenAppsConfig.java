/*
 * Lists every app except the all-apps grid in a multiple-choice list, checked from
 * ALLAPPS_ALLOWED_<id>, and saves each tap at once. ids and names are built in parallel, so list
 * position i always stands for ids.get(i).
 */
package com.selvalix.android.flapps.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppList;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses which apps the quick-launch app grid lists: "General" ALLAPPS_ALLOWED_<id>, default
 * true, read by AllAppsApp.
 */
public class ActivityHiddenAppsConfig extends AppCompatActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ActivityHiddenAppsConfig.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_config_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.config_hidden_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The grid leaves out "allapps" itself (AllAppsApp.loadAppList), so this list does too.
        final List<String> ids = new ArrayList<>();
        // Shown labels; same index as ids.
        List<String> names = new ArrayList<>();
        for (AppItem item : AppList.getApps(this, false, true)) {
            // Any id beginning with "allapps" is left out, not only an exact match.
            if (!item.getAppId().startsWith("allapps")) {
                ids.add(item.getAppId());
                names.add(item.getName());
            }
        }

        final ListView list = (ListView) findViewById(R.id.config_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < ids.size(); i++) {
            // Default true, so on first use every app starts checked.
            list.setItemChecked(i, FileSharedPreferences.getInstance(this, "General").getBoolean("ALLAPPS_ALLOWED_" + ids.get(i), true));
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileSharedPreferences.getInstance(ActivityHiddenAppsConfig.this, "General").edit()
                        .putBoolean("ALLAPPS_ALLOWED_" + ids.get(position), list.isItemChecked(position)).commit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing is pending when leaving, since every tap was committed already.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
