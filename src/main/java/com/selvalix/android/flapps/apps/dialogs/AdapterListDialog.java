/*
 * Wraps a caller-supplied adapter in a closable list window with fixed WindowDefaults (200, 200,
 * false) and no settings button. Rows and click handling come entirely from the caller. The
 * adapter and the optional item-click listener are only stored until getView inflates the list
 * layout and hands both to its ListView. This class never sets a result itself.
 */
package com.selvalix.android.flapps.apps.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.WindowDefaults;
import com.valejo.floatwindows.free.R;

/**
 * Dialog that shows a list backed by the given adapter
 */
public class AdapterListDialog extends AbstractDialog {

    private BaseAdapter adapter = null;
    private AdapterView.OnItemClickListener itemClickListener = null;

    public AdapterListDialog(Context context, AppWindowBase parentWindow, BaseAdapter adapter) {
        super(context, parentWindow);
        this.adapter = adapter;
    }

    /**
     * Add "on item click"
     *
     * @param listener OnItemClickListener as usual
     */
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        // Read only inside getView, so a listener set after the view has been built does not reach
        // the list.
        this.itemClickListener = listener;
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.appd_list, null);

        ListView list = (ListView) v.findViewById(R.id.appd_list);
        list.setAdapter(adapter);
        // A null listener is passed through as is, which leaves the rows without click handling.
        list.setOnItemClickListener(itemClickListener);

        return v;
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
}
