/*
 * Widget host whose every created view is an InterceptingHostView, so views it creates can be cast
 * to that type and given configure settings.
 */
package com.selvalix.android.flapps.activities.widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

public class WidgetHost extends AppWidgetHost {

    public WidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        InterceptingHostView ret = new InterceptingHostView(context);
        return ret;

    }

}
