/*
 * Asks the user to confirm a delete with yes and no buttons, and calls the given OnConfirmListener
 * only after yes. The static show method builds, messages and displays the dialog in one call.
 * getView wires both buttons and also installs the result callback, so the listener can only fire
 * once the view has been built. Yes sets the "yes" result, no sets null, and both close the
 * window.
 */
package com.selvalix.android.flapps.apps.dialogs;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.valejo.floatwindows.free.R;

public class ConfirmDeleteDialog extends AbstractDialog {

    private View view = null;
    private OnConfirmListener confirmListener = null;

    public ConfirmDeleteDialog(Context context, AppWindowBase parent, OnConfirmListener listener) {
        super(context, parent);
        this.confirmListener = listener;
    }

    public static void show(final Context context, AppWindowBase windowBase, OnConfirmListener obck) {
        // The message is set before showDialog, since showing may build the view right away.
        ConfirmDeleteDialog d = new ConfirmDeleteDialog(context, windowBase, obck);
        d.setMessage(context.getString(R.string.main_myapps_really_delete));
        d.showDialog();
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.appd_delete, null);

        Button yes = (Button) view.findViewById(R.id.appd_yes);
        Button no = (Button) view.findViewById(R.id.appd_no);

        yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setResult("yes");
                getWindow().close();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setResult(null);
                getWindow().close();
            }
        });

        setCallback(new ResultListener() {
            @Override
            public void onResult(Object o) {
                // Fires only when the result is the same "yes" literal the yes button passes and a
                // listener was supplied; the null from the no button skips it.
                if (o == "yes" && confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });

        return view;
    }


    @Override
    public WindowDefaults getSettings() {

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        int hh = ThemeUtils.getThemeDimension(getContext(), R.attr.fsApp1RowHeight);

        // The second value is the theme's one-row height divided by the display density and
        // truncated, so 97 at density 2.0 gives 48. The first value stays 200.
        return new WindowDefaults(200, (int) ((float) hh / (float) metrics.density), false);
    }

    @Override
    public boolean getIsSettingsButton() {
        return false;
    }

    @Override
    public boolean getIsClose() {
        return true;
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
