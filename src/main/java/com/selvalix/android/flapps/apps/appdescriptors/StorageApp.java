/*
 * Adapts an AppDescriptor into an AppItem so a stored widget or URL entry can be listed and opened
 * like other apps. Name, app id and the window holder all come from the descriptor, and the sort
 * group is derived from its UUID id. The icon is either a custom icon tinted with a stored color
 * for URL entries, or a drawable from the widget's own package.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.activities.widget.FaviconLoader;
import com.selvalix.android.flapps.apps.BrowserWidgetApp;
import com.selvalix.android.flapps.common.AppDescriptor;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class StorageApp extends AppItem {

    private AppDescriptor item = null;

    public StorageApp(Context context, AppDescriptor item) {
        super(context);
        this.item = item;
    }

    @Override
    public List<String> getKeywords() {
        List<String> result = new LinkedList<>();
        result.add("android.permission.WRITE_EXTERNAL_STORAGE");
        result.add("android.permission.READ_EXTERNAL_STORAGE");
        return result;
    }

    @Override
    public String getName() {
        return this.item.getName();
    }

    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public int getNotifyIconRes() {
        return -1;
    }

    @Override
    public int getSortGroup() {
        // Folds the UUID's two halves into a value in 1000..1000999. The long sum may wrap, the
        // remainder lies in -999999..999999, and abs plus 1000 shifts it up. Example: halves
        // summing to -3500000 give -500000, then 501000. fromString throws
        // IllegalArgumentException if the id is not a UUID string.
        UUID uuid = UUID.fromString(this.item.getId());
        long l = uuid.getLeastSignificantBits();
        long m = uuid.getMostSignificantBits();
        long average = (l + m) % 1000000L;

        return (int)(Math.abs(average) + 1000);
    }

    @Override
    public AppWindowBase createHolder() {
        return new BrowserWidgetApp(this.item);
    }

    @Override
    public String getAppId() {
        return item.getWidgetKey();
    }

    @Override
    public Drawable getIcon() {
        if (this.item.isUrl()) {

            // URL entries read a per-widget color stored under ALLAPPS_COLOR_ plus the widget key.
            // The bundled ico_custom drawable is used when no custom icon loads.
            int color = FileSharedPreferences.getInstance(getContext(), "General").getInt("ALLAPPS_COLOR_" + item.getWidgetKey(), -11355394);

            Drawable googleDrawable = FaviconLoader.loadCustomIcon(this.getContext(), color, this.item.getId());
            if (googleDrawable != null) {
                return googleDrawable;
            } else {
                return getContext().getPackageManager().getDrawable(getContext().getPackageName(), R.drawable.ico_custom, null);
            }
        } else {

            Drawable googleDrawable = getContext().getPackageManager().getDrawable(this.item.getWidgetPackage(), this.item.getWidgetIcon(), null);
            return googleDrawable;
        }
    }

    public AppDescriptor getItem() {
        return this.item;
    }
}
