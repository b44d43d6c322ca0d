/*
 * Manages two overlay windows drawn above other apps: a draggable launcher button and a badge that
 * counts minimized floating windows. Both positions are kept as percentages of the screen in the
 * "General" preferences file. They are turned into pixels against the current display metrics
 * whenever a layout is refreshed, and written back while the user drags either view. Other code
 * reaches the most recently built instance through static methods, which do nothing until the
 * constructor has run. Showing the badge starts a Timer whose background thread steps the badge's
 * opacity down, so badge layout updates are posted to the view's own thread. Clicks on either view
 * act on ActiveWindowsApp windows or start FloatingService with an APPID extra.
 */
package com.selvalix.android.flapps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selvalix.android.flapps.apps.ActiveWindowsApp;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.BoxedValue;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import java.util.Timer;
import java.util.TimerTask;

public class FloatingLauncher {

    /**
     * Each constructor call replaces this reference, so the static entry points always act on the
     * launcher built last.
     */
    private static FloatingLauncher sInstance = null;

    /**
     * Field initializers run in textual order, so these three values are set before the two
     * LayoutParams below read them. Both windows start at width and height 0 with x at -999 until
     * applySettings or prepareLauncher give them real sizes and positions.
     */
    private int startX = -999;
    private int startWidth = 0;
    private int startHeight = 0;
    /**
     * The badge's window parameters are mutated in place by the fade timer, the drag handler and
     * applySettings, then pushed with updateViewLayout. FLAG_NOT_FOCUSABLE with
     * FLAG_NOT_TOUCH_MODAL lets touches outside the view reach whatever is beneath it.
     */
    private WindowManager.LayoutParams notifyParams = new WindowManager.LayoutParams (startWidth, startHeight, startX, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
    private WindowManager.LayoutParams launcherParams = new WindowManager.LayoutParams (startWidth, startHeight, startX, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);

    private WindowManager windowManager = null;
    private View notifyView = null;
    private View launcherView = null;
    private LayoutInflater inflater = null;
    private Context context = null;
    private DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Read and decremented by the fade timer. Each remaining tick adds 0.008 to the badge opacity,
     * so 60 ticks add 0.48.
     */
    public int fadeTicks = 0;
    /**
     * True while the badge is meant to be attached. doShowNotification sets it before addView so a
     * second call doesn't add the view again, and the removal paths clear it.
     */
    public boolean notifyShown = false;

    /**
     * Percentages of screen width and height in the range 0 to 100, not pixels. They are converted
     * with widthPixels / 100 * value.
     */
    private int launcherX = 0;
    private int launcherY = 0;
    private int pointX = 0;
    private int pointY = 0;

    /**
     * Raw screen coordinates of the last ACTION_DOWN on each view, used to measure how far the
     * finger has travelled before a drag starts.
     */
    private float launcherTouchX = 0;
    private float launcherTouchY = 0;
    private float notifyTouchX = 0;
    private float notifyTouchY = 0;

    public FloatingLauncher(Context context) {
        this.context = context;
        FloatingLauncher.sInstance = this;

        // From API 26, overlay windows use TYPE_APPLICATION_OVERLAY instead of TYPE_SYSTEM_ERROR,
        // and the flags are reassigned without FLAG_LAYOUT_IN_SCREEN.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.notifyParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            this.launcherParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

            this.notifyParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            this.launcherParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        }

        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the window parameters come only from the LayoutParams passed
        // to addView.
        this.notifyView = this.inflater.inflate(R.layout.app_21_actives_notify, null);
        this.launcherView = this.inflater.inflate(R.layout.app_21_actives_launcher, null);

        // Read last position
        SharedPreferences pref = FileSharedPreferences.getInstance(context, "General");
        // Defaults put the launcher at the top-left corner and the badge at the top-right (pointX
        // 100 means the full screen width).
        this.launcherX = pref.getInt("POS_LAUNCHER_X", 0);
        this.launcherY = pref.getInt("POS_LAUNCHER_Y", 0);
        this.pointX = pref.getInt("POS_POINT_X", 100);
        this.pointY = pref.getInt("POS_POINT_Y", 0);

        // Set Gesture Taps Listeners
        this.setupNotifyListeners();
        // Listeners are set once here and read the shared fields and settings at event time, so
        // later setting changes apply without re-registering them.
        this.setupLauncherListeners();

    }

