/*
 * Hands its incoming intent to ViewerLauncher together with the string "video_player". It then
 * finishes in onStart, so the activity closes straight away.
 */
package com.selvalix.android.flapps.activities;

import android.app.Activity;
import android.os.Bundle;

import com.selvalix.tools.launcher.ViewerLauncher;

public class QLViewVideo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewerLauncher.launch(QLViewVideo.this, getIntent(), "video_player");
    }

    @Override
	protected void onStart() {
		super.onStart();
		finish();
	}
}
