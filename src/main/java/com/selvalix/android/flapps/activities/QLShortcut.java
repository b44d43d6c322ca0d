/*
 * Forwards the APPID extra of the launching intent to FloatingService and finishes within
 * onCreate, so no window appears.
 */
package com.selvalix.android.flapps.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selvalix.android.flapps.FloatingService;

public class QLShortcut extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // An exception while starting the service is swallowed, so execution still reaches finish.
        try {
	        // start service
	        Intent s = new Intent(QLShortcut.this, FloatingService.class);
	        s.putExtra("APPID", getIntent().getStringExtra("APPID"));
	        startService(s);
        } catch (Exception ex) {
        }
        
        finish();
    }
}
