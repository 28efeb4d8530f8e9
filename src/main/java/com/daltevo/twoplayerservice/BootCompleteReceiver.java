/*
 * Starts TwoPlayerService whenever this receiver gets a broadcast, and marks that start with a
 * boolean boot-complete extra.
 */
package com.daltevo.twoplayerservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent newIntent = new Intent(context, TwoPlayerService.class);
	   	newIntent.putExtra("com.daltevo.twoplayerservice.extra.BOOT_COMPLETE", true);
	   	// Any Throwable thrown by startService is caught and dropped, so a refused start never
	   	// escapes the receiver.
	   	try {
	   		context.startService(newIntent);
	   	}
	   	catch (Throwable t) {}
	}
}
