/*
 * Trampoline activity: it opens the URL from the "URL" extra through a chooser of apps that can
 * view it, then finishes in onStart. Only the chooser stays on screen.
 */
package com.selvalix.android.flapps.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valejo.floatwindows.free.R;

public class QLOpenURL extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("URL");
        // With no extra, a bare scheme is used so Uri.parse never gets null.
        if (url == null) url = "http://";

        Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.common_openwith)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        finish();
    }
}
