/*
 * Reports device and app details as a JSON POST on a background thread, at most once per waiting
 * period. The next allowed time is a millisecond timestamp stored under pushNextRequest in the
 * file-backed "Cloud" preferences. Each outcome moves that time forward by a different number of
 * minutes. A successful reply may also store pushValid and pushSynchronized flags in the same
 * preferences.
 */
package com.selvalix.android.flapps.backup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.android.gms.iid.InstanceID;
import com.selvalix.android.flapps.common.Checksums;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class PushRegistrar {

    /**
     * The time check runs on the calling thread; with nothing stored, the default 0 lets the first
     * call send. Delays set afterwards are 15 minutes after a missing body or any exception, 360
     * after a false result, and 1440 after a true one.
     */
    public void sendPushRegistration(final Context context){

        long nextTime = getNextRequestTime(context);

        if(System.currentTimeMillis() >= nextTime) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        String requestBody = buildRequestJson(context);
                        if (requestBody == null) {
                            setNextRequestDelay(context, 15);
                            return;
                        }

                        URL url = new URL("https://services.vendor.example/push");
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        // Connect and read each time out after 15 seconds, which lands in the
                        // 15-minute retry.
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(15000);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);

                        OutputStream os = conn.getOutputStream();
                        IOUtils.write(requestBody.getBytes("UTF-8"), os);
                        os.flush();
                        os.close();

                        // An HTTP error status makes getInputStream throw, which also leads to the
                        // 15-minute path.
                        InputStream is = conn.getInputStream();
                        String response = IOUtils.toString(is, "UTF-8");
                        is.close();

                        conn.disconnect();

                        JSONObject o = new JSONObject(response);
                        // getBoolean throws if result is absent. If result is true and valid is
                        // present but synchronized is not, the 1440-minute delay is stored first,
                        // then the catch overwrites it with 15.
                        if (o.getBoolean("result")) {
                            setNextRequestDelay(context, 1440);

                            if(o.has("valid")) {
                                Context fileContext = context;
                                SharedPreferences prefs = FileSharedPreferences.getInstance(fileContext, "Cloud");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("pushValid", o.getBoolean("valid"));
                                // Both flags are written in one commit, so neither is stored
                                // without the other.
                                editor.putBoolean("pushSynchronized", o.getBoolean("synchronized"));
                                editor.commit();
                            }

                        } else {
                            setNextRequestDelay(context, 360);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        setNextRequestDelay(context, 15);
                    }
                }
            }).start();
        }
    }

    public boolean isCloudEnabled(Context context) {
        // The key is not a literal but the text StringDecoder produces from DeviceId.key; an
        // absent value counts as enabled.
        String prop = StringDecoder.decode(DeviceId.key);
        SharedPreferences p = FileSharedPreferences.getInstance(context, "Cloud");
        return p.getBoolean(prop, true);
    }

    /**
     * Returns null if anything throws, which the caller turns into a 15-minute retry. Android's
     * JSONObject removes a key that is put with null, so a missing token, version name or
     * installer leaves that field out.
     */
    private String buildRequestJson(Context context) {

        String result = null;

        try {
            DeviceId id = new DeviceId(context);

            Locale l = Locale.getDefault();
            String lang = l.getLanguage();
            String country = l.getCountry();

            // A default locale of en_US gives lang "en" and country "us".
            if (lang != null)
                lang = lang.toLowerCase();

            if (country != null)
                country = country.toLowerCase();

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int usedWidthPixels = metrics.widthPixels;
            int usedHeightPixels = metrics.heightPixels;
            float physicalWidthDpi = metrics.xdpi;
            float physicalHeightDpi = metrics.ydpi;

            String[] certInfo = getCertificateInfo(context);
            String pushId = getGcmToken(context);

            JSONObject o = new JSONObject();
            o.put("version", getVersionName(context));
            o.put("androidName", Build.VERSION.RELEASE);
            o.put("androidSdk", String.valueOf(Build.VERSION.SDK_INT));
            o.put("manufacturer", Build.MANUFACTURER);
            o.put("model", Build.MODEL);
            o.put("brand", Build.BRAND);
            o.put("product", Build.PRODUCT);
            o.put("device", Build.DEVICE);
            o.put("displayWidth", String.valueOf(usedWidthPixels));
            o.put("displayHeight", String.valueOf(usedHeightPixels));
            o.put("densityWidth", String.valueOf(physicalWidthDpi));
            o.put("densityHeight", String.valueOf(physicalHeightDpi));
            o.put("hardware", Build.HARDWARE);
            o.put("abis", getAbis());
            o.put("lang", lang);
            o.put("country", country);
            o.put("pushId", pushId);
            o.put("fullVersion", false);
            o.put("layoutType", context.getString(R.string.layoutType));
            o.put("origin", getInstallerPackage(context));
            o.put("deviceId", id.getDeviceId());
            o.put("hash", id.getHashedDeviceId());
            o.put("packageName", getPackageName(context));
            o.put("buildConfigFlavor", "gpFree");
            o.put("buildConfigVersion", "4.0.1");

            // Certificate fields are sent only when some signature parsed as X.509.
            if (certInfo != null) {
                o.put("certSubjectDN", certInfo[0]);
                o.put("certIssuerDN", certInfo[1]);
                o.put("certSerialNumber", certInfo[2]);
                o.put("certSignature", certInfo[3]);
            }

            result = o.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Blocking token request for the given sender id with scope "GCM"; it runs inside the
     * background thread of sendPushRegistration and returns null on any failure.
     */
    private String getGcmToken(Context context) {
        String pushId = null;
        try {
            InstanceID instanceID = InstanceID.getInstance(context);
            pushId = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pushId;
    }
    
    /**
     * Same format as DeviceInfo's ABI line; the lint suppression covers SUPPORTED_ABIS, which is
     * read only behind the API 21 check.
     */
    @SuppressLint("NewApi")
    private String getAbis() {

        StringBuilder abis = new StringBuilder();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_ABIS != null) {
                for (String abi : Build.SUPPORTED_ABIS) {
                    if (abis.length() > 0) abis.append(", ");
                    abis.append(abi);
                }
            }
        } else {
            if (Build.CPU_ABI != null) {
                abis.append(Build.CPU_ABI);
            }
            if (Build.CPU_ABI2 != null) {
                abis.append(", ");
                abis.append(Build.CPU_ABI2);
            }
        }

        return abis.toString();
    }

    /**
     * Null on failure, which drops the version key from the request.
     */
    private String getVersionName(Context context) {
        String result = null;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = pInfo.versionName;
        } catch (Exception e) {
        }

        return result;
    }

    private String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Returns subject DN, issuer DN, the serial number in decimal and Checksums.digest of the
     * certificate's signature bytes. These come from the first signature that parses as X.509; a
     * parse failure moves on to the next one. Null means none parsed or the package lookup failed.
     */
    private String[] getCertificateInfo(Context context) {

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature sgn : packageInfo.signatures) {
                byte[] holyShit = sgn.toByteArray();
                InputStream bais = new ByteArrayInputStream(holyShit);
                // Read in the certificate
                try {
                    CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                    X509Certificate cert = (X509Certificate) certFactory.generateCertificate(bais);
                    String subject = cert.getSubjectDN().toString();
                    String issuer = cert.getIssuerDN().toString();
                    String serialNumber = cert.getSerialNumber().toString();
                    byte[] publicKey = cert.getSignature();
                    String md5 = Checksums.digest(publicKey);

                    return new String[]{subject, issuer, serialNumber, md5};

                } catch (CertificateException e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null on failure, unlike DeviceInfo's version, which falls back to "---".
     */
    private String getInstallerPackage(Context context) {
        String res = null;
        try {
            res = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 0 when absent or unreadable, which allows a send right away.
     */
    private long getNextRequestTime(Context context) {
        long time = 0L;

        try {
            Context fileContext = context;
            SharedPreferences prefs = FileSharedPreferences.getInstance(fileContext, "Cloud");
            time = prefs.getLong("pushNextRequest", 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    private void setNextRequestDelay(Context context, int minutes) {
        try {
            Context fileContext = context;
            SharedPreferences prefs = FileSharedPreferences.getInstance(fileContext, "Cloud");
            SharedPreferences.Editor editor = prefs.edit();

            // 360 minutes gives now plus 21,600,000 ms. The product is int arithmetic, and 1440
            // minutes, 86,400,000 ms, still fits.
            long next = System.currentTimeMillis() + minutes*60*1000;
            editor.putLong("pushNextRequest", next);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
