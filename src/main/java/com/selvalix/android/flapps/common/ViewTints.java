/*
 * Tints a view's background with one solid colour through ViewCompat, which chooses the right call
 * for the running platform version.
 */
package com.selvalix.android.flapps.common;

import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Background tints for buttons.
 */
public class ViewTints {

    public static void tintButton(View button, int argb) {
        // ColorStateList.valueOf gives the same colour for every state, so pressed and disabled
        // look the same.
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(argb));
    }

    public static void tintButtonById(View root, int viewId, int argb) {
        tintButton(root.findViewById(viewId), argb);
    }
}
