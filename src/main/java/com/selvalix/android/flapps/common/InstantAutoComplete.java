/*
 * Lets filtering run for text of any length, including none, and gives callers a way to force the
 * suggestion list open.
 */
package com.selvalix.android.flapps.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView whose suggestion list can be dropped down on demand, with the whole history
 * shown when the field is empty.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        // Any text, even none, filters, so an emptied field lists the whole history.
        return true;
    }

    /**
     * Filters by the current text (an empty text matches everything) and shows the dropdown.
     */
    public void showHistory() {
        // Without an adapter there is nothing to filter, so the call does nothing.
        if (getAdapter() != null) {
            performFiltering(getText(), 0);
            showDropDown();
        }
    }
}
