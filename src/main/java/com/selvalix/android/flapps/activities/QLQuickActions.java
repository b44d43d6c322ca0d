/*
 * Starts FloatingService with APPID "actions" and finishes inside onCreate, so the activity is
 * only a launch point and shows no window.
 */
package com.selvalix.android.flapps.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selvalix.android.flapps.FloatingService;

public class QLQuickActions extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent s = new Intent(QLQuickActions.this, FloatingService.class);
        s.putExtra("APPID", "actions");
        startService(s);

        finish();
    }
}
