/*
 * Title, colours, selected colour and column count travel in the arguments bundle and are read in
 * onCreateDialog, so they survive recreation of the fragment. The listener is a plain field: it is
 * not saved with the arguments and is null after recreation until set again. The swatch grid and
 * tap handling are built fresh in each onCreateDialog.
 */
package com.selvalix.lib.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

/**
 * A grid of colour swatches. Tapping one reports it to the listener and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private OnColorSelectedListener listener;

    /**
     * selectedColor is compared with each colour by exact ARGB value, so only an identical value
     * gets the ring.
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("selected", selectedColor);
        args.putInt("columns", columns);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int[] colors = getArguments().getIntArray("colors");
        final int selected = getArguments().getInt("selected");
        // 48dp in pixels; for example density 2.0 gives 96, and pad is then 16.
        final int size = (int) (48 * getResources().getDisplayMetrics().density);
        final int pad = size / 6;

        GridView grid = new GridView(getActivity());
        grid.setNumColumns(getArguments().getInt("columns"));
        grid.setPadding(pad, pad, pad, pad);
        grid.setVerticalSpacing(pad);
        grid.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return colors.length; }
            @Override public Object getItem(int position) { return colors[position]; }
            // The position doubles as the item id.
            @Override public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Layout params and background are set again even on a recycled view, so it never
                // keeps an earlier swatch's colour or ring.
                View swatch = convertView != null ? convertView : new View(getActivity());
                swatch.setLayoutParams(new AbsListView.LayoutParams(size, size));
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(colors[position]);
                // The current colour gets a thick ring.
                circle.setStroke(colors[position] == selected ? pad / 2 : 1, Color.GRAY);
                swatch.setBackground(circle);
                return swatch;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener set, a tap still closes the dialog.
                if (listener != null) {
                    listener.onColorSelected(colors[position]);
                }
                dismiss();
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setView(grid)
                .create();
    }
}
