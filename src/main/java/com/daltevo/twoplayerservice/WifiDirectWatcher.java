/*
 * Registers a receiver for Wi-Fi Direct connection-change broadcasts as soon as it is built, and
 * forwards each one to the current listener if there is one. The listener field is volatile so it
 * can be set or cleared from another thread. release unregisters the receiver and marks the
 * watcher released.
 */
package com.daltevo.twoplayerservice;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

// observe the status of connection to a wifi direct group
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WifiDirectWatcher
	{
	Context context;
	WifiP2pManager.Channel channel;
	private final IntentFilter intentFilter = new IntentFilter();
	private volatile boolean released;
	volatile OnWifiDirectConnectionChangedListener onConnectionChangedListener;
	
    public interface OnWifiDirectConnectionChangedListener
    	{
    	void onWifiDirectConnectionChanged();
    	}

	public WifiDirectWatcher(Context ctx)
		{
		context = ctx;

		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		// broadcastReceiver is a field initializer, and Java runs those before the constructor
		// body, so it is already set when registered here.
		context.registerReceiver(broadcastReceiver, intentFilter);
		}
	
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
		{
		@Override
		public void onReceive(Context c, Intent intent)
			{
    		String action = intent.getAction();
    		if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action))
            	{
    			// Reads the volatile field once, so a listener cleared between the null check and
    			// the call cannot cause a null dereference.
    			OnWifiDirectConnectionChangedListener t = WifiDirectWatcher.this.onConnectionChangedListener;
    			if (t != null)
    				t.onWifiDirectConnectionChanged();
            	}
    		}
		};
	
	public void release()
		{
		context.unregisterReceiver(broadcastReceiver);
		released = true;
		}
	
	public void setOnWifiDirectConnectionChangedListener(OnWifiDirectConnectionChangedListener l)
		{
		// Passing null stops notifications while the receiver stays registered.
		onConnectionChangedListener = l;
		}

	}
