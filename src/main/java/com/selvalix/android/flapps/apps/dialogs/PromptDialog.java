/*
 * Builds a single-line text prompt. getView inflates the prompt layout, applies the stored hint
 * and attaches the clipboard long-click menu. It ties OK to the typed text and Cancel to null, and
 * both buttons close the window. The window height is taken from a two-row theme dimension.
 */
package com.selvalix.android.flapps.apps.dialogs;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.apps.clipboard.EditTextMenu;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.valejo.floatwindows.free.R;

/**
 * This is Dialog that asks for text input. <br />
 * The callback gets the entered string, or null if cancelled by the user.
 *
 * @see AbstractDialog
 */
public class PromptDialog extends AbstractDialog {

    /**
     * Empty by default, so the field always receives a string hint even when setHint is never
     * called.
     */
    private String hint = "";

    public PromptDialog(Context context, AppWindowBase parent) {
        super(context, parent);
    }

    /**
     * Sets the hint of the input field.
     *
     * @param hint Hint-Text
     */
    public void setHint(String hint) {
        // Only read in getView, so it must be called before the dialog is shown.
        this.hint = hint;
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.appd_prompt, null);

        final EditText edit = (EditText) v.findViewById(R.id.appd_text);
        final Button ok = (Button) v.findViewById(R.id.appd_ok);
        final Button cancel = (Button) v.findViewById(R.id.appd_cancel);

        edit.setHint(hint);

        // Passes the parent window, not this dialog, as the menu's window; FilteredListDialog
        // passes itself instead.
        EditTextMenu.attachLongClickMenu(edit, getParentWindow(), getContext());

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is returned even when empty, so "" means confirmed with no input,
                // unlike the null from Cancel.
                setResult(edit.getText().toString());
                getWindow().close();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(null);
                getWindow().close();
            }
        });

        return v;
    }


    @Override
    public WindowDefaults getSettings() {

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        int hh = ThemeUtils.getThemeDimension(getContext(), R.attr.fsApp2RowsHeight);

        // The second value is the theme's two-row height divided by the density and truncated, so
        // 150 at density 1.5 gives 100. The first value stays 190.
        return new WindowDefaults(190, (int) ((float) hh / (float) metrics.density), false);
    }

}
