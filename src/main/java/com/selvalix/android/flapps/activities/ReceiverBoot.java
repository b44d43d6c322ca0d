/*
 * Starts FloatingService with APPID "start" for any broadcast it receives. The incoming intent's
 * action and extras are never read.
 */
package com.selvalix.android.flapps.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvalix.android.flapps.FloatingService;

public class ReceiverBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent2) {
		Intent intent = new Intent(context, FloatingService.class);
		intent.putExtra("APPID", "start");
		context.startService(intent);
	}
}
