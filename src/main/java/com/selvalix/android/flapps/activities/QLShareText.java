package com.selvalix.android.flapps.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valejo.floatwindows.free.R;

/**
 * Shares the "text" extra through the "Share via" chooser, then finishes in onStart.
 */
public class QLShareText extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String text = getIntent().getStringExtra("text");
        if (text == null) text = "";

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(Intent.createChooser(shareIntent, getString(R.string.common_sharevia)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        finish();
    }
}
