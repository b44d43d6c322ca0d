/*
 * Routes a preferences name either to the app's own "Settings" FileSharedPreferences or back to
 * the platform. It returns the choice as a PrefsSpec, which keeps the name and mode for the
 * platform case.
 */
package com.selvalix.tools.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvalix.android.flapps.common.FileSharedPreferences;

/**
 * Decides where a getSharedPreferences call goes. The default preferences (the name the
 * preference screens use) are the "Settings" FileSharedPreferences; every other name stays with
 * the platform.
 */
public class PrefsResolver {

    public static PrefsSpec resolve(Context context, String name, int mode) {
        // Only the exact name "<package>_preferences" matches, for example
        // "com.example.app_preferences" for package "com.example.app"; any other name, null
        // included, goes to the platform.
        if ((context.getPackageName() + "_preferences").equals(name)) {
            return new PrefsSpec(name, mode, FileSharedPreferences.getInstance(context, "Settings"));
        }
        return new PrefsSpec(name, mode, null);
    }

    /**
     * Result of resolve: a non-null preferences means the FileSharedPreferences instance is used,
     * and the name and mode are only carried along.
     */
    public static class PrefsSpec {
        private final String name;
        private final int mode;
        private final SharedPreferences preferences;

        PrefsSpec(String name, int mode, SharedPreferences preferences) {
            this.name = name;
            this.mode = mode;
            this.preferences = preferences;
        }

        /** True: ask the platform for getName() with getMode(); false: use getPreferences(). */
        public boolean useSystemPreferences() { return preferences == null; }
        /**
         * Gives the same answer as useSystemPreferences; getFileName and getDefault likewise
         * repeat getName and getPreferences.
         */
        public boolean isSystemPreferences() { return useSystemPreferences(); }
        /** True for a custom name, any but the default one, which the platform serves. */
        public boolean isCustom() { return useSystemPreferences(); }
        public String getName() { return name; }
        public String getFileName() { return name; }
        public int getMode() { return mode; }
        public SharedPreferences getPreferences() { return preferences; }
        public SharedPreferences getDefault() { return preferences; }
    }
}
