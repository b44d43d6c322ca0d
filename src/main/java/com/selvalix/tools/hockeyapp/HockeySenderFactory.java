/*
 * Gives ACRA its report sender through this factory, which ignores the context and configuration
 * and returns a new HockeyAppCrashSender on every call.
 */
package com.selvalix.tools.hockeyapp;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

/**
 * Hands ACRA the crash sender.
 */
public class HockeySenderFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return new HockeyAppCrashSender();
    }
}
