/*
 * Supplies dropdown rows from the "browser" history store, capped at 200 entries, each row showing
 * the title over the URL. The adapter starts empty; its list is filled only by the filter, which
 * selects entries whose URL or title contains the typed text, ignoring case.
 */
package com.selvalix.android.flapps.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.selvalix.android.flapps.common.HistoryStore.HistoryEntry;
import com.valejo.floatwindows.free.R;

import java.util.ArrayList;

public class HistoryAdapter extends ArrayAdapter<HistoryStore.HistoryEntry> {
	
	private LayoutInflater inflater;
	private HistoryStore history = null;
	private Context context = null;
	
	public HistoryAdapter(Context applicationContext)
	{
		// The same two-line layout is used for super and for inflating rows in getView.
		super(applicationContext, R.layout.app_common_dropdown_2lines, new ArrayList<HistoryStore.HistoryEntry>());
		this.context = applicationContext;
		this.history = new HistoryStore(applicationContext, "browser", 200);
		inflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.app_common_dropdown_2lines, null);
		}
		
		HistoryEntry item = getItem(position);
		
		TextView t1 = (TextView) convertView.findViewById(R.id.text1);
		t1.setText(item.getTitle());

		TextView t2 = (TextView) convertView.findViewById(R.id.text2);
		t2.setText(item.getUrl());

		// Set tag
		convertView.setTag(item.getUrl());
		
		return convertView;
	}
	
	private Filter filter = new Filter() {
		
		// Picking a suggestion inserts its URL, because HistoryEntry.toString returns the URL.
		public CharSequence convertResultToString(Object resultValue) {
			return (asText(resultValue));
		}

		public String asText(Object resultValue) {
			HistoryEntry he = (HistoryEntry) resultValue;
			return he.toString();
		}

		protected Filter.FilterResults performFiltering(CharSequence sequence) {
			Filter.FilterResults results = new Filter.FilterResults();

			// A null sequence leaves results.values null, so publishResults shows every entry. For
			// example, "ma" matches the title "Maps Home".
			if (sequence != null) {
				ArrayList<HistoryEntry> out = new ArrayList<HistoryEntry>();
				for (HistoryEntry he : history.getEntries()) {
					if (he.getUrl().toLowerCase().contains(sequence.toString().toLowerCase())
							|| (he.getTitle() != null && he.getTitle().toLowerCase().contains(sequence.toString().toLowerCase()))) {
						out.add(he);
					}
				}
				results.values = out;
				results.count = out.size();
			}
			return results;
		}

		protected void publishResults(CharSequence sequence,
				Filter.FilterResults results) {

			// The list is cleared first so that it never mixes old and new results.
			clear();
			if (results != null && results.values != null) {
				addAll((ArrayList<HistoryStore.HistoryEntry>) results.values);
			} else {
				addAll(history.getEntries());
			}
			notifyDataSetChanged();
		}
	};

	@Override
	public Filter getFilter() {
		return filter;
	}
	
	/**
	 * Reloads history store from its file.
	 */
	public void reloadHistory() {
		// The new store takes effect on the next filtering. notifyDataSetChanged only redraws the
		// items already shown.
		this.history = new HistoryStore(context, "browser", 200);
		notifyDataSetChanged();
	}
	
}
