/*
 * Hands its incoming intent to ViewerLauncher together with the string "music_player". It then
 * finishes in onStart, so the activity closes straight away.
 */
package com.selvalix.android.flapps.activities;

import android.app.Activity;
import android.os.Bundle;

import com.selvalix.tools.launcher.ViewerLauncher;

public class QLViewAudio extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewerLauncher.launch(QLViewAudio.this, getIntent(), "music_player");
    }	

    @Override
	protected void onStart() {
		super.onStart();
		finish();
	}
}
