/*
 * Shows an app-launcher menu as a system overlay window that sits mostly off-screen at the left or
 * right edge and is opened by dragging from a thin visible strip, or kept fully off-screen and
 * opened only through showMenu. The constructor inflates the menu, applies AppSettings and fills
 * the list. rebuildItems merges installed apps, user-added activities and shortcuts, and built-in
 * actions, orders them by a stored sort string and inflates one row per enabled item. The touch
 * listener, showMenu, hideMenu and removeMenu all share menuParams, opened and handleShown, moving
 * the same window between a closed offset and x = 0 and pushing each change through
 * WindowManager.updateViewLayout. Window manager calls are wrapped in empty catches, so adding an
 * already-attached view or updating a detached one is silently ignored.
 */
package com.selvalix.android.flapps;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvalix.android.flapps.apps.ActiveWindowsApp;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.FloatAppItem;
import com.selvalix.android.flapps.common.StorageFiles;
import com.valejo.floatwindows.free.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Suppresses warnings for the deprecated platform calls used below, such as getDefaultDisplay,
 * getRecentTasks, Resources.getDrawable(int), getColor(int) and TYPE_SYSTEM_ALERT.
 */
@SuppressWarnings("deprecation")
public class FloatMenu {

    /**
     * Set to the newest instance by the constructor; nothing shown here reads it.
     */
    private static FloatMenu instance = null;

