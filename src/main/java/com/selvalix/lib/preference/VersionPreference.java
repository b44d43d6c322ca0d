/*
 * Sets up the stock DialogPreference in its constructor so that nothing is saved and the dialog
 * has only its positive button.
 */
package com.selvalix.lib.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Shows the version as its summary; a tap opens a dialog with the message the screen sets
 * (debug info) and an OK button. Stores nothing.
 */
public class VersionPreference extends DialogPreference {

    public VersionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
        // A null text removes the negative button, leaving OK as the only button.
        setNegativeButtonText(null);
    }
}
