/*
 * Reacts to connectivity broadcasts by reading the NetworkInfo extra. When that network is
 * connected and is one of five transport types, it starts TwoPlayerService with a new-connection
 * extra. Other actions, disconnected networks and other network types cause no call.
 */
package com.daltevo.twoplayerservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Notifies TwoPlayerService when a network connection becomes available.
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction(); 
		
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			
			// See whether this event represents a network connection.
			boolean connected = false;
			// The network info is taken from the broadcast's EXTRA_NETWORK_INFO parcelable extra.
			NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO); 
			if (info.isConnected()) {
				// Any type not listed below leaves connected false, so the service is not started.
				switch (info.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
				case ConnectivityManager.TYPE_BLUETOOTH:
				case ConnectivityManager.TYPE_ETHERNET:
					connected = true;
					break;
				}
			}
			
			if (connected) {
				// Notify TwoPlayerService of the new connection.
				Intent newIntent = new Intent(context, TwoPlayerService.class);
	        	newIntent.putExtra("com.daltevo.twoplayerservice.extra.NEW_CONNECTION", true);
	        	context.startService(newIntent);
			}
		}
	}	
}
