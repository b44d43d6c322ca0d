/*
 * Keeps the app service's notifications in step with what is wanted. add and remove edit a wanted
 * list keyed by notification id. sync then posts the newly wanted ones, dismisses the unwanted
 * ones, and makes sure one posted notification holds the foreground service. The factory methods
 * build the all-apps, actives (id 9998) and per-app notifications, each of which starts the
 * floating service with an APPID extra. start or update must run first, because they store the
 * service that sync and the actives helpers use.
 */
package com.selvalix.android.flapps;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.selvalix.android.flapps.apps.ActiveWindowsApp;
import com.valejo.floatwindows.free.R;

import java.util.Vector;

public class AppNotification {
    /**
     * This id is used for duplicate checks, for NotificationManager calls and for startForeground,
     * so two objects with the same id count as one notification.
     */
    private int notificationId = 0;
    private String ticker = null;
    private String title = null;
    private String text = null;
    private PendingIntent contentIntent = null;
    private Bitmap icon = null;
    /**
     * Set by show to true when the notification is posted through startForeground; this decides
     * how dismiss removes it.
     */
    private boolean ongoing = false;
    private boolean showQuickActions = false;

    /**
     * A per-app id is idBase plus the sort group, so group 3 gives 100003, which stays clear of
     * the fixed ids 9999 and 9998.
     */
    private static int idBase = 100000;
    private static boolean suppressed = false;
    private static boolean disabled = false;
    private static boolean keepAlive = false;
    private static Service service = null;
    /**
     * shownItems mirrors what is currently posted, wantedItems holds what add and remove ask for,
     * and sync reconciles the first with the second.
     */
    private static Vector<AppNotification> shownItems = new Vector<AppNotification>();
    private static Vector<AppNotification> wantedItems = new Vector<AppNotification>();

    private AppNotification() {

    }

    /**
     * An ongoing notification belongs to the foreground service, so stopForeground(true) removes
     * it and also ends the foreground state; any other notification is cancelled by its id.
     */
    private void dismiss(Service service) {
        if (ongoing) {
            service.stopForeground(true);
        } else {
            ((NotificationManager)service.getSystemService(Service.NOTIFICATION_SERVICE)).cancel(notificationId);
        }
    }

    /**
     * Both paths set no-clear flags so the user cannot swipe the notification away. The ongoing
     * path is posted through startForeground under notificationId.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void show(Service service, boolean ongoing) {
        this.ongoing = ongoing;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
        builder.setTicker(null);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setShowWhen(false);
        builder.setWhen(0L);
        builder.setSmallIcon(android.R.color.transparent);
        builder.setLargeIcon(icon);
        builder.setContentIntent(contentIntent);
        builder.setPriority(-2);

        // quick actions
        if (showQuickActions) {
            Intent quickActionsIntent = new Intent();
            quickActionsIntent.setComponent(new ComponentName(service.getPackageName(), "com.selvalix.android.flapps.activities.QLQuickActions"));
            quickActionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent quickActionsPi = PendingIntent.getActivity(service, 1, quickActionsIntent, 0);
            builder.addAction(
                    new NotificationCompat.Action(R.drawable.not_actions, service.getString(R.string.app_qa), quickActionsPi));

            Intent settingsIntent = new Intent();
            settingsIntent.setComponent(new ComponentName(service.getPackageName(), "com.selvalix.android.flapps.activities.ActivityMain"));
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent settingsPi = PendingIntent.getActivity(service, 0, settingsIntent, 0);
            builder.addAction(
                    new NotificationCompat.Action(R.drawable.not_settings, service.getString(R.string.menu_settings), settingsPi));
        }

        Notification notification = builder.build();
        notification.when = -9223372036854775807L;

        if (Build.VERSION.SDK_INT >= 11) {
            notification.tickerView = null;
        }

        if (ongoing) {
            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            service.startForeground(notificationId, notification);
        } else {
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            NotificationManager manager = (NotificationManager)service.getSystemService(Service.NOTIFICATION_SERVICE);
            manager.notify(notificationId, notification);
        }
    }

    /**
     * Uses the fixed id 9999 and request code 0. It is the only kind that carries quick actions,
     * and start and update add it while suppressed is true.
     */
    public static AppNotification forAllApps(Context context) {
        AppNotification b = new AppNotification();
        Intent settingsIntent = new Intent(context, FloatingService.class);
        settingsIntent.putExtra("APPID", "allapps");
        b.contentIntent = PendingIntent.getService(context, 0, settingsIntent, 0);

        b.ticker = context.getString(R.string.main_notify_ticker);
        b.title = context.getString(R.string.fa_name);
        b.text = context.getString(R.string.main_notify_hint1);
        b.showQuickActions = true;
        b.icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ai_main);
        b.notificationId = 9999;