    /**
     * Does nothing until a FloatingLauncher has been constructed.
     */
    public static void showNotification() {
        if (FloatingLauncher.sInstance != null)
            FloatingLauncher.sInstance.doShowNotification();
    }

    public static void updateNotify() { updateNotification(); }

    public static void updateNotification() {
        if (FloatingLauncher.sInstance != null)
            FloatingLauncher.sInstance.doUpdateNotification();
    }

    /**
     * Refreshes the badge count and removes the badge once no window is minimized. Any exception
     * during the update is swallowed.
     */
    private void doUpdateNotification() {
        // The visitor is an anonymous class, so it can't assign captured locals; BoxedValue
        // holders carry the flag and the count out of forEachWindow.
        final BoxedValue hasActive = new BoxedValue(false);
        final BoxedValue count = new BoxedValue(0);
        ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {

            @Override
            public void visit(FloatWindow wnd) {
                // OR-ing the flag across all windows makes hasActive true if at least one window
                // is minimized.
                hasActive.setBoolean(hasActive.getBoolean() | wnd.minimized);
                if (wnd.minimized)
                    count.setInt(count.getInt() + 1);
            }

        });
        try {
            ((TextView) FloatingLauncher.this.notifyView.findViewById(R.id.notify_count)).setText(String.valueOf(count.getInt()));

            // Removal happens only while notifyShown is set, so repeated calls with no minimized
            // window remove the badge at most once.
            if (!hasActive.getBoolean() && FloatingLauncher.this.notifyShown) {
                // removeNotify only posts the removal, so notifyShown becomes false before the
                // view has actually left the window.
                this.removeNotify();
                FloatingLauncher.this.notifyShown = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sizes come straight from settings in pixels, and alphas are settings percentages divided by
     * 100. With add set, only the badge is attached; if it is already attached, addView throws and
     * the exception is swallowed.
     */
    public void applySettings(boolean add) {

        this.notifyParams.width = AppSettings.getInstance().getNotifySize();
        this.notifyParams.height = AppSettings.getInstance().getNotifySize();

        this.launcherParams.width = AppSettings.getInstance().getLauncherSize();
        this.launcherParams.height = AppSettings.getInstance().getLauncherSize();

        this.notifyParams.alpha = this.getNotifyAlpha();
        this.launcherParams.alpha = this.getLauncherAlpha();

        if (add) {
            try {
                this.windowManager.addView(this.notifyView, this.notifyParams);
            } catch (Exception e) {
            }
		}

        // Re-reads the saved percentages and pushes both layouts, so changed settings appear
        // without re-adding the views.
        this.updatePositions();
    }

    /**
     * Updates the badge count, attaches the badge if it isn't shown, then runs a timer that lowers
     * its opacity step by step.
     */
    private void doShowNotification() {

        // Resetting this also restarts the fade for any timer from an earlier call that is still
        // running, since every timer reads and decrements this one shared field.
        this.fadeTicks = 60;

        final BoxedValue count = new BoxedValue(1);
        ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {

            @Override
            public void visit(FloatWindow wnd) {
                if (wnd.minimized)
                    count.setInt(count.getInt() + 1);
            }

        });
        ((TextView) FloatingLauncher.this.notifyView.findViewById(R.id.notify_count)).setText(String.valueOf(count.getInt()));

        // If addView fails, the exception is swallowed but notifyShown stays true.
        if (!FloatingLauncher.this.notifyShown) {
            FloatingLauncher.this.notifyShown = true;
            try {
                FloatingLauncher.this.windowManager.addView(FloatingLauncher.this.notifyView, FloatingLauncher.this.notifyParams);
            } catch (Exception e) {
            }
        }

        // Fade the notification from full opacity back to its configured alpha
        final Timer timer = new Timer();
        // The first run is after 50 ms, then one every 30 ms on the Timer's background thread.
        // Starting from 60 in steps of 2, ticks reach 0 on the 31st run, about 950 ms after the
        // call, and that run cancels the timer.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                // The last run only restores the configured size and refreshes the layout; alpha
                // keeps the value set on the previous run.
                if (FloatingLauncher.this.fadeTicks == 0) {
                    FloatingLauncher.this.notifyParams.width = AppSettings.getInstance().getNotifySize();
                    FloatingLauncher.this.notifyParams.height = AppSettings.getInstance().getNotifySize();

                    FloatingLauncher.this.updateNotifyLayout();
                    timer.cancel();
                } else {
                    FloatingLauncher.this.fadeTicks -= 2;

                    FloatingLauncher.this.notifyParams.width = AppSettings.getInstance().getNotifySize();
                    FloatingLauncher.this.notifyParams.height = AppSettings.getInstance().getNotifySize();

                    FloatingLauncher.this.windowManager.getDefaultDisplay().getMetrics(FloatingLauncher.this.metrics);
                    // Example: notify alpha setting 50 gives 0.5; after the first step ticks are
                    // 58, so alpha is 0.5 + 0.464 = 0.964. A setting of 80 gives 1.264, which the
                    // next check clamps to 1.
                    FloatingLauncher.this.notifyParams.alpha = FloatingLauncher.this.getNotifyAlpha() + (0.008f * (float) FloatingLauncher.this.fadeTicks);
                    if (FloatingLauncher.this.notifyParams.alpha > 1) {
                        FloatingLauncher.this.notifyParams.alpha = 1;
                    }

                    // Metrics are fetched on each tick, so the pixel position follows the current
                    // display size for the same saved percentage.
                    FloatingLauncher.this.notifyParams.x = (int) (FloatingLauncher.this.metrics.widthPixels / 100f * FloatingLauncher.this.pointX);
                    FloatingLauncher.this.notifyParams.y = (int) (FloatingLauncher.this.metrics.heightPixels / 100f * FloatingLauncher.this.pointY);

                    FloatingLauncher.this.updateNotifyLayout();
                }

            }

        }, 50, 30);
    }

    /**
     * Reloads all four percentages from preferences and converts them to pixels. The layout
     * updates that follow are swallowed if a view isn't attached, so calling this early has no
     * effect on the screen.
     */
    public void updatePositions() {

        // Positions are stored as percentages of the screen size
        SharedPreferences pref = FileSharedPreferences.getInstance(this.context, "General");
        this.launcherX = pref.getInt("POS_LAUNCHER_X", 0);
        this.launcherY = pref.getInt("POS_LAUNCHER_Y", 0);
        this.pointX = pref.getInt("POS_POINT_X", 100);
        this.pointY = pref.getInt("POS_POINT_Y", 0);

        this.windowManager.getDefaultDisplay().getMetrics(this.metrics);

        // Example: width 1080 and launcherX 50 give x = 540; the cast truncates any fraction.
        this.launcherParams.x = (int) (this.metrics.widthPixels / 100f * this.launcherX);
        this.launcherParams.y = (int) (this.metrics.heightPixels / 100f * this.launcherY);

        this.notifyParams.x = (int) (this.metrics.widthPixels / 100f * this.pointX);
        this.notifyParams.y = (int) (this.metrics.heightPixels / 100f * this.pointY);

        this.updateLauncherLayout();
        this.updateNotifyLayout();
    }

    /**
     * Sets the gravity that makes x and y offsets from the top-left corner, plus the launcher's
     * size, alpha and pixel position. This should run before showLauncher, because addView uses
     * launcherParams as they stand.
     */
    public void prepareLauncher() {

        this.updatePositions();

        this.notifyParams.gravity = Gravity.TOP | Gravity.LEFT;
        this.launcherParams.gravity = Gravity.TOP | Gravity.LEFT;

        this.launcherParams.width = AppSettings.getInstance().getLauncherSize();
        this.launcherParams.height = AppSettings.getInstance().getLauncherSize();

        this.windowManager.getDefaultDisplay().getMetrics(this.metrics);

        this.launcherParams.alpha = this.getLauncherAlpha();

        this.launcherParams.x = (int) (this.metrics.widthPixels / 100f * this.launcherX);
        this.launcherParams.y = (int) (this.metrics.heightPixels / 100f * this.launcherY);

    }

    public void showLauncher() {
        try {
            // addView throws if the view is already attached; that exception is swallowed, so a
            // repeated call changes nothing.
            this.windowManager.addView(this.launcherView, this.launcherParams);
        } catch (Exception e) {
        }
    }

    public void hideLauncher() {
        try {
            // removeView throws for a view that isn't attached; the exception is swallowed, so
            // hiding twice is harmless.
            this.windowManager.removeView(this.launcherView);
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the platform's status bar dimension by name. An identifier of 0 means no such
     * resource, and then 32 pixels is used instead. The result serves as both the drag threshold
     * and the edge-snap margin.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        } else {
            result = 32;
        }
        return result;
    }

    public float getLauncherAlpha() {
        // Settings hold a percentage, so 75 becomes 0.75 for LayoutParams.alpha.
        return (float) AppSettings.getInstance().getLauncherAlpha() / 100f;
    }

    public float getNotifyAlpha() {
        return (float) AppSettings.getInstance().getNotifyAlpha() / 100f;
    }

    private void setupNotifyListeners() {
        this.notifyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Counts every window, minimized or not, except those whose app id starts with
                // "actives" or "allapps".
                final BoxedValue count = new BoxedValue(0);
                ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {

                    @Override
                    public void visit(FloatWindow wnd) {
                        if (!wnd.window.listener.getHeader().getAppId().startsWith("actives") && !wnd.window.listener.getHeader().getAppId().startsWith("allapps"))
                            count.setInt(count.getInt() + 1);
                    }

                });
                // With no other windows left, the click removes the badge.
                if (count.getInt() == 0) {
                    FloatingLauncher.this.removeNotify();
                    FloatingLauncher.this.notifyShown = false;
                } else if (count.getInt() == 1) {
                    // With exactly one such window, the same filter runs again and that window is
                    // unminimized.
                    ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {

                        @Override
                        public void visit(FloatWindow wnd) {
                            if (!wnd.window.listener.getHeader().getAppId().startsWith("actives") && !wnd.window.listener.getHeader().getAppId().startsWith("allapps"))
                                wnd.unminimize();
                        }

                    });
                } else {
                    // With several windows, any existing "actives" window is unminimized. If none
                    // exists, the service is asked to start one.
                    final BoxedValue launchActives = new BoxedValue(true);
                    ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {

                        @Override
                        public void visit(FloatWindow wnd) {
                            if (wnd.window.listener.getHeader().getAppId().startsWith("actives")) {
                                wnd.unminimize();
                                launchActives.setBoolean(false);
                            }
                        }

                    });
                    if (launchActives.getBoolean()) {

                        Intent i = new Intent(FloatingLauncher.this.context, FloatingService.class);
                        i.putExtra("APPID", "actives");
                        FloatingLauncher.this.context.startService(i);

                    }
                }

            }

        });
        this.notifyView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent arg1) {
                // When the notify position is locked, touches are ignored here but still reach the
                // click handling, because the method returns false.
                if (AppSettings.getInstance().isNotifyLocked()) {
                } else {
                    if (arg1.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    }
                    if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                        FloatingLauncher.this.notifyTouchX = arg1.getRawX();
                        FloatingLauncher.this.notifyTouchY = arg1.getRawY();
                    }
                    if (arg1.getAction() == MotionEvent.ACTION_MOVE) {

                        FloatingLauncher.this.windowManager.getDefaultDisplay().getMetrics(FloatingLauncher.this.metrics);

                        // A drag starts only once the finger is farther than the status bar height
                        // from the ACTION_DOWN point on either axis. After that, every later move
                        // repositions the view, since the down point isn't updated.
                        if (Math.max(Math.abs(arg1.getRawX() - FloatingLauncher.this.notifyTouchX), Math.abs(arg1.getRawY() - FloatingLauncher.this.notifyTouchY)) > FloatingLauncher.this.getStatusBarHeight()) {

                            float editX = arg1.getRawX();
                            float editY = arg1.getRawY();
                            // Snaps to an edge when the finger is within the margin of it.
                            // Example: width 1080, margin 60 and badge size 120 give a right
                            // threshold of 900, so rawX 1000 becomes 1080 and then 100 percent.
                            if (editX < FloatingLauncher.this.getStatusBarHeight())
                                editX = 0;
                            if (editX > FloatingLauncher.this.metrics.widthPixels - FloatingLauncher.this.getStatusBarHeight() - AppSettings.getInstance().getNotifySize())
                                editX = FloatingLauncher.this.metrics.widthPixels;
                            if (editY < FloatingLauncher.this.getStatusBarHeight())
                                editY = 0;
                            if (editY > FloatingLauncher.this.metrics.heightPixels - FloatingLauncher.this.getStatusBarHeight() - AppSettings.getInstance().getNotifySize())
                                editY = FloatingLauncher.this.metrics.heightPixels;

                            // Converts the pixel position to a whole percentage; for example, rawX
                            // 540 on a width of 1080 gives 50.
                            int newX = (int) ((editX / FloatingLauncher.this.metrics.widthPixels) * 100);
                            int newY = (int) ((editY / FloatingLauncher.this.metrics.heightPixels) * 100);

                            // Clamping keeps the stored values in the 0 to 100 range that the
                            // pixel conversion expects.
                            if (newX < 0)
                                newX = 0;
                            if (newX > 100)
                                newX = 100;
                            if (newY < 0)
                                newY = 0;
                            if (newY > 100)
                                newY = 100;

                            FloatingLauncher.this.pointX = newX;
                            FloatingLauncher.this.pointY = newY;

                            FloatingLauncher.this.notifyParams.x = (int) (FloatingLauncher.this.metrics.widthPixels / 100f * newX);
                            FloatingLauncher.this.notifyParams.y = (int) (FloatingLauncher.this.metrics.heightPixels / 100f * newY);

                            // Each move beyond the threshold writes the new percentages, so the
                            // position survives a restart and matches what updatePositions
                            // reloads.
                            SharedPreferences.Editor editor = FileSharedPreferences.getInstance(FloatingLauncher.this.context, "General").edit();
                            editor.putInt("POS_POINT_X", newX);
                            editor.putInt("POS_POINT_Y", newY);
                            editor.commit();

                            FloatingLauncher.this.updateNotifyLayout();
                        }

                    }
                    if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    }
                }
                // Returning false lets the view's own touch handling, including click detection,
                // run after this listener.
                return false;
            }

        });
    }

    /**
     * When the menu toggle is off, a click closes any existing "allapps" window, or starts one if
     * none was found, so repeated clicks alternate between the two.
     */
    private void setupLauncherListeners() {

        this.launcherView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // When the launcher toggles the menu, the click only sends "toggle_fmenu" to
                // FloatingService and no window is inspected.
                if (AppSettings.getInstance().isLauncherTogglesMenu()) {
                    Intent i = new Intent(FloatingLauncher.this.context, FloatingService.class);
                    i.putExtra("APPID", "toggle_fmenu");
                    FloatingLauncher.this.context.startService(i);
                } else {
                    final BoxedValue launch = new BoxedValue(false);
                    ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {

                        @Override
                        public void visit(FloatWindow wnd) {
                            if (wnd.window.listener.getHeader().getAppId().startsWith("allapps")) {
                                wnd.close();
                                launch.setBoolean(true);
                            }
                        }

                    });
                    // launch is true when an "allapps" window was found and closed. A new one is
                    // started only when none was found.
                    if (!launch.getBoolean()) {
                        Intent i = new Intent(FloatingLauncher.this.context, FloatingService.class);
                        i.putExtra("APPID", "allapps");
                        FloatingLauncher.this.context.startService(i);
                    }
                }
            }

        });
        // Same drag logic as the badge, using the launcher size for the edge snap and the
        // POS_LAUNCHER keys for storage.
        this.launcherView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent arg1) {
                // A locked launcher ignores drags, but clicks still work because the listener
                // returns false.
                if (AppSettings.getInstance().isLauncherLocked()) {
                } else {
                    if (arg1.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    }
                    if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                        FloatingLauncher.this.launcherTouchX = arg1.getRawX();
                        FloatingLauncher.this.launcherTouchY = arg1.getRawY();
                    }
                    if (arg1.getAction() == MotionEvent.ACTION_MOVE) {

                        FloatingLauncher.this.windowManager.getDefaultDisplay().getMetrics(FloatingLauncher.this.metrics);

                        if (Math.max(Math.abs(arg1.getRawX() - FloatingLauncher.this.launcherTouchX), Math.abs(arg1.getRawY() - FloatingLauncher.this.launcherTouchY)) > FloatingLauncher.this.getStatusBarHeight()) {

                            float editX = arg1.getRawX();
                            float editY = arg1.getRawY();
                            if (editX < FloatingLauncher.this.getStatusBarHeight())
                                editX = 0;
                            if (editX > FloatingLauncher.this.metrics.widthPixels - FloatingLauncher.this.getStatusBarHeight() - AppSettings.getInstance().getLauncherSize())
                                editX = FloatingLauncher.this.metrics.widthPixels;
                            if (editY < FloatingLauncher.this.getStatusBarHeight())
                                editY = 0;
                            if (editY > FloatingLauncher.this.metrics.heightPixels - FloatingLauncher.this.getStatusBarHeight() - AppSettings.getInstance().getLauncherSize())
                                editY = FloatingLauncher.this.metrics.heightPixels;

                            int newX = (int) ((editX / FloatingLauncher.this.metrics.widthPixels) * 100);
                            int newY = (int) ((editY / FloatingLauncher.this.metrics.heightPixels) * 100);

                            if (newX < 0)
                                newX = 0;
                            if (newX > 100)
                                newX = 100;
                            if (newY < 0)
                                newY = 0;
                            if (newY > 100)
                                newY = 100;

                            FloatingLauncher.this.launcherX = newX;
                            FloatingLauncher.this.launcherY = newY;

                            FloatingLauncher.this.launcherParams.x = (int) (FloatingLauncher.this.metrics.widthPixels / 100f * newX);
                            FloatingLauncher.this.launcherParams.y = (int) (FloatingLauncher.this.metrics.heightPixels / 100f * newY);

                            SharedPreferences.Editor editor = FileSharedPreferences.getInstance(FloatingLauncher.this.context, "General").edit();
                            editor.putInt("POS_LAUNCHER_X", newX);
                            editor.putInt("POS_LAUNCHER_Y", newY);
                            editor.commit();

                            FloatingLauncher.this.updateLauncherLayout();
                        }

                    }
                    if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    }
                }
                return false;
            }

        });
    }

    /**
     * Applies launcherParams directly rather than through post, and is called from the touch
     * handler and from updatePositions. A view that isn't attached makes updateViewLayout throw,
     * and that exception is swallowed.
     */
    void updateLauncherLayout() {
        try {
            this.windowManager.updateViewLayout(this.launcherView, this.launcherParams);
        } catch (Exception e) {
        }
    }

    private void updateNotifyLayout() {
        try {
            // Posting runs updateViewLayout on the view's thread, which matters because the fade
            // timer calls this from its background thread.
            this.notifyView.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        FloatingLauncher.this.windowManager.updateViewLayout(FloatingLauncher.this.notifyView, FloatingLauncher.this.notifyParams);
                    } catch (Exception e) {
                    }
                }

            });
        } catch (Exception e) {
        }
    }

    public void removeNotify() {
        // The removal is posted, so it runs after any badge layout updates already queued on the
        // view, and a failure such as the view not being attached is swallowed.
        this.notifyView.post(new Runnable() {

            @Override
            public void run() {
                try {
                    FloatingLauncher.this.windowManager.removeView(FloatingLauncher.this.notifyView);
                } catch (Exception e) {
                }
            }

        });
    }

}
