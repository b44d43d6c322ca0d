/*
 * Shares the vCard text from the "VCF" extra as plain text through a chooser. The subject is built
 * from a resource label plus the "NAME" extra. The activity finishes in onStart.
 */
package com.selvalix.android.flapps.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valejo.floatwindows.free.R;

public class QLShareVCF extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String vcf = getIntent().getStringExtra("VCF");

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        // String concatenation writes a missing NAME extra as the word null after the colon.
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_contacts_share_vcf_details) + ": " + getIntent().getStringExtra("NAME"));
        i.putExtra(Intent.EXTRA_TEXT, vcf);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(Intent.createChooser(i, getString(R.string.common_sharevia)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        finish();
    }
}
