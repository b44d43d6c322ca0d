/*
 * Holds the built-in app entries in two static caches, core and extra, which are filled together
 * on the first call. Each call returns a new Vector that callers may sort or extend without
 * touching the cache, although the AppItem objects inside are shared between calls. findBuiltInApp
 * searches the combined list by id.
 */
package com.selvalix.android.flapps;

import android.content.Context;
import android.os.Build;

import com.selvalix.android.flapps.apps.appdescriptors.ActionsDescriptor;
import com.selvalix.android.flapps.apps.appdescriptors.ActivesApp;
import com.selvalix.android.flapps.apps.appdescriptors.AllAppsApp;
import com.selvalix.android.flapps.apps.appdescriptors.BarcodeDescriptor;
import com.selvalix.android.flapps.apps.appdescriptors.BookmarksApp;
import com.selvalix.android.flapps.apps.appdescriptors.BrowserDescriptor;
import com.selvalix.android.flapps.apps.appdescriptors.CalculatorApp;
import com.selvalix.android.flapps.apps.appdescriptors.CameraDescriptor;
import com.selvalix.android.flapps.apps.appdescriptors.ClockDescriptor;
import com.selvalix.android.flapps.apps.appdescriptors.CompassDescriptor;
import com.selvalix.android.flapps.apps.appdescriptors.CountdownApp;
import com.selvalix.android.flapps.apps.appdescriptors.DiceCoinDescriptor;
import com.selvalix.android.flapps.apps.appdescriptors.DialerApp;
import com.selvalix.android.flapps.apps.appdescriptors.FacebookApp;
import com.selvalix.android.flapps.apps.appdescriptors.FileBrowserApp;
import com.selvalix.android.flapps.apps.appdescriptors.FlashlightApp;
import com.selvalix.android.flapps.apps.appdescriptors.Game2048Descriptor;
import com.selvalix.android.flapps.apps.appdescriptors.GameColorsDescriptor;
import com.selvalix.android.flapps.apps.appdescriptors.GoogleApp;
import com.selvalix.android.flapps.apps.appdescriptors.GooglePlusApp;
import com.selvalix.android.flapps.apps.appdescriptors.ImageSelectorApp;
import com.selvalix.android.flapps.apps.appdescriptors.LauncherApp;
import com.selvalix.android.flapps.apps.appdescriptors.MusicPlayerDescriptor;
import com.selvalix.android.flapps.apps.appdescriptors.NotesApp;
import com.selvalix.android.flapps.apps.appdescriptors.PaintDescriptor;
import com.selvalix.android.flapps.apps.appdescriptors.QuickNoteApp;
import com.selvalix.android.flapps.apps.appdescriptors.RecorderDescriptor;
import com.selvalix.android.flapps.apps.appdescriptors.StopwatchApp;
import com.selvalix.android.flapps.apps.appdescriptors.SystemInfoApp;
import com.selvalix.android.flapps.apps.appdescriptors.TranslateApp;
import com.selvalix.android.flapps.apps.appdescriptors.TwitterApp;
import com.selvalix.android.flapps.apps.appdescriptors.VideoSelectorApp;
import com.selvalix.android.flapps.apps.appdescriptors.WikipediaApp;
import com.selvalix.android.flapps.apps.appdescriptors.YoutubeDescriptor;
import com.valejo.floatwindows.free.R;

import java.util.Vector;

public final class BuiltInApps {
    /**
     * Both caches stay null until the first getBuiltInApps call and are filled in the same branch,
     * so a non-null coreApps means extraApps is filled as well.
     */
    private static Vector<AppItem> coreApps = null;
    private static Vector<AppItem> extraApps = null;

