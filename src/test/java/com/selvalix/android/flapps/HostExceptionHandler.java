/*
 * Installs, when a test run starts, a default uncaught-exception handler that only prints the
 * stack trace, so an exception passed on to it is reported without ending the test JVM.
 */
package com.selvalix.android.flapps;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The host's default handler for uncaught exceptions, which Android always installs and a plain JVM
 * lacks. ACRA hands a crash on to it after reporting, and ends the process itself when there is none.
 */
public class HostExceptionHandler extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
    }
}
