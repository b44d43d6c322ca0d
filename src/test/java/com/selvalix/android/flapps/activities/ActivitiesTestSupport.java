package com.selvalix.android.flapps.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.FileSharedPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Shared steps of the issue-5 tests. */
final class ActivitiesTestSupport {

    private ActivitiesTestSupport() {
    }

    /** Drops the process-wide caches a previous test left (settings singleton, preference files). */
    static void resetState() throws Exception {
        Field f = AppSettings.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        FileSharedPreferences.clearInstances();
    }

    static FileSharedPreferences prefs(String name) {
        return FileSharedPreferences.getInstance(RuntimeEnvironment.getApplication(), name);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent sent to FloatingService, or null. */
    static Intent nextService() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (i != null) assertEquals(FloatingService.class.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The last intent sent to FloatingService so far (earlier ones dropped), or null. */
    static Intent lastService() {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (FloatingService.class.getName().equals(i.getComponent().getClassName())) last = i;
        }
        return last;
    }

    static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** All text shown by the view tree, one line per TextView. */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static String text(Dialog d) {
        return text(d.getWindow().getDecorView());
    }
}
