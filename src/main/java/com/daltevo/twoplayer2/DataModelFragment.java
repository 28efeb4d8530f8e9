/*
 * Keeps the playback and device state that must outlive a single activity, in a retained headless
 * fragment that binds a UPnP service and a local player service. Binder callbacks from both
 * services are reposted to a Handler, where they update cached fields and fan out to registered
 * observers. Playlist edits go to the static currentPlaylist first, and synchPlaybackList then
 * pushes the whole list to the player, so the player's queue mirrors it. UPnP subscriptions and
 * network observers live in local holder lists with local handles, so they can be registered again
 * whenever the UPnP service connects. Key and joystick input are mapped onto player commands,
 * including a Handler-driven auto-seek preview that is committed with one seek.
 */
package com.daltevo.twoplayer2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.ThumbnailCache;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.IForegroundPlayerServices;
import com.daltevo.twoplayerservice.INetworkStatusObserver;
import com.daltevo.twoplayerservice.IPlayerService;
import com.daltevo.twoplayerservice.IPlayerStateObserver;
import com.daltevo.twoplayerservice.IUpnpDeviceSubscriptionCallback;
import com.daltevo.twoplayerservice.IUpnpService;
import com.daltevo.twoplayerservice.LocalPlayerService;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;
import com.daltevo.twoplayerservice.TwoPlayerService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Created through getInstance. The private constructor calls setRetainInstance(true), so the same
 * instance and its service bindings survive activity recreation. The public no-argument
 * constructor leaves context and rootTreeViewItem null, and onAttach and getRootTreeViewItem fill
 * them in. The class implements MediaItemDeletedListener so that deleteFiles can pass itself to
 * DeleteFilesTask.
 */
@SuppressLint("ValidFragment")
public class DataModelFragment extends Fragment implements DeleteFilesTask.MediaItemDeletedListener {
	/**
	 * Delay in milliseconds between auto-seek timer ticks, which gives roughly 30 preview updates
	 * per second.
	 */
	private static final int AUTOSEEK_INTERVAL = 33;
	/**
	 * Milliseconds after which the quadratic ramp in getAutoSeekPosition reaches the full track
	 * length.
	 */
	private static final float AUTO_SEEK_FULL_SCALE_TIME = 10000.0f;
	/**
	 * Fraction of stick travel on each side of zero that addDeadZone reports as zero. The
	 * remaining travel is rescaled to fill 0..1.
	 */
	private static final float DEAD_ZONE_PADDING = 0.1f;

    /**
     * Static, so the queue, the playing index and the last seek position are shared by every
     * instance of the fragment. The root item carries the "$localDevice$" device ID, which
     * restoreOutputDevice also uses to mean the local device.
     */
    static MediaItemList currentPlaylist = new MediaItemList(new MediaItem("$localDevice$", R.string.current_playlist_display_name, null, "playlists/currentPlaylist", "object.container.audioPlaylist"));
	/**
	 * Index of the playing item in currentPlaylist. It follows the player through
	 * udpateCurrentTrack and is read back from getNowPlaying after shuffle, unshuffle or moveItem,
	 * because those calls can move the playing item.
	 */
	static int currentTrack = 0;
	/**
	 * Last position passed to seek. clearPlaylist resets it to 0.
	 */
	static long currentPositionInMs = 0;

	/**
	 * Finds the fragment by its class-name tag. If none exists, a new one is built with the
	 * application context, added without a view, and the pending transaction is executed at once,
	 * so a lookup made right afterwards finds it instead of adding a duplicate.
	 */
	public static DataModelFragment getInstance(Context context, FragmentManager fragmentManager) {
		DataModelFragment df = (DataModelFragment)fragmentManager.findFragmentByTag(DataModelFragment.class.getName());
		if (df == null) {
			df = new DataModelFragment(context.getApplicationContext());
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(df, DataModelFragment.class.getName());
			ft.commit();
			fragmentManager.executePendingTransactions();
		}
		return df;
	}

	/**
	 * Holds only the application context, so a retained instance never keeps an activity alive.
	 */
	private DataModelFragment(Context context) {
		m_isOuya = Utility.isOuyaDevice(context);
		this.setRetainInstance(true);
        this.context = context.getApplicationContext();
		this.rootTreeViewItem = new RootTreeViewItem(context);
	}

    /**
     * Public no-argument constructor for framework recreation. Here context is null until onAttach
     * sets it, and startPlayerService does nothing while it is null.
     */
    public DataModelFragment() {
    }

	/**
	 * Lazily builds the root item from the activity when the no-argument constructor was used. It
	 * returns null while the fragment is detached.
	 */
	public RootTreeViewItem getRootTreeViewItem () {
		if (rootTreeViewItem == null) {
			if (getActivity() != null) {
				rootTreeViewItem = new RootTreeViewItem(getActivity());
			}
		}
		return rootTreeViewItem;
	}

	/**
	 * getInstance tags the fragment with the class name, not with this value.
	 */
	public static final String FRAGMENT_TAG_NAME = "ServiceLifetimeFragment";
    Context context;
	String serverAddress;
	String outputDeviceID;
	/**
	 * Copied from each PlayerState in onPlayerStateChanged. setPlaybackMode compares against it to
	 * decide whether to reorder the queue.
	 */
	int playbackMode;
	IPlayerService playerService;
	IUpnpService upnpService;
	RootTreeViewItem rootTreeViewItem;
	
	/**
	 * Zero means not set. A nonzero value is sent to the player on every connection and whenever
	 * setSupportedAudioFormats is called.
	 */
	int supportedAudioFormats;
	
	boolean playerReady;
	/**
	 * Holds the result of bindService. startPlayerService does nothing while it is true.
	 */
	boolean playerServiceConnected;
	boolean upnpServiceConnected;
	/**
	 * Last metadata from the player. addPlayerObserver replays it to new observers when it is not
	 * null.
	 */
	private PlayerMetadata playerMetadata;
	
	int volumeType;
	boolean isMuted;
	int volume;
	int maxVolume;
	/**
	 * Requested attach state. It is stored even while disconnected, and onServiceConnected sends
	 * it to the player when true.
	 */
	boolean playerAttached;
	
	/**
	 * Last progress reported by the player. Auto-seek starts from playerPositionMs and scales its
	 * jump by playerLengthMs.
	 */
	long playerPositionMs;
	long playerLengthMs;
	
	/**
	 * Starts as an empty PlayerState, so canSeek, canPause and getPlaybackMode can be called
	 * before the player's first update arrives.
	 */
	PlayerState playerState = new PlayerState();
	
	/**
	 * Changed and walked on the Handler's thread, because every binder callback is reposted before
	 * it touches this list.
	 */
	ArrayList<IPlayerObserver> playerObservers = new ArrayList<IPlayerObserver>();
	ArrayList<ContentDirectoryDeviceObserver> contentDirectoryDeviceObservers = new ArrayList<ContentDirectoryDeviceObserver>();
	public interface ContentDirectoryDeviceObserver {
		void onDeviceAdded(String deviceID, ClientDeviceInfo clientDeviceInfo);
		void onDeviceRemoved(String deviceID);
	}

	/**
	 * Devices found through the ContentDirectory subscription made in onServiceConnected, in the
	 * order they were found.
	 */
	ArrayList<ClientDeviceInfo> contentDirectoryDevices = new ArrayList<ClientDeviceInfo>();
	/**
	 * The new observer at once receives onDeviceAdded for each device already known, so
	 * registering late misses nothing.
	 */
	public void addContentDirectoryDeviceObserver (ContentDirectoryDeviceObserver observer) {
		this.contentDirectoryDeviceObservers.add(observer);
		for(ClientDeviceInfo deviceInfo : contentDirectoryDevices) {
			observer.onDeviceAdded(deviceInfo.getDeviceID(), deviceInfo);
		}
	}

