/*
 * Turns a list of SelectOption rows into TextViews for a list widget, with three row styles chosen
 * by each option's type: bold group headers, indented options inside a group, and plain options
 * outside one. getView first tries to reuse a recycled view whose tagged SelectOption has the same
 * type, refreshing its text, weight and opacity. Otherwise it builds a new TextView for that type.
 * The option list is the caller's Vector, kept by reference, and display metrics read once in the
 * constructor set the padding.
 */
package com.selvalix.android.flapps.apps.browser;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvalix.android.flapps.common.ThemeUtils;
import com.valejo.floatwindows.free.R;

import java.util.Vector;

public class MenuAdapter extends BaseAdapter {

    /**
     * This is the caller's Vector itself, not a copy, and positions index straight into it, so an
     * out-of-range position throws from Vector.get.
     */
    private Vector<SelectOption> items = null;
    /**
     * Filled once from the default display in the constructor. Only its density is used, to turn 5
     * dp into pixels for padding.
     */
    private DisplayMetrics metrics = null;
    /**
     * Used to resolve the appText theme color, whereas new rows are created with the parent view's
     * context.
     */
    private Context context = null;

    private LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        // Returns the same SelectOption as getEntry, typed as Object for the adapter contract.
        return getEntry(position);
    }

    public MenuAdapter(Context context, Vector<SelectOption> items2) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        metrics = new DisplayMetrics();
        windows.getDefaultDisplay().getMetrics(metrics);
        items = items2;
    }

    @Override
    public int getItemViewType(int position) {
        // Each SelectOption's type must lie in 0..2, because list widgets expect view types below
        // getViewTypeCount.
        return items.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        // Three styles matching the types MenuAdapterFactory assigns: 0 for a header, 1 for a
        // grouped option and 2 for an ungrouped option.
        return 3;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public SelectOption getEntry(int num) {
        return items.get(num);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;
        int type = getItemViewType(position);
        SelectOption data = getEntry(position);

        // A recycled row is expected to carry a SelectOption tag, which every row built below
        // sets.
        if (convertView != null) {

            // check if type was changed
            if ((int) ((SelectOption) convertView.getTag()).getType() != type) {
                // A row of another type, such as a header offered for an option, is dropped so the
                // creation branch below builds a matching one.
                convertView = null;
            } else {
                ((TextView) convertView).setText(data.getLabel());
                // group headers carry -1 instead of an option index
                if (data.getIndex() == -1) {
                    ((TextView) convertView).setTypeface(null, Typeface.BOLD);
                } else {
                    ((TextView) convertView).setTypeface(null, Typeface.NORMAL);
                }
                // Disabled rows are drawn at 60% opacity, and the same rule is repeated for new
                // rows.
                if (data.isDisabled()) {
                    convertView.setAlpha(0.6f);
                } else {
                    convertView.setAlpha(1);
                }
                // The tag is replaced with the current option, so the next reuse compares against
                // this row's type.
                convertView.setTag(data);
                view = convertView;
            }
        }

        if (convertView == null) {

            // This is 5 dp in pixels, truncated. At density 2.0 it is 10 px, and grouped options
            // get 4 × 10 = 40 px of left padding.
            int dp5 = (int) (5 * metrics.density);

            // Only types 0 to 2 build a view. Any other type leaves view null, and that null is
            // returned.
            switch (type) {
                // A group header gets bold text with even padding on all sides.
                case 0:
                    view = new TextView(parent.getContext());
                    ((TextView) view).setText(data.getLabel());
                    ((TextView) view).setTypeface(null, Typeface.BOLD);
                    ((TextView) view).setTextColor(ThemeUtils.getAttrColor(
                            context, R.attr.appText));
                    ((TextView) view)
                            .setBackgroundResource(R.drawable.common_highlight);
                    ((TextView) view).setPadding(dp5, dp5, dp5, dp5);
                    if (data.isDisabled()) {
                        view.setAlpha(0.6f);
                    } else {
                        view.setAlpha(1);
                    }
                    // Besides being dimmed, a disabled option's view is marked as not enabled.
                    view.setEnabled(!data.isDisabled());
                    view.setTag(data);
                    break;
                // An option inside a group gets normal weight and is indented by four times dp5 on
                // the left, so it sits under its header.
                case 1:
                    view = new TextView(parent.getContext());
                    ((TextView) view).setText(data.getLabel());
                    ((TextView) view).setTypeface(null, Typeface.NORMAL);
                    ((TextView) view).setTextColor(ThemeUtils.getAttrColor(
                            context, R.attr.appText));
                    ((TextView) view)
                            .setBackgroundResource(R.drawable.common_highlight);
                    ((TextView) view)
                            .setPadding(dp5 * 4, dp5, dp5, dp5);
                    if (data.isDisabled()) {
                        view.setAlpha(0.6f);
                    } else {
                        view.setAlpha(1);
                    }
                    view.setEnabled(!data.isDisabled());
                    view.setTag(data);
                    break;
                // An option outside any group gets normal weight and the same even padding as a
                // header.
                case 2:
                    view = new TextView(parent.getContext());
                    ((TextView) view).setText(data.getLabel());
                    ((TextView) view).setTypeface(null, Typeface.NORMAL);
                    ((TextView) view).setTextColor(ThemeUtils.getAttrColor(
                            context, R.attr.appText));
                    ((TextView) view)
                            .setBackgroundResource(R.drawable.common_highlight);
                    ((TextView) view).setPadding(dp5, dp5, dp5, dp5);
                    if (data.isDisabled()) {
                        view.setAlpha(0.6f);
                    } else {
                        view.setAlpha(1);
                    }
                    view.setEnabled(!data.isDisabled());
                    view.setTag(data);
                    break;
            }

        }

        // Either the refreshed recycled row or the newly built one.
        return view;
    }
}
