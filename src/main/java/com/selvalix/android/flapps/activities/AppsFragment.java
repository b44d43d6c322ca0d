/*
 * The start screen builds the app list once per view creation and draws each row with its name and
 * an icon tinted with that app's saved colour. A tap on a hidden item asks the hosting
 * ActivityMain to show its demo dialog. Any other item opens ActivityAppDetail with the app id as
 * the "app" extra. Rows and click positions both index the same apps list.
 */
package com.selvalix.android.flapps.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppList;
import com.selvalix.android.flapps.FakeHeader;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import java.util.List;

/**
 * The start screen: the built-in apps with their extras. A tap opens the app's detail screen; the
 * hidden (paid) entries offer the full version instead.
 */
public class AppsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the list is loaded and inflated, so names and views are produced after the
        // language is set.
        AppSettings.getInstance().reapplyLanguage(getActivity());

        final Context context = getActivity();
        final SharedPreferences prefs = FileSharedPreferences.getInstance(context, "General");
        final List<AppItem> apps = AppList.getApps(context, true, false);

        ListView listView = (ListView) inflater.inflate(R.layout.main_fragment_apps, container, false);
        // Layout resource 0 is passed because getView always inflates its own row, so
        // ArrayAdapter's default row is never used.
        listView.setAdapter(new ArrayAdapter<AppItem>(context, 0, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.main_apps_item, parent, false);
                }
                AppItem item = getItem(position);
                ((TextView) convertView.findViewById(R.id.app_name)).setText(item.getName());
                ImageView icon = (ImageView) convertView.findViewById(R.id.app_icon);
                icon.setImageDrawable(item.getIcon());
                // The tint comes from the app's ALLAPPS_COLOR_ preference, or the given default
                // when none is saved. SRC_IN keeps the icon's shape and replaces its colours.
                icon.setColorFilter(prefs.getInt("ALLAPPS_COLOR_" + item.getAppId(), -11355394), PorterDuff.Mode.SRC_IN);
                // Hidden entries are greyed out, as in the all-apps grid.
                icon.setAlpha(item.isHidden() ? 70 : 255);
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same list the adapter wraps, so the click position maps directly to the item.
                AppItem item = apps.get(position);
                if (item.isHidden()) {
                    ((ActivityMain) getActivity()).showDemoDialog(false, (FakeHeader) item);
                } else {
                    Intent intent = new Intent(getActivity(), ActivityAppDetail.class);
                    intent.putExtra("app", item.getAppId());
                    startActivity(intent);
                }
            }
        });
        return listView;
    }
}