        return b;
    }

    public static AppNotification forActives(Context context) {
        AppNotification b = new AppNotification();
        Intent settingsIntent = new Intent(context, FloatingService.class);
        settingsIntent.putExtra("APPID", "actives");
        // Request code 1 keeps this PendingIntent apart from the all-apps one. The two intents
        // differ only in their extra, and PendingIntent matching ignores extras.
        b.contentIntent = PendingIntent.getService(context, 1, settingsIntent, 0);

        b.ticker = context.getString(R.string.main_notify_ticker);
        b.title = context.getString(R.string.fa_name);
        b.text = context.getString(R.string.main_notify_hint2);
        b.icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_actives);
        b.notificationId = 9998;

        return b;
    }

    /**
     * The id and the request code both come from the sort group; for example, group 3 gives id
     * 100003 and request code 13. Apps that share a group therefore share one slot, and add treats
     * the second one as already present.
     */
    public static AppNotification forApp(FloatingService service, AppItem app) {
        if (app == null || app.getAppId() == null) {
            return null;
        }

        AppNotification b = new AppNotification();
        Intent settingsIntent = new Intent(service, FloatingService.class);
        settingsIntent.putExtra("APPID", app.getAppId());
        b.contentIntent = PendingIntent.getService(service, app.getSortGroup() + 10, settingsIntent, 0);

        b.ticker = service.getString(R.string.main_notify_ticker);
        b.title = app.getName();
        b.text = service.getString(R.string.main_notify_hint3, app.getName().toLowerCase());
        b.icon = drawableToBitmap(service, app.getIcon());
        b.notificationId = idBase + app.getSortGroup();

        return b;
    }

    /**
     * A BitmapDrawable hands back its own bitmap, and any other drawable is drawn onto a new
     * ARGB_8888 bitmap at its intrinsic size. Any exception, such as createBitmap rejecting the -1
     * size that a ColorDrawable reports, makes it draw the main app icon instead.
     */
    public static Bitmap drawableToBitmap (Context context, Drawable drawable) {
        Bitmap bitmap;

        try {
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        } catch (Exception e) {
            drawable = context.getResources().getDrawable(R.drawable.ai_main);
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

        }
        return bitmap;
    }

    public static void setSuppressed(boolean suppressed) {
        disabled = !suppressed;
    }

    /**
     * Stores the flag and the service, then adds the all-apps notification only when suppressed is
     * true.
     */
    public static void start(Service service, boolean suppressed) {
        if (!disabled) {
            AppNotification.suppressed = suppressed;
            AppNotification.service = service;

            if (AppNotification.suppressed)
                AppNotification.add(AppNotification.forAllApps(service));
        }
    }

    /**
     * Like start, but it also withdraws the all-apps notification when suppressed is false. While
     * windows are open it hides and then shows the actives notification, so that notification is
     * kept only if showActives still allows it.
     */
    public static void update(Service service, boolean suppressed) {
        if (!disabled) {
            AppNotification.suppressed = suppressed;
            AppNotification.service = service;

            if (AppNotification.suppressed)
                AppNotification.add(AppNotification.forAllApps(service));
            else
                remove(forAllApps(service));

            if (disabled) {
                hideActives();
            } else if (ActiveWindowsApp.getWindowCount() != 0) {
                hideActives();
                showActives();
            }
        }
    }

    public static void showActives() {
        if (!disabled) {
            // The actives notification is added only when nothing else is wanted or keepAlive is
            // set. The single | evaluates both sides, with the same result as ||.
            if (wantedItems.size() == 0 | keepAlive) {
                add(forActives(service));
            }
        }
    }

    /**
     * A fresh descriptor is built only so that remove can match id 9998.
     */
    public static void hideActives() {
        AppNotification.remove(AppNotification.forActives(service));
    }

    /**
     * Ignores null and any id that is already wanted. Adding anything other than the actives
     * notification while windows are open, without keepAlive, withdraws the actives one first.
     * sync then posts the change.
     */
    public static void add(AppNotification app) {
        if (app == null) return;

        boolean itemExists = false;
        for (AppNotification i : wantedItems) {
            itemExists = i.notificationId == app.notificationId || itemExists;
        }
        if (!itemExists) {
            wantedItems.add(app);
            if (app.notificationId != 9998) {
                if (ActiveWindowsApp.getWindowCount() != 0 && !keepAlive) {
                    hideActives();
                }
            }
            sync();
        }
    }

    /**
     * Works on copies because remove and sync change both lists while they run. The final clears
     * empty the lists even of entries that remove did not find in wantedItems.
     */
    public static void clearAll() {
        Vector<AppNotification> iv = new Vector<AppNotification>(shownItems);
        for (AppNotification i : iv) {
            remove(i);
        }
        iv = new Vector<AppNotification>(wantedItems);
        for (AppNotification i : iv) {
            remove(i);
        }
        shownItems.clear();
        wantedItems.clear();
    }

    /**
     * Drops the wanted entry with the same id. If that was not the actives notification and
     * windows are open, showActives may bring the actives one back once nothing else remains. An
     * unknown id changes nothing and does not call sync.
     */
    public static void remove(AppNotification app) {
        if (app == null) return;

        AppNotification removeIt = null;

        for (AppNotification i : wantedItems) {
            if (i.notificationId == app.notificationId) {
                removeIt = i;
            }
        }
        if (removeIt != null) {
            wantedItems.remove(removeIt);
            if (app.notificationId != 9998) {
                if (ActiveWindowsApp.getWindowCount() != 0 && !keepAlive) {
                    showActives();
                }
            }
            sync();
        }
    }


    private static void sync() {
        // add new notifs
        for (AppNotification ai : wantedItems) {
            boolean itemExists = false;
            for (AppNotification i : shownItems) {
                itemExists = i.notificationId == ai.notificationId || itemExists;
            }

            if (!itemExists) {
                shownItems.add(ai);
                // Each new notification is posted as a plain one here; the last step promotes one
                // of them to the foreground.
                ai.show(service, false);
            }
        }

        // remove old notifs
        Vector<AppNotification> removeThem = new Vector<AppNotification>();
        // Entries are collected first and removed afterwards, because removing from shownItems
        // while iterating over it would throw ConcurrentModificationException.
        for (AppNotification ai : shownItems) {
            boolean itemExists = false;
            for (AppNotification i : wantedItems) {
                itemExists = ai.notificationId == i.notificationId || itemExists;
            }
            if (!itemExists) {
                removeThem.add(ai);
            }
        }
        for (AppNotification ai : removeThem) {
            shownItems.remove(ai);
            ai.dismiss(service);
        }

        // make sure one shown notification holds the foreground service
        if (shownItems.size() > 0) {
            boolean hasShown = false;
            for (AppNotification ai : shownItems) {
                if (ai.ongoing) {
                    hasShown = true;
                }
            }
            if (!hasShown) {
                // The first shown entry is cancelled as a plain notification and posted again
                // through startForeground under the same id. For example, when the foreground
                // entry is removed, the next remaining entry takes over, so the service stays in
                // the foreground while any notification is shown.
                AppNotification toShow = shownItems.firstElement();

                toShow.dismiss(service);
                toShow.show(service, true);
            }
        }

    }
}
