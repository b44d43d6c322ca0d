/*
 * Asks a yes or no question, returns "yes" or "no" as the result and closes the window on either
 * button. The message and the optional button labels are stored by setters and applied in getView,
 * so they must be set before the view is built. The layout's own button texts stay in place when
 * no labels are given.
 */
package com.selvalix.android.flapps.apps.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.WindowDefaults;
import com.valejo.floatwindows.free.R;

public class YesNoDialog extends AbstractDialog {


    /**
     * Null keeps the layout's default label for that button.
     */
    private String yesLabel = null;
    private String noLabel = null;


    private String message3 = null;
    private View view = null;

    public YesNoDialog(Context context, AppWindowBase parent) {
        super(context, parent);
    }

    public void setMessage3(String message) {
        this.message3 = message;
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.appd_yesno, null);

        TextView tv = (TextView) view.findViewById(R.id.appd_text);
        Button yes = (Button) view.findViewById(R.id.appd_yes);
        Button no = (Button) view.findViewById(R.id.appd_no);

        // Looks the buttons up again instead of reusing the yes and no variables above; the effect
        // is the same.
        if (yesLabel != null) {
            ((Button) view.findViewById(R.id.appd_yes)).setText(yesLabel);
        }
        if (noLabel != null) {
            ((Button) view.findViewById(R.id.appd_no)).setText(noLabel);
        }

        tv.setText(message3);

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
                // Unlike the no button in ConfirmDeleteDialog, this one returns "no" rather than
                // null, so neither button here produces a null result.
                setResult("no");
                getWindow().close();
            }
        });

        return view;
    }

    /**
     * Set the label texts for buttons
     *
     * @param yes Label for yes
     * @param no  Label for no
     */
    public void setButtonLabels(String yes, String no) {
        // Either label may be null to keep that button's default text.
        this.noLabel = no;
        this.yesLabel = yes;
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(200, 150, false);
    }

    @Override
    public boolean getIsSettingsButton() {
        return false;
    }

    @Override
    public boolean getIsClose() {
        return true;
    }
}
