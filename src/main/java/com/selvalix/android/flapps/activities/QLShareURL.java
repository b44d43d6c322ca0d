/*
 * Shares the string from the "URL" extra as plain text through a system chooser, then finishes in
 * onStart. Only the chooser remains visible.
 */
package com.selvalix.android.flapps.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valejo.floatwindows.free.R;

public class QLShareURL extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("URL");
        // Falls back to a bare scheme when the extra is absent, so the shared text is never null.
        if (url == null) url = "http://";

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(Intent.createChooser(emailIntent, getString(R.string.common_sharevia)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        finish();
    }
}
