/*
 * Shows a list of AppEntry rows, each a label with an optional icon, and returns the tapped
 * entry's key as the dialog result before closing the window. getView builds an anonymous
 * ListAdapter over the entries list given at construction. It reuses the shared single-row layout
 * with the second name line and the delete button hidden. The iconRes of each entry picks between
 * a hidden icon, a themed tick, a faded tick or a plain drawable resource.
 */
package com.selvalix.android.flapps.apps.dialogs;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.valejo.floatwindows.free.R;

import java.util.List;

 public class AppListDialog extends AbstractDialog {

     /**
      * Read directly by the adapter for the count and for each row, so it must stay non-null and
      * in place while the list is shown.
      */
     private List<AppEntry> entries = null;

    public AppListDialog(Context context, AppWindowBase parent, List<AppEntry> items) {
        super(context, parent);
        this.entries = items;
    }


    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(200, 200, false);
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
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.appd_list, null);
        ListView lv = (ListView) v.findViewById(R.id.appd_list);
        lv.setAdapter(new ListAdapter() {
            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                // Not implemented
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                // Not implemented
            }

            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public Object getItem(int position) {
                return getEntry(position);
            }

            @Override
            public long getItemId(int position) {
                // Positions double as ids, and hasStableIds below reports them as stable.
                return position;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {


                // Recycled rows keep whatever a previous entry set, so each property below (alpha,
                // visibility, click listener) is assigned on every call rather than only on first
                // inflation.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.app_21_actives_oneapp, null);
                }

                AppEntry e = entries.get(position);

                final AppEntry entry = e;

                ((TextView) convertView.findViewById(R.id.app1_name1)).setText(entry.label);
                ImageView icon = (ImageView) convertView.findViewById(R.id.app1_icon);
                // Reset first because a recycled row may still carry the 0.35 alpha of a faded
                // tick; without this reset a plain icon could appear dimmed.
                icon.setAlpha(1f);

                // -1: no icon, -10: tick, -11: faded tick, otherwise a drawable resource
                if (entry.iconRes != -1) {
                    if (entry.iconRes == -10) {
                        icon.setImageDrawable(ThemeUtils.getThemeDrawable(getContext(), R.attr.gitTick));
                        icon.setVisibility(View.VISIBLE);
                    } else if (entry.iconRes == -11) {
                        icon.setImageDrawable(ThemeUtils.getThemeDrawable(getContext(), R.attr.gitTick));
                        icon.setAlpha(.35f);
                        icon.setVisibility(View.VISIBLE);
                    } else {
                        icon.setImageResource(entry.iconRes);
                        icon.setVisibility(View.VISIBLE);
                    }
                } else {
                    icon.setVisibility(View.GONE);
                }
                convertView.findViewById(R.id.app1_name1).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.app1_name2view).setVisibility(View.GONE);
                // The listener captures this row's entry, so tapping the third row returns the
                // third entry's key. A fresh listener replaces the one left on a recycled row.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(entry.key);
                        getWindow().close();
                    }
                });
                ((ImageView) convertView.findViewById(R.id.app1_delete)).setVisibility(View.GONE);
                return convertView;
            }

            @Override
            public int getItemViewType(int position) {
                // A single view type lets any recycled row be handed to any position, which works
                // because every row inflates the same layout.
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            public boolean isEmpty() {
                return entries.isEmpty();
            }


            // Backs getItem, so getItem returns the AppEntry itself rather than its label.
            public AppEntry getEntry(int position) {
                return entries.get(position);
            }
        });

        return v;
    }

     /**
      * Holds one row. The key becomes the result on tap, the label is the shown text and iconRes
      * chooses the icon as handled in getView. The fields are private but are read by the
      * enclosing dialog's adapter.
      */
     public static class AppEntry {
         private String key = null;
         private int iconRes;
         private String label = null;

         /**
          * The second argument is stored as the label. For example, new AppEntry("k", "Name", -10)
          * shows "Name" with a tick and returns "k" when tapped.
          */
         public AppEntry(String key, String value, int iconRes) {
             this.iconRes = iconRes;
             this.key = key;
             this.label = value;
         }
     }
 }
