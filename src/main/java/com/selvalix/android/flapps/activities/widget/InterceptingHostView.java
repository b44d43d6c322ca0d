/*
 * Hosts an app widget and, once configured with a BrowserWidgetApp, closes that window shortly
 * after any touch on the widget ends. onInterceptTouchEvent only observes: it always returns
 * false, so the widget still receives every touch, and the close is posted 100 ms later through
 * the window's view. Until configure is called with enabled set to true, the view behaves like a
 * plain AppWidgetHostView.
 */
package com.selvalix.android.flapps.activities.widget;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.selvalix.android.flapps.apps.BrowserWidgetApp;

/**
 * Special widget host which intercepts the touch events and closes the window when touched.
 */
public class InterceptingHostView extends AppWidgetHostView {

    /**
     * Both fields are set only through configure; window is read only while interceptEnabled is
     * true.
     */
    private boolean interceptEnabled = false;
    private BrowserWidgetApp window = null;

    public InterceptingHostView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (interceptEnabled) {
            int action = MotionEventCompat.getActionMasked(event);
            switch (action){
                case MotionEvent.ACTION_UP:
                    try {
                        // The close is posted with a delay so the widget finishes handling the
                        // same tap first; a null window or missing view throws here and is
                        // silently ignored.
                        window.getWindow().getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    window.closeWindow();
                                } catch (Exception ignored) {}
                            }
                        }, 100);
                    } catch (Exception ignored) {}
                    break;
            }
        }
        // Never claims the gesture, so child views always get the events.
        return false;
    }

    /**
     * Configures widget intercept.
     * @param enabled enable/disable
     * @param app window instance
     */
    public void configure(boolean enabled, BrowserWidgetApp app) {
        // Enabling with a null app is accepted; the later touch then fails inside the ignored try
        // blocks and nothing closes.
        this.interceptEnabled = enabled;
        this.window = app;
    }
}
