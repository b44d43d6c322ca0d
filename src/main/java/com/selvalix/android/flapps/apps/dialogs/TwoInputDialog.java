/*
 * Asks for two text values at once and returns them as a two-element String array, or null on
 * cancel. setHints and setTexts only store values, which getView applies when it builds the view,
 * so both must be called before the dialog is shown. Each field gets the clipboard long-click menu
 * tied to the parent window. The window height grows by one row step over the single prompt.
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
 * Dialog that shows two inputs for text input
 */
public class TwoInputDialog extends AbstractDialog {

    /**
     * Empty rather than null, so both fields always receive a string hint.
     */
    private String hint1 = "";
    private String hint2 = "";

    /**
     * Null leaves the field empty; any non-null value, even "", is written into the field.
     */
    private String text1 = null;
    private String text2 = null;

    public TwoInputDialog(Context context, AppWindowBase parent) {
        super(context, parent);
    }

    /**
     * Set hints for the two edit texts
     *
     * @param hint1 Hint for first Edit Text
     * @param hint2 Hint for second Edit Text
     */
    public void setHints(String hint1, String hint2) {
        this.hint1 = hint1;
        this.hint2 = hint2;
    }

    /**
     * Set texts for the two edit texts
     *
     * @param text1 First EditText
     * @param text2 Second Edit Text
     */
    public void setTexts(String text1, String text2) {
        this.text1 = text1;
        this.text2 = text2;
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.appd_prompt2, null);

        final EditText edit1 = (EditText) v.findViewById(R.id.appd_text1);
        final EditText edit2 = (EditText) v.findViewById(R.id.appd_text2);

        final Button ok = (Button) v.findViewById(R.id.appd_ok);
        final Button cancel = (Button) v.findViewById(R.id.appd_cancel);

        edit1.setHint(hint1);
        edit2.setHint(hint2);

        if (text1 != null) {
            edit1.setText(text1);
        }
        if (text2 != null) {
            edit2.setText(text2);
        }

        // Both fields share the parent window for their menus, as in PromptDialog.
        EditTextMenu.attachLongClickMenu(edit1, getParentWindow(), getContext());
        EditTextMenu.attachLongClickMenu(edit2, getParentWindow(), getContext());

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 0 holds the first field and index 1 the second. Empty fields give empty
                // strings, never null, so a null result only comes from the cancel button here.
                String[] result = {edit1.getText().toString(), edit2.getText().toString()};
                setResult(result);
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
        // Adds one row step to the two-row height. A two-row height of 96 and a one-row height of
        // 56 give 96 + 40 = 136, which becomes 68 at density 2.0.
        hh = hh + (hh - ThemeUtils.getThemeDimension(getContext(), R.attr.fsApp1RowHeight));

        return new WindowDefaults(190, (int) ((float) hh / (float) metrics.density), false);
    }

}