	/**
	 * Linear search by device ID that returns the first match, or null when no device has that ID.
	 */
	public ClientDeviceInfo getContentDirectoryDeviceInfo(String deviceID) {
		for(ClientDeviceInfo deviceInfo : contentDirectoryDevices) {
			if (deviceInfo.getDeviceID().equals(deviceID)) {
				return deviceInfo;
			}
		}
		return null;
	}
	
	public void removeContentDirectoryDeviceObserver (ContentDirectoryDeviceObserver observer) {
		this.contentDirectoryDeviceObservers.remove(observer);
	}
	
	/**
	 * There is no duplicate check. An ID already present is added a second time, and
	 * removeContentDirectoryDevice removes only the first match.
	 */
	public void addContentDirectoryDevice (ClientDeviceInfo clientDeviceInfo) {
		contentDirectoryDevices.add(clientDeviceInfo);
		String deviceID = clientDeviceInfo.getDeviceID();
		for (ContentDirectoryDeviceObserver observer : contentDirectoryDeviceObservers) {
			observer.onDeviceAdded(deviceID, clientDeviceInfo);
		}
	}

	/**
	 * Observers hear onDeviceRemoved only when a device with this ID was actually found and
	 * removed.
	 */
	public void removeContentDirectoryDevice (String deviceID) {
		ClientDeviceInfo clientDeviceInfo = null;
		for (int i = 0; i < contentDirectoryDevices.size(); i++) {
			ClientDeviceInfo info = contentDirectoryDevices.get(i);
			if (info.getDeviceID().equals(deviceID)) {
				clientDeviceInfo = info;
				break;
			}
		}
		if (clientDeviceInfo != null) {
			contentDirectoryDevices.remove(clientDeviceInfo);
			for (ContentDirectoryDeviceObserver observer : contentDirectoryDeviceObservers) {
				observer.onDeviceRemoved(deviceID);
			}
		}
	}

	IUpnpDeviceSubscriptionCallback deviceSubscriptionCallback;
	/**
	 * Handle returned by the service for the ContentDirectory subscription. Zero means none, and
	 * stopUpnpService unsubscribes only a nonzero handle.
	 */
	private int deviceSubscriptionHandle;
	/**
	 * Runs on a binder thread, so the notice is posted to the Handler. Observers are called on a
	 * snapshot array so that one of them may remove itself during the callback.
	 */
	IBinder.DeathRecipient upnpServiceDeathRecipient = new IBinder.DeathRecipient() {
		
		@Override
		public void binderDied() {
			Log.error("TwoPlayerService binder died.");
			handler.post(new Runnable() {

				@Override
				public void run() {
					IPlayerObserver[] observers = new IPlayerObserver[playerObservers.size()];
					observers = playerObservers.toArray(observers);
					for(IPlayerObserver observer : observers) {
						observer.onServiceBinderDied();
					}
				}});
		}
	};
	
