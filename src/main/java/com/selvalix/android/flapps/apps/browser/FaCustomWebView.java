/*
 * A WebView subclass whose three constructors pass straight to WebView, so it can be built in code
 * or inflated from layout XML. Only startActionMode behaves differently.
 */
package com.selvalix.android.flapps.apps.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.webkit.WebView;

import com.selvalix.android.flapps.apps.clipboard.LoggingActionMode;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.tools.log.FaLog;

/**
 * Web view that replaces the system action mode with its own one unless the settings ask for the normal one.
 */
public class FaCustomWebView extends WebView {

    public FaCustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FaCustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaCustomWebView(Context context) {
        super(context);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {

        // The setting is read from the AppSettings singleton on every call, so switching it
        // affects the next selection without recreating the view.
        if (AppSettings.getInstance().isWinsetNormalActionMode()) {
            return super.startActionMode(callback);
        } else {
            FaLog.info("ActionMode.startActionMode");
            // The LoggingActionMode gets this view and the caller's callback and is returned
            // directly. The platform's own mode is not started on this path.
            LoggingActionMode mode = new LoggingActionMode(this, callback);
            return mode;
        }
    }

}
