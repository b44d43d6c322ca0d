/*
 * Displays a URL with buttons to dismiss it, copy it or open it, and reports through the result
 * which way the dialog ended. Cancel returns "dont_close", and open returns "close" after starting
 * QLShareURL with the link. Copy puts the text on the clipboard and leaves the dialog open. The
 * URL must be set before the view is built, because getView and the button handlers read the
 * stored field.
 */
package com.selvalix.android.flapps.apps.dialogs;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.activities.QLShareURL;
import com.selvalix.tools.clipboard.ClipboardHelper;
import com.valejo.floatwindows.free.R;

public class QrCodeDialog extends AbstractDialog {

    private String url = null;

    public QrCodeDialog(Context context, AppWindowBase parent) {
        super(context, parent);
    }

    /**
     * Need this for link in QR code
     *
     * @param url URL to show
     */
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.appd_qrcode, null);

        TextView tv = (TextView) v.findViewById(R.id.appd_text);
        final Button cancel = (Button) v.findViewById(R.id.appd_qrcode_cancel);
        final Button copy = (Button) v.findViewById(R.id.appd_qrcode_copy);
        final Button share = (Button) v.findViewById(R.id.appd_qrcode_open);

        tv.setText(url);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Distinct from the "close" set by the open button, which lets the callback tell
                // the two exits apart.
                setResult("dont_close");
                getWindow().close();
            }
        });

        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the stored text as is, without the scheme the open button may add. It
                // neither sets a result nor closes the window.
                ClipboardHelper.copyText(getContext(), url);
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tryUrl = url;
                if (!tryUrl.toLowerCase().startsWith("http://") && !tryUrl.toLowerCase().startsWith("https://")) {
                    tryUrl = "http://" + tryUrl;
                }

                Intent sendIntent = new Intent(getContext(), QLShareURL.class);
                // Android requires this flag when an activity is started from a context that is
                // not an Activity, such as a service.
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // QLShareURL receives the possibly prefixed link under the "URL" extra key.
                sendIntent.putExtra("URL", tryUrl);
                getContext().startActivity(sendIntent);
                setResult("close");
                getWindow().close();
            }
        });

        return v;
    }

    @Override
    public WindowDefaults getSettings() {

        return new WindowDefaults(200, 200, false);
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
