package com.selvalix.android.flapps;

import android.content.Context;
import android.view.View;

/**
 * State of a floating window
 *
 */
public class WindowState {
    /**
     * View
     */
    public View view = null;
    public String title = null;
    /**
     * Context
     */
    public Context context = null;
    /**
     * Starts true, while pinned, locked and hidden start false.
     */
    public boolean enabled = true;
    /**
     * Width
     */
    public int width = 0;
    /**
     * Height
     */
    public int height = 0;
    /**
     * Position
     */
    public int posX = -1;
    /**
     * Position
     */
    public int posY = -1;
    /**
     * Offset
     */
    public int offsetX = 0;
    /**
     * Offset
     */
    public int offsetY = 0;

    public int flags = 0;
    public String label = null;
    /**
     * The APPDATA extra too, as label: the apps read it under these names.
     */
    public String appData = null, filePath = null, param = null, url = null;

    /**
     * Reference to AppWindowBase.
     */
    public AppWindowBase listener = null;

    /**
     * Is window pinned
     */
    public boolean pinned = false;
    /**
     * Is window locked
     */
    public boolean locked = false;

    public boolean hidden = false;
}