	IBinder upnpServiceBinder;
	/**
	 * Each connection links the death recipient, subscribes to ContentDirectory devices, then
	 * registers every stored holder, so callers may register before the service connects.
	 */
	ServiceConnection upnpServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// If linkToDeath fails, upnpServiceBinder stays as it was and the service is still
				// used, just without death notices.
				service.linkToDeath(upnpServiceDeathRecipient, 0);
				upnpServiceBinder = service;
			}
			catch(RemoteException re) {
			}
	        IUpnpService iService = IUpnpService.Stub.asInterface(service);
	        upnpService = iService;
			try {
				deviceSubscriptionCallback = new UpnpSubscriptionCallback();
				// Device changes arrive on UpnpSubscriptionCallback and end up in
				// contentDirectoryDevices on the Handler's thread.
				deviceSubscriptionHandle = upnpService.subscribeToUpnpNotification("urn:schemas-upnp-org:service:ContentDirectory:1", deviceSubscriptionCallback);
			} 
			catch (RemoteException e) {
				Log.error("Failed to create device subscription.", e);
			}
			// Registers holders stored while disconnected. A failed call leaves that holder's
			// remoteHandle unchanged.
			synchronized(networkStatusObservers) {
				for (int i = 0; i < networkStatusObservers.size(); i++) {
					NetworkStatusObserverHolder holder = networkStatusObservers.get(i);
					try {
						holder.remoteHandle = upnpService.addNetworkStatusObserver(holder.observer);
					} 
					catch (RemoteException e) {
					}
				}
			}
			synchronized(upnpSubscriptions) {
				for (int i = 0; i < upnpSubscriptions.size(); i++) {
					UpnpSubscriptionHolder holder = upnpSubscriptions.get(i);
					try {
						holder.remoteHandle = upnpService.subscribeToUpnpNotification(holder.deviceClass, holder.callback);
					} 
					catch (RemoteException e) {
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			// The remote handles are invalid once the service is gone, so every holder is dropped.
			// Holders added by other callers are not restored, and their local handles no longer
			// match any entry.
			deviceSubscriptionHandle = 0;
			synchronized(networkStatusObservers) {
				networkStatusObservers.clear();
			}
			synchronized(upnpSubscriptions) {
				upnpSubscriptions.clear();
			}
			upnpService = null;
			// The fragment's own holders are added again, so the next connection registers them.
			addNetworkStatusObserver(networkConfigurationObserver);
			subscribeToUpnpNotification("urn:schemas-upnp-org:service:AVTransport:1", rendererCallback);
		}
		
	};
	
	/**
	 * Created on the thread that builds the fragment. Every binder callback in this class is
	 * reposted through it, so state fields and observer lists change only on that thread.
	 */
	Handler handler = new Handler();
	
	/**
	 * Handle from addPlayerStateObserver. -1 means no observer is registered, and
	 * stopPlayerService skips the remove call in that case.
	 */
	int playerStateObserverHandle = -1;
	PlayerStateObserver playerStateObserver = new PlayerStateObserver();
	
	/**
	 * Receives player callbacks on binder threads. Each method except onRequestUserInterface posts
	 * the work to the Handler instead of touching fields directly.
	 */
	public class PlayerStateObserver extends IPlayerStateObserver.Stub {

		@Override
		public void updateProgress(final long positionMs, final long trackLengthMs)
				throws RemoteException {
			final long pos = positionMs;
			final long length = trackLengthMs;
			handler.post( new Runnable() {
				public void run() {
					updatePlayerProgress(pos, length);
				}
			});
		}

		@Override
		public void onReadyStateChanged(boolean ready) throws RemoteException {
			final boolean myReady = ready;
			handler.post( new Runnable() {
				public void run() {
					setPlayerReady(myReady);
				}
			});
		}

		@Override
		public void updateState(final PlayerState state) throws RemoteException {
			handler.post( new Runnable() {
				public void run() {
					onPlayerStateChanged(state);
				}
			});
		}


		@Override
		public void onMetadataChanged(final PlayerMetadata metadata) throws RemoteException {
			handler.post( new Runnable() {
				public void run() {
					DataModelFragment.this.onMetadataChanged(metadata);
				}
			});
		}

		@Override
		public void onPlayerError(final String message)
				throws RemoteException {
			final String myMessage = message;
			handler.post(new Runnable() {
				public void run() {
					DataModelFragment.this.onPlayerError(myMessage);
				}
			});
		}

		@Override
		public void onVolumeChanged(final int volumeType, final boolean mute,
				final int volume, final int maxVolume) throws RemoteException {
			handler.post (new Runnable() {
				public void run() {
					DataModelFragment.this.onVolumeChanged(volumeType, mute, volume, maxVolume);
				}
			});
			
		}

		@Override
		public void onOutputDeviceChanged(final String deviceID) throws RemoteException {
			handler.post (new Runnable() {
				public void run() {
					DataModelFragment.this.onOutputDeviceChanged(deviceID);
				}
			});
		}

		/**
		 * Not posted, because the service waits for the boolean. The handler list is walked on the
		 * binder thread under its lock.
		 */
		@Override
		public boolean onRequestUserInterface(final int mediaType, final boolean localDevice)
				throws RemoteException {
			
			return onRequestUserInteface(mediaType, localDevice);
		}

		@Override
		public void onUpnpStopCommand() throws RemoteException {
			handler.post (new Runnable() {
				public void run() {
					DataModelFragment.this.onUpnpStopCommand();
				}
			});
			
		}
	}

	/**
	 * Same pattern as upnpServiceDeathRecipient: log, then notify a snapshot of the observers on
	 * the Handler's thread.
	 */
	private IBinder.DeathRecipient playerServiceDeathRecipient = new IBinder.DeathRecipient() {
		
		@Override
		public void binderDied() {
			Log.error("PlayerService binder died.");
			handler.post(new Runnable() {

				@Override
				public void run() {
					IPlayerObserver[] observers = new IPlayerObserver[playerObservers.size()];
					observers = playerObservers.toArray(observers);
					for(IPlayerObserver observer : observers) {
						observer.onServiceBinderDied();
					}
				}});
		}
	};
	
	IBinder playerServiceBinder;
	/**
	 * Each connection takes a reference, sends the attach flag and audio formats stored while
	 * disconnected, and registers a fresh state observer.
	 */
	ServiceConnection playerServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				service.linkToDeath(playerServiceDeathRecipient, 0);
				playerServiceBinder = service;
			}
			catch(RemoteException re) {
			}
	        IPlayerService iService = IPlayerService.Stub.asInterface(service);
	        playerService = iService;
			
			try {
				// Balanced by releaseReference in stopPlayerService.
				iService.addReference();
			} 
			catch (RemoteException e) {
			}

			try {
				if (playerAttached) {
					iService.setPlayerAttached(true);
				}
				
				if (supportedAudioFormats != 0) {
					iService.setSupportedAudioFormats(supportedAudioFormats);
				}
				// A new observer is made for each connection, and its handle is what
				// stopPlayerService passes to removePlayerStateObserver.
				playerStateObserver = new PlayerStateObserver();
				playerStateObserverHandle = iService.addPlayerStateObserver(playerStateObserver);
			} 
			catch (RemoteException e) {
				Log.error("Failed to create device subscription.", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the observer is forgotten. playerService keeps the old proxy, so the command
			// methods still make remote calls, and those fail with a caught RemoteException.
			playerStateObserverHandle = -1;
			playerStateObserver = null;
		}
		
	};
	
	protected void onServerAddressChanged(String address) {
		setServerAddress(address);		
	}
	
	public String getServerAddress() {
		return serverAddress;
	}
	
	public void setServerAddress(String address) {
		this.serverAddress = address;
	}

	/**
	 * Services are bound first. The fragment's own network observer and AVTransport subscription
	 * are then stored as holders: if the UPnP service is not yet connected, their remoteHandle
	 * stays 0 and onServiceConnected registers them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startServices();
		addNetworkStatusObserver(networkConfigurationObserver);
		subscribeToUpnpNotification("urn:schemas-upnp-org:service:AVTransport:1", rendererCallback);
		
	}
	
	private void startServices() {
		
		startUpnpService();
		startPlayerService();
	}

	/**
	 * Synchronized on every use, because onRequestUserInteface walks it on a binder thread while
	 * add and remove run on the UI side.
	 */
	ArrayList<IUserInterfaceRequestHandler> userInterfaceRequestHandlers = new ArrayList<IUserInterfaceRequestHandler>();
	public interface IUserInterfaceRequestHandler {
		void onUpnpStopCommand();
		boolean onRequestUserInterface(int mediaType, boolean uiRequestForLocalDevice);
	}
	
	private void stopServices() {
		stopUpnpService();
		stopPlayerService();
	}
	
	public void addUserInterfaceRequestHandler(IUserInterfaceRequestHandler handler) {
		synchronized(userInterfaceRequestHandlers) {
			userInterfaceRequestHandlers.add(handler);
		}
	}

	public void removeUserInterfaceRequestHandler(IUserInterfaceRequestHandler handler) {
		synchronized(userInterfaceRequestHandlers) {
			userInterfaceRequestHandlers.remove(handler);
		}
	}
	
	/**
	 * Replays the cached state in a fixed order: output device, ready flag, metadata if any,
	 * volume, progress, then PlayerState. A late observer starts in sync without waiting for the
	 * next callback.
	 */
	public void addPlayerObserver (IPlayerObserver observer) {
		playerObservers.add(observer);
		observer.onOutputDeviceChanged(outputDeviceID);
		observer.onPlayerStateChanged(playerReady);
		if (playerMetadata != null) {
			observer.onMetadataChanged(playerMetadata);
		}
		observer.onVolumeChanged(volumeType, isMuted, volume, maxVolume);
		observer.updateProgress(playerPositionMs, playerLengthMs);
		observer.updatePlayerState(playerState);
	}
	
	public void removePlayerObserver (IPlayerObserver observer) {
		playerObservers.remove(observer);
	}
	
	/**
	 * Observers are notified only when the flag actually changes.
	 */
	private void setPlayerReady (boolean playerReady) {
		if (this.playerReady != playerReady) {
			this.playerReady = playerReady;
			for (IPlayerObserver observer : playerObservers) {
				observer.onPlayerStateChanged(playerReady);
			}
		}
	}

	public void onUpnpStopCommand() {
		synchronized(userInterfaceRequestHandlers) {
			for (IUserInterfaceRequestHandler handler : userInterfaceRequestHandlers) {
				handler.onUpnpStopCommand();
			}
		}
	}
	
	/**
	 * Asks handlers in order and stops at the first that returns true. It returns false when there
	 * are no handlers or none accept.
	 */
	public boolean onRequestUserInteface(int mediaType, boolean requestForLocalDevice) {
		synchronized(userInterfaceRequestHandlers) {
			for (IUserInterfaceRequestHandler handler : userInterfaceRequestHandlers) {
				if (handler.onRequestUserInterface(mediaType, requestForLocalDevice)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void onMetadataChanged (final PlayerMetadata metadata) {
		playerMetadata = metadata;
		for (IPlayerObserver observer : playerObservers) {
			observer.onMetadataChanged(playerMetadata);
		}
		
	}
	
	/**
	 * Sign of the stick value passed from onJoystickChange. Zero stops auto-seek, and a nonzero
	 * value runs it in that direction.
	 */
	private int m_AutoSeekState;

	/**
	 * Acts only on a change. Going to 0 commits the previewed position with one seek. A new
	 * nonzero value either starts the timer or, when already seeking, re-bases the ramp so that a
	 * reversal continues from the previewed point.
	 */
	public void setAutoSeekState(int seekState) {
		if (m_AutoSeekState != seekState) {
			m_AutoSeekState = seekState;
			if (m_AutoSeekState == 0) {
				stopAutoSeekTimer();
			}
			else {
				startAutoSeekTimer(m_AutoSeekState);
			}
		}
	}
	
	
	boolean m_isAutoSeeking;
	public boolean isAutoSeeking() {
		return m_isAutoSeeking;
	}
	
	/**
	 * Observers are told only when the flag flips, so repeated calls with the same value send
	 * nothing.
	 */
	private void setIsAutoSeeking(boolean isAutoSeeking) {
		if (m_isAutoSeeking != isAutoSeeking) {
			m_isAutoSeeking = isAutoSeeking;
			for (IPlayerObserver observer : playerObservers) {
				observer.autoSeekStateChanged(m_isAutoSeeking);
			}
		}
	}
	
	
	/**
	 * The track index is updated first, so currentPlaylist's now-playing matches before observers
	 * see the new state. playbackMode is copied directly rather than through setPlaybackMode, so a
	 * mode change reported by the player does not reshuffle or push the queue back to it.
	 */
	private void onPlayerStateChanged(PlayerState state) {

		udpateCurrentTrack(state);
		
		this.playerState = state;
		playbackMode = state.getPlaybackMode();

		if (!state.canSeek()) {
			cancelAutoSeekTimer();
		}
		
		for (IPlayerObserver observer : playerObservers) {
			observer.updatePlayerState(playerState);
		}
	}
	
	/**
	 * Offers the message to observers in order and stops at the first that shows it. The boolean
	 * is discarded by the posted caller.
	 */
	private boolean onPlayerError(String message) {
		// Notify the UI that there was an error.
		for (IPlayerObserver observer : playerObservers) {
			if (observer.showPlayerError(message)) {
				return true;
			}
		}
		return false;
	}
	
	protected void onVolumeChanged(int volumeType, boolean mute, int volume, int maxVolume) {
		this.volumeType = volumeType;
		isMuted = mute;
		this.volume = volume;
		this.maxVolume = maxVolume;
		for (IPlayerObserver observer : playerObservers) {
			observer.onVolumeChanged(volumeType, mute, volume, maxVolume);
		}
	}
	
	protected void onOutputDeviceChanged(String deviceID) {
		outputDeviceID = deviceID;
		for (IPlayerObserver observer : playerObservers) {
			observer.onOutputDeviceChanged(deviceID);
		}
		
	}
	
	/**
	 * The service is started as well as bound, so it keeps running after unbindService until it is
	 * stopped. The bound flag prevents a second bind.
	 */
	private void startPlayerService() {
		if (context != null && !playerServiceConnected) {
			Intent i = new Intent(context, LocalPlayerService.class);
			context.startService(i);
			i = new Intent(context, LocalPlayerService.class);
	        playerServiceConnected = context.bindService(i, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Order matters: the state observer is removed and the player detached while the proxy still
	 * works. Then the reference is released, the death link dropped and the binding released.
	 * setPlayerAttached(false) reaches the player only when the attached flag was true.
	 */
	private void stopPlayerService() {
		if (playerStateObserverHandle != -1) {
			try {
				if (playerService != null) {
					playerService.removePlayerStateObserver(playerStateObserverHandle);
				}
			}
			catch (Exception e) {
				
			}
			playerStateObserverHandle = -1;
		}
		if (playerService != null) {
			setPlayerAttached(false);
			try {
				playerService.releaseReference();
			} 
			catch (RemoteException e) {
				
			}
		}
		
		if (playerServiceBinder != null) {
			try {
				playerServiceBinder.unlinkToDeath(playerServiceDeathRecipient, 0);
				playerServiceBinder = null;
			}
			catch (Exception e ) {
				
			}
		}
       	context.unbindService(playerServiceConnection);
        
	}
	
	/**
	 * Resets the device tree to a single local-device entry before binding. BIND_IMPORTANT asks
	 * the system to treat the service with the binding client's importance.
	 */
	private void startUpnpService() {
		if (context != null && !upnpServiceConnected) {
			if (rootTreeViewItem != null) {
				rootTreeViewItem.clear();
				rootTreeViewItem.addChild(new LocalDeviceTreeViewItem(context));
			}
			
			Intent i = new Intent(context, TwoPlayerService.class);
	        upnpServiceConnected = context.bindService(i, upnpServiceConnection, Context.BIND_IMPORTANT|Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Each remote registration is undone, but the holders stay in their lists with remoteHandle 0,
	 * so binding again registers them once more in onServiceConnected.
	 */
	private void stopUpnpService() {
		if (upnpServiceConnected) {
			if (upnpService != null) {
				if (deviceSubscriptionHandle != 0) {
					try {
						upnpService.unsubscribeFromUpnpNotification(deviceSubscriptionHandle);
					} catch (RemoteException e) {
					}
					deviceSubscriptionHandle = 0;
				}
				synchronized(upnpSubscriptions) {
					for (UpnpSubscriptionHolder holder : upnpSubscriptions) {
						if (holder.remoteHandle != 0) {
							try {
								upnpService.unsubscribeFromUpnpNotification(holder.remoteHandle);
							} catch (RemoteException e) {
							}
							holder.remoteHandle = 0;
						}
					}
				}
				synchronized(networkStatusObservers) {
					for (int i = 0; i < networkStatusObservers.size(); i++) {
						NetworkStatusObserverHolder holder = networkStatusObservers.get(i);
						if (holder.remoteHandle != 0) {
							try {
								upnpService.removeNetworkStatusObserver(holder.remoteHandle);
							} 
							catch (RemoteException e) {
							}
							holder.remoteHandle = 0;
						}
					}
				}
			}
			if (upnpServiceBinder != null) {
				try {
					upnpServiceBinder.unlinkToDeath(upnpServiceDeathRecipient, 0);
					upnpServiceBinder = null;
				}
				catch (Exception e ) {
					
				}
			}
			context.unbindService(upnpServiceConnection);
			upnpServiceConnected = false;
		}
	}
	
	/**
	 * When the no-argument constructor was used, context and the root item are first set here.
	 * startUpnpService does nothing if already bound. A failure getting the thumbnail cache is
	 * ignored and leaves it null.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (context == null) {
			context = activity.getApplicationContext();
			rootTreeViewItem = new RootTreeViewItem(context);
		}
		startUpnpService();
		if (thumbnailCache == null) {
			try {
				thumbnailCache = ThumbnailCache.getInstance(context);
			}
			catch (Exception e) {
				
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
		stopServices();
		super.onDestroy();
	}
	

	public void play() {
		if (playerService != null) {
        	try {
				playerService.play();
			} 
        	catch (RemoteException e) {
			}
		}
	}
	
	/**
	 * The new value is stored even while disconnected, and onServiceConnected sends it later if it
	 * is true. Repeating the current value makes no remote call.
	 */
	public void setPlayerAttached(boolean playerAttached) {
		
		if (this.playerAttached != playerAttached) {
			this.playerAttached = playerAttached;
			if (playerService != null) {
				try {
					if (playerService != null) {
						playerService.setPlayerAttached(playerAttached);
					}
				} catch (RemoteException e) {
				}
			}
		}
	}

	public int getPlaybackMode() {
		return playbackMode;
	}

	/**
	 * Mode 2 shuffles and every other mode unshuffles. Now-playing is set before the reorder, and
	 * the playing item's new index is read back into currentTrack. The reordered list is then
	 * pushed to the player without restarting playback. With no service, the local order still
	 * changes.
	 */
	private void setPlaybackMode(int playbackMode) {
		if (this.playbackMode != playbackMode) {
			this.playbackMode = playbackMode;
			if (playbackMode == 2) {
				currentPlaylist.setNowPlaying(currentTrack);
				currentPlaylist.shuffle();
				currentTrack = currentPlaylist.getNowPlaying();
			}
			else {
				currentPlaylist.setNowPlaying(currentTrack);
				currentPlaylist.unshuffle();
				currentTrack = currentPlaylist.getNowPlaying();
			}
			if (playerService != null) {
				try {
					playerService.setPlaybackMode(playbackMode);
					synchPlaybackList(currentTrack, false);
				} catch (RemoteException e) {
				}
			}
		}
		
	}
	
	
	/**
	 * Cycles the player's reported mode 0 to 1 to 2 and back to 0, for example 2 becomes 3, which
	 * exceeds 2 and wraps to 0. A reported mode 3 is left unchanged and 3 is returned, which is
	 * also the result when no service is bound.
	 */
	public int nextPlayMode() {
		if (playerService != null) {
			if (playerState != null) {
				int newMode = playerState.getPlaybackMode();
				if (newMode != 3) {
					newMode++;
					if (newMode > 2) {
						newMode = 0;
					}
					setPlaybackMode(newMode);
					return newMode;
				}
				else {
					return 3;
				}
			}
		}
		return 3;
	}
	
	public void seek(long posMs) {
		if (playerService != null) {
			try {
				DataModelFragment.currentPositionInMs = posMs;
				playerService.seek(posMs);
			} 
			catch (RemoteException e) {
			}
		}
	}

	/**
	 * Pause wins when both are allowed. If neither is allowed, nothing happens.
	 */
	public void togglePause() {
    	if (playerService != null && playerState != null) {
    		if (playerState.canPause()) {
    			pause();
    		}
    		else if (playerState.canPlay()) {
    			play();
    		}
    	}
		
	}

	public void pause() {
		if (playerService != null) {
        	try {
				playerService.pause();
			} 
        	catch (RemoteException e) {
			}
		}
	}

	public void nextTrack() {
		if (playerService != null) {
			try {
				playerService.nextTrack();
			} catch (RemoteException e) {
			}
		}
	}

	public void previousTrack() {
		if (playerService != null) {
			try {
				playerService.previousTrack();
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * A zero value is stored but not forwarded to either service, so it never clears a format set
	 * earlier.
	 */
	public void setSupportedAudioFormats(int supportedAudioFormats) {
		this.supportedAudioFormats = supportedAudioFormats;
		if (supportedAudioFormats != 0) {
			if (playerService != null) {
				try {
					playerService.setSupportedAudioFormats(supportedAudioFormats);
				} catch (RemoteException e) {
				}
			}
			if (upnpService != null) {
				try {
					upnpService.setSupportedAudioFormats(supportedAudioFormats);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * The local queue is cleared and an empty queue pushed only if the remote stop call did not
	 * throw.
	 */
	public void stop() {
		if (playerService != null) {
			try {
				playerService.stop();
				clearPlaylist();
				synchPlaybackList(0, false);
			} catch (RemoteException e) {
				Log.error(e);
			}
		}
	}

	/**
	 * Same as stop, but the player decides through stopIfHasFocus whether to stop. The local queue
	 * is cleared either way once the call returns.
	 */
	public void stopIfHasFocus() {
		if (playerService != null) {
			try {
				playerService.stopIfHasFocus();
				clearPlaylist();
				synchPlaybackList(0, false);
			} catch (RemoteException e) {
				Log.error(e);
			}
		}
	}

	/**
	 * Null means no device was chosen yet, which isLocalOutputDevice treats as the local device.
	 */
	ClientDeviceInfo currentOutputDevice;
	int autoSeekDirection;
	long autoSeekStartPosition;
	long autoSeekStartTime;

	public boolean isLocalOutputDevice() {
		return (currentOutputDevice == null)?true:currentOutputDevice.isLocalDevice(); 
	}
	/**
	 * The device is stored and sent to the player first, and a null device then throws. With force
	 * the choice is saved for the current network. restoreOutputDevice passes false, so restoring
	 * never rewrites the saved choice.
	 */
	public void setOutputDevice(ClientDeviceInfo clientDeviceInfo, boolean force) {
		currentOutputDevice = clientDeviceInfo;
		if (playerService != null) {
			try {
				playerService.setDevice(clientDeviceInfo, force);
			}
			catch (RemoteException e) {
				
			}
		}
		
		if (clientDeviceInfo == null) {
			throw new RuntimeException("Uh oh.");
		}
		if (force && networkConfiguration != null) {
			networkConfiguration.setSelectedDevice(clientDeviceInfo.getDeviceID());
			networkConfiguration.save(context);
		}
	}

	/**
	 * The output device the user chose is kept per network (setOutputDevice saves it). When a
	 * network comes back its device is chosen again: the local device at once, a renderer as soon
	 * as it is found.
	 */
	NetworkConfiguration networkConfiguration;
	/**
	 * Renderers from the AVTransport subscription, keyed by device ID. A later add with the same
	 * ID replaces the entry.
	 */
	HashMap<String, ClientDeviceInfo> renderers = new HashMap<String, ClientDeviceInfo>();

	/**
	 * Switches only when the saved device is available and differs from the current output.
	 * "$localDevice$" builds the local device at once. A renderer ID not yet in renderers, or a
	 * null ID, yields null, so nothing happens until rendererCallback adds the device and calls
	 * this again.
	 */
	private void restoreOutputDevice() {
		String deviceID = networkConfiguration == null ? null : networkConfiguration.getSelectedDevice();
		ClientDeviceInfo device = "$localDevice$".equals(deviceID) ? ClientDeviceInfo.getLocalDeviceInfo(context) : renderers.get(deviceID);
		if (device != null && !deviceID.equals(outputDeviceID))
			setOutputDevice(device, false);
	}

	/**
	 * Loads the saved configuration only when the reported network ID is not null and differs from
	 * the loaded one, so repeated status changes on the same network do not restore again.
	 */
	private INetworkStatusObserver networkConfigurationObserver = new INetworkStatusObserver.Stub() {
		public void onNetworkStatusChanged(final String networkID, int networkStatus) {
			handler.post(new Runnable() {
				public void run() {
					if (networkID != null && (networkConfiguration == null || !networkID.equals(networkConfiguration.getNetworkID()))) {
						networkConfiguration = NetworkConfiguration.load(context, networkID);
						restoreOutputDevice();
					}
				}
			});
		}

		public void onWebServerAddressChanged(String[] addresses, int port) {}
		public void onMediaServerStarted(boolean started) {}
	};
	/**
	 * Every added renderer triggers a restore attempt, so the saved renderer is selected as soon
	 * as it is found.
	 */
	private IUpnpDeviceSubscriptionCallback rendererCallback = new IUpnpDeviceSubscriptionCallback.Stub() {
		public void onDeviceAdded(final ClientDeviceInfo deviceInfo) {
			handler.post(new Runnable() {
				public void run() {
					renderers.put(deviceInfo.getDeviceID(), deviceInfo);
					restoreOutputDevice();
				}
			});
		}

		public void onDeviceRemoved(final String deviceID) {
			handler.post(new Runnable() {
				public void run() {
					renderers.remove(deviceID);
				}
			});
		}
	};

	public void setVolume(int volume) {
		if (playerService != null) {
			try {
				playerService.setVolume(volume);
			} 
			catch (RemoteException e) {
				
			}
		}
	}

	public void toggleMute() {
		if (playerService != null) {
			try {
				playerService.toggleMute();
			} 
			catch (RemoteException e) {
				
			}
		}
	}
	
	
	public MediaItemList getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * now-playing is moved only when the player's position differs, so unchanged states leave the
	 * list alone.
	 */
	void udpateCurrentTrack(PlayerState state) {
		int pos = state.getPlaylistPosition();
		if (currentTrack != pos) {
			currentTrack = pos;
			currentPlaylist.setNowPlaying(pos);
		}
	}
	
	/**
	 * Empty queue: behaves like playNow. Otherwise the item goes right after the current track,
	 * clamped to the end, for example size 5 and currentTrack 4 gives index 5. Unlike
	 * addToPlaylist, the item is inserted as given, with no container or type check and no copy.
	 */
	public void playNext(MediaItem item) {
		if (currentPlaylist.size() == 0) {
			playNow(item);
		}
		else {
			int ix = currentTrack + 1;
			if (ix > currentPlaylist.size()) {
				ix = currentPlaylist.size();
			}
			currentPlaylist.add(ix, item);
			synchPlaybackList(currentTrack, false);
		}
	}

	public void setPlaylistPlayPosition(int position) {
		synchPlaybackList(position, true);
	}

	/**
	 * The move can shift the playing item's index, so currentTrack is read back from getNowPlaying
	 * before the queue is pushed.
	 */
	public void playPlaylistItemNext(int position) {
		
		if (position < currentTrack) {
			currentPlaylist.moveItem(currentTrack, position);
		}
		else {
			currentPlaylist.moveItem(currentTrack+1, position);
		}
		currentTrack = currentPlaylist.getNowPlaying();
		synchPlaybackList(currentTrack, false);
	}
	
	private void clearPlaylist() {
		currentPlaylist.clear();
		currentTrack = 0;
		currentPositionInMs = 0;
	}

	/**
	 * Out-of-range positions are ignored, so the queue is not pushed for them.
	 */
	public void seekToTrack(int position) {
		if (position >= 0 && position < currentPlaylist.size()) {
			synchPlaybackList(position, true);
		}
	}

	private void synchPlaybackList(int current, boolean playImmediately) {
		synchPlaybackList(current, 0, playImmediately);
	}

	/**
	 * Marks the current index, then sends the whole list as an array with the index and start
	 * position. With no service bound nothing is sent, although callers have already changed the
	 * local list, and the player catches up on the next sync.
	 */
	private void synchPlaybackList(int current, int position, boolean playImmediately) {
		if (playerService != null) {
			currentPlaylist.setNowPlaying(current);
			MediaItem[] mediaItemList = new MediaItem[currentPlaylist.size()];
			mediaItemList = currentPlaylist.toArray(mediaItemList);
			try {
				playerService.updateTrackQueue(mediaItemList, current, position, playImmediately);
			} 
			catch (RemoteException e) {
				
			}					
		}
	}
	
	private boolean addToPlaylist(MediaItem mediaItem) {
		return addToPlaylist(currentPlaylist.size(), mediaItem);
	}
	
	/**
	 * Rejects null and container items, and any item whose type differs from the first queue
	 * entry, so the queue holds a single media type. For example, an image offered to an audio
	 * queue returns false. The position is clamped to the end, and a copy is stored.
	 */
	private boolean addToPlaylist(int position, MediaItem mediaItem) {
		if (mediaItem == null) {
			return false;
		}
		if (mediaItem.isContainer()) {
			return false;
		}
		else {
			if (position > currentPlaylist.size()) {
				position = currentPlaylist.size();
			}
			if (currentPlaylist.size() == 0 || currentPlaylist.get(0).getItemType() == mediaItem.getItemType()) {
				MediaItem copyItem = new MediaItem(mediaItem);
				currentPlaylist.add(position, copyItem);
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * A null item leaves the queue as it is but still restarts it from index 0.
	 */
	public void playNow(MediaItem mediaItem) {
		
		if (mediaItem != null) {
			clearPlaylist();
			addToPlaylist(0, mediaItem);
		}
		
		synchPlaybackList(0, true);
	}

	/**
	 * A null item does nothing at all, unlike playNow(MediaItem).
	 */
	public void playNow(MediaItem mediaItem, int startPos) {
		
		if (mediaItem != null) {
			clearPlaylist();
			addToPlaylist(0, mediaItem);
			synchPlaybackList(0, startPos, true);
		}
	
	}
	
	public void addToQueue(MediaItem mediaItem) {
		addToPlaylist(mediaItem);
		synchPlaybackList(currentTrack, false);
	}

	/**
	 * Empty queue: replaces it via playNow. Otherwise the list is inserted after the current
	 * track, clamped to the end.
	 */
	public void playNext(MediaItemList itemList, int start) {
		if (currentPlaylist.size() == 0) {
			playNow(itemList, start);
		}
		else {
			int ix = currentTrack + 1;
			if (ix > currentPlaylist.size()) {
				ix = currentPlaylist.size();
			}
			addList(ix, itemList, start);

			synchPlaybackList(currentTrack, false);
		}
	}
	
	public void playNow(MediaItemList itemList, int start) {
		clearPlaylist();
		
		addList(0, itemList, start);
		synchPlaybackList(0, true);
	}

	/**
	 * Adds from start to the end, then wraps to the items before start, so the chosen item comes
	 * first: [A,B,C] with start 1 gives B, C, A. The insert index advances only on a successful
	 * add, so rejected items leave no gap.
	 */
	private void addList(int itemIx, MediaItemList itemList, int start) {
		if (itemIx > currentPlaylist.size()) {
			itemIx = currentPlaylist.size();
		}
		for (int i = start; i < itemList.size(); i++) {
			MediaItem item = itemList.get(i);
			if (addToPlaylist(itemIx, item)) {
				itemIx++;
			}
		}
		for (int i = 0; i < start; i++) {
			MediaItem item = itemList.get(i);
			if (addToPlaylist(itemIx, item)) {
				itemIx++;
			}
		}

	}
	
	public void addAllToQueue(MediaItemList itemList, int start) {
		
		int ix = currentPlaylist.size();
		addList(ix, itemList, start);
		
		synchPlaybackList(currentTrack, false);
	}
	
	
	public void playAlbumNow(MediaItemList itemList) {
		clearPlaylist();
		
		addList(0, itemList, 0);
		synchPlaybackList(0, true);
	}
	
	/**
	 * Inserts after the current track. When the current item's album node ID equals
	 * LocalMediaItemProvider.BLANK_ALBUM_ICON_URL, the index skips past following items with that
	 * same ID. With an empty queue or currentTrack past the end, ix stays currentTrack and addList
	 * clamps it to the end.
	 */
	public void playAlbumNext(MediaItemList itemList) {
		int ix = currentTrack;
		if (ix < currentPlaylist.size()) {
			MediaItem mi = currentPlaylist.get(ix);
			String myAlbumUri = mi.getAlbumNodeID();
			ix++;
			if (myAlbumUri != null && myAlbumUri.equals(LocalMediaItemProvider.BLANK_ALBUM_ICON_URL)) {
				while (ix < currentPlaylist.size()) {
					mi = currentPlaylist.get(ix);
					String testAlbumUri = mi.getAlbumNodeID();
					if (!myAlbumUri.equals(testAlbumUri)) {
						break;
					}
					ix++;
				}
			}
		}
		addList(ix, itemList, 0);
		synchPlaybackList(currentTrack, false);
		
	}
	
	public void addAlbumToQueue(MediaItemList itemList) {
		addList(currentPlaylist.size(), itemList, 0);
		synchPlaybackList(currentTrack, false);
	}
	
	/**
	 * True for an empty queue or one that starts with an image. This is the same first-item rule
	 * that addToPlaylist enforces.
	 */
	public boolean canAddImageToQueue() {
		boolean canAdd = true;
		if (currentPlaylist.size() != 0) {
			MediaItem mi = currentPlaylist.get(0);
			if (mi.getItemType() != MediaItem.IMAGE_ITEM_TYPE) {
				canAdd = false;
			}
		}
		return canAdd;
	}
	
	public boolean canAddAudioToQueue() {
		boolean canAdd = true;
		if (currentPlaylist.size() != 0) {
			MediaItem mi = currentPlaylist.get(0);
			if (mi.getItemType() != MediaItem.AUDIO_ITEM_TYPE) {
				canAdd = false;
			}
		}
		return canAdd;
	}
	
	public int getQueueSize() {
		return currentPlaylist.size();
	}

	/**
	 * Returns null when no service is bound or the call fails, so callers must check.
	 */
	public IForegroundPlayerServices getForegroundPlayerServices() {
		if (playerService != null) {
			try {
				return playerService.getForegroundPlayerServices();
			}
			catch (RemoteException e) {
				
				Log.error("getForegroundPlayerServices error.", e);
			}
		}
		return null;
	}
	
	/**
	 * Returns 0 for a null item or no service. RemoteException is left to the caller.
	 */
	public int getSavedVideoPosition(MediaItem item) throws RemoteException {
		if (item == null || playerService == null) {
			return 0;
		}
		return playerService.getSavedVideoPostion(item.getDeviceID(), item.getNodeID(), item.getTitle());
	}

	/**
	 * Lets a foreground player feed progress through the same path as service updates. It is
	 * therefore hidden while auto-seeking.
	 */
	public void setForegroundPosition(long positionMs, int lengthMs) {
		updatePlayerProgress(positionMs, lengthMs);
	}
	
	/**
	 * localHandle is what callers hold. remoteHandle is the service's handle, and 0 means not
	 * registered remotely.
	 */
	private class UpnpSubscriptionHolder {
		int localHandle;
		int remoteHandle;
		IUpnpDeviceSubscriptionCallback callback;
		String deviceClass;
	}
	
	private class NetworkStatusObserverHolder {
		int localHandle;
		int remoteHandle;
		INetworkStatusObserver observer;
	}
	
	/**
	 * Pre-incremented, so the first local handle is 1 and 0 is never issued.
	 */
	private int nextUpnpSubscriptionHandle;
	private int nextNetworkStatusObserverHandle;
	private ArrayList<UpnpSubscriptionHolder> upnpSubscriptions = new ArrayList<UpnpSubscriptionHolder>();
	private ArrayList<NetworkStatusObserverHolder> networkStatusObservers = new ArrayList<NetworkStatusObserverHolder>();
	
	/**
	 * The holder is kept even if the service is absent or the remote call fails.
	 * onServiceConnected then registers it on the next connection.
	 */
	public int subscribeToUpnpNotification(String deviceClass, IUpnpDeviceSubscriptionCallback callback) {
		synchronized(upnpSubscriptions) {
			UpnpSubscriptionHolder holder = new UpnpSubscriptionHolder();
			holder.localHandle = ++nextUpnpSubscriptionHandle;
			holder.callback = callback;
			holder.deviceClass = deviceClass;
			if (upnpService != null) {
				try {
					holder.remoteHandle = upnpService.subscribeToUpnpNotification(holder.deviceClass, holder.callback);
				} 
				catch (RemoteException e) {
				}
			}
			upnpSubscriptions.add(holder);
			return holder.localHandle;
		}
	}
	
	/**
	 * An unknown handle is ignored. Without a service, the holder is dropped locally only.
	 */
	public void unsubscribeFromUpnpNotification(int subscriptionHandle) {
		synchronized(upnpSubscriptions) {
			UpnpSubscriptionHolder holder = null;
			for (int i = 0; i < upnpSubscriptions.size(); i++) {
				UpnpSubscriptionHolder h = upnpSubscriptions.get(i);
				if (h.localHandle == subscriptionHandle) {
					holder = h;
					upnpSubscriptions.remove(i);
					break;
				}
			}
			if (holder != null) {
				if (holder.remoteHandle != 0) {
					if (upnpService != null) {
						try {
							upnpService.unsubscribeFromUpnpNotification(holder.remoteHandle);
						} 
						catch (RemoteException e) {
						}
						holder.remoteHandle = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Same scheme as subscribeToUpnpNotification: a local handle is returned at once and the
	 * remote registration may follow on connect.
	 */
	public int addNetworkStatusObserver(INetworkStatusObserver networkObserver) {
		synchronized(networkStatusObservers) {
			NetworkStatusObserverHolder holder = new NetworkStatusObserverHolder();
			holder.localHandle = ++nextNetworkStatusObserverHandle;
			holder.observer = networkObserver;
			if (upnpService != null) {
				try {
					holder.remoteHandle = upnpService.addNetworkStatusObserver(holder.observer);
				} 
				catch (RemoteException e) {
				}
			}
			networkStatusObservers.add(holder);
			return holder.localHandle;
		}
	}
	
	/**
	 * An unknown handle is ignored. The remote observer is removed only when the service is bound
	 * and a remote handle exists.
	 */
	public void removeNetworkStatusObserver(int networkObserverHandle) {
		synchronized(networkStatusObservers) {
			NetworkStatusObserverHolder holder = null;
			for (int i = 0; i < networkStatusObservers.size(); i++) {
				NetworkStatusObserverHolder h = networkStatusObservers.get(i);
				if (h.localHandle == networkObserverHandle) {
					holder = h;
					networkStatusObservers.remove(i);
					break;
				}
			}
			if (holder != null)
			{
				if (upnpService != null) {
					if (holder.remoteHandle != 0) {
						try {
							upnpService.removeNetworkStatusObserver(holder.remoteHandle);
						} catch (RemoteException e) {
						}
						holder.remoteHandle = 0;
					}
				}
			}
		}
	}
	
	public void onForegroundUpnpError(int upnpErrorCode, String description) {
		if (playerService != null) {
			try {
				playerService.onForegroundUpnpError(upnpErrorCode, description);
			} catch (RemoteException e) {
			}
		}
	}

	private ThumbnailCache thumbnailCache;
	
	
	/**
	 * The task gets the current activity and reports back through this fragment. Its callbacks are
	 * reposted to the Handler before they touch observers or show a toast.
	 */
	public void deleteFiles(MediaItemList deleteList) {
		DeleteFilesTask deleteFilesTask = new DeleteFilesTask(getActivity(), deleteList);
		deleteFilesTask.setOnMediaItemDeletedListener(this);
		deleteFilesTask.start();
	}

	/**
	 * Observers are called on a snapshot array, so one may remove itself while being notified.
	 */
	@Override
	public void onMediaItemDeleted(final MediaItem mediaItem) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				IPlayerObserver[] observers = new IPlayerObserver[playerObservers.size()];
				observers = playerObservers.toArray(observers);
				for (IPlayerObserver observer : observers) {
					observer.onMediaItemDeleted(mediaItem);
				}
			}
		});
	}

	@Override
	public void onDeleteFilesComplete(int errorCount) {
	}

	@Override
	public void onDeleteFilesError(final Context context, final Exception e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(context, Utility.getExceptionMessage(e), Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	public void volumeUp() {
		if (playerService != null) {
			try {
				playerService.volumeUp();
			} 
			catch (RemoteException e) {
				
			}
		}
	}

	public void volumeDown() {
		if (playerService != null) {
			try {
				playerService.volumeDown();
			} 
			catch (RemoteException e) {
				
			}
		}
	}
	
	/**
	 * Volume keys are consumed only for a remote output, so local volume still goes to the system.
	 * Transport keys return true even with no service bound. Codes 103 and 102 act like next and
	 * previous. BUTTON_Y toggles pause and BUTTON_X cycles the play mode. A failed remote call
	 * falls out of the switch.
	 */
	public boolean handleKeyEvent(int keyCode) {
		switch (keyCode) { 
			case KeyEvent.KEYCODE_VOLUME_UP: 
				try {
					if (playerService != null && !isLocalOutputDevice()) {
						playerService.volumeUp();
						return true;
					}
					return false;
				} catch (RemoteException e) {
				}
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN: 
				try {
					if (playerService != null && !isLocalOutputDevice()) {
						playerService.volumeDown();
						return true;
					}
					return false;
				} catch (RemoteException e) {
				}
				break;
				
			case KeyEvent.KEYCODE_MEDIA_NEXT: 
			case 103:
				try {
					if (playerService != null) {
						playerService.nextTrack();
					}
					return true;
				} 
				catch (RemoteException e) {
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS: 
			case 102:
				try {
					if (playerService != null) {
						playerService.previousTrack();
					}
					return true;
				} 
				catch (RemoteException e) {
				}
				break;

			case KeyEvent.KEYCODE_MEDIA_PAUSE: 
				try {
					if (playerService != null) {
						playerService.pause();
					}
					return true;
				} 
				catch (RemoteException e) {
				}
				break;

			case KeyEvent.KEYCODE_MEDIA_STOP: 
				try {
					if (playerService != null) {
						playerService.stop();
					}
					return true;
				} 
				catch (RemoteException e) {
				}
				break;
			case KeyEvent.KEYCODE_BUTTON_Y: 
				if (playerService != null) {
					togglePause();
					return true;
				}
				return false;

			case KeyEvent.KEYCODE_MEDIA_PLAY: 
				try {
					if (playerService != null) {
						playerService.play();
					}
					return true;
				} 
				catch (RemoteException e) {
				}
				break;

			case KeyEvent.KEYCODE_BUTTON_X: 
				if (playerService != null) {
					nextPlayMode();
					return true;
				}
				return false;

			default:
				return false;
		} 
		// A failed remote call still counts as handled.
		return true;
	}
	
	/**
	 * Consumes a volume key-up under the same condition as handleKeyEvent, so the key-down and
	 * key-up of one press are consumed or passed on together.
	 */
	public boolean handleKeyUpEvent(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (playerService != null && !isLocalOutputDevice()) {
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (playerService != null && !isLocalOutputDevice()) {
				return true;
			}
			break;
		}
		return false;
	}
	
    /**
     * Set from Utility.isOuyaDevice in the private constructor. When false,
     * handleGenericMotionEvent ignores every motion event.
     */
    private boolean m_isOuya;
	private float mLastStickX;

	private float mLastStickY;
	
	/**
	 * Reads AXIS_Z and AXIS_RZ through the dead zone and calls onJoystickChange only when either
	 * filtered value changed. It always returns false, so the event is never consumed.
	 */
	@SuppressLint("NewApi")
	public boolean handleGenericMotionEvent(MotionEvent event) {

		if (m_isOuya) {
			// Check that the event came from a joystick or gamepad since a generic
			// motion event could be almost anything.
			if ((event.getSource() &
					InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
				float rs_x = addDeadZone(event.getAxisValue(MotionEvent.AXIS_Z));
				float rs_y = addDeadZone(event.getAxisValue(MotionEvent.AXIS_RZ));
				if (rs_x != mLastStickX || rs_y != mLastStickY) {
					mLastStickX = rs_x;
					mLastStickY = rs_y;
					onJoystickChange(mLastStickX, mLastStickY);
				}
			}
		}
		return false;
	}
	
	/**
	 * Only the first value is used. Its sign picks the seek direction, and 0 ends auto-seek.
	 * Nothing happens while seeking is not allowed.
	 */
	private void onJoystickChange(float value, float mx) {
		if (playerService != null && playerState.canSeek()) {
			setAutoSeekState(Float.compare(value, 0));
		}
	}
	
	/**
	 * Stops the preview without seeking and sends observers the player's real position again.
	 */
	public void cancelAutoSeekTimer() {
		handler.removeCallbacks(autoSeekTimerHandler);
		setIsAutoSeeking(false);
		for (IPlayerObserver observer : playerObservers) {
			observer.updateProgress(playerPositionMs, playerLengthMs);
		}
	}
	
	/**
	 * Commits the previewed position with one seek, then clears the flag.
	 */
	private void stopAutoSeekTimer() {
		handler.removeCallbacks(autoSeekTimerHandler);
		if (isAutoSeeking()) {
			long newPos = getAutoSeekPosition();
			seek(newPos);
			setIsAutoSeeking(false);
		}
	}

	/**
	 * Quadratic ramp over the track length. For a 200000 ms track after 5000 ms, (5000/10000)^2 =
	 * 0.25, so the jump is 50000 ms from the start position. From 10000 ms on, the jump is the
	 * whole length. The result is clamped to 0..playerLengthMs.
	 */
	private long getAutoSeekPosition() {
		long elapsed = SystemClock.uptimeMillis() - autoSeekStartTime;
		double timeScale = (elapsed * 1.0) / AUTO_SEEK_FULL_SCALE_TIME;
		double posScale = timeScale * timeScale;
		
		if (posScale > 1.0) {
			posScale = 1.0;
		}
		long autoSeekAmount = (long)(playerLengthMs * posScale);
		long newPos;
		if (autoSeekDirection > 0) {
			newPos = autoSeekStartPosition + autoSeekAmount;
		}
		else {
			newPos = autoSeekStartPosition - autoSeekAmount;
		}
		if (newPos < 0) {
			newPos = 0;
		}
		if (newPos > playerLengthMs) {
			newPos = playerLengthMs;
		}
		return newPos;
	}
	
	/**
	 * The first call records the start position and time and schedules the timer. A call while
	 * already seeking re-bases the start on the current preview and resets the clock, so the ramp
	 * restarts slowly from there. Nothing happens while seeking is not allowed.
	 */
	private void startAutoSeekTimer(int direction) {

		if (!isAutoSeeking()) {
			autoSeekDirection = 0;
		}
		if (playerState.canSeek()) {
			if (!isAutoSeeking()) {
				autoSeekDirection = direction;
				autoSeekStartPosition = playerPositionMs;
				autoSeekStartTime = SystemClock.uptimeMillis();
				handler.postDelayed(autoSeekTimerHandler, AUTOSEEK_INTERVAL);
				setIsAutoSeeking(true);
			}
			else {
				autoSeekDirection = direction;
				autoSeekStartPosition = getAutoSeekPosition();
				autoSeekStartTime = SystemClock.uptimeMillis();
			}
		}
	}

	/**
	 * Zeroes values within DEAD_ZONE_PADDING of zero and rescales the rest to keep the full range.
	 * For example 0.55 becomes 0.45/0.9 = 0.5, 1.0 stays 1.0, 0.05 becomes 0 and -0.55 becomes
	 * -0.5.
	 */
	private float addDeadZone(float value) {
		if (value < 0 ) {
			if (value > -DEAD_ZONE_PADDING) {
				value = 0.0f;
			}
			else {
				value += DEAD_ZONE_PADDING;
				value = value / (1.0f - DEAD_ZONE_PADDING);
			}
		}
		else {
			
			if (value < DEAD_ZONE_PADDING) {
				value = 0.0f;
			}
			else {
				value -= DEAD_ZONE_PADDING;
				value = value / (1.0f - DEAD_ZONE_PADDING);
			}
		}
		return value;
	}
	
	/**
	 * Each tick sends the preview position to observers only, not to the player, and schedules the
	 * next tick. If seeking stops being allowed, the preview is cancelled.
	 */
	private Runnable autoSeekTimerHandler = new Runnable() {

		@Override
		public void run() {
			if (playerState.canSeek()) {
				for (IPlayerObserver observer : playerObservers) {
					observer.updateProgress(getAutoSeekPosition(), playerLengthMs);
				}
				handler.postDelayed(autoSeekTimerHandler, AUTOSEEK_INTERVAL);
			}
			else {
				cancelAutoSeekTimer();
			}
		}};
		
	/**
	 * Always stores the values. Observers are not notified during auto-seek, so real progress does
	 * not overwrite the preview.
	 */
	private void updatePlayerProgress(long positionMs, long lengthMs) {
		playerPositionMs = positionMs;
		playerLengthMs = lengthMs;
		if (!isAutoSeeking()){
			for (IPlayerObserver observer : playerObservers) {
				observer.updateProgress(positionMs, lengthMs);
			}
			
		}
	}

	
	public IPlayerService getPlayerService() {
		return playerService;
	}
	
	public interface IPlayerObserver {
		void updateProgress(long positionMs, long durationMs);
		void updatePlayerState(PlayerState state);
		void onOutputDeviceChanged(String deviceID);
		void onVolumeChanged(int volumeType, boolean isMuted, int volumeLevel, int maxVolume);
		boolean showPlayerError(String message);
		void onMetadataChanged(PlayerMetadata playerMetadata);
		void onPlayerStateChanged(boolean playerReady);
		void onServiceBinderDied();
		void autoSeekStateChanged(boolean isAutoSeeking);

		void onMediaItemDeleted(MediaItem deleteList);
		
	}
	
	/**
	 * Its own Handler is created when onServiceConnected builds the callback, so device changes
	 * are applied on that thread.
	 */
	private class UpnpSubscriptionCallback extends IUpnpDeviceSubscriptionCallback.Stub {
		Handler handler = new Handler();
		
		@Override
		public void onDeviceAdded(final ClientDeviceInfo deviceInfo)
				throws RemoteException {
			handler.post( new Runnable() {
				@Override
				public void run() {
					ClientDeviceInfo info = deviceInfo;
					addContentDirectoryDevice(info);
				}
			});
		}

		@Override
		public void onDeviceRemoved(final String deviceID) throws RemoteException {
			final String myDeviceID = deviceID;
			handler.post( new Runnable() {
				@Override
				public void run() {
					removeContentDirectoryDevice(myDeviceID);
				}
			});
		}
		
	}
}
