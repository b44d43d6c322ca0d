/*
 * Lists HistoryStore entries in a floating window with a search field, returns the tapped entry's
 * URL as the result and lets each row delete its entry. FilteredAdapter keeps its own copy of the
 * store's entries. Typing in the field runs an Android Filter that matches on URL or title and
 * swaps that copy. Row deletes remove an entry from both the copy and the store. sortMode, fixed
 * at construction, decides what text goes on each row's two lines.
 */
package com.selvalix.android.flapps.apps.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.apps.clipboard.EditTextMenu;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.HistoryStore;
import com.valejo.floatwindows.free.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FilteredListDialog extends AbstractDialog {

    private HistoryStore source = null;
    /**
     * Selects the row text in getView. 0 shows the title over the date, time and URL; 1 shows the
     * title over the URL; any other value shows the URL over the date and time. Mode 3 also hides
     * the second line.
     */
    private int sortMode = 1;
    private DateFormat dateFormat = null;
    private DateFormat timeFormat = null;
    private Context context = null;

    private ListView listView = null;

    public FilteredListDialog(Context context, AppWindowBase parent, HistoryStore source, int sortMode) {
        super(context, parent);
        // Kept separately for the long-click menu attached in getView.
        this.context = context;
        this.source = source;
        this.sortMode = sortMode;

        // Runs before the date and time formats are created below, so those formats are built
        // after any language change it makes.
        AppSettings.getInstance().reapplyLanguage(context);

        // Both formats come from the application context and are reused for every row's date and
        // time text.
        dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
        timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
    }


    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(230, 280, true);
    }

    @Override
    public boolean getIsSettingsButton() {
        return false;
    }

    @Override
    public boolean getIsClose() {
        return true;
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.appd_list, null);

        listView = (ListView) v.findViewById(R.id.appd_list);
        final EditText text = (EditText) v.findViewById(R.id.appd_filter);
        // Made visible here; the other list dialogs that inflate the same layout never touch this
        // field.
        text.setVisibility(View.VISIBLE);

        EditTextMenu.attachLongClickMenu(text, FilteredListDialog.this, context);

        final FilteredAdapter adapter = new FilteredAdapter(inflater);

        listView.setAdapter(adapter);

        text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is sent as a null constraint. performFiltering then returns no
                // values, and publishResults reloads the full entry list.
                if (s != null && s.toString().length() != 0) {
                    adapter.getFilter().filter(s);
                } else {
                    adapter.getFilter().filter(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return v;
    }


    /**
     * The items list is the working set shown in the list. It starts as a full copy of the
     * source's entries and is replaced by each filter result.
     */
    public class FilteredAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater inflater = null;

        /**
         * Kept apart from the store so that filtering can shrink the visible set without altering
         * the store.
         */
        private ArrayList<HistoryStore.HistoryEntry> items = new ArrayList<HistoryStore.HistoryEntry>();

        public FilteredAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            items.addAll(source.getEntries());
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.app_21_actives_oneapp, null);
            }


            final HistoryStore.HistoryEntry entry = items.get(position);

            // Uses the two-line part of the shared row layout; the icon and the single name line
            // are hidden.
            convertView.findViewById(R.id.app1_name1).setVisibility(View.GONE);
            convertView.findViewById(R.id.app1_name2view).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.app1_icon).setVisibility(View.GONE);

            TextView t = (TextView) convertView.findViewById(R.id.app1_name2);
            // With sortMode 0 or 1 the first line shows the title; with any other mode it shows
            // the URL.
            if (sortMode != 1 && sortMode != 0) {
                t.setText(entry.getUrl());
            } else {
                t.setText(entry.getTitle());
            }

            t = (TextView) convertView.findViewById(R.id.app1_desc);
            // Only sortMode 3 hides the second line; every other mode fills it in below.
            if (sortMode == 3) {
                t.setVisibility(View.GONE);
            }
            if (sortMode != 1 && sortMode != 0) {
                // With sortMode 2 the second line shows the timestamp as the date format followed
                // by the time format. With sortMode 0 the same stamp is followed by " - " and the
                // URL.
                t.setText(dateFormat.format(new Date(entry.getTimestamp())) + " " + timeFormat.format(new Date(entry.getTimestamp())));
            } else if (sortMode == 0) {
                t.setText(dateFormat.format(new Date(entry.getTimestamp())) + " " + timeFormat.format(new Date(entry.getTimestamp())) + " - " + entry.getUrl());
            } else {
                t.setText(entry.getUrl());
            }

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    setResult(entry.getUrl());
                    getWindow().close();
                }
            });

            View delete = convertView.findViewById(R.id.app1_delete);
            delete.setVisibility(View.VISIBLE);
            // Removes the entry from both the visible copy and the store, so it stays gone when
            // the filter is cleared and the list reloads from the source.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    items.remove(entry);
                    source.remove(entry);

                    // Both notifications plus invalidateViews make the ListView rebuild its rows
                    // straight after the removal.
                    notifyDataSetChanged();
                    notifyDataSetInvalidated();

                    listView.invalidateViews();

                }
            });

            return convertView;
        }


        @Override
        public Filter getFilter() {
            // A new Filter is built on each call. Under the Android Filter contract,
            // performFiltering runs off the UI thread and publishResults runs back on it.
            return new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // Clears before refilling so the shown list holds exactly the new result. A
                    // null values field stands for no constraint, and the whole store is then
                    // reloaded.
                    FilteredAdapter.this.items.clear();

                    if (results != null && results.values != null) {
                        items.addAll((ArrayList<HistoryStore.HistoryEntry>) results.values);
                    } else {
                        items.addAll(source.getEntries());
                    }
                    FilteredAdapter.this.notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final FilterResults oReturn = new FilterResults();

                    // Matching is a case-insensitive substring test against the URL or, when
                    // present, the title. For example, "news" keeps an entry titled "Daily News"
                    // even when its URL lacks the word.
                    if (constraint != null) {

                        final ArrayList<HistoryStore.HistoryEntry> results = new ArrayList<HistoryStore.HistoryEntry>();
                        for (HistoryStore.HistoryEntry i : source.getEntries()) {
                            if (i.getUrl().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                    (i.getTitle() != null && i.getTitle().toLowerCase().contains(constraint.toString().toLowerCase()))) {
                                results.add(i);
                            }
                        }
                        // Left unset when the constraint is null, which publishResults treats as a
                        // request to show everything.
                        oReturn.values = results;
                        oReturn.count = results.size();
                    }
                    return oReturn;
                }
            };
        }
    }
}
