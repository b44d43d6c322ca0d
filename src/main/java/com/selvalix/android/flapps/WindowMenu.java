/*
 * Shows a list of MenuItem2 entries in an overlay window of its own and serves as the ListAdapter
 * that draws them. Items come from addItem or buildItems; show sizes the window, wires the list
 * and the opacity bar, and attaches it at the given point. A click on an enabled item hides the
 * menu and then either acts directly on the host window (minimize, maximize, restore, docking,
 * border, saved size or position) or passes the item to the host and the listener. The same
 * inflated view is reused across show and hide calls, so each show installs its listeners again.
 */
package com.selvalix.android.flapps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.util.Vector;

public class WindowMenu implements ListAdapter {

    /**
     * Content of the menu
     */
    private Vector<MenuItem2> items = new Vector<MenuItem2>();

    /**
     * List listener
     */
    private MenuItemListener listener = null;

    /**
     * Dialog can be transparent
     */
    private boolean transparent = false;

    /**
     * Interface for parent
     */
    public interface MenuItemListener {
        /**
         * Called for type 7 after its checked state flips and for every enabled item whose type
         * the menu does not handle itself.
         */
        void onMenuItemSelected(MenuItem2 item);
    }

    /**
     * Data for host.
     */
    private AppWindowBase host = null;

    /**
     * Inflater for all views
     */
    private LayoutInflater inflater = null;

    /**
     * Window view
     */
    private View menuView = null;

