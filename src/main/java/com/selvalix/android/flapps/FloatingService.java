/*
 * Runs as the Android service that owns all floating UI: the floating menu, the quick-launch
 * launcher, app notifications and the windows opened for apps. Intents arrive in onStartCommand
 * and are routed by their APPID extra through handleCommand. That method either runs a fixed
 * command or falls back to launchApp, which checks overlay and runtime permissions before opening
 * or restoring a window. A bound Messenger lets a client push a new AppSettings object and,
 * optionally, a command. Static fields hold the running instance, menu and launcher, so the static
 * helpers require onCreate to have run first.
 */
package com.selvalix.android.flapps;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.selvalix.android.flapps.activities.QLPermission;
import com.selvalix.android.flapps.apps.ActiveWindowsApp;
import com.selvalix.android.flapps.apps.appdescriptors.StorageApp;
import com.selvalix.android.flapps.backup.BackupSession;
import com.selvalix.android.flapps.common.AppDescriptor;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.BoxedValue;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.InterstitialAds;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.tools.prefs.PrefsResolver;
import com.valejo.floatwindows.free.R;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class FloatingService extends Service {

    /**
     * Lists the built-in commands. When settings are disabled, handleCommand consults it to show
     * the disabled toast only for ids not listed here, such as app ids.
     */
    public static final String[] COMMANDS = {
            "fa_enable",
            "fa_disable",
            "general_notification",
            "enable_qlaunch",
            "disable_qlaunch",
            "refresh_qlaunch",
            "enable_fmenu",
            "disable_fmenu",
            "enable_fmenu_quiet",
            "refresh_fmenu", "refresh_fmenu_noshow",
            "fmenu", "toggle_fmenu",
            "enable_notify", "disable_notify",
            "start","actions"
    };

    public static boolean running = false;
    /**
     * Set in onCreate and used by the static helpers as their Context, so they assume the service
     * has been created.
     */
    public static FloatingService instance = null;
    public static Notification notification = null;

    private boolean started = false;

    /**
     * Recreated by startFloating, which first removes any previous menu and launcher so that only
     * one of each exists.
     */
    private static FloatMenu floatMenu = null;
    private static FloatingLauncher quickLaunch = null;
    /**
     * Written by checkOverlayPermission only when the check passes.
     */
    private static long lastCheckTime = 0;

    /**
     * Registered in onCreate and unregistered in onDestroy. On a configuration change it reapplies
     * menu settings and launcher positions. For each open window it rescales the position,
     * reapplies the split, collapses the menu and runs the callback. Any exception ends the pass
     * and is ignored.
     */
    public BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                try {
                    if (floatMenu != null) {
                        floatMenu.applySettings();
                    }
                    if (quickLaunch != null) {
                        quickLaunch.updatePositions();
                    }
                    ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {
                        @Override
                        public void visit(FloatWindow window) {
                            window.rescalePosition();
                            window.reapplySplit();
                            window.collapseMenu();
                            window.runCallback();
                        }
                    });
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Returns null for a null holder or when createWindow returns null; applyLayout runs only on a
     * window that was created.
     */
    public static FloatWindow openAppWindow(AppWindowBase window) {
        FloatWindow fwindow = null;
        if (window != null) {
            window.getHeader();
            fwindow = window.createWindow(null);
            if (fwindow != null) {
                fwindow.applyLayout();
            }
        }
        return fwindow;
    }

    /**
     * Opens a window with no app data from a fresh holder made by header.createItem; a null header
     * returns null.
     */
    public static FloatWindow openHeaderWindow(AppItem header) {
        FloatWindow fwindow = null;
        if (header != null) {
            AppWindowBase window = header.createItem();
            fwindow = window.createWindow(null);
            if (fwindow != null) {
                fwindow.applyLayout();
            }
        }
        return fwindow;
    }

    /**
     * Message 1 carries a Bundle whose "prefsObject" bytes hold a Java-serialized AppSettings
     * object, a refresh flag, a has-command flag and, when that flag is set, a UTF command. They
     * are read in exactly that order, so the sender must write them the same way.
     */
    class MessageHandler extends Handler
    {

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    // Drops the cached "Settings" preferences before the received settings are
                    // applied.
                    FileSharedPreferences.removeInstance(FloatingService.this, "Settings");

                    Bundle b = msg.getData();
                    if (b != null) {
                        byte[] serializedObject = b.getByteArray("prefsObject");
                        try {
                            ObjectInputStream in = new ObjectInputStream(
                                    new ByteArrayInputStream(serializedObject));
                            AppSettings obj = (AppSettings) in.readObject();
                            boolean refresh = in.readBoolean();
                            String cmd = null;
                            boolean hasCommand = in.readBoolean();
                            if (hasCommand) {
                                cmd = in.readUTF();
                            }
                            // Settings are installed before the command runs, so handleCommand
                            // already sees the new values.
                            AppSettings.setInstance(obj, FloatingService.this, refresh);
                            if (cmd != null) {
                                FloatingService.this.handleCommand(cmd, null);
                            }
                            in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * From Android M onward, without overlay permission it starts QLPermission as a new task,
     * carrying the app id and data, and returns false. With permission it shows or hides the
     * launcher according to settings. Below M it always returns true.
     */
    private static boolean checkOverlayPermission(String appId, String appData) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canDrawOverlays = Settings.canDrawOverlays(instance);
            if (!canDrawOverlays) {
                Intent dialog = new Intent(instance, QLPermission.class);
                dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialog.putExtra("PERMISSION", "PermissionOverlay");
                dialog.putExtra("APPID", appId);
                dialog.putExtra("APPDATA", appData);
                instance.startActivity(dialog);
                return false;
            } else {
                if (AppSettings.getInstance().isQlaunchEnabled()) {
                    quickLaunch.showLauncher();
                } else {
                    quickLaunch.hideLauncher();
                }
            }
        }
        lastCheckTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Collects only the permissions not yet granted. If any remain, QLPermission is started with
     * them as a string array and false is returned; for example, two permissions with one already
     * granted send a one-element array. Below M, or when all are granted, it returns true.
     */
    private static boolean checkDangerousPermissions(String appId, String appData, List<String> permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> notGranted = new ArrayList<>();
            boolean atLeastOne = false;
            for (String per : permissions) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(instance,per) != PackageManager.PERMISSION_GRANTED) {
                    atLeastOne = true;
                    notGranted.add(per);
                }
            }
            if (atLeastOne) {
                String[] perDiff = new String[notGranted.size()];
                for (int i=0;i<notGranted.size();i++) {
                    perDiff[i] = notGranted.get(i);
                }

                Intent dialog = new Intent(instance, QLPermission.class);
                dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialog.putExtra("PERMISSION", "PermissionDangerous");
                dialog.putExtra("PERMISSIONS", perDiff);
                dialog.putExtra("APPID", appId);
                dialog.putExtra("APPDATA", appData);
                instance.startActivity(dialog);

                return false;
            }
        }
        return true;
    }

    /**
     * Returns true whenever the id was recognized, including when a permission screen was shown
     * instead of a window. Returns false for a null id or an id no app matches. "allapps" is
     * treated as "allapps2".
     */
    public static boolean launchApp(String appId, String appData) {

        // check if appId is specified
        if (appId != null) {
            if (appId.equals("allapps")) {
                appId = "allapps2";
            }

            // check if ext app
            if (appId.startsWith("widget_")) {

                // substring(7) strips the seven-character "widget_" prefix, so "widget_notes"
                // loads notes.json under myapps. A disabled descriptor falls through to the normal
                // app lookup below.
                String fileId = appId.substring(7);

                AppDescriptor desc = new AppDescriptor(StorageFiles.getOrCreateFilesSubFile(instance, "myapps", fileId+".json"));

                // enabled
                if (desc.isEnabled()) {

                    StorageApp app = new StorageApp(instance,desc);

                    boolean granted = checkOverlayPermission(appId, appData);
                    if (granted) {
                        FloatingService.openHeaderWindow(app);
                    }

                    return true;
                }
            }


            AppItem actApp = AppList.findApp(instance, appId);
            if (actApp != null) {

                boolean granted = checkOverlayPermission(appId, appData);
                if (!granted) {
                    return true;
                }

                // The app's keywords are passed as the runtime permission names to check.
                List<String> keywords = actApp.getKeywords();
                if (keywords != null) {
                    granted = checkDangerousPermissions(appId, appData, keywords);

                    if (!granted) {
                        // return because we need to choose whether the permission is granted
                        return true;
                    }
                }

                // For an app that is not visible, any open window with the same app id is
                // unminimized instead of opening another. BoxedValue starts true and is set false
                // on a match, and every matching window is restored.
                if (!actApp.isVisible()) {
                    // check if exists
                    final BoxedValue existing = new BoxedValue(true);
                    ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {

                        @Override
                        public void visit(FloatWindow window) {
                            AppWindowBase obj = window.window.listener;
                            AppItem hdr = obj.getHeader();
                            if (hdr.getAppId().equals(actApp.getAppId())) {
                                window.unminimize();
                                existing.setBoolean(false);
                            }
                        }
                    });

                    // if was unminimized, no need to open new one
                    if (!existing.getBoolean()) {
                        return true;
                    }
                }

                FloatWindow window = actApp.createItem().createWindow(appData);
                if (window != null) {
                    // Only the allapps2 window gets applyLayout here; every other new window is
                    // passed to InterstitialAds.showAd.
                    if (appId.equals("allapps2")) {
                        window.applyLayout();
                    } else {
                        InterstitialAds.getInstance(instance).showAd(window);
                    }
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws if the receiver is not registered; that exception is ignored.
        try {
            this.unregisterReceiver(configReceiver);
        } catch (Exception e) {}
    }

    /**
     * Chooses AppLight unless the theme is one of the three listed codes. Each choice switches to
     * its _Big variant when the font size is "bigger". The wrapper is built on the service
     * instance.
     */
    public static Context getThemedContext(Context parent) {

        String theme = AppSettings.getInstance().getTheme();
        String fontSize = AppSettings.getInstance().getFontSize();

        int toLoad = R.style.AppLight;
        if (fontSize.equals("bigger")) {
            toLoad = R.style.AppLight_Big;
        }

        switch (theme) {
            // blue
            case "016CB2":
                toLoad = R.style.AppBlue;
                if (fontSize.equals("bigger")) {
                    toLoad = R.style.AppBlue_Big;
                }
                break;

            case "525252":
                toLoad = R.style.AppDark;
                if (fontSize.equals("bigger")) {
                    toLoad = R.style.AppDark_Big;
                }
                break;
            case "151515":
                toLoad = R.style.AppBlack;
                if (fontSize.equals("bigger")) {
                    toLoad = R.style.AppBlack_Big;
                }
                break;
        }

        return new ContextThemeWrapper(instance, toLoad);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything else here, because the static helpers and startFloating read
        // it.
        instance = this;

        // first remove all instances
        FileSharedPreferences.clearInstances();

        InterstitialAds.getInstance(instance);

        // catch config change
        IntentFilter configFilter = new IntentFilter();
        configFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(configReceiver, configFilter);

        // When disabled, the service stays created with no menu or launcher, and onStartCommand
        // decides whether it stops.
        boolean enabled = AppSettings.getInstance().isEnabled();
        if (enabled) {
            startFloating();
        }
    }

    /**
     * Starts the service with APPID restart_state, which handleCommand turns into startFloating
     * when enabled. A failure to start is ignored.
     */
    public static void restartService(Context context) {
        try {
            Intent finalIntent = new Intent(context, FloatingService.class);
            finalIntent.putExtra("APPID", "restart_state");
            context.startService(finalIntent);
        } catch (Exception e) {
        }
    }

    // start service
    private static void startFloating() {

        // Dropping the cached preference instances makes the AppSettings reads that follow load
        // fresh values.
        FileSharedPreferences.removeInstance(instance, "Settings");
        FileSharedPreferences.removeInstance(instance, "General");

        if (floatMenu != null) {
            floatMenu.removeMenu();
            floatMenu = null;
        }

        floatMenu = new FloatMenu(instance);
        floatMenu.rebuildItems();
        // When the menu is enabled it is created hidden; otherwise it is removed.
        if (AppSettings.getInstance().isFmenuEnabled()) {
            floatMenu.hideMenu();
        } else {
            floatMenu.removeMenu();
        }

        // set size
        if (AppSettings.getInstance().isFmenuNoSwipe()) {
            floatMenu.useWideLayout();
        } else {
            floatMenu.useNarrowLayout();
        }

        // quick launch
        if (quickLaunch != null) {
            // An existing launcher has its notification and view removed before a new one replaces
            // it.
            FloatingLauncher.updateNotify();
            quickLaunch.removeNotify();
            quickLaunch.hideLauncher();
            quickLaunch = null;
        }
        quickLaunch = new FloatingLauncher(instance);
        quickLaunch.prepareLauncher();
        quickLaunch.applySettings(false);
        if (AppSettings.getInstance().isQlaunchEnabled()) {
            quickLaunch.showLauncher();
        } else {
            quickLaunch.hideLauncher();
        }

        // Notifications are suppressed, then started and updated with the global flag. Apps not
        // set to notify are then removed and the rest are added.
        AppNotification.setSuppressed(true);
        AppNotification.start(instance, AppSettings.getInstance().isNotificationEnabled());
        AppNotification.update(instance, AppSettings.getInstance().isNotificationEnabled());
        List<AppItem> notNotifyApps = AppList.getNonNotifyApps(instance);
        for (AppItem app : notNotifyApps) {
            AppNotification.remove(AppNotification.forApp(instance, app));
        }
        List<AppItem> yesNotifyApps = AppList.getNotifyApps(instance);
        for (AppItem app : yesNotifyApps) {
            AppNotification.add(AppNotification.forApp(instance, app));
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        }

        // A null intent, or one without extras, while disabled stops the service and asks the
        // system not to restart it.
        if (extras == null && !AppSettings.getInstance().isEnabled()) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }


        // The backup session is initialized and verified on every start that gets this far.
        BackupSession.getInstance().init(this);
        BackupSession.getInstance().verify(this);


        // if some data passed from any launcher
        if (extras != null) {

            String appId = extras.getString("APPID");
            String appData = extras.getString("APPDATA");
            // An intent with extras but no APPID keeps the service sticky and does nothing else.
            if (appId != null) {

                try {
                    System.gc();
                } catch (Exception e) {}

                return handleCommand(appId, appData);
            }
        }

        return START_STICKY;
    }

    /**
     * Returns START_STICKY unless the service stops itself. fa_enable and fa_disable act
     * regardless of the enabled setting; every other id requires settings to be enabled.
     */
    public int handleCommand(String appId, String appData) {

        int returnValue = START_STICKY;


        if (appId.equals("fa_enable")) {
            startFloating();
        } else if (appId.equals("fa_disable")) {

            // close all
            if (floatMenu != null) {
                // Teardown order: the menu and launcher are removed, all windows closed,
                // notifications cleared and suppression lifted, then stopSelf.
                floatMenu.useWideLayout();
                floatMenu.removeMenu();
            }
            if (quickLaunch != null) {
                quickLaunch.hideLauncher();
                quickLaunch.removeNotify();
            }
            ActiveWindowsApp.closeAll();
            AppNotification.clearAll();
            AppNotification.hideActives();
            AppNotification.update(this, false);

            AppNotification.setSuppressed(false);

            // close service
            stopSelf();

            returnValue = START_NOT_STICKY;
        } else {

            boolean enabled = AppSettings.getInstance().isEnabled();
            if (enabled) {

                // restart_state rebuilds everything through startFloating; restart_service only
                // keeps the already running service.
                if (appId.equals("restart_state")) {
                    startFloating();
                } else if (appId.equals("restart_service")) {

                } else if (appId.equals("general_notification")) {
                    AppNotification.update(FloatingService.this, AppSettings.getInstance().isNotificationEnabled());
                } else if (appId.equals("enable_qlaunch")) {
                    if (AppSettings.getInstance().isQlaunchEnabled()) {
                        quickLaunch.showLauncher();
                    } else {
                        quickLaunch.hideLauncher();
                    }
                } else if (appId.equals("disable_qlaunch")) {
                    quickLaunch.hideLauncher();
                } else if (appId.equals("refresh_qlaunch")) {
                    FileSharedPreferences.removeInstance(this, "General");
                    quickLaunch.applySettings(true);
                } else if (appId.equals("fmenu")) {
                    floatMenu.showMenu(false);
                } else if (appId.equals("toggle_fmenu")) {

                    // An opened menu is hidden, while a closed one is rebuilt before being shown.
                    if (floatMenu.isOpened()) {
                        floatMenu.hideMenu();
                    } else {

                        // rebuild items
                        floatMenu.rebuildItems();

                        floatMenu.showMenu(false);
                    }
                } else if (appId.equals("enable_fmenu")) {
                    floatMenu.showMenu(true);
                } else if (appId.equals("enable_fmenu_quiet")) {
                    floatMenu.hideMenu();
                } else if (appId.equals("disable_fmenu")) {
                    floatMenu.removeMenu();
                } else {

                    // rebuild items
                    if (appId.equals("refresh_fmenu_noshow")) {
                        // refresh_fmenu_noshow reloads preferences, applies the wide or narrow
                        // layout and rebuilds items without showing the menu, removing it when the
                        // menu is disabled.
                        FileSharedPreferences.removeInstance(this, "Settings");
                        FileSharedPreferences.removeInstance(this, "General");

                        // set size
                        if (AppSettings.getInstance().isFmenuNoSwipe()) {
                            floatMenu.useWideLayout();
                        } else {
                            floatMenu.useNarrowLayout();
                        }

                        floatMenu.rebuildItems();
                        if (!AppSettings.getInstance().isFmenuEnabled()) {
                            floatMenu.removeMenu();
                        }
                    }

                    // refresh_fmenu reloads preferences, then rebuilds and shows the menu when
                    // enabled, or removes it otherwise.
                    if (appId.equals("refresh_fmenu")) {
                        FileSharedPreferences.removeInstance(this, "Settings");
                        FileSharedPreferences.removeInstance(this, "General");

                        if (AppSettings.getInstance().isFmenuEnabled()) {
                            floatMenu.rebuildItems();
                            floatMenu.showMenu(true);
                        } else {
                            floatMenu.removeMenu();
                        }
                    } else if (appId.equals("enable_notify")) {

                        // Here appData is an app id. NOTIFY_ plus that id is saved as true in
                        // "General" and the app's notification is added; disable_notify saves
                        // false and removes it.
                        SharedPreferences prefs = FileSharedPreferences.getInstance(this, "General");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("NOTIFY_" + appData, true);
                        editor.commit();

                        AppNotification.add(AppNotification.forApp(this, AppList.findApp(instance,appData)));
                    } else if (appId.equals("disable_notify")) {

                        SharedPreferences prefs = FileSharedPreferences.getInstance(this, "General");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("NOTIFY_" + appData, false);
                        editor.commit();

                        AppNotification.remove(AppNotification.forApp(this, AppList.findApp(instance,appData)));
                    } else {
                        // Any other id is treated as an app to launch with appData.
                        launchApp(appId,appData);
                    }
                }
            } else {

                // if service is started when settings are disabled
                stopSelf();
                // With settings disabled the service stops. A listed command stops silently, while
                // any other id, such as an app id, also shows the disabled toast.
                returnValue = START_NOT_STICKY;

                boolean found = false;
                for (String sr: COMMANDS) {
                    if (sr.equals(appId)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    Toast.makeText(this, getString(R.string.settings_disable_toast), Toast.LENGTH_SHORT).show();
                }

            }
        }


        return returnValue;
    }

    /**
     * Binding hands out this Messenger, so clients reach MessageHandler. onUnbind returning false
     * means no onRebind is requested.
     */
    Messenger messenger = new Messenger(new MessageHandler());
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }


    /**
     * Every preferences request goes through PrefsResolver. A custom spec opens the resolved file
     * name and mode on the base Context; otherwise the resolver's default object is returned.
     */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode){
        PrefsResolver.PrefsSpec spec = PrefsResolver.resolve(this, name, mode);
        return spec.isCustom() ? super.getSharedPreferences(spec.getFileName(), spec.getMode()) : spec.getDefault();
    }
}
