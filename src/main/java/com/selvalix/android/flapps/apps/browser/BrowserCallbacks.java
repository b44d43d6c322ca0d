/*
 * Receives browser events (holder ready with its history adapter, dismissal and page messages) and
 * answers for each URL whether to handle it.
 */
package com.selvalix.android.flapps.apps.browser;

import android.content.Context;

import com.selvalix.android.flapps.common.HistoryAdapter;

public interface BrowserCallbacks {

    void onHolderReady(HistoryAdapter adapter);
    void onDismiss();
    boolean shouldHandle(Context context, String url);
    void onPageMessage(String message, String url);

}
