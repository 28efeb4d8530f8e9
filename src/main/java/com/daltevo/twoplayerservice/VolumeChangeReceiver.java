/*
 * Passes the system volume-changed broadcast on to registered observers through one shared
 * receiver kept in static fields. The first observer added registers the receiver on the
 * application context, and removing the last one unregisters it. Add and remove calls must
 * therefore pair up.
 */
package com.daltevo.twoplayerservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public class VolumeChangeReceiver extends BroadcastReceiver
	{
	public static interface VolumeChangeObserver
		{
		public void onVolumeChange();
		}
	
	static VolumeChangeReceiver instance;
	static Context applicationContext;
    static ArrayList<VolumeChangeObserver> observers = new ArrayList<VolumeChangeObserver>();
    
    public static void addVolumeChangeObserver(Context context,VolumeChangeObserver observer)
    	{
    	if (observers.size() == 0)
    		{
    		// The application context is kept so the later unregister uses the same context that
    		// registered.
    		applicationContext = context.getApplicationContext();
    		instance = new VolumeChangeReceiver();
    		IntentFilter f = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
    		applicationContext.registerReceiver(instance, f);
    		}
    	
    	observers.add(observer);
    	}
    
    public static void removeVolumeChangeObserver(VolumeChangeObserver observer)
    	{
    	observers.remove(observer);
    	
    	// Once the list is empty, the statics are cleared, so the next add registers a fresh
    	// receiver.
    	if (observers.size() == 0)
    		{
    		applicationContext.unregisterReceiver(instance);
    		instance = null;
    		applicationContext = null;
    		}
    	
    	}
    
    @Override
	public void onReceive(Context arg0, Intent arg1)
		{
		// Observers are notified in the order they were added.
		for (VolumeChangeObserver observer : observers)
			observer.onVolumeChange();
		}
	}
