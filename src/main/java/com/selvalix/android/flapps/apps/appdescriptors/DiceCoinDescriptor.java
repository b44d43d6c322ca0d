/*
 * Registers the "dice-coin" entry as an AppItem whose holder is a new DiceApp on each createHolder
 * call. It has sort group 54, a localized name, the ico_dicecoin and dico_dicecoin drawables and
 * the claim_new_app subtitle. Unlike the camera and barcode entries that share that subtitle, it
 * does not override isVisible.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.DiceApp;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class DiceCoinDescriptor extends AppItem {

    public DiceCoinDescriptor(Context context) {
        super(context);
    }

    @Override
    public List<String> getKeywords() {
        // Storage write and then read permission names, in a list allocated fresh for each caller.
        List<String> permissions = new LinkedList<>();
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        return permissions;
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_dicecoin);
    }

    @Override
    public int getSortGroup() {
        return 54;
    }

    @Override
    public AppWindowBase createHolder() {
        return new DiceApp();
    }

    @Override
    public String getAppId() {
        return "dice-coin";
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_dicecoin;
    }

    @Override
    public String getSubtitle() {
        return getContext().getString(R.string.claim_new_app);
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_dicecoin;
    }

}
