/*
 * Runs a long-lived Android service that starts and stops a UPnP media server and renderer
 * according to network state, power state and stored preferences, and relays UPnP device discovery
 * to bound clients. Clients bind through the IUpnpService stub, which either answers directly or
 * posts work onto the main-thread handler. Network changes arrive from NetworkWatcher and feed
 * both the broadcast server and setNetworkStatus. A reference count tracks bindings, start
 * commands in progress and a running media server; when it reaches zero, a 30-second timer calls
 * stopSelf. updateAutoStart decides whether the server should run and is re-run on network, power
 * and preference changes.
 */
package com.daltevo.twoplayerservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.util.SparseArray;
import android.widget.Toast;

import com.daltevo.asyncio.PrivateThreadPool;
import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.twoplayer2.R;
import com.daltevo.twoplayer2.TwoPlayerPreferences;
import com.daltevo.upnp.UpnpBroadcastServer;
import com.daltevo.upnp.UpnpException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import tv.ouya.console.api.OuyaFacade;

public class TwoPlayerService extends Service
{	
    /**
     * Identifier of the foreground notification shown while the media server runs; startForeground
     * posts it and stopForeground(true) removes it.
     */
    private static final int ID_MEDIA_SERVICE_NOTIFICATION = 71;

	/**
	 * Boolean extras on start intents that choose the event onStartCommand handles; they are
	 * tested in this order, so only the first one set to true is acted on.
	 */
	public static final String EXTRA_BOOT_COMPLETE_EVENT = "com.daltevo.twoplayerservice.extra.BOOT_COMPLETE";
	public static final String EXTRA_POWER_CONNECTED_EVENT = "com.daltevo.twoplayerservice.extra.POWER_CONNECTED";
	public static final String EXTRA_POWER_DISCONNECTED_EVENT = "com.daltevo.twoplayerservice.extra.POWER_DISCONNECTED";
	public static final String EXTRA_NEW_CONNECTION_EVENT = "com.daltevo.twoplayerservice.extra.NEW_CONNECTION";
	
    /**
     * Guards bindingCount only.
     */
    Object lockObj = new Object();
    /**
     * Live references that keep the service alive: each binding, each onStartCommand in progress
     * and a started media server add one; reaching zero schedules the stop timer.
     */
    int bindingCount;
    /**
     * Created on the thread that constructs the service, so posted work and the stop timer run on
     * that thread.
     */
    Handler handler = new Handler();
    /**
     * Set on the first bind so startSelf calls startService only once per service instance.
     */
    boolean started;
    /**
     * Pending stop runnable, or null when no stop is scheduled.
     */
    Runnable suicideRunnable;
    private final long SUICIDE_TIMEOUT_MS = 30000;
    
    /**
     * Shut down in onDestroy.
     */
    PrivateThreadPool httpRequestThreadPool = new PrivateThreadPool("httpRequest", 3, 4);
    
    /**
     * Flags from NetworkWatcher; any bit in CONNECTED_FLAGS counts as connected.
     */
    int networkStatus;
    String networkID;
    
    /**
     * Changed through setMediaServerStarted, which notifies observers; onCreate only resets it.
     */
    boolean mMediaServerStarted;
    /**
     * Mirrors the AllowRemoteUpnpControl preference while the server is in use.
     */
    boolean mMediaRendererEnabled;
    
    /**
     * Last values handed to updateNetworkServiceStatus, reused when only the renderer setting
     * changes.
     */
    boolean currentMediaServerEnabled;
    boolean currentMediaRendererEnabled;
    
    /**
     * Host strings of the last reported web server addresses, null when none; replayed to each new
     * observer.
     */
    String[] webServerBaseAddresses;
    int webServerPortNumber;
    
    int supportedAudioFormats;
    
    boolean powerConnected;

    /**
     * Counts the binding and also starts the service, so its lifetime no longer ends when the last
     * client unbinds but only when the stop timer calls stopSelf.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
    	addServiceReference();
    	startSelf();
        return mBinder;
    }
    
    /**
     * Reached because onUnbind returns true; the added reference is released by the next onUnbind.
     */
    @Override
    public void onRebind(Intent intent)
    {
    	addServiceReference();
    	super.onRebind(intent);
    }

    /**
     * Cancels any pending stop before counting, so a new reference always keeps the service alive.
     */
    private void addServiceReference() 
    {
    	stopSuicideTimer();
    	
    	synchronized (lockObj) {
    		bindingCount++;
    	}
    }

