/*
 * Resolves an attribute through a one-element styled-attributes array, so index 0 is always that
 * attribute. Every public method is a one-line cast on resolve's boxed result, chosen by a kind
 * constant.
 */
package com.selvalix.android.flapps.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * Reads one attribute of the context's theme, as a colour, a drawable or a dimension in pixels.
 * The callers know the lookup under many names; all of them share resolve.
 */
public class ThemeUtils {

    /**
     * Kind selectors for resolve; any value other than COLOR or DRAWABLE falls through to the
     * dimension branch.
     */
    private static final int COLOR = 0, DRAWABLE = 1, DIMENSION = 2;

    private static Object resolve(Context context, int attr, int kind) {
        TypedArray ta = context.obtainStyledAttributes(new int[] { attr });
        try {
            // An attribute the theme does not define gives 0, which is fully transparent black.
            if (kind == COLOR) return ta.getColor(0, 0);
            // Gives null when the attribute is not set, so the drawable methods can return null.
            if (kind == DRAWABLE) return ta.getDrawable(0);
            // Converts to whole pixels for the current density; for example 1.5dp at density 2
            // gives 3. An unset attribute gives 0.
            return ta.getDimensionPixelSize(0, 0);
        } finally {
            // Recycled in finally so the TypedArray goes back to the pool even when a lookup
            // throws; it must not be used afterwards.
            ta.recycle();
        }
    }

    /**
     * The casts match resolve: the COLOR branch returns an Integer boxed from getColor.
     */
    public static int getAttrColor(Context c, int attr) { return (Integer) resolve(c, attr, COLOR); }
    public static int getAttributeColor(Context c, int attr) { return (Integer) resolve(c, attr, COLOR); }
    public static int getColor(Context c, int attr) { return (Integer) resolve(c, attr, COLOR); }
    public static int getThemeColor(Context c, int attr) { return (Integer) resolve(c, attr, COLOR); }
    public static int getThemedColor(Context c, int attr) { return (Integer) resolve(c, attr, COLOR); }
    public static int resolveColor(Context c, int attr) { return (Integer) resolve(c, attr, COLOR); }

    public static Drawable getAttrDrawable(Context c, int attr) { return (Drawable) resolve(c, attr, DRAWABLE); }
    public static Drawable getThemeDrawable(Context c, int attr) { return (Drawable) resolve(c, attr, DRAWABLE); }
    public static Drawable getThemedDrawable(Context c, int attr) { return (Drawable) resolve(c, attr, DRAWABLE); }
    public static Drawable getDrawable(Context c, int attr) { return (Drawable) resolve(c, attr, DRAWABLE); }
    public static Drawable resolveDrawable(Context c, int attr) { return (Drawable) resolve(c, attr, DRAWABLE); }
    public static Drawable getAttributeResource(Context c, int attr) { return (Drawable) resolve(c, attr, DRAWABLE); }
    public static Drawable resolveAttr(Context c, int attr) { return (Drawable) resolve(c, attr, DRAWABLE); }
    public static Drawable resolveAttribute(Context c, int attr) { return (Drawable) resolve(c, attr, DRAWABLE); }
    public static Drawable resolveIcon(Context c, int attr) { return (Drawable) resolve(c, attr, DRAWABLE); }

    /**
     * The result is in pixels, not dp.
     */
    public static int getDimension(Context c, int attr) { return (Integer) resolve(c, attr, DIMENSION); }
    public static int getThemeDimension(Context c, int attr) { return (Integer) resolve(c, attr, DIMENSION); }
    public static int getAttrDimension(Context c, int attr) { return (Integer) resolve(c, attr, DIMENSION); }
    public static int resolveDimension(Context c, int attr) { return (Integer) resolve(c, attr, DIMENSION); }
}
