/*
 * Sets up process-wide behaviour at app start. Crash reporting is initialised in
 * attachBaseContext, before onCreate runs. onCreate then preloads classes, relaxes StrictMode and
 * the finalizer timeout, initialises display settings and starts Facebook SDK work. Every
 * shared-preferences lookup made on this application object goes through PrefsResolver.
 */
package com.selvalix.android.flapps.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

import com.facebook.FacebookSdk;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.tools.prefs.PrefsResolver;
import com.selvalix.tools.hockeyapp.HockeySenderFactory;
import com.valejo.floatwindows.free.R;

import java.lang.reflect.Method;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA shows a toast on a crash, sends the report through HockeySenderFactory, and also passes the
 * crash on to the platform's default handling.
 */
@ReportsCrashes(mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text, reportSenderFactoryClasses = {HockeySenderFactory.class}, alsoReportToAndroidFramework = true)
public class ApplicationFloatingApps extends android.support.multidex.MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Loading these classes here runs their static initialisers on the main thread at
            // startup; any failure, including a missing class, is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {}

        try {
            Class.forName("com.selvalix.android.flapps.apps.App24_Note");
        } catch (Throwable ignore) {}

        try {
            Class.forName("com.selvalix.android.flapps.apps.App25_Notes");
        } catch (Throwable ignore) {}

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            // Multiplies the finalizer watchdog limit in the runtime's Daemons class by ten, so 10
            // s would become 100 s; Error is caught as well, so a missing class or field or any
            // other reflection failure does not stop startup.
            Class<?> clazz = Class.forName("java.lang.Daemons");
            java.lang.reflect.Field field = clazz.getDeclaredField("MAX_FINALIZE_NANOS");
            field.setAccessible(true);
            Long originalTimeout = (Long) field.get(null);
            field.set(null, 10 * originalTimeout);
        } catch(Exception | Error e) {
            e.printStackTrace();
        }
        AppSettings.initDisplay(this);

        try {
            FacebookSdk.sdkInitialize(this.getApplicationContext());
            com.facebook.applinks.AppLinkData.fetchDeferredAppLinkData(this, new com.facebook.applinks.AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(com.facebook.applinks.AppLinkData ignored) {

                }
            });
        } catch (Exception ignore) {
        }

        // activateApp runs on its own thread so startup does not wait for it; any Throwable it
        // raises is dropped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    com.facebook.appevents.AppEventsLogger.activateApp(ApplicationFloatingApps.this);
                } catch (Throwable ignore) {}
            }
        }).start();

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            // Initialised right after the base context is attached, so crashes during onCreate and
            // later are reported; a failure to initialise is ignored.
            ACRA.init(this);
        } catch (Exception ignore) {
        } catch (Error ignore) {
        }
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // The resolver either redirects to the platform preferences or supplies its own instance
        PrefsResolver.PrefsSpec spec = PrefsResolver.resolve(this, name, mode);
        if (spec.useSystemPreferences()) {
            return super.getSharedPreferences(spec.getName(), spec.getMode());
        } else {
            return spec.getPreferences();
        }
    }


}
