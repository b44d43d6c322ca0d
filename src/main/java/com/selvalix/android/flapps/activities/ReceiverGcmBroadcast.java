/*
 * Turns push-message broadcasts into a saved in-app dialog and a system notification. onReceive
 * drops a message whose id equals the last one stored in the "Cloud" preferences, then stores the
 * new id and the dialog fields. A background thread holding a partial wake lock downloads the
 * optional image into the external cache, after isInsideDir checks the target path, and posts a
 * notification that opens ActivityMain. Failures are caught and printed rather than thrown.
 */
package com.selvalix.android.flapps.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("NewApi")
public class ReceiverGcmBroadcast extends BroadcastReceiver {

    public void onReceive(final Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {

                // A message without an id is ignored entirely: nothing is stored or shown.
                final String id = extras.getString("id");

                if (id != null) {

                    SharedPreferences prefs = FileSharedPreferences.getInstance(context, "Cloud");
                    String lastPushId = prefs.getString("pushLastId", "");
                    // Only the most recent id is kept, so a repeat is caught only when it follows
                    // directly. An older id arriving again is processed again.
                    if (lastPushId.equals(id)) {
                        // duplicated
                        return;
                    }

                    // set last id
                    SharedPreferences.Editor ed = prefs.edit();
                    // The id is stored before the title check, so a message missing its title or
                    // subtitle still becomes the last id.
                    ed.putString("pushLastId", id);
                    ed.commit();

                    final String title = extras.getString("title");
                    final String subtitle = extras.getString("subtitle");
                    String tmpSubtitleLong = extras.getString("subtitle_long");
                    final String url = extras.getString("url");
                    final String urlButton = extras.getString("url_button");
                    final String imageUrl = extras.getString("url_image");

                    if (title != null && subtitle != null) {

                        // subtitle_long falls back to subtitle when absent.
                        final String subtitleLong;
                        if (tmpSubtitleLong != null) {
                            subtitleLong = tmpSubtitleLong;
                        } else {
                            subtitleLong = subtitle;
                        }

                        // show it in main app
                        ed = prefs.edit();
                        ed.putBoolean("pushDialogShow", true);
                        ed.putString("pushDialogId", id);
                        ed.putString("pushDialogTitle", title);
                        ed.putString("pushDialogSubtitle", subtitle);
                        ed.putString("pushDialogSubtitleLong", subtitleLong);
                        ed.putString("pushDialogUrl", url == null ? "-" : url);
                        ed.putString("pushDialogButton", urlButton == null ? "-" : urlButton);
                        ed.commit();

                        // Downloading and notifying run on a new thread, because network access on
                        // the main thread throws NetworkOnMainThreadException.
                        new Thread(new Runnable() {
                            public void run() {

                                PowerManager.WakeLock wl = null;
                                try {
                                    File file = null;

                                    // Looper.prepare may be called only once per thread; each
                                    // message gets a fresh thread, so it never repeats.
                                    Looper.prepare();
                                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                                    // The partial wake lock keeps the CPU running through the
                                    // download. The finally block releases it on every path.
                                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                            "MyWakelockTag");
                                    wl.acquire();

                                    boolean downloaded = true;
                                    File cacheDir = context.getExternalCacheDir();
                                    // The name comes from the pushed id: for id "42" the file is
                                    // "42_lg.png" in the external cache.
                                    file = new File(cacheDir, id + "_lg.png");
                                    if (imageUrl != null) {
                                        // The && short-circuits, so nothing is fetched when the
                                        // path fails the check. downloaded then turns false and no
                                        // notification is posted. Without an image URL, downloaded
                                        // stays true.
                                        boolean download = isInsideDir(cacheDir, file) && downloadFile(imageUrl, file);
                                        downloaded &= download;
                                    }

                                    if (downloaded) {
                                        android.app.Notification.Builder b = new android.app.Notification.Builder(context);
                                        b.setSmallIcon(R.drawable.ai_main_bw);
                                        // With no image URL the app icon is the large icon;
                                        // otherwise the downloaded file is decoded.
                                        if (imageUrl == null) {
                                            b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                                    R.drawable.ai_main));
                                        } else {
                                            b.setLargeIcon(BitmapFactory.decodeFile(file.getAbsolutePath()));
                                        }

                                        b.setContentText(subtitle);
                                        b.setContentTitle(title);
                                        b.setAutoCancel(true);

                                        // Milliseconds divided by 1000 give whole seconds, e.g.
                                        // 1700000000123 becomes 1700000000, which fits an int. The
                                        // value is both the notification id and the PendingIntent
                                        // request code.
                                        int notificationId = (int) (System.currentTimeMillis() / 1000);
                                        SharedPreferences prefs = FileSharedPreferences.getInstance(context, "Cloud");
                                        SharedPreferences.Editor ed = prefs.edit();
                                        // Each posted id is recorded under its own key,
                                        // pushHideId_ followed by the id.
                                        ed.putInt("pushHideId_" + notificationId, notificationId);
                                        ed.commit();

                                        Intent intent = new Intent(context, ActivityMain.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        // Distinct request codes give each notification its own
                                        // PendingIntent. A repeated code reuses the existing one,
                                        // updated in place.
                                        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        b.setContentIntent(pendingIntent);

                                        // build() exists from Jelly Bean onward; older releases
                                        // use getNotification().
                                        android.app.Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? b.build() : b.getNotification();
                                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        nm.notify(notificationId, notification);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } catch (Error er) {
                                    er.printStackTrace();
                                } finally {
                                    try {
                                        if (wl != null) {
                                            wl.release();
                                        }
                                    } catch (Exception ex2) {
                                    }
                                }
                            }
                        }).start();

                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        }
    }

    /**
     * Returns true only when the file's canonical path starts with the directory's canonical path
     * plus a separator. Canonical paths resolve ".." and symlinks, so "cache/../x_lg.png" fails.
     * The added separator stops "/cache2/f" from matching "/cache". A null dir becomes the current
     * directory, and an IOException returns false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = (dir == null ? new File("") : dir).getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Streams the response body into destination in 4096-byte chunks and returns true. Any
     * exception returns false: a non-HTTP URL failing the cast, a failed connect, or
     * getInputStream throwing on an HTTP error status.
     */
    private boolean downloadFile(String sourceurl, File destination) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(sourceurl).openConnection();
            c.connect();

            InputStream is = c.getInputStream();

            FileOutputStream fos = new FileOutputStream(destination);

            int b;
            byte[] buffer = new byte[4096];
            while ((b = is.read(buffer)) != -1) {
                fos.write(buffer, 0, b);
            }

            is.close();
            fos.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
