/*
 * Describes the calculator entry to AppItem: its localized name, an icon pair, sort group 4 and id
 * "calculator", with a new CalculatorContent from each createHolder call; it declares no keywords
 * and keeps the base isVisible.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.CalculatorContent;
import com.valejo.floatwindows.free.R;

public class CalculatorApp extends AppItem {
    public CalculatorApp(Context ctx) {
        super(ctx);
    }

    /**
     * Resolved through the context on every call rather than stored in a field.
     */
    @Override
    public String getName() {
        return getContext().getString(R.string.app_calculator);
    }

    @Override
    public String getAppId() {
        return "calculator";
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_calc;
    }

    @Override
    public int getSortGroup() {
        return 4;
    }

    @Override
    public AppWindowBase createHolder() {
        return new CalculatorContent();
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_calc;
    }
}
