/*
 * Sends ACRA crash reports to a remote crash-collection endpoint as an HTTP form post. send first
 * turns the report into a plain-text block through buildReportText. It then takes the installation
 * id and user email from the report as user id and contact, and adds device debug text as the
 * description. All four fields are posted UTF-8 form-encoded, and exceptions thrown while posting
 * are printed rather than rethrown.
 */
package com.selvalix.tools.hockeyapp;

import android.content.Context;
import android.os.Build;

import com.selvalix.android.flapps.backup.DeviceInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.model.Element;
import org.acra.sender.ReportSender;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HockeyAppCrashSender implements ReportSender {

    private static String apiBaseUrl = "https://rink.hockeyapp.net/api/2/apps/";
    private static String crashesPath = "/crashes";

    public HockeyAppCrashSender() {

    }

    @Override
    public void send(Context context, CrashReportData report) {
        String reportContent = this.buildReportText(report);
        String url = apiBaseUrl+"YOUR_HOCKEYAPP_APP_ID"+crashesPath;
        try {
            Element installationId = report.get(ReportField.INSTALLATION_ID);
            Element userEmail = report.get(ReportField.USER_EMAIL);
            String userId = "";
            String contact = "";
            // An absent field leaves userId or contact as an empty string rather than the text
            // null, so the form carries all four keys either way.
            if (installationId != null) {
                userId = String.valueOf(installationId.value());
            }
            if (userEmail != null) {
                contact = String.valueOf(userEmail.value());
            }
            // optional debug info sent as the crash description
            String log = "";
            // Debug info is best effort: any exception while building it is ignored and the
            // description goes out empty, so the crash is still posted.
            try {
                log = DeviceInfo.buildDebugInfo(context, true);
            } catch (Exception ex) {

            }
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            List nameValuePairs = new ArrayList();
            nameValuePairs.add(new BasicNameValuePair("raw", reportContent));
            nameValuePairs.add(new BasicNameValuePair("userID", userId));
            nameValuePairs.add(new BasicNameValuePair("contact", contact));
            nameValuePairs.add(new BasicNameValuePair("description", log));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            // The response is neither read nor checked; only exceptions thrown by execute reach
            // the catch below.
            httpClient.execute(httpPost);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds header lines for package, version code, Android version, manufacturer, model and
     * date, then a blank line and the stack trace. Report fields pass through String.valueOf, so
     * an absent field prints as null.
     */
    private String buildReportText(CrashReportData report) {
        String result = "";
        Date date = new Date();
        result += "Package: " + String.valueOf(report.get(ReportField.PACKAGE_NAME)) + "\n";
        result += "Version: " + String.valueOf(report.get(ReportField.APP_VERSION_CODE)) + "\n";
        result += "Android: " + String.valueOf(report.get(ReportField.ANDROID_VERSION)) + "\n";
        // Manufacturer comes from Build on the device running this code, not from the report data.
        result += "Manufacturer: " + String.valueOf(Build.MANUFACTURER) + "\n";
        result += "Model: " + String.valueOf(report.get(ReportField.PHONE_MODEL)) + "\n";
        // The date is taken when this text is built, not from any field of the report.
        result += "Date: " + date + "\n";
        result += "\n";
        result += String.valueOf(report.get(ReportField.STACK_TRACE));
        return result;
    }

}
