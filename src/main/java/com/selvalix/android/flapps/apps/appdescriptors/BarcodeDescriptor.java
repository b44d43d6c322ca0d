/*
 * Registers the "barcode-reader" entry as an AppItem whose holder is a new QrScannerApp on each
 * createHolder call. Besides a fixed id, a localized name, the ico_barcode and dico_barcode
 * drawables and sort group 53, it lists the camera permission name from getKeywords, adds the
 * claim_new_app subtitle and reports itself as not visible.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.QrScannerApp;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class BarcodeDescriptor extends AppItem {

    public BarcodeDescriptor(Context context) {
        super(context);
    }

    @Override
    public List<String> getKeywords() {
        // A new list is built on each call, so a caller that changes the result cannot affect what
        // later calls return.
        List<String> permissions = new LinkedList<>();
        permissions.add("android.permission.CAMERA");
        return permissions;
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_barcode);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_barcode;
    }

    @Override
    public int getSortGroup() {
        return 53;
    }

    @Override
    public AppWindowBase createHolder() {
        return new QrScannerApp();
    }

    @Override
    public String getAppId() {
        return "barcode-reader";
    }

    @Override
    public String getSubtitle() {
        // Resolved through the Context on each call, so the text follows the current resource
        // configuration.
        return getContext().getString(R.string.claim_new_app);
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_barcode;
    }

}
