/*
 * Holds one menu row's data and reads its visibility and icon style from the shared preferences on
 * every call, so changes take effect without rebuilding the item.
 */
package com.selvalix.android.flapps.common;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.apps.appdescriptors.StorageApp;

/**
 * One row candidate of the float menu. Type 0 is an app (item set), 1 a built-in action, 2 a
 * custom launcher entry or shortcut. A row is shown when "FLOATM_" + id is true.
 */
public class FloatAppItem {

    private AppItem item = null;
    private String id = null;
    private String name = null;
    private SharedPreferences prefs = null;
    private Drawable icon = null;
    private int type = 0;

    public FloatAppItem(AppItem item, String id, String name, SharedPreferences prefs, Drawable icon, int type) {
        this.item = item;
        this.id = id;
        this.name = name;
        this.prefs = prefs;
        this.icon = icon;
        this.type = type;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public Drawable getIcon() { return icon; }
    public int getType() { return type; }

    public boolean isEnabled() {
        // With no stored key the row is hidden, so new items start switched off.
        return prefs.getBoolean("FLOATM_" + id, false);
    }

    /** My apps keep their own icons, as in the all-apps grid. */
    public boolean hasOwnIcon() {
        return item instanceof StorageApp;
    }

    /** A stored white colour means no tint, as in the all-apps grid. */
    public boolean hasColorIcon() {
        // The default is not Color.WHITE, so an item with no stored colour counts as tinted; only
        // a stored WHITE returns true.
        return prefs.getInt("ALLAPPS_COLOR_" + id, -11355394) == Color.WHITE;
    }
}