    /**
     * Window parameters for the menu overlay; the 100 by 100 size and zero offset are replaced by
     * applySettings before the window is first added. Not focusable and not touch-modal lets
     * touches outside the menu reach windows behind it, while FLAG_WATCH_OUTSIDE_TOUCH still
     * reports them as ACTION_OUTSIDE.
     */
    private WindowManager.LayoutParams menuParams = new WindowManager.LayoutParams(0, 0, 100, 100, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
    /**
     * Parameters for the narrow handle strip that showMenu adds when small_handle is true; its
     * size and gravity are set there on every call.
     */
    private WindowManager.LayoutParams handleParams = new WindowManager.LayoutParams(0, 0, 100, 100, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
    private double touchDistance = 0.0;
    private double fadeLevel = 0.0;
    private boolean hidden = false;
    private WindowManager windowManager = null;
    private View menuView = null;
    private View handleView = null;
    private LayoutInflater inflater = null;
    /**
     * Service context used to obtain system services, read preferences and start services and
     * activities from list clicks.
     */
    private Context context = null;
    /**
     * Refreshed from the default display before drag, show, hide and remove, so dp conversions and
     * the half-screen height follow the current display size.
     */
    private DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Raw screen position of the last ACTION_DOWN while the menu was closed; MOVE and UP measure
     * the drag distance from it.
     */
    private int touchStartX = -1;
    private int touchStartY = -1;
    /**
     * Which edge the menu docks to; it picks the window gravity, background, padding side and the
     * left or right row layouts.
     */
    private boolean leftSide = true;
    /**
     * When true, a drag longer than 10 px or a full open makes the menu span the whole screen
     * height; otherwise it stays half height.
     */
    private boolean fullHeight = true;
    /**
     * In extended mode the closed menu sits fully off-screen (offset of 190 dp equals its width)
     * and is opened only through showMenu; otherwise 10 dp stays visible as a drag strip.
     */
    private boolean extendedWidth = false;
    /**
     * Tracks whether handleView is attached, so showMenu does not try to add it twice.
     */
    private boolean handleShown = false;
    /**
     * True while the menu is fully slid in at x = 0; the touch listener ignores DOWN, MOVE and UP
     * in that state and only closes on an outside touch.
     */
    private boolean opened = false;

    /**
     * The order matters: menuView must exist before applySettings styles it, and rebuildItems
     * needs leftSide from applySettings to pick row layouts. The window is added last, so
     * applySettings' updateViewLayout on the not-yet-added view fails into its catch without
     * effect.
     */
    public FloatMenu(Context c) {

        context = c;
        instance = this;
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Inflated without a parent because the view becomes the root of its own overlay window.
        menuView = inflater.inflate(R.layout.fmenu_grid, null);
        applySettings();

        // =========================================================
        // ITEMS
        // =========================================================
        rebuildItems();

        // =========================================================
        // ADD MENU ITEM TO WINDOW MANAGER
        // =========================================================
        try { windowManager.addView(menuView, menuParams); } catch (Exception e) {}


    }

    /**
     * Rebuilds the visible list from scratch on each call, so it picks up changed preferences,
     * newly opened floating windows and recent tasks. It is called on every ACTION_DOWN of a
     * closed menu and on each showMenu.
     */
    @SuppressLint("NewApi")
    public void rebuildItems() {

        LinearLayout list = (LinearLayout)menuView.findViewById(R.id.fm_list);

        // Clears previous rows so repeated calls never duplicate entries.
        list.removeAllViews();

        // One preferences file holds the extra entries, the sort order and per-app icon colors;
        // each FloatAppItem also receives it, presumably to read its enabled state.
        SharedPreferences sp = FileSharedPreferences.getInstance(context, "General");

        Vector<FloatAppItem> fai = new Vector<FloatAppItem>();

        // =========================================================
        // NORMAL
        // =========================================================
        for(AppItem item : AppList.getApps(context, false, true)) {
            // Type 0 marks a built-in floating app, launched later through FloatingService with
            // its id.
            fai.add(new FloatAppItem(item, item.getId(), item.getName(), sp, item.getIcon(), (int)0));
        }

        // =========================================================
        // SPECIAL
        // =========================================================
        String floatm = sp.getString("FLOATMAPPS", null);
        if (floatm != null) {

            String[] fms = floatm.split("\\~\\~\\~");
            for(String fm : fms) {

                fm = fm.trim();
                if (fm.length() != 0) {
                    try {


                        // Splitting on "&&" gives the kind or package in as[0] and the file name
                        // or class in as[1]; an entry with no "&&" throws on as[1] and is skipped
                        // by the catch below.
                        String[] as = fm.split("\\&\\&");
                        if (as[0].equals("fa_shortcut")) {

                            // A shortcut file holds, in DataOutput order: UTF name, UTF second
                            // string, boolean icon flag, then either an int length and that many
                            // PNG-or-other image bytes, or UTF package and UTF drawable name. The
                            // click handler reads that second string as the launch intent URI.
                            File f = StorageFiles.getOrCreateFilesSubFile(context, "shortcuts", as[1]);
                            DataInputStream is = new DataInputStream(new FileInputStream(f));
                            String name = is.readUTF();
                            String short_desc = is.readUTF();

                            Drawable icon = null;
                            // True means the icon is stored inline as bytes; false means it is a
                            // drawable resource looked up in another installed package.
                            boolean icon_bitmap = is.readBoolean();
                            if (icon_bitmap) {

                                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                byte [] b = new byte[4096];
                                // Copies exactly size bytes in chunks of at most 4096, stopping
                                // early if the stream ends. For size 10000 the reads are 4096,
                                // 4096 and 1808, after which size reaches 0.
                                int size = is.readInt();
                                while (true) {
                                    int reads = is.read(b, 0, Math.min(b.length, size));
                                    if (reads == -1) break;
                                    bo.write(b, 0, reads);
                                    size -= reads;
                                    // Leaving as soon as size hits zero keeps the next read from
                                    // being asked for zero bytes, which would return 0 and loop
                                    // forever.
                                    if (size == 0) break;
                                }
                                // If the bytes do not decode, bmp is null and the resulting
                                // drawable has no image; the entry is still added.
                                Bitmap bmp = BitmapFactory.decodeByteArray(bo.toByteArray(), 0, bo.size());
                                icon = new BitmapDrawable(context.getResources(), bmp);

                            } else {
                                String res_package = is.readUTF();
                                String res_resource = is.readUTF();

                                // Throws if the package is not installed, which drops this entry
                                // through the catch.
                                Resources resources = context.getPackageManager().getResourcesForApplication(res_package);
                                icon = resources.getDrawable(resources.getIdentifier(res_resource, "drawable", res_package));
                            }

                            is.close();

                            // Type 2 marks a custom entry; the whole raw entry string goes into
                            // the id so the click handler can split it again without another
                            // preferences lookup.
                            fai.add(new FloatAppItem(null, "special_app_" + fm, name, sp, icon, 2));

                        } else {


                            // Any failure, such as an uninstalled package or missing activity,
                            // throws out of getActivityInfo and the entry is skipped.
                            ComponentName componentName = new ComponentName(as[0], as[1]);
                            ActivityInfo ai = null;

                            ai = context.getPackageManager().getActivityInfo(componentName, 0);

                            // The label and icon are loaded now from the package manager, so they
                            // follow the installed app rather than anything stored in preferences.
                            fai.add(new FloatAppItem(null, "special_app_" + fm, ai.loadLabel(context.getPackageManager()).toString(), sp, ai.loadIcon(context.getPackageManager()), 2));
                        }

                    } catch (Exception e) {}

                }
            }
        }

        // SPECIAL - Active Windows
        fai.add(new FloatAppItem(null, "special_actives", context.getString(R.string.fm_show_actives), sp, null, 1));

        // SPECIAL - Recent Apps
        fai.add(new FloatAppItem(null, "special_recent", context.getString(R.string.fm_show_recents), sp, null, 1));

        // SPECIAL - Close Menu
        fai.add(new FloatAppItem(null, "special_close", context.getString(R.string.fm_show_close), sp, null, 1));



        // =========================================================
        // SORT
        // =========================================================
        Vector<FloatAppItem> fai_sort = new Vector<FloatAppItem>();

        // FLOATMSORT is a "|" separated list of item ids. Items named there come first in that
        // order; all others follow in the order they were collected.
        String sort_string = sp.getString("FLOATMSORT", null);
        if (sort_string != null) {
            // Example: items a, b, c, d with sort string "c|a|x" gives c, a, b, d; the unknown id
            // x matches nothing and is ignored.
            String[] as = sort_string.split("\\|");
            for(String s : as) {

                Iterator<FloatAppItem> iterator = fai.iterator();
                while(iterator.hasNext()) {
                    FloatAppItem e = iterator.next();
                    // Every item with this id is moved, and removal from fai means a repeated id
                    // in the sort string finds nothing the second time.
                    if (e.getId().equals(s)) {

                        fai_sort.add(e);
                        // Removing through the iterator is required here; removing from the Vector
                        // directly while iterating would throw ConcurrentModificationException.
                        iterator.remove();

                    }
                }

            }
        }
        // Appends whatever the sort string did not mention, keeping their collection order.
        for(Iterator<FloatAppItem> iterator = fai.iterator(); iterator.hasNext();) {
            fai_sort.add(iterator.next());
            iterator.remove();
        }






        // =========================================================
        // INFLATE ITEMS
        // =========================================================
        for(FloatAppItem item : fai_sort) {

            // Disabled items are skipped entirely, so hiding an entry needs no change to the sort
            // string.
            if (item.isEnabled()) {

                // standard
                if (item.getType() == 0) {

                    // Rows are 42 dp tall and use the left or right variant so the icon sits on
                    // the screen-edge side chosen by leftSide.
                    LinearLayout li = (LinearLayout)inflater.inflate((leftSide ? R.layout.fmenu_item_left : R.layout.fmenu_item_right), null);
                    li.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(42 * metrics.density)));

                    ((TextView)li.findViewById(R.id.menu_app_text)).setText(item.getName());

                    ImageView imgv = (ImageView)li.findViewById(R.id.menu_app_icon);
                    imgv.setImageDrawable(item.getIcon());

                    // Plain icons are tinted with the per-app color ALLAPPS_COLOR_<id>, falling
                    // back to a fixed default; apps with their own or already colored icon keep
                    // their original colors.
                    if (!item.hasOwnIcon() && !item.hasColorIcon()) {
                        imgv.setColorFilter(sp.getInt("ALLAPPS_COLOR_" + item.getId(), -11355394), PorterDuff.Mode.SRC_IN);
                    }

                    ((ImageView)li.findViewById(R.id.menu_app_icon)).setImageDrawable(item.getIcon());
                    ((ImageView)li.findViewById(R.id.menu_app_type)).setImageResource(R.drawable.ai_main);
                    ((ImageView)li.findViewById(R.id.menu_app_type)).setVisibility(View.GONE);


                    // The id travels on the view's tag, so the shared click handler needs no
                    // captured item.
                    li.setTag(item.getId());
                    li.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String id = (String)v.getTag();
                            if (id != null) {

                                // The floating app is started by FloatingService from the APPID
                                // extra rather than launched here; the menu then slides closed.
                                Intent intent = new Intent(context, FloatingService.class);
                                intent.putExtra("APPID", id);
                                context.startService(intent);

                                hideMenu();
                            }
                        }
                    });

                    list.addView(li);
                }

