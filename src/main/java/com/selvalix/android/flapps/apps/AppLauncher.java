/*
 * Shows every launcher activity on the device as a list, with the user's favourites first, and
 * starts the tapped activity before closing the window. A background task queries the package
 * manager, sorts the results and builds the adapter; when it finishes, the list, the click handler
 * and the filter field are attached on the UI thread. Favourites live in the default shared
 * preferences under "app10_favourite_apps" as a JSON array of "activityName@packageName" strings.
 * They are parsed again wherever they are needed, so the sort, each row's checkbox and each toggle
 * all read the latest stored value. Text typed in the filter field narrows the list by label
 * through the adapter's filter, and toggling a checkbox stores the change and re-sorts the rows on
 * screen.
 */
package com.selvalix.android.flapps.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.apps.clipboard.EditTextMenu;
import com.valejo.floatwindows.free.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;

public class AppLauncher extends AppWindowBase {

    /**
     * Inflated in getView and shown at once; the task later swaps its progress view for the list
     * inside it.
     */
    private View rootView = null;
    private EditText filterField = null;
    private ListView listView;
    /**
     * Filled on the background thread with the sorted activities, then passed to the adapter as
     * its starting list.
     */
    private List<ResolveInfo> apps = null;
    /**
     * Built in doInBackground and attached in onPostExecute, so it stays null until the task has
     * run.
     */
    private FavouriteAppsAdapter adapter = null;

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        menu.buildItems(true);
        return menu;
    }

    @Override
    public View getView() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.app_28_bookmarks_view2, null);

        // Querying and sorting run off the main thread; the sort loads each label again on every
        // comparison. The views are wired only in onPostExecute, which runs on the UI thread after
        // doInBackground returns.
        AsyncTask<Void, Object, Void> appsTask = new AsyncTask<Void, Object, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // An ACTION_MAIN intent with CATEGORY_LAUNCHER matches the activities a home
                // screen lists, and queryIntentActivities returns one ResolveInfo for each.
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                final List<ResolveInfo> pkgAppsList = getContext().getPackageManager().queryIntentActivities(mainIntent, 0);

                SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                // Read once for this sort; if the stored value cannot be parsed, no app counts as
                // a favourite.
                final Set<String> favourites = parseFavourites(mainPrefs.getString("app10_favourite_apps", ""));

                // Favourites first, then by label, activity name and package name
                TreeSet<ResolveInfo> newNavigableSet = new TreeSet<ResolveInfo>(new Comparator<ResolveInfo>() {
                    @Override
                    public int compare(ResolveInfo o1, ResolveInfo o2) {

                        return compareApps(o1, o2);

                    }

                    // Orders favourites before all others, then compares by label, activity name
                    // and package name. For example, a favourite labelled "Zoom" comes before a
                    // non-favourite labelled "Alarm". Labels use String.compareTo, which is
                    // case-sensitive, so "Zebra" sorts before "alarm". The method returns 0 only
                    // when label, activity name and package name are all equal.
                    public int compareApps(ResolveInfo a, ResolveInfo b) {

                        int toReturn = 0;

                        boolean aFav = favourites.contains(a.activityInfo.name + "@" + a.activityInfo.packageName);
                        boolean bFav = favourites.contains(b.activityInfo.name + "@" + b.activityInfo.packageName);

                        if (aFav != bFav) {
                            if (aFav) return -1; else return 1;
                        }

                        int toReturn2 = a.loadLabel(getContext().getPackageManager()).toString().compareTo(b.loadLabel(getContext().getPackageManager()).toString());
                        if (toReturn2 != 0)
                            return toReturn2;

                        if ((toReturn = a.activityInfo.name.compareTo(b.activityInfo.name)) != 0) {
                            return toReturn;
                        } else if ((toReturn = a.activityInfo.packageName.compareTo(b.activityInfo.packageName)) != 0) {
                            return toReturn;
                        }

                        return toReturn;
                    }
                });
                newNavigableSet.clear();

                // The TreeSet sorts as entries arrive and keeps only one of any entries that
                // compare equal.
                for (ResolveInfo ri : pkgAppsList)
                    newNavigableSet.add(ri);

                // The same list object is reused if the task has run before, and it is cleared
                // before it is filled again.
                if (apps == null)
                    apps = new ArrayList<ResolveInfo>();

                apps.clear();
                for (ResolveInfo ri : newNavigableSet)
                    apps.add(ri);
                // The adapter copies this sorted list as the unfiltered source for its filter.
                adapter = new FavouriteAppsAdapter(getContext(), apps);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The progress view is hidden and the main view shown only once the adapter
                // exists.
                rootView.findViewById(R.id.app28_progress).setVisibility(View.GONE);
                rootView.findViewById(R.id.app28_mainView).setVisibility(View.VISIBLE);

                listView = (ListView) rootView.findViewById(R.id.app28_list);
                filterField = (EditText) rootView.findViewById(R.id.app28_filter);

                EditTextMenu.attachLongClickMenu(filterField, AppLauncher.this, getContext());

                listView.setDivider(null);
                listView.setBackgroundColor(getContext().getResources().getColor(R.color.fmenu_back));

                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The item comes from the adapter, so the position refers to the list as
                        // it is currently filtered and sorted.
                        ResolveInfo lanchableApp = (ResolveInfo) adapterView.getAdapter().getItem(i);

                        ActivityInfo actInfo = lanchableApp.activityInfo;
                        // The explicit component makes the intent start exactly the tapped
                        // activity, not the first match for MAIN/LAUNCHER.
                        ComponentName onlyActivity = new ComponentName(actInfo.applicationInfo.packageName,
                                actInfo.name);

                        Intent appIntent = new Intent(Intent.ACTION_MAIN);
                        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // FLAG_ACTIVITY_NEW_TASK is required by Android when an activity is
                        // started from a context that is not an Activity.
                        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        appIntent.setComponent(onlyActivity);
                        getContext().startActivity(appIntent);

                        // The window closes right after the launch request is sent.
                        closeWindow();
                    }
                });

                filterField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    // Each edit runs the filter again. Android's Filter runs performFiltering on a
                    // worker thread and publishResults on the UI thread.
                    @Override
                    public void afterTextChanged(Editable s) {
                        ((FavouriteAppsAdapter) listView.getAdapter()).getFilter().filter(s);
                    }
                });

            }
        };
        // execute returns at once, so getView returns the layout while the list is still loading
        // and listView is still null.
        appsTask.execute();


        return rootView;
    }

    @Override
    public void destroy() {
    }



    /**
     * Builds a fresh set on each call, so callers may change it freely. Any parse error, including
     * a missing or malformed preference, yields an empty set. A toggle made after such a failure
     * then stores a set that starts from nothing.
     */
    private Set<String> parseFavourites(String toparse) {

        Set<String> favourites;

        try {

            JSONArray json = new JSONArray(toparse);
            favourites = new HashSet<String>();
            for (int i=0; i<json.length(); i++) {
                favourites.add(json.getString(i));
            }


        } catch (Exception ex) {
            favourites = new HashSet<String>();
        }

        return favourites;
    }

    /**
     * Writes the set as a JSON array string; for example {"Main@pkg"} becomes ["Main@pkg"].
     * Element order follows HashSet iteration. If anything throws, the result is the empty string,
     * which parseFavourites reads back as no favourites.
     */
    private String serializeFavourites(Set<String> toSerialize) {

        String serialized = "";

        try {

            JSONArray json = new JSONArray();

            for (String app : toSerialize)
                json.put(app);

            serialized = json.toString();


        } catch (Exception ex) {
        }

        return serialized;
    }

    @Override
    public WindowDefaults getSettings() { return new WindowDefaults(true); }


    /**
     * Binds each row to an icon, a label and a favourite checkbox, and supplies the filter and the
     * re-sort used by the window.
     */
    private class FavouriteAppsAdapter extends ArrayAdapter<ResolveInfo> {

        /**
         * The list as given at construction; later filtering and re-sorting change the items shown
         * but never this copy, so clearing the shown items loses no apps.
         */
        private List<ResolveInfo> allApps = null;
        private AppFilter filter = null;

        public FavouriteAppsAdapter(Context context, List<ResolveInfo> apps) {
            super(context, android.R.layout.simple_list_item_1, apps);

            if (allApps == null)
                allApps = new ArrayList<ResolveInfo>(apps);
        }

        @Override
        public Filter getFilter() {
            // Created on first request and reused, so every text change goes through the same
            // filter instance.
            if (filter == null)
                filter = new AppFilter();
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are rebound below, which replaces the checkbox listener and state left
            // from the row's previous app.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.app_10_launcher_oneapp, null);
            }

            final ResolveInfo app = getItem(position);

            final SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Reread for each row so the checkbox matches what is stored right now, including
            // toggles from other rows.
            final Set<String> favourites = parseFavourites(mainPrefs.getString("app10_favourite_apps", ""));

            final ImageView iconView;
            final TextView nameView;
            final CheckBox favouriteCheckBox;

            iconView = (ImageView) convertView.findViewById(R.id.app10_iconView);
            nameView = (TextView) convertView.findViewById(R.id.app10_nameView);
            favouriteCheckBox = (CheckBox) convertView.findViewById(R.id.app10_favouriteCheckBox);


            // setting up views
            nameView.setText(app.loadLabel(getContext().getPackageManager()).toString());
            iconView.setImageDrawable(app.loadIcon(getContext().getPackageManager()));


            // If app is in favourites, then check favourite checkbox
            favouriteCheckBox.setChecked(favourites.contains(app.activityInfo.name + "@" + app.activityInfo.packageName));

            // And listener...
            favouriteCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                    // Read again at click time rather than reusing the set captured at bind time;
                    // otherwise toggles made on other rows since this row was drawn would be
                    // overwritten.
                    final Set<String> favourites = parseFavourites(mainPrefs.getString("app10_favourite_apps", ""));

                    // The checkbox has already changed state when onClick runs, so isChecked gives
                    // the new choice.
                    if (favouriteCheckBox.isChecked())
                        favourites.add(app.activityInfo.name + "@" + app.activityInfo.packageName);
                    else
                        favourites.remove(app.activityInfo.name + "@" + app.activityInfo.packageName);

                    System.out.println(app.activityInfo.name + "@" + app.activityInfo.packageName);

                    // commit writes the change before resort reads the favourites back from
                    // preferences.
                    mainPrefs.edit().putString("app10_favourite_apps", serializeFavourites(favourites)).commit();

                    resort();
                }
            });

            return convertView;
        }

        /**
         * Re-sorts only the items currently shown, not allApps, so an active filter stays applied.
         * Favourites are reread so a toggle that was just made moves its row at once.
         */
        private void resort() {

            SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            final Set<String> favourites = parseFavourites(mainPrefs.getString("app10_favourite_apps", ""));

            TreeSet<ResolveInfo> newNavigableSet = new TreeSet<ResolveInfo>(new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo o1, ResolveInfo o2) {
                    return compareApps(o1, o2);
                }

                public int compareApps(ResolveInfo a, ResolveInfo b) {

                    int toReturn = 0;

                    boolean aFav = favourites.contains(a.activityInfo.name + "@" + a.activityInfo.packageName);
                    boolean bFav = favourites.contains(b.activityInfo.name + "@" + b.activityInfo.packageName);

                    if (aFav != bFav) {
                        if (aFav) return -1; else return 1;
                    }

                    int toReturn2 = a.loadLabel(getContext().getPackageManager()).toString().compareTo(b.loadLabel(getContext().getPackageManager()).toString());
                    if (toReturn2 != 0)
                        return toReturn2;

                    if ((toReturn = a.activityInfo.name.compareTo(b.activityInfo.name)) != 0) {
                        return toReturn;
                    } else if ((toReturn = a.activityInfo.packageName.compareTo(b.activityInfo.packageName)) != 0) {
                        return toReturn;
                    }

                    return toReturn;

                }
            });
            // Collects the shown items into a TreeSet ordered by the same rules as the first sort.
            for (int i=0; i<getCount(); i++)
                newNavigableSet.add(getItem(i));

            notifyDataSetChanged();

            clear();
            for (ResolveInfo res : newNavigableSet)
                add(res);

            // Clearing and re-adding the items in sorted order replaces the adapter's contents.
            notifyDataSetInvalidated();

            // Scrolls back to the top, where newly favourited apps now appear.
            listView.setSelection(0);
        }

        /**
         * Matches apps by case-insensitive substring of their label, always searching the full
         * list in allApps.
         */
        private class AppFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence s) {
                // A null query is treated as empty. The query is lowercased and trimmed, so "  MAP
                // " becomes "map", which matches "Maps" but not "Camera".
                String filterSeq = (s == null) ? "" : s.toString();
                filterSeq = filterSeq.toLowerCase().trim();
                FilterResults result = new FilterResults();

                if (filterSeq != null && filterSeq.length() > 0) {

                    ArrayList<ResolveInfo> filter = new ArrayList<ResolveInfo>();
                    for (ResolveInfo appInfo : allApps) {
                        String toFilterItemName = (appInfo.loadLabel(getContext().getPackageManager()).toString());
                        // Process item name only if not null
                        if (toFilterItemName != null && toFilterItemName.toLowerCase().contains(filterSeq)) {
                            filter.add((appInfo));
                        }
                    }

                    result.count = filter.size();
                    result.values = new ArrayList<ResolveInfo>(filter);

                } else {
                    // An empty query restores every app.
                    result.count = allApps.size();
                    result.values = new ArrayList<ResolveInfo>(allApps);
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {

                notifyDataSetChanged();

                // The shown items are replaced by the matches, which arrive in allApps order.
                clear();

                for (ResolveInfo appInfo : (ArrayList<ResolveInfo>) results.values)
                    add(appInfo);

                // allApps keeps the order from load time, so resorting restores favourites first
                // using the current preference.
                resort();

                notifyDataSetInvalidated();
            }
        }

    }


}
