/*
 * Describes the dialer to AppItem: it sorts in group 3, creates a new dialer window on each
 * createHolder call, and lists phone permissions as its keywords.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class DialerApp extends AppItem {
    public DialerApp(Context ctx) {
        super(ctx);
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_dialer);
    }

    /**
     * Returns a fresh list with CALL_PHONE first and READ_PHONE_STATE second; of the descriptors
     * in this package, only this one lists CALL_PHONE.
     */
    @Override
    public List<String> getKeywords() {
        List<String> l = new LinkedList<>();
        l.add(Manifest.permission.CALL_PHONE);
        l.add(Manifest.permission.READ_PHONE_STATE);
        return l;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_dialer;
    }

    @Override
    public String getAppId() {
        return "dialer";
    }

    @Override
    public int getSortGroup() {
        return 3;
    }

    /**
     * Fully qualified because the window class has the same simple name as this descriptor.
     */
    @Override
    public AppWindowBase createHolder() {
        return new com.selvalix.android.flapps.apps.DialerApp();
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_dialer;
    }
}