    /**
     * includeExtras only decides what is copied into the result. The first call builds both lists
     * whatever its value.
     */
    public static final Vector<AppItem> getBuiltInApps(Context context, boolean includeExtras) {
        Vector<AppItem> result = null;

        // This path copies references, so the result holds the core entries in insertion order,
        // followed by the extras when they are requested.
        if (coreApps != null) {
            result = new Vector<AppItem>();
            result.addAll(coreApps);
            if (includeExtras) result.addAll(extraApps);
        } else {
            // Entries are built with the context of the first call and kept in the static fields,
            // so contexts passed on later calls never reach them.
            coreApps = new Vector<AppItem>();
            extraApps = new Vector<AppItem>();

            // core apps
            coreApps.add(new BrowserDescriptor(context));
            // This insertion order is the order that AppList keeps within a sort group, because
            // its stable sort leaves entries of the same group where they are.
            coreApps.add(new DialerApp(context));
            coreApps.add(new CalculatorApp(context));
            coreApps.add(new CountdownApp(context));
            coreApps.add(new StopwatchApp(context));
            coreApps.add(new LauncherApp(context));
            coreApps.add(new GoogleApp(context));
            coreApps.add(new FlashlightApp(context));
            coreApps.add(new FacebookApp(context));
            coreApps.add(new TwitterApp(context));
            coreApps.add(new WikipediaApp(context));
            coreApps.add(new TranslateApp(context));
            coreApps.add(new VideoSelectorApp(context));
            coreApps.add(new ImageSelectorApp(context));
            coreApps.add(new FileBrowserApp(context));
            coreApps.add(new ActivesApp(context));
            coreApps.add(new GooglePlusApp(context));
            coreApps.add(new QuickNoteApp(context));
            coreApps.add(new NotesApp(context));
            coreApps.add(new BookmarksApp(context));
            coreApps.add(new AllAppsApp(context));
            coreApps.add(new SystemInfoApp(context));
            coreApps.add(new MusicPlayerDescriptor(context));
            coreApps.add(new YoutubeDescriptor(context));
            coreApps.add(new PaintDescriptor(context));
            coreApps.add(new ClockDescriptor(context));
            coreApps.add(new CompassDescriptor(context));
            coreApps.add(new GameColorsDescriptor(context));
            coreApps.add(new Game2048Descriptor(context));
            coreApps.add(new ActionsDescriptor(context));
            coreApps.add(new RecorderDescriptor(context));
            coreApps.add(new CameraDescriptor(context));
            coreApps.add(new BarcodeDescriptor(context));
            coreApps.add(new DiceCoinDescriptor(context));

            // extra apps
            extraApps.add(new FakeHeader(context, context.getString(R.string.app_contactlist), R.drawable.ico_findcontact, 0));
            extraApps.add(new FakeHeader(context, context.getString(R.string.app_map), R.drawable.ico_map, 0));
            // This extra is given two more strings, from the claim_new and claim_text_docs
            // resources, in addition to its name, icon and 0.
            extraApps.add(new FakeHeader(context, context.getString(R.string.app_docsviewer), R.drawable.ico_docs, 0, context.getString(R.string.claim_new), context.getString(R.string.claim_text_docs)));
            // The task killer entry is added only below API 21, so the cached extras hold four or
            // five entries depending on the device.
            if (Build.VERSION.SDK_INT < 21) {
                extraApps.add(new FakeHeader(context, context.getString(R.string.app_taskkiller), R.drawable.ico_task, 0));
            }
            extraApps.add(new FakeHeader(context, context.getString(R.string.app_wifimanager), R.drawable.ico_wifiman, 0));

            // The same copy step as the cached branch, so the first call returns a result of the
            // same shape as later calls.
            result = new Vector<AppItem>();
            result.addAll(coreApps);
            if (includeExtras) result.addAll(extraApps);
        }

        return result;
    }

    /**
     * Searches core and then extra entries in list order and returns the first entry whose id
     * equals appId, or null. A call also fills the caches if they are still empty.
     */
    public static final AppItem findBuiltInApp(Context context, String appId) {
        for (AppItem a : getBuiltInApps(context, true)) {
            if (a.getAppId().equals(appId)) return a;
        }
        return null;
    }
}