	/**
	 * Returning true makes the system call onRebind for later bindings of the same intent.
	 */
	@Override
	public boolean onUnbind(Intent intent) 
	{
		releaseServiceReference();
		return true;
	}

	/**
	 * Example: one bound client plus a running server gives a count of 2; unbinding leaves 1 and
	 * the service stays; stopping the server drops it to 0 and starts the 30-second timer.
	 */
	private void releaseServiceReference() 
	{
		int count;

		synchronized (lockObj) {
			count = --bindingCount;
		}
		
		if (count == 0)
			startSuicideTimer();
	}

    /**
     * A null intent means the system restarted the sticky service, and nothing is handled.
     * Otherwise the add and release pair around the work cancels any pending stop and, if nothing
     * else holds a reference, schedules a fresh 30-second timer.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	if (intent!=null) {
	    	addServiceReference();
	
	    	try {
		    	// The watcher may not exist yet if a start command arrives before onCreate has
		    	// created it.
		    	if (_networkWatcher == null) {
		    		_networkWatcher = new NetworkWatcher(TwoPlayerService.this);
		    		_networkWatcher.setConnectionChangedListener(_networkChanged);
		    	}
		    	
		    	if (intent!=null) {
		    		if (intent.getBooleanExtra(EXTRA_BOOT_COMPLETE_EVENT, false)) {
		    			onBootComplete();
		    		} else if (intent.getBooleanExtra(EXTRA_POWER_CONNECTED_EVENT, false)) {
			    		setPowerConnected(true);
		    		} else if (intent.getBooleanExtra(EXTRA_POWER_DISCONNECTED_EVENT, false)) {
			    		setPowerConnected(false);
		    		} else if (intent.getBooleanExtra(EXTRA_NEW_CONNECTION_EVENT, false)) {
						checkForConnectionAutoStart();
		    		}
		    	}
	    	} catch (Throwable t) {
	    		Log.error(t);
	    	}
			
	    	releaseServiceReference();
    	}
    	
    	super.onStartCommand(intent, flags, startId);
    	// START_STICKY asks the system to recreate the service after it is killed, with a null
    	// intent.
    	return START_STICKY;
    }

    /**
     * Plugging in starts the server by default only when OuyaFacade reports OUYA hardware.
     */
    private static boolean getDefaultForEnableServerWhenPluggedIn(Context context)
    {
    	return OuyaFacade.getInstance().isRunningOnOUYAHardware();
    }
    
    /**
     * Power state is read only when plugged-in auto-start is enabled; setPowerConnected may then
     * start the server. Any failure is ignored.
     */
    private void onBootComplete()
    {
		try {
	    	SharedPreferences _prefs = ServiceUtility.getDefaultServicePreferences(this);
	    	
	    	if (_prefs != null) {
			    boolean enableServerWhenPluggedIn = _prefs.getBoolean("EnableServerWhenPluggedIn", getDefaultForEnableServerWhenPluggedIn(this));
    		
	    		if (enableServerWhenPluggedIn) {
	    			updatePowerState();
	    		}
	    	}
		} catch (Throwable t) {
		}
    }
    
	/**
	 * Clearing the field lets startSuicideTimer tell whether a stop is still pending.
	 */
	private void stopSuicideTimer() 
	{	
		if (suicideRunnable != null) {
			handler.removeCallbacks(suicideRunnable);
			suicideRunnable = null;
		}
	}

	/**
	 * Replaces any pending timer, so the 30 seconds always count from the latest release.
	 */
	private void startSuicideTimer() 
	{
		stopSuicideTimer();
		
		suicideRunnable = new Runnable() {
			@Override
			public void run() 
			{
				stopSelf();
			}
			
		};
		
		handler.postDelayed(suicideRunnable, SUICIDE_TIMEOUT_MS);
	}
	
	/**
	 * The SELF_START extra matches none of the event extras, so the resulting onStartCommand only
	 * adds and releases a reference.
	 */
	private void startSelf()
	{
		if (!started) {
			started = true;
			
			Intent _service = new Intent(this, TwoPlayerService.class);
			_service.putExtra("SELF_START", true);
			startService(_service);
		}
	}

	public static final int NETWORK_DISCONNECTED = 0;
	public static final int NETWORK_CONNECTED_TO_WIFI = 1;
	public static final int NETWORK_CONNECTED_TO_WIRELESS = 2;
	public static final int NETWORK_CONNECTING = 3;

