package com.selvalix.android.flapps.apps.dialogs;

/**
 * The result type depends on the dialog: a String, a String[] or an entry key.
 */
public interface ResultListener {

    /**
     * Callback that gets called when the dialog has terminated
     *
     * @param result Some results. NULL = cancelled.
     */
    void onResult(Object result);
}
