/*
 * Holds an app's default window size and flags, and merges them with the size and position saved
 * under the app id in the "General" preferences to build a WindowState for createWindow.
 */
package com.selvalix.android.flapps;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvalix.android.flapps.common.FileSharedPreferences;

public class WindowDefaults {

    private int defaultWidth = 0;
    private int defaultHeight = 0;
    private int posX = -1;
    private int posY = -1;

    private boolean isDialog = false;
    private boolean keepOpen = false;
    private boolean fullScreen = false;
    private boolean pinned = false;

    /**
     * A dialog gets 15 extra height units, so WindowDefaults(300, 200, true) stores 300 by 215.
     */
    public WindowDefaults(int width, int height, boolean dialog) {
        this.defaultWidth = width;
        this.defaultHeight = height;
        this.isDialog = dialog;
        if (dialog) {
            this.defaultHeight +=15;
        }
    }

    public WindowDefaults(int width, int height, boolean dialog, boolean keepOpen, boolean fullScreen) {
        this.defaultWidth = width;
        this.defaultHeight = height;
        this.isDialog = dialog;
        this.keepOpen = keepOpen;
        this.fullScreen = fullScreen;
        if (dialog) {
            this.defaultHeight +=15;
        }
    }

    /**
     * Defaults to 200 by 250, or 200 by 265 for a dialog.
     */
    public WindowDefaults(boolean dialog) {
        this.defaultWidth = 200;
        this.defaultHeight = 250;
        this.isDialog = dialog;
        if (dialog) {
            this.defaultHeight +=15;
        }
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Reads the app id followed by _width, _height, _x and _y, with -1 meaning not saved. A saved
     * width or height overwrites this object's default, so later calls without saved values keep
     * it. Position stays -1 when unsaved. Example: notes_width saved as 320 with no height gives
     * 320 by the default height.
     */
    public WindowState loadSettings(Context context, String forAppId) {
        WindowState output = new WindowState();
        SharedPreferences prefs = FileSharedPreferences.getInstance(context, "General");
        int myWidth = prefs.getInt(forAppId+ "_width", -1);
        int myHeight = prefs.getInt(forAppId+ "_height", -1);
        int myX = prefs.getInt(forAppId + "_x", -1);
        int myY = prefs.getInt(forAppId + "_y", -1);

        if (myWidth != -1)  this.defaultWidth = myWidth;
        if (myHeight != -1)  this.defaultHeight = myHeight;

        output.width = this.defaultWidth;
        output.height = this.defaultHeight;
        output.posX = myX;
        output.posY = myY;
        // Flags are copied under different names: isDialog into enabled, keepOpen into pinned,
        // fullScreen into locked, and pinned into hidden.
        output.enabled = isDialog;
        output.pinned = keepOpen;
        output.locked = fullScreen;
        output.hidden = pinned;

        return output;
    }

}
