/*
 * Shows a single message with an OK button in a 200 by 150 window; OK sets a null result and
 * closes the window. The text set through setMessage2 is read only when getView builds the view.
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

public class MessageDialog extends AbstractDialog {


    private String message2 = null;

    public MessageDialog(Context context, AppWindowBase parent) {
        super(context, parent);
    }

    /**
     * Message to show
     *
     * @param message Message to show
     */
    public void setMessage2(String message) {
        // Must be called before the view is built; if the message is null or never set, the text
        // view stays empty.
        this.message2 = message;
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

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.appd_alert, null);

        TextView tv = (TextView) v.findViewById(R.id.appd_text);
        final Button ok = (Button) v.findViewById(R.id.appd_ok);

        tv.setText(message2);

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Null is the result that ResultListener treats as cancelled, so callers cannot
                // tell OK apart from a cancel by the result alone.
                setResult(null);
                getWindow().close();
            }
        });
        return v;
    }
}
