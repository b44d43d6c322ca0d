/*
 * Hands its incoming intent to ViewerLauncher together with the string "image_viewer". It then
 * finishes in onStart, so the activity closes straight away.
 */
package com.selvalix.android.flapps.activities;

import android.app.Activity;
import android.os.Bundle;

import com.selvalix.tools.launcher.ViewerLauncher;

public class QLViewImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewerLauncher.launch(QLViewImage.this, getIntent(), "image_viewer");
    }	

    @Override
	protected void onStart() {
		super.onStart();
		finish();
	}
}