                // Customs
                if (item.getType() == 2) {

                    // Custom rows show a small type badge, tinted with the same default color, to
                    // set them apart from built-in apps.
                    LinearLayout li = (LinearLayout)inflater.inflate((leftSide ? R.layout.fmenu_item_left : R.layout.fmenu_item_right), null);
                    li.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(42 * metrics.density)));

                    ((TextView)li.findViewById(R.id.menu_app_text)).setText(item.getName());
                    ((ImageView)li.findViewById(R.id.menu_app_icon)).setImageDrawable(item.getIcon());
                    ((ImageView)li.findViewById(R.id.menu_app_type)).setImageResource(R.drawable.ic_action_android);
                    ((ImageView)li.findViewById(R.id.menu_app_type)).setVisibility(View.VISIBLE);
                    ((ImageView)li.findViewById(R.id.menu_app_type)).setColorFilter(-11355394, PorterDuff.Mode.SRC_IN);

                    li.setTag(item.getId());
                    li.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {

                                String id = (String)v.getTag();
                                if (id != null) {

                                    // Recovers the raw FLOATMAPPS entry by stripping the prefix
                                    // added in rebuildItems, then splits it the same way.
                                    String id_cust = id.replace("special_app_", "");
                                    String[] as = id_cust.split("\\&\\&");

                                    // Shortcuts are re-read from their file at click time; only
                                    // the first two strings are needed, the name and the intent
                                    // URI.
                                    if (as[0].equals("fa_shortcut")) {

                                        try {
                                            File f = StorageFiles.getOrCreateFilesSubFile(context, "shortcuts", as[1]);
                                            DataInputStream is = new DataInputStream(new FileInputStream(f));
                                            String name = is.readUTF();
                                            String intent_uri = is.readUTF();
                                            is.close();


                                            Intent i = Intent.parseUri(intent_uri, 0);
                                            // FLAG_ACTIVITY_NEW_TASK is required because the
                                            // activity is started from a non-activity context.
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                            context.startActivity(i);

                                            hideMenu();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } else {

                                        // Launches the stored activity as a launcher would, with
                                        // MAIN and LAUNCHER, reusing its task when one exists.
                                        ComponentName componentName = new ComponentName(as[0], as[1]);

                                        Intent intent = new Intent(Intent.ACTION_MAIN);
                                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                        intent.setComponent(componentName);
                                        context.startActivity(intent);

                                        hideMenu();

                                    }

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    list.addView(li);
                }

                // Actions (show active)
                if (item.getType() == 1) {

                    // Close menu
                    if (item.getId().equals("special_close")) {

                        // The close row always comes from a type 1 item, so its position in the
                        // list follows FLOATMSORT like any other entry.
                        LinearLayout li = (LinearLayout)inflater.inflate((leftSide ? R.layout.fmenu_item_left : R.layout.fmenu_item_right), null);
                        ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(42 * metrics.density));
                        li.setLayoutParams(llp);

                        ImageView imgv = (ImageView)li.findViewById(R.id.menu_app_icon);
                        ((TextView)li.findViewById(R.id.menu_app_text)).setText(context.getString(R.string.fm_close_menu));
                        imgv.setScaleType(ImageView.ScaleType.CENTER);
                        // The arrow art is chosen per side so that it points toward the screen
                        // edge the menu slides back into.
                        imgv.setImageResource(leftSide ? R.drawable.ai_fmr : R.drawable.ai_fm);

                        li.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideMenu();
                            }
                        });

                        // The layout params are passed again here, the same 42 dp row height set
                        // just above.
                        list.addView(li, llp);
                    }


                    // The active-windows section appears only when at least one floating window
                    // exists, as a bold header followed by one 32 dp row per window.
                    if (item.getId().equals("special_actives") && ActiveWindowsApp.getWindowCount() > 0) {

                        TextView t = new TextView(context);
                        t.setText(context.getString(R.string.app_actives) + ":");
                        t.setPadding((int)(10 * metrics.density), (int)(15 * metrics.density), (int)(10 * metrics.density), (int)(5 * metrics.density));
                        t.setTextSize(12);
                        t.setTypeface(null, Typeface.BOLD);
                        t.setTextColor(context.getResources().getColor(R.color.fmenu_back));

                        list.addView(t);

                        // Each row restores its window with unminimize and then hides the menu;
                        // the FloatWindow is captured as final for the click handler.
                        ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {
                            @Override
                            public void visit(final FloatWindow fw) {

                                LinearLayout li = (LinearLayout)inflater.inflate((leftSide ? R.layout.fmenu_item_small_left : R.layout.fmenu_item_small_right), null);
                                li.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(32 * metrics.density)));

                                ((TextView)li.findViewById(R.id.menu_app_text)).setText(fw.window.listener.getHeader().getName());

                                ImageView imgv = (ImageView)li.findViewById(R.id.menu_app_icon);
                                ImageView imgt = (ImageView)li.findViewById(R.id.menu_app_type);
                                imgt.setVisibility(View.GONE);

                                imgv.setImageDrawable(fw.window.listener.getHeader().getIcon());

                                li.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            fw.unminimize();
                                            hideMenu();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                list.addView(li);

                            }
                        });


                        // An empty TextView at the same text size closes the section with a blank
                        // gap before the next entries.
                        TextView t2 = new TextView(context);
                        t2.setTextSize(12);
                        list.addView(t2);
                    }

                    // Recent apps
                    if (item.getId().equals("special_recent")) {

                        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        // Asks for at most 8 recent tasks, skipping ones that cannot be restarted;
                        // newer platforms may return only this app's own tasks.
                        List<ActivityManager.RecentTaskInfo> rt = am.getRecentTasks(8, ActivityManager.RECENT_IGNORE_UNAVAILABLE);

                        // No header or gap is added when the list is empty or null.
                        if (rt != null && rt.size() > 0) {

                            TextView t = new TextView(context);
                            t.setText(context.getString(R.string.fm_recent_title) + ":");
                            t.setPadding((int)(10 * metrics.density), (int)(15 * metrics.density), (int)(10 * metrics.density), (int)(5 * metrics.density));
                            t.setTextSize(12);
                            t.setTypeface(null, Typeface.BOLD);
                            t.setTextColor(context.getResources().getColor(R.color.fmenu_back));

                            list.addView(t);

                            for(final ActivityManager.RecentTaskInfo ti : rt) {

                                try {

                                    LinearLayout li = (LinearLayout)inflater.inflate((leftSide ? R.layout.fmenu_item_small_left : R.layout.fmenu_item_small_right), null);
                                    li.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(32 * metrics.density)));

                                    // Tasks whose base intent has no component, or whose activity
                                    // cannot be resolved, throw here and the row is skipped by the
                                    // outer catch.
                                    ComponentName componentName = ti.baseIntent.getComponent();
                                    ActivityInfo ai = context.getPackageManager().getActivityInfo(componentName, 0);

                                    ((TextView)li.findViewById(R.id.menu_app_text)).setText(ai.loadLabel(context.getPackageManager()).toString());
                                    ((ImageView)li.findViewById(R.id.menu_app_icon)).setImageDrawable(ai.loadIcon(context.getPackageManager()));
                                    ((ImageView)li.findViewById(R.id.menu_app_type)).setImageResource(R.drawable.ic_action_android);
                                    ((ImageView)li.findViewById(R.id.menu_app_type)).setVisibility(View.VISIBLE);
                                    ((ImageView)li.findViewById(R.id.menu_app_type)).setColorFilter(-11355394, PorterDuff.Mode.SRC_IN);

                                    li.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {

                                                Log.e("TASKID", "IS " + ti.id);
                                                // A running task has a non-negative id and is
                                                // brought forward by moveTaskToFront; a task id of
                                                // -1 means it is not running, so its base intent is
                                                // started again instead.
                                                if (Build.VERSION.SDK_INT >= 11 && ti.id >= 0) {
                                                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                                                    am.moveTaskToFront(ti.id, ActivityManager.MOVE_TASK_WITH_HOME);
                                                } else {

                                                    try {

                                                        // Copies the original intent so the added flags do
                                                        // not change the RecentTaskInfo held by this row.
                                                        Intent intent = new Intent(ti.baseIntent);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                        context.startActivity(intent);

                                                    } catch (ActivityNotFoundException e) {
                                                    }

                                                }

                                                hideMenu();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    // Only rows whose setup completed are added, so failed lookups
                                    // leave no partial row.
                                    list.addView(li);

                                } catch (Exception e) {
                                }


                            }

                            TextView t2 = new TextView(context);
                            t2.setTextSize(12);
                            list.addView(t2);
                        }
                    }
                }


            }

        }




    }

    /**
     * Returns the window height for a drag distance in raw pixels; the distance's sign is ignored
     * and it is capped at 190.
     */
    public int computeHeight(int menuOpener) {

        // Abs lets right-side drags, whose distances are negative, share this formula with
        // left-side drags.
        menuOpener = Math.abs(menuOpener);
        if (menuOpener > 190) {
            menuOpener = 190;
        }
        if (menuOpener < 0) {
            menuOpener = 0;
        }

        // With full height on, any drag past 10 px expands to MATCH_PARENT; otherwise and at rest
        // the menu is half the display height, e.g. 960 px on a 1920 px tall screen.
        if (fullHeight) {
            if (menuOpener > 10) return WindowManager.LayoutParams.MATCH_PARENT;
            else return (metrics.heightPixels / 2);
        } else return (metrics.heightPixels / 2);
    }

    /**
     * Set while the drag is within the first 20 px and cleared beyond; only computeAlpha touches
     * it.
     */
    boolean edgeReached = false;
    /**
     * Menu opacity from AppSettings as a percentage; computeAlpha scales it by (percent + 10) /
     * 100.
     */
    int opacityPercent = 0;

    /**
     * Maps drag distance in raw pixels to window alpha, so the menu fades in as it is pulled out
     * and is fully transparent at rest.
     */
    public float computeAlpha(int menuOpener) {

        menuOpener = Math.abs(menuOpener);
        if (menuOpener > 190) {
            menuOpener = 190;
        }
        if (menuOpener < 0) {
            menuOpener = 0;
        }

        // Up to 10 px the menu stays invisible; from 10 to 20 px it ramps to 0.5. For example 0
        // gives -0.5 clamped to 0, 15 gives 0.25 and 20 gives 0.5.
        if ((menuOpener) <= 20) {

            float alpha = (((menuOpener - 10) / 10f) * .5f);
            if (alpha < 0f) alpha = 0f;
            edgeReached = true;
            return alpha;

        } else {

            if (edgeReached) {
                edgeReached = false;
            }

            // Beyond 20 px the fade goes from about 0.56 toward 1; 90 px gives 0.75, and 190 gives
            // 1.03, which is capped at 1.
            float maa = (float)((menuOpener / 180.0) * 0.5 + 0.5);
            if (maa > 1.0f) {
                maa = 1.0f;
            }

            // The result scales by the opacity setting: opacity 50 gives 0.6, so a 90 px drag ends
            // at 0.45. With opacity 90 and a full open the factor is exactly 1.
            float hh = ((opacityPercent + 10) / 100f);
            return hh * maa;
        }
    }

    /**
     * Reloads side, height, width mode and opacity from AppSettings and resets the menu to its
     * closed position. It also creates a fresh handle view, so it must run before showMenu uses
     * handleView.
     */
    public void applySettings() {

        // useNarrowLayout and useWideLayout do not persist, so any call here overwrites
        // extendedWidth with the saved setting.
        leftSide = !AppSettings.getInstance().isMenuOnRight();
        fullHeight = AppSettings.getInstance().isMenuFullHeight();
        extendedWidth = AppSettings.getInstance().isMenuExtended();
        opacityPercent = AppSettings.getInstance().getMenuOpacity();

        // The menu is 190 dp wide; the closed offsets of 180 or 190 dp are measured against this
        // width.
        menuParams.width = (int)(metrics.density * 190);
        // computeHeight(0) and computeAlpha(0) give the resting state: half height and alpha 0.
        menuParams.height = computeHeight(0);
        menuParams.y = (int)(0);
        menuParams.alpha = computeAlpha(0);

        if (leftSide) {
            menuParams.gravity = Gravity.LEFT | Gravity.TOP;
        } else {
            menuParams.gravity = Gravity.RIGHT | Gravity.TOP;
        }

        // With side gravity, a negative x pushes the window past that edge. At 180 dp, 10 dp stays
        // on screen, matching the 10 dp padding on the open side below; at 190 dp nothing remains.
        if (extendedWidth) {
            menuParams.x = -(int)(190 * metrics.density);
        } else {
            menuParams.x = -(int)(180 * metrics.density);
        }

        // Every settings reload leaves the menu closed, whatever state it was in before.
        opened = false;

        if (leftSide) {
            menuView.setBackgroundResource(R.drawable.fmenu_left);
            menuView.setPadding(0, 0, (int)(10 * metrics.density), 0);
        } else {
            menuView.setBackgroundResource(R.drawable.fmenu_right);
            menuView.setPadding((int)(10 * metrics.density), 0, 0, 0);
        }

        // Converts a 0 to 100 percentage to the 0 to 255 drawable alpha, e.g. 100 gives 255 and 50
        // gives 127.
        menuView.getBackground().setAlpha((int)(2.55f * AppSettings.getInstance().getMenuBackgroundOpacity()));

        // attachTouchListener repeats the position reset and installs the listener for the current
        // width mode.
        attachTouchListener();

        try { windowManager.updateViewLayout(menuView, menuParams); } catch (Exception e) {}

        // ======================================================================
        // PREPARE HANDLE
        // ======================================================================
        TextView txt = new TextView(context);
        // The handle is a plain colored text strip filling its window; its size and position are
        // set in showMenu.
        txt.setBackgroundColor(0xff880000);
        txt.setText("S\nW\nI\nP\nE\n\nA\nR\nE\nA");
        txt.setTextColor(Color.WHITE);
        txt.setTextSize(6 * metrics.density);
        txt.setTypeface(Typeface.DEFAULT_BOLD);
        txt.setGravity(Gravity.CENTER);
        txt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Each call replaces the handle, so handleShown and later removeView calls refer to
        // whichever instance this call made.
        handleView = txt;
    }

    /**
     * Resets the menu to closed for the current side and width mode, then installs the matching
     * touch behavior. It is called whenever extendedWidth changes.
     */
    public void attachTouchListener() {

        // layouts
        if (leftSide) {
            menuParams.gravity = Gravity.LEFT | Gravity.TOP;
        } else {
            menuParams.gravity = Gravity.RIGHT | Gravity.TOP;
        }

        // The same closed offsets as applySettings: 190 dp leaves the menu fully hidden, 180 dp
        // leaves a 10 dp drag strip.
        if (extendedWidth) {
            menuParams.x = -(int) (190 * metrics.density);
        } else {
            menuParams.x = -(int) (180 * metrics.density);
        }

        menuParams.height = computeHeight(0);
        menuParams.alpha = computeAlpha(0);
        opened = false;

        try { windowManager.updateViewLayout(menuView, menuParams); } catch (Exception e) {}

        // Extended mode has no drag gesture; the menu opens only through showMenu, and this
        // listener only closes it on outside touches.
        if (extendedWidth) {

            // ========================================================================================
            // touch
            // ========================================================================================
            menuView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    // FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE for taps elsewhere. An open
                    // menu then goes back fully off-screen and the handle is removed.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

                        if (!opened) return false;

                        // close menu
                        menuParams.x = -(int) (190 * metrics.density);
                        opened = false;

                        menuParams.height = computeHeight(0);
                        menuParams.alpha = computeAlpha(0);

                        try { windowManager.updateViewLayout(menuView, menuParams); } catch (Exception e) {}
                        try { windowManager.removeView(handleView); handleShown = false; } catch (Exception e) {}
                    }

                    // Inside touches are consumed so they do not fall through the overlay.
                    return true;
                }
            });

        } else {


            // ========================================================================================
            // touch
            // ========================================================================================
            menuView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Re-reading the metrics per event keeps the dp thresholds right after
                    // rotation.
                    windowManager.getDefaultDisplay().getMetrics(metrics);
                    // A new gesture on the closed strip refreshes the list before the menu becomes
                    // visible and records where the drag started.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // Returning false while open leaves the event unconsumed, so this listener
                        // does not act on taps aimed at the list rows.
                        if (opened) return false;

                        rebuildItems();

                        touchStartX = (int) event.getRawX();
                        touchStartY = (int) event.getRawY();
                    }

                    // MOVE slides the window out as the finger travels away from the edge; drags
                    // toward the edge are ignored.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {

                        if (opened) return false;

                        // move distance
                        int dist = (int) event.getRawX() - touchStartX;
                        // dist is in raw pixels; on the left it must be positive and on the right
                        // negative, i.e. away from the edge in both cases.
                        if (leftSide) {
                            if (dist > 0) {

                                // Starts from the fully hidden offset, moves with the finger and
                                // is capped at fully open (x = 0). With density 2, a 10 px drag
                                // gives -370, raised to the -360 strip position, and a 100 px drag
                                // gives -280.
                                menuParams.x = -(int) (190 * metrics.density) + dist;
                                if (menuParams.x > 0) menuParams.x = 0;
                                // The floor keeps the 10 dp strip visible while the finger is
                                // still near the edge.
                                if (menuParams.x < -180 * metrics.density) {
                                    menuParams.x = -(int) (180 * metrics.density);
                                }

                                // Height and alpha follow the raw drag distance, so even short
                                // drags can switch to full height and fade the menu in.
                                menuParams.height = computeHeight(dist);
                                menuParams.alpha = computeAlpha(dist);
                            }
                        } else {
                            if (dist < 0) {

                                menuParams.x = -(int) (190 * metrics.density) + Math.abs(dist);
                                if (menuParams.x > 0) menuParams.x = 0;
                                if (menuParams.x < -180 * metrics.density) {
                                    menuParams.x = -(int) (180 * metrics.density);
                                }

                                menuParams.height = computeHeight(dist);
                                menuParams.alpha = computeAlpha(dist);
                            }
                        }

                        // Each move updates the window in place and also removes any handle left
                        // from showMenu.
                        try { windowManager.updateViewLayout(menuView, menuParams); } catch (Exception e) {}
                        try { windowManager.removeView(handleView); handleShown = false; } catch (Exception e) {}

                    }


                    // On release the menu snaps open or closed depending on how far the finger
                    // travelled.
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        if (opened) return false;

                        if (leftSide) {

                            // The threshold is 65 dp, e.g. 130 px at density 2; at or below it the
                            // menu returns to the 10 dp strip with resting height and alpha.
                            if (event.getRawX() - touchStartX > (65 * metrics.density)) {

                                // OTEVRIT
                                menuParams.x = 0;
                                // When opened by drag, height and alpha keep the values from the
                                // last MOVE rather than being recomputed.
                                opened = true;

                            } else {

                                // ZAVRIT
                                menuParams.x = -(int) (180 * metrics.density);
                                opened = false;

                                menuParams.height = computeHeight(0);
                                menuParams.alpha = computeAlpha(0);

                            }

                        } else {

                            // The right side mirrors the left: the distance is start minus end,
                            // because opening means moving left.
                            if (touchStartX - event.getRawX() > (65 * metrics.density)) {

                                // OTEVRIT
                                menuParams.x = 0;
                                opened = true;

                            } else {

                                // ZAVRIT
                                menuParams.x = -(int) (180 * metrics.density);
                                opened = false;

                                menuParams.height = computeHeight(0);
                                menuParams.alpha = computeAlpha(0);
                            }

                        }
                        try { windowManager.updateViewLayout(menuView, menuParams); } catch (Exception e) {}
                        try { windowManager.removeView(handleView); handleShown = false; } catch (Exception e) {}

                    }

                    // An outside touch closes an open menu to the 10 dp strip; when already closed
                    // it is left unconsumed.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

                        if (!opened) return false;

                        // close menu
                        menuParams.x = -(int) (180 * metrics.density);
                        opened = false;

                        menuParams.height = computeHeight(0);
                        menuParams.alpha = computeAlpha(0);

                        try { windowManager.updateViewLayout(menuView, menuParams); } catch (Exception e) {}
                        try { windowManager.removeView(handleView); handleShown = false; } catch (Exception e) {}
                    }

                    // Consuming ACTION_DOWN on the closed strip is what keeps the following MOVE
                    // and UP events coming to this view.
                    return true;
                }
            });

        }

    }

    /**
     * Opens the menu fully without a drag, optionally with a 16 dp handle strip at the same edge.
     * It reloads settings first, so the handle and layout reflect the current configuration.
     */
    public void showMenu(boolean small_handle) {

        // applySettings creates the handle and resets the closed state before the open values
        // below overwrite it.
        applySettings();
        rebuildItems();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // x = 0 places the whole 190 dp menu on screen.
        menuParams.x = 0;
        // 190 is the cap in computeHeight and computeAlpha: full height when enabled, and alpha
        // equal to the opacity factor.
        menuParams.height = computeHeight(190);
        menuParams.alpha = computeAlpha(190);

        opened = true;

        // Needed after removeMenu detached the window; if it is still attached the add throws and
        // is ignored.
        try { windowManager.addView(menuView, menuParams); } catch (Exception e) {}

        // ======================================================================
        // SHOW HANDLE
        // ======================================================================
        if (small_handle) {

            // The handle uses the same edge gravity as the menu, so it lies at x = 0 at the screen
            // edge beneath the open menu's edge side.
            if (leftSide) {
                handleParams.gravity = Gravity.LEFT | Gravity.TOP;
            } else {
                handleParams.gravity = Gravity.RIGHT | Gravity.TOP;
            }

            handleParams.x = (int)(0 * metrics.density);
            handleParams.y = (int)(0);
            handleParams.width = (int)(16 * metrics.density);
            // computeHeight(0) always gives half the display height, whatever fullHeight says.
            handleParams.height = computeHeight(0);
            handleParams.alpha = 0.7f;

            // handleShown prevents a second addView of the same view; the update that follows
            // applies the new params either way.
            if (!handleShown) {
                try {
                    windowManager.addView(handleView, handleParams);
                    handleShown = true;
                } catch (Exception e) {
                }
            }
            try {
                windowManager.updateViewLayout(handleView, handleParams);
            } catch (Exception e) {}

        } else {

            // Without a handle request, any handle still shown is taken down.
            try { windowManager.removeView(handleView); handleShown = false; } catch (Exception e) {}
        }
        // ======================================================================

        try { windowManager.updateViewLayout(menuView, menuParams); } catch (Exception e) {}
    }

    /**
     * Slides the menu back to its closed offset for the current mode and removes the handle. Every
     * row click calls it after launching.
     */
    public void hideMenu() {

        // Refreshed so the dp-based offset matches the current display.
        windowManager.getDefaultDisplay().getMetrics(metrics);

        if (leftSide) {
            menuParams.gravity = Gravity.LEFT | Gravity.TOP;
        } else {
            menuParams.gravity = Gravity.RIGHT | Gravity.TOP;
        }

        // Same offset as the other closed states: fully hidden in extended mode, 10 dp strip
        // otherwise.
        if (extendedWidth) {
            menuParams.x = -(int) (190 * metrics.density);
        } else {
            menuParams.x = -(int) (180 * metrics.density);
        }

        menuParams.height = computeHeight(0);
        menuParams.alpha = computeAlpha(0);

        opened = false;

        // Re-adds the window if removeMenu had detached it, so hiding also brings back the edge
        // strip; when already attached the exception is ignored and the update below applies.
        try { windowManager.addView(menuView, menuParams); } catch (Exception e) {}

        try { windowManager.updateViewLayout(menuView, menuParams); } catch (Exception e) {}

        // ======================================================================
        try { windowManager.removeView(handleView); handleShown = false; } catch (Exception e) {}
    }

    /**
     * Resets params to closed, then detaches both overlay windows. A later showMenu or hideMenu
     * adds the menu window again with those params.
     */
    public void removeMenu() {

        windowManager.getDefaultDisplay().getMetrics(metrics);

        if (leftSide) {
            menuParams.gravity = Gravity.LEFT | Gravity.TOP;
        } else {
            menuParams.gravity = Gravity.RIGHT | Gravity.TOP;
        }

        if (extendedWidth) {
            menuParams.x = -(int) (190 * metrics.density);
        } else {
            menuParams.x = -(int) (180 * metrics.density);
        }

        menuParams.height = computeHeight(0);
        menuParams.alpha = computeAlpha(0);

        opened = false;

        // Removal failures, such as a view that was never attached, are ignored.
        try { windowManager.removeView(menuView); } catch (Exception e) {}
        try { windowManager.removeView(handleView); handleShown = false; } catch (Exception e) {}
    }

    /**
     * Reports the flag set by a full open, either from showMenu or from a drag past the threshold.
     */
    public boolean isOpened() {
        return opened;
    }

    /**
     * Switches to the 10 dp drag strip mode for this instance only; the next applySettings
     * restores the saved setting.
     */
    public void useNarrowLayout() {

        extendedWidth = false;
        attachTouchListener();

    }

    /**
     * Switches to the fully hidden mode, where only showMenu can open the menu; like
     * useNarrowLayout it is not saved.
     */
    public void useWideLayout() {
        extendedWidth = true;
        attachTouchListener();
    }

}
