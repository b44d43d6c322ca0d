/*
 * Describes a hidden app entry built entirely from constructor values and backed by no window
 * holder, since createHolder returns null. The getters read the stored values back: the two extra
 * strings become subtitle and description.
 */
package com.selvalix.android.flapps;

import android.content.Context;

public class FakeHeader extends AppItem {

    private String name = null;
    private int width = 0;
    private int height = 0;
    private String extraData = null;
    private String extraData2 = null;

    public FakeHeader(Context context, String name, int width, int height, String extraData, String extraData2) {
        super(context);
        this.name = name;
        this.width = width;
        this.height = height;
        this.extraData = extraData;
        this.extraData2 = extraData2;
    }

    /**
     * The short form leaves subtitle and description null.
     */
    public FakeHeader(Context context, String name, int width, int height) {
        this(context, name, width, height, null, null);
    }

    @Override
    public boolean isHidden() { return true; }
    @Override
    public AppWindowBase createHolder() { return null; }
    @Override
    public String getName() { return name; }
    /**
     * The id is "fake_" plus the name, so name "clock" gives "fake_clock" and a null name gives
     * "fake_null".
     */
    @Override
    public String getAppId() { return "fake_"+name; }
    /**
     * Returns the width passed to the constructor rather than a resource id looked up here.
     */
    @Override
    public int getIconRes() { return width; }
    /**
     * The notify icon and the sort group both report -1.
     */
    @Override
    public int getNotifyIconRes() { return -1; }
    @Override
    public String getSubtitle() { return extraData; }
    @Override
    public String getDescription() { return extraData2; }
    @Override
    public int getSortGroup() { return -1; }
}