	/**
	 * Acts only when the status or network name changes. Connecting re-runs the auto-start
	 * decision; disconnecting stops the server however it was started. Observers are then told,
	 * and a RemoteException from one of them is ignored so the rest still receive the change.
	 */
	private void setNetworkStatus(String networkID, int networkStatus) 
	{
		if (this.networkStatus != networkStatus ||
			!Utility.compareStrings(this.networkID, networkID)) {
			this.networkStatus = networkStatus;
			this.networkID = networkID;
			
			boolean connected = (this.networkStatus & NetworkWatcher.CONNECTED_FLAGS)!=0;
			
			if (connected) {
				updateAutoStart();
			} else {
				stopMediaServer();
			}
			
			synchronized(_networkStatusObservers) {
				for (INetworkStatusObserver item:_networkStatusObservers) {
					try {
						item.onNetworkStatusChanged(networkID, this.networkStatus);
					} catch (RemoteException e) {
					}
				}
			}
		}
	}
	
	/**
	 * The list and the handle map are kept in step, both under the list's lock.
	 */
	private List<INetworkStatusObserver> _networkStatusObservers = new ArrayList<INetworkStatusObserver>();
	private SparseArray<INetworkStatusObserver> _networkStatusHandles = new SparseArray<INetworkStatusObserver>();
		
	/**
	 * Handles are issued from 1 upward by pre-increment.
	 */
	private int _nextNetworkObserverHandle;
	
	/**
	 * Returns false for an unknown or already removed handle.
	 */
	public boolean removeNetworkStatusObserver(int handle) 
	{
		boolean returnValue = false;
		
		synchronized(_networkStatusObservers) {
			INetworkStatusObserver obs = _networkStatusHandles.get(handle);
			
			if (obs!=null) {
				_networkStatusObservers.remove(obs);
				_networkStatusHandles.remove(handle);
				returnValue = true;
			}
		}
		
		return returnValue;
	}
	
	/**
	 * The new observer immediately receives the current network, web address and server state, so
	 * it need not wait for the next change. A RemoteException during this replay is ignored; the
	 * observer stays registered and its handle is still returned.
	 */
	public int addNetworkStatusObserver(INetworkStatusObserver observer) 
	{
		synchronized(_networkStatusObservers) {
			int handle = ++_nextNetworkObserverHandle;

			_networkStatusObservers.add(observer);
			_networkStatusHandles.put(handle, observer);
			
			try {
				observer.onNetworkStatusChanged(networkID, networkStatus);
				observer.onWebServerAddressChanged(webServerBaseAddresses, webServerPortNumber);
				observer.onMediaServerStarted(mMediaServerStarted);
			} catch (RemoteException e) {
			}
			
			return handle;
		}
	}
	
	public boolean getPowerConnected()
	{
		return powerConnected;
	}
	
