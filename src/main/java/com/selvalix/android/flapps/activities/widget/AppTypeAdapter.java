/*
 * Fixed adapter of two rows built from the LABELS and ICONS arrays, indexed by position. getItemId
 * returns the position itself, so row 0 and 1 are the type values.
 */
package com.selvalix.android.flapps.activities.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valejo.floatwindows.free.R;

/**
 * The kinds of "my app" that can be added: row 0 is a URL app, row 1 a widget.
 */
public class AppTypeAdapter extends BaseAdapter {

    /**
     * Parallel to ICONS; both arrays must stay the same length, since getCount uses only LABELS.
     */
    private static final int[] LABELS = {R.string.myapps_type_url, R.string.myapps_type_widget};
    private static final int[] ICONS = {R.drawable.ico_custom, R.drawable.ic_action_android};

    private final Context context;

    public AppTypeAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return LABELS.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the resolved label string, not a type constant.
        return context.getString(LABELS[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(LABELS[position]);
        text.setCompoundDrawablesWithIntrinsicBounds(ICONS[position], 0, 0, 0);
        // Sixteen dp converted to pixels, e.g. 32 px at density 2.0.
        text.setCompoundDrawablePadding((int) (16 * context.getResources().getDisplayMetrics().density));
        return convertView;
    }
}
