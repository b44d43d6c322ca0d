/*
 * Holds one entry of a WindowMenu: a numeric type that picks both its icon and how WindowMenu
 * reacts to a click on it, plus a display label, checked and disabled flags, an integer extra and
 * the menu that owns it. The setters for the flags and the extra return the item, so they can be
 * chained after the constructor. WindowMenu.addItem fills in the owner, and WindowMenu rewrites
 * the label or the type later as the window state changes.
 */
package com.selvalix.android.flapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.valejo.floatwindows.free.R;

public class MenuItem2 {

    /**
     * Checked value
     */
    private boolean checked = false;

    /**
     * Disabled
     */
    private boolean disabled = false;

    /**
     * Type of item
     */
    private int type = -1;

    /**
     * Label
     */
    private String label = null;

    /**
     * Extra
     */
    private int extra = -1;

    /**
     * Owner
     */
    private WindowMenu owner = null;

    /**
     * Get checked
     */
    public boolean isChecked() {
        return checked;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public MenuItem2 setDisabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    /**
     * Set checked
     */
    public MenuItem2 setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    /**
     * A new item starts unchecked and enabled, with extra -1 and no owner; the type given here
     * decides the icon that getIcon picks.
     */
    public MenuItem2(int type, String label) {
        this.type = type;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    /**
     * Reads the icon from the current theme's attributes, each case giving a position in the array
     * built below; for example type 9 reads index 6, which is R.attr.gitAdd. Several types share a
     * position (1 and 8, 3 and 4, 10 and 12), and type 13 or any type not listed returns null.
     */
    public Drawable getIcon(Context context) {
        Drawable d = null;
        TypedArray attrs = context.obtainStyledAttributes(new int[]{R.attr.gitDrag, R.attr.gitDownload, R.attr.gitUpload, R.attr.gitShare, R.attr.gitArrowRight, R.attr.gitTick, R.attr.gitAdd, R.attr.gitCrop, R.attr.gitCancel, R.attr.gitArrowLeft, R.attr.gitRefresh, R.attr.gitMini, R.attr.gitCopy, R.attr.gitCut, R.attr.gitPaste, R.attr.gitHistory});
        switch (type) {
            case 1:
                d = attrs.getDrawable(1);
                break;
            case 2:
                d = attrs.getDrawable(2);
                break;
            case 3:
                d = attrs.getDrawable(0);
                break;
            case 4:
                d = attrs.getDrawable(0);
                break;
            case 5:
                d = attrs.getDrawable(3);
                break;
            case 6:
                d = attrs.getDrawable(4);
                break;
            case 7:
                d = attrs.getDrawable(5);
                break;
            case 8:
                d = attrs.getDrawable(1);
                break;
            case 9:
                d = attrs.getDrawable(6);
                break;
            case 10:
                d = attrs.getDrawable(7);
                break;
            case 11:
                d = attrs.getDrawable(8);
                break;
            case 12:
                d = attrs.getDrawable(7);
                break;
            case 14:
                d = attrs.getDrawable(9);
                break;
            case 15:
                d = attrs.getDrawable(10);
                break;
            case 16:
                d = attrs.getDrawable(11);
                break;
            case 17:
                d = attrs.getDrawable(12);
                break;
            case 18:
                d = attrs.getDrawable(13);
                break;
            case 19:
                d = attrs.getDrawable(14);
                break;
            case 20:
                d = attrs.getDrawable(15);
                break;
            default:
                break;
        }
        // The TypedArray is recycled only after the drawable has been read from it.
        attrs.recycle();

        return d;
    }

    public float getAlpha() {
        // Only an unchecked type 7 item is dimmed; WindowMenu.getView multiplies 255 by this
        // value, so the icon alpha is 76 here and 255 otherwise.
        return (type == 7 && !checked) ? 0.3f : 1f;
    }

    /**
     * Changes an existing item in place, so it keeps its position in the owner's list; WindowMenu
     * uses it to swap types 2 and 8.
     */
    public void setTypeAndLabel(int type, String label) {
        this.type = type;
        this.label = label;
    }

    /**
     * Extra stays -1 until set.
     */
    public MenuItem2 setExtra(int extra) {
        this.extra = extra;
        return this;
    }

    public int getExtra() {
        return extra;
    }

    // Other names used by the apps for the extra and the checked state.
    public MenuItem2 setId(int id) { return setExtra(id); }
    public int getId() { return getExtra(); }
    public MenuItem2 withExtra(int extra) { return setExtra(extra); }
    public MenuItem2 withChecked(boolean checked) { return setChecked(checked); }

    public WindowMenu getOwner() {
        return owner;
    }

    /**
     * Set by WindowMenu.addItem; an item that is never added keeps a null owner.
     */
    public void setOwner(WindowMenu owner) {
        this.owner = owner;
    }
}