    /**
     * Binder calls arrive on binder threads. Calls that change server state are posted to handler
     * so they run on the service's main thread alongside lifecycle callbacks; getters read the
     * fields directly.
     */
    private IUpnpService.Stub mBinder = new IUpnpService.Stub() {

		@Override
		public int getVersion() throws RemoteException 
		{
			// Fixed interface version reported to clients.
			return 100;
		}

		@Override
		public int subscribeToUpnpNotification(String deviceType, IUpnpDeviceSubscriptionCallback callback) throws RemoteException 
		{
			return addSubscription(deviceType, callback);
		}

		@Override
		public boolean unsubscribeFromUpnpNotification(int handle) throws RemoteException 
		{
			return removeSubscription(handle);
		}

		@Override
		public int addNetworkStatusObserver(INetworkStatusObserver observer)
				throws RemoteException {
			return TwoPlayerService.this.addNetworkStatusObserver(observer);
		}

		@Override
		public boolean removeNetworkStatusObserver(int handle)
				throws RemoteException {
			return TwoPlayerService.this.removeNetworkStatusObserver(handle);
		}

		@Override
		public void updatePreferences(
				final boolean allowRemoteUpnpControl,
				final boolean enableServerWhenConnected,
				final boolean enableServerWhenPluggedIn,
				final String mediaServerName, final String imagePlayerDelay) throws RemoteException {
			// Posted, so the call returns before the preferences are written.
			handler.post(new Runnable() {
				@Override
				public void run() 
				{
					TwoPlayerService.this.updatePreferences(allowRemoteUpnpControl, enableServerWhenConnected, enableServerWhenPluggedIn, mediaServerName, imagePlayerDelay);
				}
				
			});
		}

		@Override
		public boolean getMediaServerStarted() throws RemoteException 
		{
			return TwoPlayerService.this.getMediaServerStarted();
		}

		@Override
		public void startMediaServer() throws RemoteException 
		{
			handler.post(new Runnable() {

				@Override
				public void run() {
					TwoPlayerService.this.startMediaServer();
				}
				
			});
		}

		@Override
		public void stopMediaServer() throws RemoteException 
		{
			handler.post(new Runnable() {

				@Override
				public void run() {
					TwoPlayerService.this.stopMediaServer();
				}
				
			});
		}

		@Override
		public void setSupportedAudioFormats(final int formats) throws RemoteException 
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					TwoPlayerService.this.setSupportedAudioFormats(formats);
				}
			});
		}

    };

    private UpnpBroadcastServer.WebServerAddressChangedListener webServerAddressChangedListener = new UpnpBroadcastServer.WebServerAddressChangedListener() {

		@Override
		public void onWebServerAddressChanged(InetAddress[] value, int port) {
			setWebServerBaseAddresses(value, port);
		}
    	
    };
    
    /**
     * The broadcast server is updated before setNetworkStatus, which may start or stop the media
     * server.
     */
    private NetworkWatcher.ConnectionChangedListener _networkChanged = new NetworkWatcher.ConnectionChangedListener() {

		@Override
		public void onNetworkChanged(String currentNetworkName,
				int networkFlags, InetAddress[] ipAddresses) {
			if (broadcastServer!=null) {
				broadcastServer.onNetworkChanged(currentNetworkName, networkFlags, ipAddresses);
			}
			
			setNetworkStatus(currentNetworkName, networkFlags);
		}
    };
    
	Handler mHandler = new Handler();
    NetworkWatcher _networkWatcher;    
    /**
     * Starts from seconds of uptime masked to 24 bits; for example, 3,600,000 ms of uptime gives
     * 3600, so the first handle issued is 3601.
     */
    int nextSubscriptionHandle = (int) (SystemClock.uptimeMillis() / 1000 & 0xffffff);
    
	/**
	 * Pairs an SSDP query and a client callback with the observer registered on the broadcast
	 * server for them.
	 */
	private class UpnpSubscription
	{
		public String ssdpQuery;
		public int handle;
		public UpnpBroadcastServer.UpnpBroadcastObserver observer;
		public IUpnpDeviceSubscriptionCallback callback;
		
		public UpnpSubscription(String ssdpQuery, IUpnpDeviceSubscriptionCallback callback)
		{
			this.ssdpQuery = ssdpQuery;
			this.callback = callback;
		}
		
		/**
		 * Clearing the observer also makes a watch still queued by addSubscription skip
		 * registration.
		 */
		public void removeBrowserQuery(UpnpBroadcastServer browser)
		{
			if (browser!=null && observer!=null) {
				browser.unwatch(observer);
			}
			
			observer = null;
		}
	}
	
	ArrayList<UpnpSubscription> upnpSubscriptions = new ArrayList<UpnpSubscription>();

	/**
	 * Picks a handle not held by any current subscription and builds an observer that forwards
	 * device events to the client. If the client callback throws, the observer unwatches itself
	 * and drops the subscription, so a failed client stops receiving events. Registration with the
	 * broadcast server happens later on mHandler.
	 */
	private int addSubscription(String ssdpQuery, IUpnpDeviceSubscriptionCallback callback)
	{
		final UpnpSubscription subscription = new UpnpSubscription(ssdpQuery, callback);
		
		synchronized(upnpSubscriptions) {
			boolean attempt;
			
		    // Example: with the counter at 5 and handle 6 in use, the loop tries 6, finds it
		    // taken, then settles on 7.
		    do {
		    	nextSubscriptionHandle++;
		    	
		    	// Once the counter passes Integer.MAX_VALUE it wraps negative and restarts at 1,
		    	// so 0 and negative handles are never issued.
		    	if (nextSubscriptionHandle < 1) {
		    		nextSubscriptionHandle = 1;
		    	}

		    	attempt = true;
		    	
				for (UpnpSubscription searcher:upnpSubscriptions) {
					if (searcher.handle == nextSubscriptionHandle) {
						attempt = false;
						break;
					}
				}
		    } while (!attempt);
		    
		    subscription.handle = nextSubscriptionHandle;
		    final UpnpSubscription mySubscription = subscription;
		    
		    subscription.observer = new UpnpBroadcastServer.UpnpBroadcastObserver() {

	    		@Override
	    		public void onDeviceAdded(ClientDeviceInfo deviceInfo)
	    		{
	    			try {
	    				mySubscription.callback.onDeviceAdded(deviceInfo);
	    			} catch (Exception e) {
	    				Log.error(new Exception("Device notification failed.", e));
	    				
	    				broadcastServer.unwatch(this);
						removeSubscription(mySubscription.handle);
	    			}
	    		}

	    		@Override
	    		public void onDeviceRemoved(String deviceID)
	    		{
	    			try {
	    				mySubscription.callback.onDeviceRemoved(deviceID);
	    			} catch (Exception e) {
	    				Log.error(new Exception("Device remove notification failed.", e));
	    				
	    				broadcastServer.unwatch(this);
						removeSubscription(mySubscription.handle);
	    			}
	    		}
	    		
	    	};
	    	
		    upnpSubscriptions.add(subscription);
		}
	    
	    final UpnpSubscription mySubscription = subscription;
		
		// Runs on mHandler's thread; if the subscription was removed first, its observer is null
		// and nothing is watched.
		mHandler.post(new Runnable() {

			@Override
			public void run() 
			{
				if (broadcastServer != null && mySubscription.observer!=null) {
					try {
						broadcastServer.watch(mySubscription.ssdpQuery, mySubscription.observer);
					} catch (UpnpException e) {
						Log.error(new Exception("Failed to add device subscription.", e));
					}
				}
			}
			
		});
	    
		return subscription.handle;
	}
	
	/**
	 * Linear search by handle; the unwatch is posted to mHandler. Returns false when the handle is
	 * unknown.
	 */
	private boolean removeSubscription(int handle)
	{
		synchronized(upnpSubscriptions) {
			
			for (int i=0;i<upnpSubscriptions.size();i++) {
				final UpnpSubscription subscription = upnpSubscriptions.get(i);
				
				if (subscription.handle == handle) {
					upnpSubscriptions.remove(i);
					
					mHandler.post(new Runnable() {

						@Override
						public void run() 
						{
							subscription.removeBrowserQuery(broadcastServer);
						}
						
					});
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Null until onCreate and after onDestroy, hence the null checks where callbacks can arrive.
	 */
	UpnpBroadcastServer broadcastServer;

	/**
	 * Default preferences are written before updatePowerState and updateAutoStart read them. The
	 * first updateAutoStart runs before the broadcast server exists, and updateAutoStart runs
	 * again once it and the network watcher are set up.
	 */
	@Override
	public void onCreate() 
	{
		// Initialises OuyaFacade before isRunningOnOUYAHardware is queried below.
		OuyaFacade.getInstance().init(this, "OUYA_DEVELOPER_ID_PLACEHOLDER");

		super.onCreate();
		
		setOuyaDefaultPrefs();
		mMediaServerStarted = false;
		setDefaultMediaServerName();
		
		updatePowerState();
		updateAutoStart();
		
	    broadcastServer = new UpnpBroadcastServer(this);
	    broadcastServer.setOnWebServerAddressChanged(webServerAddressChangedListener );
	    
		if (_networkWatcher == null) {
    		_networkWatcher = new NetworkWatcher(this);
    		_networkWatcher.setConnectionChangedListener(_networkChanged);
		}

		SharedPreferences _prefs = ServiceUtility.getDefaultServicePreferences(this);
		_prefs.registerOnSharedPreferenceChangeListener(sharedPrefsListener);
		
    	updateAutoStart();
	}

	/**
	 * Only on OUYA hardware and only when no server name is stored: saves the device model as the
	 * name and enables auto-start when plugged in. Running before setDefaultMediaServerName means
	 * that method then finds a name already stored.
	 */
	private void setOuyaDefaultPrefs()
	{	
		if (!OuyaFacade.getInstance().isRunningOnOUYAHardware()) {
			return;
		}
		
		SharedPreferences sharedPrefs = ServiceUtility.getDefaultServicePreferences(this);
		
	    String mediaServerName = sharedPrefs.getString("MediaServerName", null);

	    if (mediaServerName == null) {
	    	SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
	        String deviceName = Build.MODEL;
	        
	        prefsEditor.putString("MediaServerName", deviceName);
	        prefsEditor.putBoolean("EnableServerWhenPluggedIn", true);
	        prefsEditor.commit();
	    }
	}

	/**
	 * The auto-start flags are compared with stored values before writing, since afterwards they
	 * would always match. The boolean updates share one lazily created editor.
	 */
	protected void updatePreferences(
			final boolean allowRemoteUpnpControl,
			final boolean enableServerWhenConnected,
			final boolean enableServerWhenPluggedIn,
			final String mediaServerName,
			final String imagePlayerMaxDelay) 
	{
		boolean autostartCheckRequired;
		
    	SharedPreferences _prefs = ServiceUtility.getDefaultServicePreferences(this);
		
    	autostartCheckRequired = 
    			(enableServerWhenConnected != _prefs.getBoolean("EnableServerWhenConnected", false) ||
	    		(enableServerWhenPluggedIn != _prefs.getBoolean("EnableServerWhenPluggedIn", getDefaultForEnableServerWhenPluggedIn(this))));
    	
		SharedPreferences.Editor editor = null;
    		
		editor = updatePref(_prefs, editor, "AllowRemoteUpnpControl", allowRemoteUpnpControl, true);
		editor = updatePref(_prefs, editor, "EnableServerWhenConnected", enableServerWhenConnected, false);
		editor = updatePref(_prefs, editor, "EnableServerWhenPluggedIn", enableServerWhenPluggedIn, getDefaultForEnableServerWhenPluggedIn(this));
   		editor = updatePref(_prefs, editor, "MediaServerName", mediaServerName);
   		editor = updatePref(_prefs, editor, "imagePlayerDelay", imagePlayerMaxDelay);
   		
	    if (editor != null)
	    	editor.commit();
	    
	    if (autostartCheckRequired) {
	    	updateAutoStart();
	    }
	    
	    // A special media server name turns on log capture.
	    if (mediaServerName != null) {
	    	// A null name leaves the capture setting unchanged.
	    	if (mediaServerName.equals("19601112s")) {
	    		Log.setCapture(this, false, true);
	    	} else {
	    		Log.setCapture(this, false, false);
	    	}
	    }
	}

	/**
	 * A null value leaves the key untouched. A changed value is committed at once, together with
	 * anything already pending in the passed editor, and null is returned so later updates start a
	 * new editor.
	 */
	private SharedPreferences.Editor updatePref(SharedPreferences _prefs, SharedPreferences.Editor editor, String key, String newValue)
	{
		if (newValue != null) {
			String oldValue = _prefs.getString(key, null);
			
			if (!Utility.compareStrings(newValue, oldValue)) {
				if (editor == null)
					editor = _prefs.edit();
				
				editor.putString(key, newValue);
				editor.commit();
				editor = null;
			}
		}
		
		return editor;
	}
	
	/**
	 * Reads the old value with the same default used elsewhere, so writing the default for an
	 * absent key is skipped. Nothing is committed here.
	 */
	private SharedPreferences.Editor updatePref(SharedPreferences _prefs, SharedPreferences.Editor editor, String key, boolean newValue, boolean defaultValue)
	{
		boolean oldValue = _prefs.getBoolean(key, defaultValue);
		
		if (oldValue != newValue) {
			if (editor == null)
				editor = _prefs.edit();

			editor.putBoolean(key, newValue);
		}
		
		return editor;
	}
	
	/**
	 * Stores Build.MODEL as the server name when none is saved.
	 */
	private void setDefaultMediaServerName()
	{
		SharedPreferences prefs = ServiceUtility.getDefaultServicePreferences(this);
		String mediaServerName = prefs.getString("MediaServerName", null);
		
		if (mediaServerName == null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("MediaServerName", Build.MODEL);
			editor.commit();
		}
	}
    
	/**
	 * A null address array becomes a null list. Observers are notified only when the port or the
	 * address strings differ from the last values.
	 */
	private void setWebServerBaseAddresses(InetAddress[] value, int port)
	{
		String[] newAddresses = null;
		
		if (value!=null) {
			newAddresses = new String[value.length];
			
			for (int i=0;i<value.length;i++) {
				newAddresses[i] = value[i].getHostAddress();
			}
		}
		
		if (webServerPortNumber != port ||
			!Utility.compareStringArray(newAddresses, webServerBaseAddresses)) {
			
			webServerBaseAddresses = newAddresses;
			webServerPortNumber = port;

			synchronized(_networkStatusObservers) {
				for (INetworkStatusObserver item:_networkStatusObservers) {
					try {
						item.onWebServerAddressChanged(webServerBaseAddresses, port);
					} catch (RemoteException e) {
					}
				}
			}
		}
	}
    
	/**
	 * Listeners are detached before the network watcher shuts down and before the broadcast server
	 * is disposed and cleared.
	 */
	@Override
	public void onDestroy() 
	{
		Log.debug("TwoPlayerService destroyed.");
		
		if (p2pWatcher != null) {
			p2pWatcher.release();
			p2pWatcher =null;
		}
		
		stopForeground(true);
		
		SharedPreferences _prefs = ServiceUtility.getDefaultServicePreferences(this);
		_prefs.unregisterOnSharedPreferenceChangeListener(sharedPrefsListener);
		
		if (_networkWatcher!=null) {
			_networkWatcher.setConnectionChangedListener(null);
			_networkWatcher.shutdown();
			_networkWatcher = null;
		}
		
		httpRequestThreadPool.shutdown(false);
		broadcastServer.dispose();
		broadcastServer = null;
		
		super.onDestroy();
	}

	/*
	 * Media Server
	 */
	
	WifiDirectWatcher p2pWatcher;
	
	/**
	 * Registering a null receiver returns the last sticky battery broadcast without registering
	 * anything. A device reporting no battery counts as powered; EXTRA_PLUGGED 0 means unplugged
	 * and any other value means plugged in. If the extra is missing, the state stays unchanged.
	 */
	private void updatePowerState()
	{
		Intent current = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		if (current != null) {
			if (!current.getExtras().getBoolean(BatteryManager.EXTRA_PRESENT, true)) {
				setPowerConnected(true);
			} else {
				int state = current.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				
				if (state!=-1) {
					setPowerConnected(state!=0);
				}
			}
		}
	}
	
	private boolean getMediaServerStarted()
	{
		return mMediaServerStarted;
	}
	
	/**
	 * Observers are notified only on a real change.
	 */
	private void setMediaServerStarted(boolean started)
	{
		if (mMediaServerStarted != started) {
			mMediaServerStarted = started;
			
			synchronized(_networkStatusObservers) {
				for (INetworkStatusObserver item:_networkStatusObservers) {
					try {
						item.onMediaServerStarted(mMediaServerStarted);
					} catch (RemoteException e) {
					}
				}
			}
		}
	}
	
	private boolean getMediaRendererEnabled()
	{
		return mMediaRendererEnabled;
	}
	
	/**
	 * Does nothing unless the network is connected; the renderer setting is read fresh from
	 * preferences each time.
	 */
	protected void startMediaServer()
	{
		if (!mMediaServerStarted) {
			boolean connected = (networkStatus & NetworkWatcher.CONNECTED_FLAGS)!=0;
			
			if (connected) {
				mMediaRendererEnabled = ServiceUtility.getDefaultServicePreferences(this).getBoolean("AllowRemoteUpnpControl", true);
				updateNetworkServiceStatus(true, mMediaRendererEnabled);
			}
		}
	}
	
	/**
	 * Set when updateAutoStart started the server, so it stops only servers it started; a manual
	 * stop clears it.
	 */
	boolean autoStarted;
	
	protected void stopMediaServer()
	{
		autoStarted = false;
		
		if (mMediaServerStarted) {
			updateNetworkServiceStatus(false, mMediaRendererEnabled);
		}
	}
	
	/**
	 * Starting adds a service reference and goes foreground with a notification; stopping leaves
	 * the foreground and releases that reference. The guards in startMediaServer and
	 * stopMediaServer keep starts and stops alternating so the count stays balanced.
	 */
	@SuppressLint("InlinedApi")
	private void updateNetworkServiceStatus(boolean mediaServerEnabled, boolean mediaRendererEnabled)
	{
		currentMediaServerEnabled = mediaServerEnabled;
		currentMediaRendererEnabled = mediaRendererEnabled;
		
		if (mediaServerEnabled) {
			addServiceReference();
			
            Notification notification;
            int icon = R.drawable.ic_server_notification;
            CharSequence tickerText = getString(R.string.media_server_started_notification_text);
            long when = 0;
            notification = new Notification(icon, tickerText, when);
            Context context = getApplicationContext();
            CharSequence contentTitle = getString(R.string.media_server_notification_title);
            CharSequence contentText = getString(R.string.media_server_notification_subtitle);
            Intent notificationIntent = new Intent(this, TwoPlayerPreferences.class);
            
            // From API 11, the preferences screen opens straight at the media server fragment
            // through extras; older versions use an action instead.
            if (Build.VERSION.SDK_INT >= 11) {
            	notificationIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, 
            			"com.daltevo.twoplayer2.TwoPlayerPreferences$MediaServerSettingsFragment");
            	
            	if (Build.VERSION.SDK_INT >= 14) {
            		notificationIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, 
            				getString(R.string.media_server_preference_screen_title));
		            notificationIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_SHORT_TITLE, 
		           			getString(R.string.media_server_preference_screen_title));
            	}
            }
            else {
            	notificationIntent.setAction("com.daltevo.twoplayer2.MEDIA_SERVER_PREFS");
            }
            
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
    	    startForeground(ID_MEDIA_SERVICE_NOTIFICATION, notification);
			setMediaServerStarted(true);
		} else {
    	    stopForeground(true);
			setMediaServerStarted(false);
			releaseServiceReference();
		}
		
		if (broadcastServer!=null) {
			broadcastServer.setMediaServerEnabled(currentMediaServerEnabled, currentMediaRendererEnabled);
		}
	}

	protected void setSupportedAudioFormats(int formats) 
	{
		supportedAudioFormats = formats;
		broadcastServer.setSupportedAudioFormats(formats);
	}
	
	/**
	 * A name change is passed to the broadcast server; the remote-control and auto-start keys
	 * trigger their updates.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences _prefs, String key) 
		{
			if (key.equals("MediaServerName")) {
				if (broadcastServer!=null) {
					broadcastServer.OnMediaServerNameChanged();
				}
			}
			
			if (key.equals("AllowRemoteUpnpControl")) {
				updateAllowRemoteControl();
			} else if (key.equals("EnableServerWhenPluggedIn")) {
				updateAutoStart();
			} else if (key.equals("EnableServerWhenConnected")) {
				updateAutoStart();
			}
		}
		
	};

	/**
	 * Applies immediately only while the server runs; otherwise startMediaServer reads the
	 * preference when it next starts.
	 */
	private void updateAllowRemoteControl()
	{
		boolean value = ServiceUtility.getDefaultServicePreferences(this).getBoolean("AllowRemoteUpnpControl", true);
		
		if (mMediaRendererEnabled != value) {
			mMediaRendererEnabled = value;
			
			if (mMediaServerStarted && broadcastServer!=null) {
				broadcastServer.setMediaServerEnabled(currentMediaServerEnabled, mMediaRendererEnabled);
			}
		}
	}

	/**
	 * Example: connected with EnableServerWhenConnected false, but plugged in with
	 * EnableServerWhenPluggedIn true, the server should run, so it starts if stopped. Once
	 * unplugged, it is stopped only if this method had started it.
	 */
	private void updateAutoStart()
	{
		boolean autoStartValid = false;
		
    	SharedPreferences _prefs = ServiceUtility.getDefaultServicePreferences(this);
		boolean enableMediaServerWhenConnected = _prefs.getBoolean("EnableServerWhenConnected", false);
		boolean enableMediaServerWhenPluggedIn = _prefs.getBoolean("EnableServerWhenPluggedIn", getDefaultForEnableServerWhenPluggedIn(this));
		
		boolean connected = (networkStatus & NetworkWatcher.CONNECTED_FLAGS)!=0;	
        if (connected && enableMediaServerWhenConnected ||
			powerConnected && enableMediaServerWhenPluggedIn) {
        	autoStartValid = true;
        }
		
		if (autoStartValid && !mMediaServerStarted) {
			this.startMediaServer();
			autoStarted = true;
		} else if (!autoStartValid && autoStarted) {
			stopMediaServer();
		}
	}
	
	@SuppressWarnings("unused")
	private void toastMessage(String message)
	{
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Re-runs the auto-start decision only on a real change.
	 */
	private void setPowerConnected(boolean value) 
	{
		if (powerConnected != value) {
			powerConnected = value;
			updateAutoStart();
		}
	}
	
	/**
	 * Triggered by the new-connection start intent.
	 */
	private void checkForConnectionAutoStart() 
	{
		updateAutoStart();
	}
}
