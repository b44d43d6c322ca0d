/*
 * Describes one app entry that can be opened as a window. Subclasses supply the name, id, icon
 * resource, sort group, notification icon and window holder. Optional traits default to visible,
 * not hidden, and no text or keywords. getId simply returns getAppId.
 */
package com.selvalix.android.flapps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;

import java.util.List;

public abstract class AppItem {
    private Context context = null;

    public AppItem(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    public String getId() { return getAppId(); }

    public Drawable getIcon() {
        return getContext().getResources().getDrawable(getIconRes());
    }

    public boolean isHidden() { return false; }
    public Spannable getSpannableDescription() {return null; }
    public String getSubtitle() { return null; }
    public String getDescription() { return null; }
    public boolean isVisible() { return true; }
    public List<String> getKeywords() { return null; }
    public abstract String getName();
    public abstract String getAppId();
    public abstract int getIconRes();
    public abstract AppWindowBase createHolder();
    public abstract int getSortGroup();
    public abstract int getNotifyIconRes();

    /**
     * The holder comes from createHolder and is initialised with the themed service context and
     * this item before it is returned, so callers receive a window that is ready to use.
     */
    public AppWindowBase createItem() {
        AppWindowBase window = createHolder();
        window.init(FloatingService.getThemedContext(getContext()), this);
        return window;
    }
}