    /**
     * Window layout params
     */
    private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
            0, 0, 0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT);

    /**
     * Window manager
     */
    private WindowManager windowManager = null;

    /**
     * Context of window
     */
    private Context context = null;

    /**
     * Display metrics
     */
    private DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Whether the menu is showing.
     */
    public boolean showing = false;

    /**
     * Create menu
     */
    public WindowMenu(Context context, AppWindowBase host) {
        // Defaults to the transparent layout, the only one whose menu_trans seek bar and
        // menu_empty view are touched later.
        this(context, host, true);
    }

    public WindowMenu(Context context, AppWindowBase host, boolean transparent) {
        this.context = context;
        this.host = host;
        this.transparent = transparent;

        // Window manager for addView and inflater
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Both services are fetched once and reused by show, hide and getView.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // prepare view
        if (transparent) {
            menuView = inflater.inflate(R.layout.window_menu_main, null);
        } else {
            menuView = inflater.inflate(R.layout.window_menu_main_notrans, null);
        }

        // The touch listener is installed once here, while the click and key listeners are set
        // again on every show.
        setupTouchListener();
    }

    /**
     * Set listener
     */
    public void setListener(MenuItemListener listener) {
        this.listener = listener;
    }

    /**
     * Add menuItem to menu
     */
    public void addItem(MenuItem2 item) {
        // No duplicate check: adding the same item twice lists it twice.
        item.setOwner(this);
        items.add(item);
    }

    /**
     * Show menu at position of x and y
     */
    public void show(int x, int y, int maxHeight) {

        // Everything below is set up again on each call, so the list, size and opacity match the
        // current items and host window.
        ListView listView = (ListView) menuView.findViewById(R.id.menu_list);
        listView.setDivider(null);
        listView.setPadding(0,0,0,0);

        // Set action when item is clicked
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes items directly, matching getItemId; a click on a disabled
                // item does nothing and leaves the menu open.
                MenuItem2 item = items.get(position);
                if (!item.isDisabled()) {
                    hide();

                    if (item.getType() == 12) {

                        // Center on start logic
                        if (!host.getWindow().maximized) {
                            int[] bounds = host.getWindow().getBounds();
                            SharedPreferences prefs = FileSharedPreferences.getInstance(context, "General");
                            SharedPreferences.Editor editor = FileSharedPreferences.getInstance(context, "General").edit();

                            // Position already saved?
                            if (prefs.getInt(host.getHeader().getId() + "_x", -1) != -1) {
                                editor.putInt(host.getHeader().getId() + "_x", -1);
                                editor.putInt(host.getHeader().getId() + "_y", -1);
                                item.setLabel(context.getString(R.string.context_save_position));
                            } else {
                                editor.putInt(host.getHeader().getId() + "_x", bounds[2]);
                                editor.putInt(host.getHeader().getId() + "_y", bounds[3]);
                                item.setLabel(context.getString(R.string.context_center_on_start));
                            }
                            editor.commit();
                        }


                    } else if (item.getType() == 16) {

                        // Border
                        if (host.getWindow().isHeaderMinimized()) {
                            host.getWindow().restoreHeader();
                            item.setLabel(context.getString(R.string.context_border_mini));
                        } else {
                            host.getWindow().minimizeHeader();
                            item.setLabel(context.getString(R.string.context_border_normal));
                        }

                    } else if (item.getType() == 10) {
                        // Stores bounds[0] and bounds[1] as width and height under the header id;
                        // nothing is stored while the window is maximized.
                        if (!host.getWindow().maximized) {
                            int[] bounds = host.getWindow().getBounds();
                            SharedPreferences.Editor editor = FileSharedPreferences.getInstance(context, "General").edit();

                            editor.putInt(host.getHeader().getId() + "_width", bounds[0]);
                            editor.putInt(host.getHeader().getId() + "_height", bounds[1]);
                            editor.commit();
                        }

                    } else if (item.getType() == 1) {

                        // Minimize
                        host.getWindow().minimize();

                    } else if (item.getType() == 2) {

                        // Maximize
                        host.getWindow().maximize();

                    } else if (item.getType() == 8) {

                        // Restore
                        host.getWindow().restore();

                    } else if (item.getType() == 3) {

                        // Dock bottom / right
                        host.getWindow().splitScreen(true);

                    } else if (item.getType() == 4) {

                        // Dock top / left
                        host.getWindow().splitScreen(false);

                    } else  if (item.getType() == 7) {

                        // Transparent
                        item.setChecked(!item.isChecked());
                        if (transparent && host != null)
                            host.processContextMenu(item);
                        if (listener != null)
                            listener.onMenuItemSelected(item);

                    } else {

                        // Pass to host and listener
                        if (transparent && host != null)
                            host.processContextMenu(item);
                        if (listener != null)
                            listener.onMenuItemSelected(item);

                    }

                }
            }
        });

        // Set adapter
        listView.setAdapter(this);

        // Prepare dialog size
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Metrics are read again on each show, so the density matches the current display.
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Width is 190 density units, for example 380 pixels at density 2.
        layoutParams.width = (int) (190 * metrics.density);
        float itemHeight = ThemeUtils.getDimension(context, R.attr.fsMenuItemHeight);

        if (items.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            if (transparent)
                menuView.findViewById(R.id.menu_empty).setVisibility(View.VISIBLE);
            // Height is the rows plus 6 density units, capped by maxHeight less 16 units but never
            // below 52 units. At density 2, with three rows of 96 and maxHeight 500, ceil(288 +
            // 12) = 300 is below the cap of 468, so 300 is used; a maxHeight of 100 gives a cap of
            // 68, raised to 104.
            int maxR = maxHeight - (int)(16 * metrics.density);
            if (maxR < 52 * metrics.density)
                maxR = (int)(52 * metrics.density);
            layoutParams.height = Math.min((int) Math.ceil((itemHeight * items.size()) + (6 * metrics.density)), maxR);
        } else {
            listView.setVisibility(View.GONE);
            if (transparent)
                menuView.findViewById(R.id.menu_empty).setVisibility(View.GONE);
            // With no items the window holds only the 52-unit empty area plus 6 units, for example
            // ceil(104 + 12) = 116 pixels at density 2.
            layoutParams.height = (int) Math.ceil((52 * metrics.density) + (6 * metrics.density));
        }

        // One row gets 2 extra density units on top of the height above.
        if (items.size() == 1)
            layoutParams.height += 2 * metrics.density;

        if (transparent) {

            // Configure opacity level.
            SeekBar view = (SeekBar) menuView.findViewById(R.id.menu_trans);
            // Progress 0 to 90 maps to window alpha (progress + 10) / 100, so 0 gives 0.1, 40
            // gives 0.5 and 90 gives 1.0; the host window's opacity is updated too.
            view.setMax(90);
            view.setProgress(host.getWindow().getOpacity());
            view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    host.getWindow().setOpacity(progress);
                    layoutParams.alpha = (progress + 10) / 100f;
                    try {
                        // updateViewLayout throws when the view is not attached, and that
                        // exception is ignored here.
                        windowManager.updateViewLayout(menuView, layoutParams);
                    } catch (Exception ex) {}
                }
            });
        }

        // Position of window
        layoutParams.x = x;
        // With LEFT | TOP gravity, x and y are offsets from the screen's top-left corner.
        layoutParams.y = y;

        // Fix opacity
        layoutParams.alpha = (host.getWindow().getOpacity() + 10) / 100f;

        // Show window - dialog
        try {
            // showing turns true before addView and stays true even if addView throws.
            showing = true;
            FaLog.info("WINDOW-MENU: Setting show.");
            windowManager.addView(menuView, layoutParams);
        } catch (Exception ex) {
        }

        if (transparent) {
            // The post runs after layout, once the seek bar has a measured height. With items,
            // that height plus 1 unit is added to the height computed above; with no items, the
            // height becomes only the seek bar plus 6 units.
            menuView.post(new Runnable() {
                @Override
                public void run() {
                    if (items.size() > 0) {
                        Log.e("TRANSHEIGHT", "" + menuView.findViewById(R.id.menu_trans).getHeight());
                        layoutParams.height += menuView.findViewById(R.id.menu_trans).getHeight() + (1 * metrics.density);
                    } else {
                        layoutParams.height = (int) Math.ceil(menuView.findViewById(R.id.menu_trans).getHeight() + (6 * metrics.density));
                    }

                    try {
                        windowManager.updateViewLayout(menuView, layoutParams);
                    } catch (Exception ex) {}
                }
            });
        }

        // The overlay view has to hold focus in order to receive the back key.
        menuView.setFocusableInTouchMode(true);
        menuView.requestFocus();
        menuView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                FaLog.info("KeyEvent: {}", event);
                // Back is consumed on both down and up so it goes no further, but only the first,
                // non-repeated down hides the menu.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getRepeatCount() == 0) {
                        hide();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Setup touch listener
     */
    private void setupTouchListener() {
        menuView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches outside arrive because of FLAG_WATCH_OUTSIDE_TOUCH in layoutParams; they
                // hide the menu and are not consumed.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    hide();
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                // A touch released on the menu view itself starts FloatingService with APPID
                // "actives" and then hides the menu.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Switch to actives
                    Intent intent = new Intent(context, FloatingService.class);
                    intent.putExtra("APPID", "actives");
                    context.startService(intent);

                    // Hide menu
                    hide();
                }
                return true;
            }
        });
    }

    /**
     * Hide menu
     */
    public void hide() {
        // showing clears at once while the removal waits on the view's message queue; if the view
        // is no longer attached, removeView throws and that is ignored, so a second hide does not
        // throw.
        showing = false;
        FaLog.info("WINDOW-MENU: Unsetting show.");
        menuView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    windowManager.removeView(menuView);
                } catch (Exception ex) {}
            }
        });
    }

    /**
     * Is window showing? Return value
     */
    public boolean isShowing() {
        return showing;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, and hasStableIds reports false.
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // A recycled row view is reused as it is; every field set below is overwritten for the new
        // item.
        if (view == null) {
            view = inflater.inflate(R.layout.window_menu_list_item, null);
        }

        // Take the item
        MenuItem2 item = items.get(i);

        // Fix screen position item
        if (item.getType() == 4) {
            DisplayMetrics m = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(m);
            if (m.widthPixels > m.heightPixels) {
                item.setLabel(host.getWindowSettings().context.getString(R.string.context_left));
            } else {
                item.setLabel(host.getWindowSettings().context.getString(R.string.context_top));
            }
        }
        if (item.getType() == 3) {
            DisplayMetrics m = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(m);
            if (m.widthPixels > m.heightPixels) {
                item.setLabel(host.getWindowSettings().context.getString(R.string.context_right));
            } else {
                item.setLabel(host.getWindowSettings().context.getString(R.string.context_bottom));
            }
        }

        // Fill it in
        TextView text = (TextView) view.findViewById(R.id.menu_item_text);
        text.setText(item.getLabel());


        // Icon
        ImageView icon = (ImageView) view.findViewById(R.id.menu_item_icon);
        Drawable drawable = item.getIcon(context);
        // Resource 0 clears any icon left over from a recycled row.
        if (drawable == null) {
            icon.setImageResource(0);
        } else {
            icon.setImageDrawable(drawable);
        }

        TypedArray attrs = context.obtainStyledAttributes(new int[]{R.attr.appText, R.attr.appTextLight});
        // Disabled rows use alpha 76, the same as an unchecked type 7 (255 × 0.3), and the light
        // text color, falling back to 0xFF777777; other rows fall back to 0xFF222222.
        if (item.isDisabled()) {
            icon.setAlpha(76);
            text.setTextColor(attrs.getColor(1, 0xFF777777));
        } else {
            text.setTextColor(attrs.getColor(0, 0xFF222222));
            icon.setAlpha((int) (255 * item.getAlpha()));
        }
        attrs.recycle();

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        // Every row reports enabled so clicks always reach the listener, which itself skips
        // disabled items.
        return true;
    }

    /**
     * Passes the flag straight to buildItems as fromIcon.
     */
    public void setExtended(boolean extended) { buildItems(extended); }

    /**
     * Appends items and keeps the ones already present, so a second call adds duplicates. The
     * border item (type 16) is always added, labelled for the current header state; fromIcon also
     * adds maximize, top, bottom, save size and a type 12 position item.
     */
    public void buildItems(boolean fromIcon) {
        if (host.getWindow().isHeaderMinimized()) {
            addItem(new MenuItem2(16, context.getString(R.string.context_border_normal)));
        } else {
            addItem(new MenuItem2(16, context.getString(R.string.context_border_mini)));
        }

        if (fromIcon) {
            addItem(new MenuItem2(2, context.getString(R.string.context_maximize)));
            addItem(new MenuItem2(4, context.getString(R.string.context_top)));
            addItem(new MenuItem2(3, context.getString(R.string.context_bottom)));
            addItem(new MenuItem2(10, context.getString(R.string.context_save_size)));
            SharedPreferences prefs = FileSharedPreferences.getInstance(context, "General");
            // Uses the same "_x" key as the type 12 click handler, so the label offers clearing
            // when a position is stored and saving when it is not.
            if (prefs.getInt(host.getHeader().getId() + "_x", -1) != -1) {
                addItem(new MenuItem2(12, context.getString(R.string.context_center_on_start)));
            } else {
                addItem(new MenuItem2(12, context.getString(R.string.context_save_position)));
            }
        }

    }

    /**
     * Turns every maximize item (type 2) into a restore item (type 8), keeping its place in the
     * list; switchToMaximize does the reverse.
     */
    public void switchToUnmaximize() {
        for (MenuItem2 item : items) {
            if (item.getType() == 2) {
                item.setTypeAndLabel(8, context.getString(R.string.context_unmaximize));
            }
        }
    }

    public void switchToMaximize() {
        for (MenuItem2 item : items) {
            if (item.getType() == 8) {
                item.setTypeAndLabel(2, context.getString(R.string.context_maximize));
            }
        }
    }

    public Vector<MenuItem2> getItems() {
        return items;
    }

    /**
     * Brings border labels in line with the header state after it has been changed from outside
     * the menu.
     */
    public void refreshBorderLabels() {
        for (MenuItem2 item : items) {
            if (item.getType() == 16) {
                if (host.getWindow().isHeaderMinimized()) {
                    item.setLabel(context.getString(R.string.context_border_normal));
                } else {
                    item.setLabel(context.getString(R.string.context_border_mini));
                }
            }
        }
    }

}
