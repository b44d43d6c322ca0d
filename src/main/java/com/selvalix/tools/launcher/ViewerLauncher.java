/*
 * Turns an incoming "open with" or share intent into a FloatingService start that carries the
 * target app id and the file or stream to open.
 */
package com.selvalix.tools.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.selvalix.android.flapps.FloatingService;

/**
 * Opens a file or stream handed over by another app ("open with") in a floating viewer.
 */
public class ViewerLauncher {

    /**
     * Starts FloatingService with APPID appId and, as APPDATA, the path of a file:// Uri or the
     * whole Uri otherwise. An intent without data (or EXTRA_STREAM) starts nothing.
     */
    public static void launch(Activity activity, Intent incoming, String appId) {
        Uri uri = incoming == null ? null : incoming.getData();
        if (uri == null && incoming != null) {
            // Share intents carry their content in EXTRA_STREAM instead of as the intent's data.
            uri = incoming.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (uri == null) {
            return;
        }

        Intent i = new Intent(activity, FloatingService.class);
        i.putExtra("APPID", appId);
        i.putExtra("APPDATA", "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
        activity.startService(i);
    }
}
