/*
 * Runs the playback engine as an Android service. Remote clients call the binder stubs, which post
 * most commands onto the service's main Handler, so queue, state and player changes run on one
 * thread. Queue entries get their metadata lazily: checkForNextMetadataItem asks an
 * IMediaItemProvider for the current or next item, and checkForNextPlaybackItem starts a track
 * once its metadata is present. One IMediaPlayer at a time (UPnP renderer, or local audio, video
 * or image player) is chosen from the media type and output device. Its state callbacks drive
 * setState and updateNextPrevious, which recompute playerState flags, notify observers, and adjust
 * wifi and wake locks and the reference count that decides when the service stops itself. A UPnP
 * controller can take focus through setAVTransport and play a single item outside the queue until
 * a queue update or nextTrack clears the focus.
 */
package com.daltevo.twoplayerservice;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.Toast;

import com.daltevo.common.BinderList;
import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.media.IMediaItemProvider;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.MimeTypeList;
import com.daltevo.media.PlaylistMediaProvider;
import com.daltevo.media.SupportedAudioFormats;
import com.daltevo.media.TrackMetadata;
import com.daltevo.media.UpnpMediaProvider;
import com.daltevo.twoplayer.didl.Didl;
import com.daltevo.twoplayer.didl.DidlItem;
import com.daltevo.twoplayer.didl.DidlObject;
import com.daltevo.twoplayer2.PlayerActivity;
import com.daltevo.twoplayer2.R;
import com.daltevo.upnp.UpnpException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.xml.sax.SAXException;

public class LocalPlayerService extends Service {
	
	/**
	 * Player kinds chosen by getMediaPlayerType and switched on in createMediaPlayer; a change of
	 * kind in updatePlayerType releases the current player so a new one of the right kind is
	 * built.
	 */
	private final int NULL_PLAYER_TYPE = 0;
	private final int LOCAL_AUDIO_PLAYER_TYPE = 1;
	private final int LOCAL_IMAGE_PLAYER_TYPE = 2;
	private final int LOCAL_VIDEO_PLAYER_TYPE = 3;
	private final int DLNA_PLAYER_TYPE = 4;
	
	/**
	 * Bit flags OR-ed into wifiLockFlags. One shared wifi lock is kept while any bit is set, and
	 * clearing the last bit only starts the delayed release timer.
	 */
	private static final int WIFI_CONTENT_LOCK = 1;
	private static final int WIFI_TARGET_LOCK = 2;
	private static final int WIFI_UPNP_LOCK = 4;
	
	/**
	 * Intent extra read by onStartCommand; a non-zero int here is handled exactly like a media key
	 * code.
	 */
	public static final String EXTRA_KEYCODE = "com.daltevo.twoplayer2.KEYCODE";
	
	private IUpnpService upnpService; 
	PlaybackItem currentPlaybackItem;
	PlaybackItem nextPlaybackItem;
	MimeTypeList supportedMimeTypes = null;
	/**
	 * Seek target waiting while an earlier seek is still outstanding; -1 means none. seekComplete
	 * sends it to the player and resets it.
	 */
	int pendingSeekPosition = -1;
	private IMediaItemProvider currentMediaItemProvider;
	/**
	 * Numeric player state as set through setState; previousState keeps the value before the last
	 * change, and getResumePlaybackItem uses it in place of state 14.
	 */
	private int state;
	private int previousState;
	/**
	 * Set after an unplayable track so only the first of a run of bad tracks gets the detailed
	 * message; cleared on reaching state 7 or 15 and when a new queue starts immediately.
	 */
	boolean lastTrackWasBad;
	/**
	 * Records a pause asked for while the player is still in state 1, 4 or 5; updateNextPrevious
	 * applies it on reaching state 7, and play or togglePause can cancel it first.
	 */
	private boolean pausePending;
	/**
	 * True while a UPnP controller drives playback through setAVTransport; queue navigation,
	 * metadata fetching and next-item lookup are suppressed meanwhile.
	 */
	public boolean upnpHasFocus;
	private SharedPreferences prefs;
	private AudioManager audioManager_t;
	private VideoPositionDatabase videoPositionDatabase;
	/**
	 * Receives ContentDirectory device arrivals and removals from the UPnP service and mirrors
	 * them in the devices map, which startMetadataRequest consults to find the server of a queued
	 * item.
	 */
	public IUpnpDeviceSubscriptionCallback deviceSubscriptionCallback = new IUpnpDeviceSubscriptionCallback.Stub() {
		
		@Override
		public void onDeviceRemoved(String deviceID) throws RemoteException {
			LocalPlayerService.this.onDeviceRemoved(deviceID);
		}
		
		@Override
		public void onDeviceAdded(ClientDeviceInfo deviceInfo) throws RemoteException {
			LocalPlayerService.this.onDeviceAdded(deviceInfo);
		}
	};
	ClientDeviceInfo currentOutputDevice;
	/**
	 * Posted WAKE_LOCK_DELAY after the wake lock stops being needed, so a short gap between tracks
	 * keeps the same lock instead of releasing and re-acquiring it.
	 */
	private Runnable wakeLockRunnable = new Runnable() {
		
		@Override
		public void run() {
			LocalPlayerService.this.handleWakeLockTimerExpired();
		}
	};
	PowerManager.WakeLock wakeLock;
	private boolean hasWakeLock;
	PlayerNotification playerNotification;
	
	IDatasourceListener videoDatasourceListener;
	IDatasourceListener imageDatasourceListener;
	/**
	 * Holds only items of the current media type, in the order the caller supplied;
	 * currentPlaybackPosition indexes into it, and -1 means no current item.
	 */
	private ArrayList<PlaybackItem> playbackQueue = new ArrayList<PlaybackItem>();
	private int m_currentPlayerType;
	IMediaPlayer currentMediaPlayer;
	
	/**
	 * Last volume report sent to observers. fireVolumeChange compares against these to drop
	 * repeats, and a newly added observer receives them straight away.
	 */
	int lastVolumeType;
	boolean lastIsMuted;
	int lastVolume;
	int lastMaxVolume;
	/**
	 * Subscription handle from the UPnP service; zero means not subscribed. It and
	 * networkStatusObserverHandle are reset on disconnect and on unbind.
	 */
	int contentDirectorySubscriptionHandle;

	/*
	 * These fields are used by the service to track the currently playing position within the 
	 * playback queue.
	 */
	int currentPlaybackPosition = -1;
	int attachedPlayers;	
	private Random random = new Random();
	/**
	 * Resume point used by the next startTrack: applied only when the started item is equivalent
	 * to its item and otherwise discarded; reaching state 7 or 8 also clears it.
	 */
	private ResumeRecord mResumeRecord;
	/**
	 * Allows one metadata request at a time; set when a request is sent and cleared by the posted
	 * result on the handler thread or by cancelMetadataRequest.
	 */
	private boolean metadataRequestInProgress;
	private boolean mediaButtonReceiverRegistered;
	private int wifiLockFlags;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Posted WIFI_UNLOCK_DELAY after the last wifi lock bit is cleared; acquiring any bit before
	 * then cancels it and the same lock is reused.
	 */
	Runnable wifiLockTimer = new Runnable() {
		
		@Override
		public void run() {
			LocalPlayerService.this.handleWifiLockTimerExpired();
		}
	};	
	/**
	 * True when the current resource URL does not start with content:, that is, it is not read
	 * through a local content provider; decides whether WIFI_CONTENT_LOCK is held.
	 */
	boolean playingInternetContent;
	/**
	 * True from seekTo until the seek-complete callback or a player error. While set,
	 * updatePosition leaves positionMs alone and further seeks go to pendingSeekPosition.
	 */
	private boolean seekOutstanding;
	/**
	 * After one error toast, later errors stay silent until a user action calls allowErrors, so a
	 * run of failing tracks shows one toast instead of many.
	 */
	private boolean suppressErrors;
	/**
	 * Whether updateLocks currently holds a reference on the service; changed only through
	 * setKeepServiceAlive, which adds or removes exactly one reference per change.
	 */
	boolean mKeepServiceAlive;
	/**
	 * Connection to TwoPlayerService, which supplies the IUpnpService binder used for device
	 * notifications and web server address changes.
	 */
	ServiceConnection twoPlayerServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			// The remote side is already gone, so these calls may fail; the handles are reset
			// either way so unbindFromTwoPlayerService does not try them again.
			if (LocalPlayerService.this.contentDirectorySubscriptionHandle != 0) {
				
				try {
					LocalPlayerService.this.upnpService.unsubscribeFromUpnpNotification(LocalPlayerService.this.contentDirectorySubscriptionHandle);
				} catch (RemoteException e) {
					Log.error("Failed to disconnect from UPNP browser service.", e);
				}
				
				LocalPlayerService.this.contentDirectorySubscriptionHandle = 0;
			}
			
			if (LocalPlayerService.this.networkStatusObserverHandle != 0) {
				
				try {
					LocalPlayerService.this.upnpService.removeNetworkStatusObserver(LocalPlayerService.this.networkStatusObserverHandle);
				} catch (RemoteException e) {
				}
				
				LocalPlayerService.this.networkStatusObserverHandle = 0;
			}
						
			LocalPlayerService.this.upnpService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			
			LocalPlayerService.this.upnpService = IUpnpService.Stub.asInterface(binder);
			
			try {
				// Subscribes to ContentDirectory devices so the devices map can resolve each
				// queued item's server, and watches web server address changes for building
				// resource URLs.
				LocalPlayerService.this.contentDirectorySubscriptionHandle = LocalPlayerService.this.upnpService.subscribeToUpnpNotification("urn:schemas-upnp-org:service:ContentDirectory:1", LocalPlayerService.this.deviceSubscriptionCallback);
				LocalPlayerService.this.networkStatusObserverHandle = LocalPlayerService.this.upnpService.addNetworkStatusObserver(LocalPlayerService.this.networkStatusObserver);
			} catch (RemoteException e) {
				Log.error("Failed to connect to UPNP browser service.", e);
			}
		}
	};
	/**
	 * One metadata object shared by every observer; onMetadataChanged overwrites it in place and
	 * addPlayerStateObserver sends it to each new observer.
	 */
	PlayerMetadata currentPlayerMetadata = new PlayerMetadata();
	
	boolean positionTimerStarted;
	long positionTimerStartTime;
	/**
	 * Ticks on a fixed 250 ms grid anchored at positionTimerStartTime. If the handler ran late,
	 * the loop skips the missed slots so ticks never bunch up: with an anchor of 1000 and a run at
	 * 1600 the anchor advances to 1250, 1500, then 1750, and the next tick is posted for 1750.
	 */
	Runnable positionRunnable = new Runnable() {
		
		@Override
		public void run() {
			LocalPlayerService.this.updatePosition();
			long currentTime = SystemClock.uptimeMillis();
			
			while (LocalPlayerService.this.positionTimerStartTime <= currentTime) {
				LocalPlayerService.this.positionTimerStartTime += 250;
			}
			
			LocalPlayerService.this.handler.postAtTime(LocalPlayerService.this.positionRunnable, LocalPlayerService.this.positionTimerStartTime);
		}
	};
	int networkStatusObserverHandle;
	
	/**
	 * Binder given to each bound client by onBind. Most calls are posted to handler so they run on
	 * the main thread in arrival order and return at once. Observer registration, the video
	 * position calls, the volume getters, reference counting and the mime check run directly on
	 * the calling binder thread.
	 */
	public class PlayerService extends IPlayerService.Stub implements IBinder.DeathRecipient {
		
		public PlayerService() {
			linkToDeath(this, 0);
		}

		@Override
		public int getVersion() throws RemoteException {
			return 100;
		}
		
		/*
		 * The following IPlayerService methods are pass-thrus that cause an internal
		 * method to be posted to the main service thread.
		 */
		@Override
		public void play() throws RemoteException {
			// Posting returns to the remote caller before the command has run; the command
			// executes after any earlier posted ones.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.play();
				}
			});
		}

		@Override
		public void stop() throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.stop();
				}
			});
		}

		@Override
		public void stopIfHasFocus() throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.stopIfHasFocus();
				}
			});
		}
		
		@Override
		public void upnpStopCommand() throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.upnpStopCommand();
				}
			});
		}
		
		@Override
		public void pause() throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.pause();
				}
			});
		}
		
		/**
		 * Stores the observer and immediately replays the ready state, progress, metadata, a copy
		 * of playerState, volume and output device so a new client starts in sync. It all runs
		 * under the playerObservers lock that also guards the broadcasts, so no update can slip
		 * between storing and replaying. A RemoteException during the replay reaches the caller
		 * after the observer is already stored.
		 */
		@Override
		public int addPlayerStateObserver(IPlayerStateObserver callback) throws RemoteException {
			int observerHandle;
			
			synchronized (playerObservers) {
				observerHandle = ++playerObserverID;
				handleToPlayerObserver.put(observerHandle, callback);
				playerObservers.add(callback);
				callback.onReadyStateChanged(readyState);
				callback.updateProgress(positionMs, trackLengthMs);
				PlayerState localplayerState = new PlayerState(LocalPlayerService.this.playerState);
				callback.onMetadataChanged(currentPlayerMetadata);
				callback.updateState(localplayerState);
				callback.onVolumeChanged(lastVolumeType, lastIsMuted, lastVolume, lastMaxVolume);
				
				if (currentOutputDevice != null) {
					callback.onOutputDeviceChanged(currentOutputDevice.getDeviceID());
				}
			}
			
			return observerHandle;
		}

		/**
		 * Returns false for an unknown or already removed handle; handles are not handed out twice
		 * because playerObserverID only counts upward.
		 */
		@Override
		public boolean removePlayerStateObserver(int observerHandle) throws RemoteException {
			boolean removed;
			
			synchronized (playerObservers) {
				IPlayerStateObserver playerObserver = handleToPlayerObserver.get(observerHandle);
				
				if (playerObserver != null) {
					handleToPlayerObserver.remove(observerHandle);
					playerObservers.remove(playerObserver);
					removed = true;
				} else {
					removed = false;
				}
			}

			return removed;
		}
		
		// @see IPlayerService
		@Override
		public void setPlaybackMode(final int playbackMode) throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.setPlaybackMode(playbackMode);
				}
			});
		}
		
		@Override
		public void nextTrack() throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.nextTrack();
				}
			});
		}

		@Override
		public void previousTrack() throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.previousTrack();
				}
			});
		}

		/**
		 * The position is narrowed to int milliseconds before posting, which covers about 24 days.
		 */
		@Override
		public void seek(long positionMs) throws RemoteException {
			final int seekPosition = (int)positionMs;
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.seek(seekPosition);
				}
			});
		}
		
		@Override
		public void seekToTrack(int track) throws RemoteException {
			final int currentTrack = track;
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.seekToTrack(currentTrack);
				}
			});
		}
		
		@Override
		public void setSupportedAudioFormats(final int flags) throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.setSupportedAudioFormats(flags);
				}
			});
		}

		@Override
		public void setVolume(final int volume) throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.setVolume(volume);
				}
			});
		}

		@Override
		public void updateTrackQueue(final MediaItem[] trackQueue, final int firstTrackPosition, final long positionInMillis, final boolean playImmediately) throws RemoteException {
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.updateTrackQueue(trackQueue, firstTrackPosition, positionInMillis, playImmediately);
				}
			});
		}

		@Override
		public void setDevice(final ClientDeviceInfo deviceInfo, final boolean isUserAction) throws RemoteException {
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.setDevice(deviceInfo, isUserAction);
				}
			});
		}

		@Override
		public void setPlayerAttached(final boolean value) throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.setPlayerAttached(value);
				}
			});
		}

		/**
		 * Each call takes one reference on the service; the caller gives it back through release
		 * on the returned interface, which drops it on the handler thread.
		 */
		@Override
		public IForegroundPlayerServices getForegroundPlayerServices() throws RemoteException {
			addReference();
			return LocalPlayerService.this.foregroundPlayerServices;
		}

		/**
		 * Runs on the binder thread; saveVideoPosition serialises database access with
		 * getSavedVideoPosition through videoPositionSync.
		 */
		@Override
		public void saveVideoPosition(String deviceID, String nodeID, String title, int position, int duration) throws RemoteException {
			LocalPlayerService.this.saveVideoPosition(deviceID, nodeID, title, position, duration);
		}

		@Override
		public int getSavedVideoPostion(String deviceID, String nodeID, String title) throws RemoteException {
			return LocalPlayerService.this.getSavedVideoPosition(deviceID, nodeID, title);
		}

		@Override
		public int getMaxVolume() throws RemoteException {
			return LocalPlayerService.this.getMaxVolume();
		}

		@Override
		public int getVolume() throws RemoteException {
			return LocalPlayerService.this.getVolume();
		}
		
		@Override
		public void setAVTransport(final MediaResource mediaResource, final String didlMetadata, final int resumeState) throws RemoteException {
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.setAVTransport(mediaResource, didlMetadata, resumeState);
				}
			});
		}

		@Override
		public void onForegroundUpnpError(final int upnpErrorCode, final String upnpErrorMessage) throws RemoteException {
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.onForegroundUpnpError(upnpErrorCode, upnpErrorMessage);
				}
			});
		}

		@Override
		public void reset() throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.reset();
				}
			});
		}
		
		/**
		 * Raw audio/L16 PCM is accepted whatever the format flags are; every other type is checked
		 * against the list built by setSupportedAudioFormats.
		 */
		@Override
		public boolean isSupportedMimeType(String mimeType) throws RemoteException {
			MimeTypeList supportedMimeTypes = LocalPlayerService.this.supportedMimeTypes;
			
			if (mimeType.startsWith("audio/L16")) {
				return true;
			}
			
			return supportedMimeTypes.containsMimeType(mimeType);
		}

		@Override
		public void setNextAVTransportURI(final MediaResource mediaResourceP, final String recordMetadata) throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.setNextAVTransportURI(mediaResourceP, recordMetadata);
				}
			});
		}

		@Override
		public void volumeUp() throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.volumeUp();
				}
			});
		}

		@Override
		public void volumeDown() throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.volumeDown();
				}
			});
		}

		/**
		 * Runs directly on the binder thread; the counter is guarded by stateLock and any pending
		 * death timer is cancelled.
		 */
		@Override
		public void addReference() throws RemoteException {
			LocalPlayerService.this.addReference();
		}

		@Override
		public void releaseReference() throws RemoteException {
			LocalPlayerService.this.removeReference();
		}

		@Override
		public void binderDied() {
		}

		@Override
		public void toggleMute() throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.toggleMute();
				}
			});
		}

		@Override
		public void setMute(final boolean isMuted) throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.setMute(isMuted);
				}
			});
		}

		@Override
		public void joystickChange(final float x, final float y) throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.joystickChange(x, y);
				}
			});
		}
	}
	
	/**
	 * Interface returned by getForegroundPlayerServices, through which the other side reports
	 * preparation, state, position, seek completion and volume, and sets datasource listeners.
	 * Every call except getVersion is posted to handler.
	 */
	public IForegroundPlayerServices foregroundPlayerServices = new IForegroundPlayerServices.Stub() {
		
		@Override
		public int getVersion() throws RemoteException {
			return 100;
		}
		
		@Override
		public void release() throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					removeReference();
				}
			});
		}
		
		@Override
		public void onPrepared() {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.onPrepared();
				}
			});
		}

		@Override
		public void setVideoDatasourceListener(final IDatasourceListener videoDatasourceListener) throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.setVideoDatasourceListener(videoDatasourceListener);
				}
			});
		}

		@Override
		public void setImageDatasourceListener(final IDatasourceListener imageDatasourceListener) throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.setImageDatasourceListener(imageDatasourceListener);
				}
			});
		}

		@Override
		public void setForegroundState(int iMediaPlayerState) throws RemoteException {
			final int mediaPlayerState = iMediaPlayerState;
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.setForegroundState(mediaPlayerState);
				}
			});
		}

		@Override
		public void seekComplete() throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.seekComplete();
				}
			});
		}

		@Override
		public void updatePosition(final long currentPositionMs, final long durationMs) throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.updateForegroundPlayerPosition(currentPositionMs, durationMs);
				}
			});
		}

		@Override
		public void setCurrentVolume(final int streamVolumeType, final boolean isMuted, final int volume, final int maxVolume) throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					LocalPlayerService.this.setForegroundVolumeSettings(streamVolumeType, isMuted, volume, maxVolume);
				}
			});
		}
	};
	
	/*
	 * Class used to maintain resume state for the player.
	 */
	private class ResumeRecord {
				
		/**
		 * resumeState is the state to end up in once the track is resumed; the code here uses 7 or
		 * 8. resumeDuration becomes trackLengthMs when startTrack applies the record.
		 */
		public PlaybackItem playbackItem;
		public int resumePosition;
		public int resumeState;
		public int resumeDuration;
		
		public ResumeRecord() {
		}
		
		public ResumeRecord(PlaybackItem playbackItemP, int resumePositionP, int resumeDurationP, int resumeStateP) {
			
			playbackItem = playbackItemP;
			resumePosition = resumePositionP;
			resumeState = resumeStateP;
			resumeDuration = resumeDurationP;
		}
	}
	
	/**
	 * One queue entry. metadata stays null until a metadata request fills it, and playlistPosition
	 * is the index the entry was queued at, rewritten by shufflePlaybackQueue.
	 */
	private class PlaybackItem {
		public String deviceID;
		public String nodeID;
		public TrackMetadata metadata;
		public int playlistPosition;
		public long artworkCacheID;
		public int itemType;
		
		public PlaybackItem() {
		}
		
		public PlaybackItem(int playlistPositionP, MediaItem mediaItem) {
			
			this.deviceID = mediaItem.getDeviceID();
			this.nodeID = mediaItem.getNodeID();
			this.playlistPosition = playlistPositionP;
			this.artworkCacheID = mediaItem.getArtworkCacheID();
			this.itemType = mediaItem.getItemType();
		}
		
		/**
		 * Compares device and node IDs rather than identity, so an entry from a rebuilt queue can
		 * be matched with the item already playing or with a resume record.
		 */
		public boolean isEquivalent(PlaybackItem item2) {
			return this.deviceID.equals(item2.deviceID) && this.nodeID.equals(item2.nodeID);
		}
	}
	
	/**
	 * Mode stored in preferences. Mode 0 stops at the end of the queue while any other mode wraps
	 * to the first item; while UPnP has focus playerState shows mode 3 and this field keeps the
	 * saved mode.
	 */
	int playbackMode;
	boolean started;
	boolean playingAudio;
	boolean readyState;
	/**
	 * Reference count guarded by stateLock; reaching zero starts the death timer, which stops the
	 * service 30 seconds later if still no reference is held.
	 */
	int references;
	/**
	 * Last length and position sent to observers, in milliseconds; setPosition rounds the position
	 * down to whole seconds before storing it.
	 */
	int trackLengthMs;
	int positionMs;
	int supportedAudioFormats;
	/**
	 * Created while the service is constructed on the main thread, so every posted command,
	 * callback and timer below runs on that thread.
	 */
	Handler handler = new Handler();
	/**
	 * Stops the service only if no reference is held at the moment it fires.
	 */
	Runnable deathTimerHandler = new Runnable() {
		
		@Override
		public void run() {
			if (references == 0) {
				stopSelf();
			}
		}
	};

	/**
	 * State sent to observers; updatePlayerState sends it only when something has set its changed
	 * flag.
	 */
	PlayerState playerState = new PlayerState();
	/*
	 * Stream volume types.
	 */
	public static final int UNINITIALIZED_STREAM_VOLUME = 0;
	public static final int AUDIO_STREAM_VOLUME = 2;
	public static final int VIDEO_STREAM_VOLUME = 1;
	public static final int UPNP_STREAM_VOLUME = 3;

	/**
	 * Maps handles from addPlayerStateObserver to observers for removal; guarded by the
	 * playerObservers lock.
	 */
	public SparseArray<IPlayerStateObserver> handleToPlayerObserver = new SparseArray<IPlayerStateObserver>();
	
	/**
	 * Each broadcast runs under its lock with lockIterator and unlockIterator around the loop.
	 * Most broadcasts collect observers whose call throws and remove them after the loop through
	 * removeBadObservers.
	 */
	private BinderList<IPlayerStateObserver> playerObservers = new BinderList<IPlayerStateObserver>();
	private int playerObserverID;
	private Object stateLock = new Object();
	/**
	 * Keeps currentPlaybackItem and positionMs consistent between startTrack on the main thread
	 * and getSavedVideoPosition and saveVideoPosition on binder threads.
	 */
	private Object videoPositionSync = new Object();
	
	private ComponentName remoteControlResponder;
	/**
	 * Sends this service a start command five minutes after a start command found references still
	 * held; onStartCommand then restarts the timer for as long as references remain.
	 */
	private Runnable avoidKillTimer = new Runnable() {
		
		@Override
		public void run() {
			Intent startIntent = new Intent(LocalPlayerService.this, LocalPlayerService.class);
			LocalPlayerService.this.startService(startIntent);
		}
	};
	
	/**
	 * Delays before releasing locks that are no longer needed: 60 seconds for the wake lock and
	 * three minutes for the wifi lock.
	 */
	private static final int WAKE_LOCK_DELAY = 60000;
	private static final int WIFI_UNLOCK_DELAY = 3 * 60000;
	
	static {
    	initializeRemoteControlRegistrationMethods();
    }

    /**
     * Looks up the media button registration methods of AudioManager by reflection.
     */
    @SuppressWarnings({"ConstantConditions", "PointlessBooleanExpression"})
    private static void initializeRemoteControlRegistrationMethods() {
        // A missing method leaves its field null and registerMediaButtonReceiver or
        // unregisterMediaButtonReceiver then skip the call; a failed first lookup also skips the
        // second, as both share one try.
        try {
            if (mRegisterMediaButtonEventReceiver == null) {
                mRegisterMediaButtonEventReceiver =
                        AudioManager.class.getMethod(
                                "registerMediaButtonEventReceiver",
                                new Class[] { ComponentName.class } );
            }
            if (mUnregisterMediaButtonEventReceiver == null) {
                mUnregisterMediaButtonEventReceiver =
                        AudioManager.class.getMethod(
                                "unregisterMediaButtonEventReceiver",
                                new Class[] { ComponentName.class } );
            }
        } catch (NoSuchMethodException e) {
            // Ok. This will happen.
        }
    }

	private static Method mRegisterMediaButtonEventReceiver;
	private static Method mUnregisterMediaButtonEventReceiver;
	/**
	 * Only web server address changes are acted on; they are posted to handler and passed to
	 * setServerAddresses.
	 */
	private INetworkStatusObserver networkStatusObserver = new INetworkStatusObserver.Stub() {
		
		@Override
		public void onNetworkStatusChanged(String networkInterface, int condition) throws RemoteException {
		}
		
		@Override
		public void onWebServerAddressChanged(final String[] serverAddresses, final int portNumber) throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					setServerAddresses(serverAddresses, portNumber);
				}
			});
		}
		
		@Override
		public void onMediaServerStarted(boolean isServerUp) throws RemoteException {
		}
	};
	/**
	 * Local web server addresses as strings and as resolved InetAddress values, with null entries
	 * where resolution failed; webServerAddressForDevice is the URL prefix chosen for the current
	 * output device.
	 */
	String[] serverAddresses;
	int webServerPortNumber;
	InetAddress[] serverInetAddresses;
	String webServerAddressForDevice;
	/**
	 * Known ContentDirectory devices by ID; written from binder callbacks and read on the main
	 * thread, so every access synchronises on the map.
	 */
	Map<String, ClientDeviceInfo> devices = new HashMap<String, ClientDeviceInfo>();
	
	/**
	 * Media type of the queue. Only items of this type are queued, and it chooses the player kind,
	 * whether next/previous flags apply and whether the position timer runs.
	 */
	private int m_currentMediaType = MediaItem.UNKNOWN_DOCUMENT_ITEM_TYPE;
	
	protected void setForegroundState(int mediaPlayerState) {
		
		if (currentMediaPlayer != null) {
			currentMediaPlayer.setForegroundState(mediaPlayerState);
		}
	}
	
	protected void updateForegroundPlayerPosition(long currentPositionMs, long durationMs) {
		
		if (currentMediaPlayer != null) {
			currentMediaPlayer.updateForegroundPlayerPosition(currentPositionMs, durationMs);
		}
	}

	/**
	 * Reports preparation by moving to state 5, whatever the current state is.
	 */
	protected void onPrepared() {
		
		if (state == 4) {
		}
		
		setState(5);
	}
	
	/**
	 * Stored so createMediaPlayer can give it to later image players; applied now only when the
	 * current player is a LocalImagePlayer.
	 */
	protected void setImageDatasourceListener(IDatasourceListener imageDatasourceListener) {
		this.imageDatasourceListener = imageDatasourceListener;
		
		if (currentMediaPlayer != null && currentMediaPlayer instanceof LocalImagePlayer) {
			currentMediaPlayer.setDatasourceListener(this.imageDatasourceListener);
		}
	}

	protected void setVideoDatasourceListener(IDatasourceListener videoDatasourceListener) {
		this.videoDatasourceListener = videoDatasourceListener;
		
		if (currentMediaPlayer != null && currentMediaPlayer instanceof LocalVideoPlayer) {
			currentMediaPlayer.setDatasourceListener(this.videoDatasourceListener);
		}
	}

	/**
	 * The local device is the one with the reserved ID $localDevice$; with no output device this
	 * returns false.
	 */
	public boolean isLocalDevice() {
		return (currentOutputDevice == null) 
				? false 
				: currentOutputDevice.getDeviceID().equals("$localDevice$");
	}
	
	/**
	 * Choosing the device already in use only refreshes the stored info and web server address and
	 * keeps the player and state. Switching devices captures a resume point from the old player,
	 * releases it, builds the player kind for the new device and enters state 2, from which
	 * checkForNextPlaybackItem restarts the captured item through startTrack.
	 */
	public void setDevice(ClientDeviceInfo newOutputDevice, boolean userRequested) {
		
		if (currentOutputDevice != null && newOutputDevice != null && 
				currentOutputDevice.getDeviceID().equals(newOutputDevice.getDeviceID())) {

			currentOutputDevice = newOutputDevice;
			updateWebServerAddressForDevice();
			return;
		}
		
		currentOutputDevice = newOutputDevice;
		updateWebServerAddressForDevice();
		
		if (currentOutputDevice != null) {
			playerState.setOutputDeviceID(currentOutputDevice.getDeviceID());
			// Must run before setMediaPlayer(null) below: it reads the position from the old
			// player through updatePosition, and releasing that player changes state to 12.
			ResumeRecord resumeRecord = getResumePlaybackItem();
			
			// A UPnP controller session is not carried over to the new device.
			if (getUpnpHasFocus()) {
				resumeRecord = null;
			}
			
			mResumeRecord = resumeRecord;
			setMediaPlayer(null);
			resetNextAudioFormat();
			
			// A switch the user did not ask for resumes the item paused in state 8 instead of
			// playing it.
			if (resumeRecord != null && ! userRequested) {
				
				if (resumeRecord.resumeState == 7) {
					resumeRecord.resumeState = 8;
				}
			}
			
			if (resumeRecord != null) {
				m_currentMediaType = resumeRecord.playbackItem.itemType;
				m_currentPlayerType = getMediaPlayerType(m_currentMediaType, currentOutputDevice);
				// Looked up by identity; the index is -1 if the item is no longer in the queue.
				currentPlaybackPosition = playbackQueue.indexOf(resumeRecord.playbackItem);
			} else {
				m_currentPlayerType = getMediaPlayerType(m_currentMediaType, currentOutputDevice);
			}
			
			setMediaPlayer(createMediaPlayer());
			fireOutputDeviceChanged(currentOutputDevice.getDeviceID());
			setState(2);
		} else {
			fireOutputDeviceChanged(null);
		}
		
		checkForNextMetadataItem();
		checkForNextPlaybackItem();
		updatePlayerState();
	}
	
	/**
	 * Resets to the first resource, which sortMetadataResources ranks best, so the new player gets
	 * to try every format again from the top.
	 */
	private void resetNextAudioFormat() {
		
		if (currentPlaybackItem != null && currentPlaybackItem.metadata != null) {
			currentPlaybackItem.metadata.setPreferredResource(0);
		}
	}

	/**
	 * Acquiring cancels a pending release; releasing only schedules it after WAKE_LOCK_DELAY. A
	 * fresh lock is created only when the timer has already released the old one.
	 */
	private void setWakeLock(boolean value) {
		
		if (value != hasWakeLock) {
			hasWakeLock = value;
			
			if (hasWakeLock) {
				stopWakeLockTimer();
				
				if (wakeLock == null) {
					PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "2Player LocalPlayerservice");
					wakeLock.setReferenceCounted(true);
					wakeLock.acquire();
				}
			} else {
				startWakeLockTimer();
			}
		}
	}
	
	private void stopWakeLockTimer() {
		handler.removeCallbacks(wakeLockRunnable);
	}
	
	private void startWakeLockTimer() {
		handler.postDelayed(wakeLockRunnable, WAKE_LOCK_DELAY);
	}
	
	private void handleWakeLockTimerExpired() {

		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	/**
	 * Releases at once, bypassing the timer; used when the service is destroyed.
	 */
	private void cancelWakeLock() {
		handler.removeCallbacks(wakeLockRunnable);
		
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		
		hasWakeLock = false;
	}
	
	/**
	 * Records where the current video is before it is stopped; only video items whose metadata is
	 * known are saved.
	 */
	private void saveCurrentVideoPosition() {
		ResumeRecord resumeRecord = getResumePlaybackItem();
		
		if (resumeRecord != null) {
			saveCurrentVideoPosition(resumeRecord.playbackItem, resumeRecord.resumePosition, resumeRecord.resumeDuration);
		}
	}
	
	protected void setPlayerAttached(boolean playerAttached) {
		
		if (playerAttached) {
			attachedPlayers++;
		} else {
			attachedPlayers--;
		}
	}
	
	/**
	 * With a player, the player reports its own state change back through the listener; without
	 * one, state 2 is entered directly so the queue can start.
	 */
	private void goToIdle() {
		stopPositionTimer();
		
		currentPlaybackItem = null;
		
		if (currentMediaPlayer != null) {
			currentMediaPlayer.gotoIdleState();
		} else {
			setState(2);
		}
	}
	
	/**
	 * Saves the position and stops the player without moving this service to state 9; used when a
	 * new queue is about to start playing.
	 */
	private void stopNoStatusChange() {
		saveCurrentVideoPosition();
		currentPlaybackItem = null;
		
		if (currentMediaPlayer != null) {	
			currentMediaPlayer.stopNoStatusChange();
		}
	}
	
	protected void stopIfHasFocus() {
		saveCurrentVideoPosition();
		currentPlaybackItem = null;
		
		if (currentMediaPlayer != null) {	
			currentMediaPlayer.stopIfHasFocus();
			resetMute();
		}
		
		setState(9);
	}

	private void stop() {
		saveCurrentVideoPosition();
		currentPlaybackItem = null;
		
		if (currentMediaPlayer != null) {	
			currentMediaPlayer.stop();
			resetMute();
		}
		
		setState(9);
	}
	
	/**
	 * Observers are copied under the lock and called outside it, so an observer calling back into
	 * the service cannot hold the lock; afterwards it stops like stop().
	 */
	private void upnpStopCommand() {
		IPlayerStateObserver[] observers;
		
		synchronized (playerObservers) {
			observers = new IPlayerStateObserver[playerObservers.size()];
			observers = playerObservers.toArray(observers);
		}
		
		for (IPlayerStateObserver observer : observers) {
			
			try {
				observer.onUpnpStopCommand();
			} catch (RemoteException e) {
				Log.error("IPlayerStateObserver callback error.", e);
			}
		}
		
		stop();
	}
	
	private void clearPlaybackQueue() {
		playbackQueue.clear();
	}
	
	/**
	 * Builds the resume point for the current state: in states 2 and 10 the next queued item from
	 * its start; in 4, 5 and 7 the current item at its position, resuming to 7; in 8, 11, 12 and
	 * 15 the same but resuming to 8; null otherwise. State 14 is replaced by previousState first.
	 * Example: in state 8 at 65000 of 200000 ms it returns the current item with 65000, 200000 and
	 * 8.
	 */
	private ResumeRecord getResumePlaybackItem() {
		ResumeRecord resumeItem = null;
		
		if (currentPlaybackItem != null) {
			// Refreshes positionMs from the player before it is copied into the record.
			updatePosition();
			int state = this.state;
			
			if (state == 14) {
				state = previousState;
			}
			
			switch (state) {
			case 2:
			case 10:
				PlaybackItem nextPlaybackItem = peekNextPlaybackItem();
				
				if (nextPlaybackItem != null) {
					resumeItem = new ResumeRecord(nextPlaybackItem, 0, 0, 7);
				}
				
				break;

			case 4:
			case 5:
				resumeItem = new ResumeRecord(currentPlaybackItem, positionMs, trackLengthMs, 7);
				break;
				
			case 7:
				resumeItem = new ResumeRecord(currentPlaybackItem, positionMs, trackLengthMs, 7);
				break;
				
			case 8:
				resumeItem = new ResumeRecord(currentPlaybackItem, positionMs, trackLengthMs, 8);
				break;
				
			case 11:
				resumeItem = new ResumeRecord(currentPlaybackItem, positionMs, trackLengthMs, 8);
				break;
				
			case 12:
				resumeItem = new ResumeRecord(currentPlaybackItem, positionMs, trackLengthMs, 8);
				break;
				
			case 15:
				resumeItem = new ResumeRecord(currentPlaybackItem, positionMs, trackLengthMs, 8);
				break;
			}

		}

		return resumeItem;
	}
	
	/**
	 * Derives the media type from a content type or UPnP class string and releases the player when
	 * the needed kind differs; returns true then, telling the caller a new player has to be
	 * created.
	 */
	private boolean updatePlayerType(String mediaType) {
		boolean changed = false;
		m_currentMediaType = MediaItem.getMediaItemTypeFromContentType(mediaType);
		
		int newPlayerType = getMediaPlayerType(m_currentMediaType, currentOutputDevice);

		if (newPlayerType != m_currentPlayerType) {
			changed = true;
			setMediaPlayer(null);
		}

		m_currentPlayerType = newPlayerType;

		return changed;
	}
		
	/**
	 * Replaces the queue with the items of the current media type. With playImmediately false and
	 * no current item, firstTrackPosition becomes -1, so currentPlaybackPosition is not moved by the
	 * new list. The queue arrives in the order the caller shows, shuffled or not.
	 */
	protected void updateTrackQueue(MediaItem[] trackQueue, int firstTrackPosition, long currentPositionMillis, boolean playImmediately) {
		// The old resume record belongs to the previous queue and is dropped before the new one is
		// built.
		allowErrors();
		resetMute();
		
		if (! playImmediately && currentPlaybackItem == null) {
			firstTrackPosition = -1;
		}
		
		mResumeRecord = null;
		
		// When the first item needs another player kind, the old player has just been released, so
		// the queue must start immediately.
		if (firstTrackPosition >= 0 && firstTrackPosition < trackQueue.length) {
			MediaItem currentMediaItem = trackQueue[firstTrackPosition];
			
			if (updatePlayerType(currentMediaItem.getContentType())) {
				playImmediately = true;
			}
		}
		
		cancelMetadataRequest();
		
		// Clear the focus-lost-flag.
		playerState.setFocusLostFlag(false);
		
		// Clear the playback queue.
		clearPlaybackQueue();
		
		// Take focus away from UPnP control.
		if (getUpnpHasFocus()) {
			setUpnpHasFocus(false);
		}
		
		if (playImmediately) {
			pausePending = false;
			lastTrackWasBad = false;
			stopNoStatusChange();
			currentPlaybackItem = null;
		}
		
		// Queue the tracks that match the current media type.
		int newPlaybackPosition = 0;
		
		// Items of other media types are skipped, so indices shrink. With types audio, video,
		// audio and firstTrackPosition 2, two items are queued and currentPlaybackPosition becomes
		// 1.
		for (int i = 0; i < trackQueue.length; i++) {
			MediaItem mediaItem = trackQueue[i];
			int itemType = mediaItem.getItemType();
			
			if (itemType != m_currentMediaType) {
				continue;
			}
			
			if (i == firstTrackPosition) {
				currentPlaybackPosition = newPlaybackPosition;
			}
			
			addTrackToQueue(newPlaybackPosition++, mediaItem);
		}
		
		// A start offset applies to the new current item; startTrack picks it up through
		// mResumeRecord.
		if (currentPositionMillis != 0 && playImmediately) {
			mResumeRecord = new ResumeRecord(peekCurrentPlaybackItem(), (int) currentPositionMillis, 0, 7);
		}
		
		// Attempt to re-attach the metadata to the current playback item
		rescueMetadata();
		
		playerState.setPlaylistPosition(currentPlaybackPosition);
		playerState.setPlaylistItems(playbackQueue.size());

		playingAudio = m_currentMediaType == MediaItem.AUDIO_ITEM_TYPE;
		
		// A queue always needs a player, and a fresh one has nothing loaded, so playback restarts
		// from idle.
		if (currentMediaPlayer == null) {
			playImmediately = true;
			setMediaPlayer(createMediaPlayer());
		}
		
		if (playImmediately) {
			goToIdle();
		}
		
		checkForNextMetadataItem();
		checkForNextPlaybackItem();
		// Refreshes the next/previous flags for the unchanged state.
		updateNextPrevious(state);
	}
	
	/**
	 * When the item that was playing is still at the current index of the new queue, the new entry
	 * takes over its metadata and becomes currentPlaybackItem, so playback continues without
	 * fetching again; otherwise the current item is forgotten.
	 */
	private void rescueMetadata() {
		if (currentPlaybackItem == null) {
			return;
		}
		
		if (currentPlaybackPosition >= 0 && currentPlaybackPosition < playbackQueue.size()) {
			PlaybackItem playbackItem = playbackQueue.get(currentPlaybackPosition);
			
			if (playbackItem.isEquivalent(currentPlaybackItem)) {
				playbackItem.metadata = currentPlaybackItem.metadata;
				currentPlaybackItem = playbackItem;
				return;
			}
		}
		
		currentPlaybackItem = null;
	}
	
	private void addTrackToQueue(int newPlaybackPosition, MediaItem mediaItem) {
		PlaybackItem playbackItem = new PlaybackItem(newPlaybackPosition, mediaItem);
		playbackQueue.add(playbackItem);
	}

	/**
	 * Shuffles the queue and rewrites each playlistPosition to its new index. A valid
	 * newTrackPosition is parked at index 0, the shuffle starts at index 1 so it stays untouched,
	 * and the final swap puts that item back at newTrackPosition.
	 */
	private void shufflePlaybackQueue(int newTrackPosition) {
		if (newTrackPosition != -1 && newTrackPosition < playbackQueue.size()) {
			// Move the desired track to the top of the queue so that it stays out of the shuffle.
			swap(playbackQueue, 0, newTrackPosition);
			
			for (int i = 1; i < playbackQueue.size() - 2; i++) {
				int r = random.nextInt(playbackQueue.size() - i); // i + r is in [i..queueSize)
				swap(playbackQueue, i, i + r);
			}
			
			swap(playbackQueue, 0, newTrackPosition);
		} else {
			
			for (int i = 0; i < playbackQueue.size() - 2; i++) {
				int r = random.nextInt(playbackQueue.size() - i); // i + r is in [i..queueSize)
				swap(playbackQueue, i, i + r);
			}
		}
		
		for (int i = 0; i < playbackQueue.size(); i++) {
				playbackQueue.get(i).playlistPosition = i;
		}
	}
	
	private static void swap(ArrayList<PlaybackItem> array, int i, int j) {
		PlaybackItem holder = array.get(i);
		array.set(i, array.get(j));
		array.set(j, holder);
	}
	
	/**
	 * Decrements under stateLock; reaching zero starts the 30 second death timer rather than
	 * stopping the service at once.
	 */
	private int removeReference() {
		int result;
		
		synchronized (stateLock) {
			result = --references;
		}
		
		if (result == 0) {
			startDeathTimer();
		}
		
		return result;
	}
	
	/**
	 * Restarting replaces any pending timer, so the 30 seconds count from the latest release.
	 */
	private void startDeathTimer() {
		stopDeathTimer();
		handler.postDelayed(deathTimerHandler, 30 * 1000);
	}
	
	private void stopDeathTimer() {
		handler.removeCallbacks(deathTimerHandler);
	}
	
	/**
	 * Cancels any pending death timer before counting, so taking a reference keeps the service
	 * running.
	 */
	private int addReference() {
		stopDeathTimer();
		
		synchronized (stateLock) {
			return ++references;
		}
	}

	protected void joystickChange(float xComponent, float yComponent) {
		
		if (currentMediaPlayer != null && currentMediaPlayer.canSeek()) {
			currentMediaPlayer.joystickChange(xComponent, yComponent);
		}
	}
	
	private void stopWifiLockTimer() {
		handler.removeCallbacks(wifiLockTimer);
	}
	
	private void startWifiLockTimer() {
		handler.postDelayed(wifiLockTimer, WIFI_UNLOCK_DELAY);
	}
	
	private void handleWifiLockTimerExpired() {
		
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}
	
	/**
	 * Sets the caller's bit and cancels a pending release; the lock is created once and kept while
	 * any bit is set.
	 */
	private void aquireWifiLock(int lockFlag) {
		wifiLockFlags |= lockFlag;
		stopWifiLockTimer();
		
		if (wifiLock == null) {
			WifiManager wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PlayerService");
			wifiLock.setReferenceCounted(true);
			wifiLock.acquire();
		}
	}
	
	/**
	 * Bits not held are ignored, so a repeated release is harmless. Example: with flags 5 (content
	 * and UPnP), releasing 4 leaves 1 and starts no timer; releasing 1 then leaves 0 and starts
	 * the delayed release.
	 */
	private void releaseWifiLock(int lockFlag) {
		
		if ((wifiLockFlags & lockFlag) != 0) {
			wifiLockFlags &= ~lockFlag;
			
			if (wifiLockFlags == 0) {
				startWifiLockTimer();
			}
		}
	}
	
	private void releaseAllWifiLocks() {
		
		if (wifiLockFlags != 0) {
			wifiLockFlags = 0;
			startWifiLockTimer();
		}
	}
	
	private void cancelWifiLock() {
		stopWifiLockTimer();
		
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}
	
	protected void setMute(boolean muted) {
		
		if (currentMediaPlayer != null) {
			currentMediaPlayer.setMute(this, muted);
		}
	}
	
	protected void toggleMute() {
		
		if (currentMediaPlayer != null) {	
			currentMediaPlayer.toggleMute(this);
		}
	}
	
	/**
	 * Unmutes before the player is replaced, stopped or given a new queue, unless no media type
	 * has been chosen yet.
	 */
	private void resetMute() {
		
		if (currentMediaPlayer != null && m_currentMediaType != MediaItem.UNKNOWN_DOCUMENT_ITEM_TYPE) {
			currentMediaPlayer.setMute(this, false);
		}
	}
	
	protected void volumeUp() {
		
		if (currentMediaPlayer != null) {
			currentMediaPlayer.volumeUp(this);
		}
	}
	
	protected void volumeDown() {
		
		if (currentMediaPlayer != null) {
			currentMediaPlayer.volumeDown(this);
		}
	}
	
	protected void reset() {
		
		if (currentMediaPlayer != null) {
			currentMediaPlayer.reset();
			setState(2);
		}
	}
	
	/**
	 * State 6 drops the current queue item through updateNextPrevious; without UPnP focus the
	 * queue then moves on, with focus the state stays at 6.
	 */
	protected void onForegroundUpnpError(int errorCode, String errorMessage) {
		playerState.setForegroundUpnpErrorCode(errorCode);
		playerState.setForegroundUpnpErrorMessage(errorMessage);
		setState(6);
	}

	public int getVolume() {
		
		if (currentMediaPlayer != null) {
			return currentMediaPlayer.getVolume();
		} else {
			return 0;
		}
	}
	
	public int getMaxVolume() {
		
		if (currentMediaPlayer != null) {
			return currentMediaPlayer.getMaxVolume();
		} else {
			return 0;
		}
	}
	

	/**
	 * Called from binder threads. For the item now playing it returns the live positionMs; for any
	 * other item the stored position.
	 */
	public int getSavedVideoPosition(String deviceID, String nodeID, String title) {
		synchronized(videoPositionSync) {
			int position;
			
			if (currentPlaybackItem != null && currentPlaybackItem.deviceID.equals(deviceID) && currentPlaybackItem.nodeID.equals(nodeID)) {
				position = positionMs;
			} else {
				position = videoPositionDatabase.getVideoPosition(deviceID, nodeID, title);
			}
			
			return position;
		}
	}
	
	public void saveVideoPosition(String deviceID, String nodeID, String title, int position, int duration) {
		synchronized(videoPositionSync) {
			videoPositionDatabase.saveVideoPosition(deviceID, nodeID, title, position, duration);
		}
	}
	
	/**
	 * A non-zero position with unknown (zero) duration is not saved, while position 0 with
	 * duration 0 is, which updateNextPrevious uses in state 13 to save position 0.
	 */
	private void saveCurrentVideoPosition(PlaybackItem playbackItem, int position, int duration) {
		
		if (playbackItem == null || playbackItem.metadata == null) {
			return;
		}
		
		TrackMetadata metadata = playbackItem.metadata;
		
		if (playbackItem.itemType == MediaItem.VIDEO_ITEM_TYPE) {
			
			if (position != 0 && duration == 0) {
				return;
			}
			
			// Save current playing file position, if needed 
			videoPositionDatabase.saveVideoPosition(metadata.getDeviceID(), metadata.getNodeID(), metadata.getTitle(),
					position, duration);
		}
	}
	
	/**
	 * Any non-local device gets the UPnP renderer whatever the media type; on the local device
	 * video and image have their own players and every other type goes to the audio player. The
	 * device must not be null.
	 */
	private int getMediaPlayerType(int mediaType, ClientDeviceInfo descriptorDevice) {
		boolean isLocalDevice = "$localDevice$".equals(descriptorDevice.getDeviceID());
		int playerType;
		
		if (! isLocalDevice) {
			playerType = DLNA_PLAYER_TYPE;
		} else {
			
			switch (mediaType) {
			case MediaItem.VIDEO_ITEM_TYPE:
				playerType = LOCAL_VIDEO_PLAYER_TYPE;
				break;
			case MediaItem.IMAGE_ITEM_TYPE:
				playerType = LOCAL_IMAGE_PLAYER_TYPE;
				break;
			default:
				playerType = LOCAL_AUDIO_PLAYER_TYPE;
			}	
					
		}
		
		return playerType;
	}
	
	/**
	 * Clears seek bookkeeping because a new player has no seek in progress. Needs
	 * currentOutputDevice to be set; video and image players get the datasource listener stored
	 * for them.
	 */
	private IMediaPlayer createMediaPlayer() {
		IMediaPlayer mediaPlayer = null;
		int playerType = m_currentPlayerType;
		seekOutstanding = false;
		pendingSeekPosition = -1;
		
		switch (playerType) {
		case DLNA_PLAYER_TYPE:
			mediaPlayer = new UpnpMediaPlayer(this, currentOutputDevice);
			break;
		case LOCAL_AUDIO_PLAYER_TYPE:
			mediaPlayer = new LocalAudioPlayer(this);
			break;
		case LOCAL_VIDEO_PLAYER_TYPE:
			mediaPlayer = new LocalVideoPlayer(this);
			break;
		case LOCAL_IMAGE_PLAYER_TYPE:
			mediaPlayer = new LocalImagePlayer(this);
			break;
		}
		
		playerState.setOutputDeviceID(currentOutputDevice.getDeviceID());
		
		if (mediaPlayer != null) {
			
			if (playerType == LOCAL_VIDEO_PLAYER_TYPE) {
				mediaPlayer.setDatasourceListener(videoDatasourceListener);
			} else if (playerType == LOCAL_IMAGE_PLAYER_TYPE) {
				mediaPlayer.setDatasourceListener(imageDatasourceListener);
			}
		}
		
		return mediaPlayer;
	}

	protected void setForegroundVolumeSettings(int volumeType, boolean isMuted, int volume, int maxVolume) {
		onVolumeChanged(volumeType, isMuted, volume, maxVolume);
	}
	
	protected void onVolumeChanged(int volumeType, boolean isMuted, int volume, int maxVolume) {
		fireVolumeChange(volumeType, isMuted, volume, maxVolume);
	}
	
	/**
	 * Does nothing when the player already has this volume; afterwards observers get the value the
	 * player reads back, not the requested one.
	 */
	protected void setVolume(int newVolume) {
		
		if (currentMediaPlayer != null && currentMediaPlayer.getVolume() != newVolume) {
			currentMediaPlayer.setVolume(newVolume);
			fireVolumeChange(lastVolumeType, lastIsMuted, currentMediaPlayer.getVolume(), currentMediaPlayer.getMaxVolume());
		}
	}

	/**
	 * Rebuilds the mime list from the flag bits: MP3 and miscellaneous types always, FLAC, WMA,
	 * M4A and Vorbis only when their flag is set. Until this has run once,
	 * checkForNextMetadataItem fetches nothing.
	 */
	protected void setSupportedAudioFormats(int audioFormats) {
		supportedAudioFormats = audioFormats;
		MimeTypeList mimeTypeList = new MimeTypeList();
		mimeTypeList.addMp3Types();
		
		if ((SupportedAudioFormats.FLAC_FLAG & audioFormats) != 0) {
			mimeTypeList.addFlacTypes();
		}
		
		if ((SupportedAudioFormats.WMA_FLAG & audioFormats) != 0) {
			mimeTypeList.addWmaTypes();
		}
		
		if ((SupportedAudioFormats.M4A_FLAG & audioFormats) != 0) {
			mimeTypeList.addM4aTypes();
		}
		
		if ((SupportedAudioFormats.VORBIS_FLAG & audioFormats) != 0) {
			mimeTypeList.addVorbisTypes();
		}
		
		mimeTypeList.addMiscTypes();
		supportedMimeTypes = mimeTypeList;
	}
	
	private boolean canSeek() {
		return currentMediaPlayer != null ? currentMediaPlayer.canSeek() : false;
	}
	
	/**
	 * Only one seek goes to the player at a time; later requests overwrite pendingSeekPosition, so
	 * only the newest is sent after seekComplete. Observers see the requested position immediately
	 * through setPosition.
	 */
	protected void seek(int seekPosition) {
		allowErrors();
		
		if (canSeek()) {
			
			if (seekOutstanding) {
				pendingSeekPosition = seekPosition;
			} else {
				seekOutstanding = true;
				positionMs = seekPosition;
				currentMediaPlayer.seekTo(seekPosition);
			}
			
			setPosition(seekPosition, trackLengthMs);
		}
	}
	
	/**
	 * Under UPnP focus mode 3 is shown while the stored mode is kept, so setUpnpHasFocus(false)
	 * can restore it; only a real change is written to preferences.
	 */
	protected void setPlaybackMode(int newPlaybackMode) {
		
		if (upnpHasFocus) {
			newPlaybackMode = 3;
		}
		
		if (newPlaybackMode != 3 && newPlaybackMode != playbackMode) {
			playbackMode = newPlaybackMode;
			allowErrors();
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("playbackMode", newPlaybackMode);
			editor.commit();
		}
		
		playerState.setPlaybackMode(newPlaybackMode);
		updatePlayerState();
	}
	
	/**
	 * Ignored unless flag 0x40 shows that a next item exists. Past the end the index wraps to 0,
	 * and the item starts from idle once its metadata is available.
	 */
	private void nextTrack() {
		int flags = getPreviousNextFlags();
		
		if ((flags & 0x40) == 0) {
			return;
		}

		allowErrors();
		setUpnpHasFocus(false);
		currentPlaybackPosition++;
		
		if (currentPlaybackPosition >= playbackQueue.size()) {
			currentPlaybackPosition = 0;
		}
		
		goToIdle();
		checkForNextMetadataItem();
		checkForNextPlaybackItem();
	}

	/**
	 * An index past the end is handled by peekCurrentPlaybackItem: it wraps to 0 unless the mode
	 * is 0, in which case checkForNextPlaybackItem ends in state 9.
	 */
	protected void seekToTrack(int track) {
		allowErrors();
		currentPlaybackPosition = track;
		goToIdle();
		checkForNextMetadataItem();
		checkForNextPlaybackItem();
	}
	/**
	 * From 10 seconds into a track, or under UPnP focus, it restarts the current track instead.
	 * Otherwise it steps back, wrapping to the last item; an empty queue leaves the index at -1
	 * and nothing starts.
	 */
	private void previousTrack() {
		allowErrors();
		
		if (positionMs >= 10000 || getUpnpHasFocus()) {
			seek(0);
			return;
		} 
		
		setUpnpHasFocus(false);
		currentPlaybackPosition--;
		
		if (currentPlaybackPosition < 0) {
			currentPlaybackPosition = playbackQueue.size() - 1;
		}
		
		positionMs = 0;
		
		if (currentPlaybackPosition < 0) {
			return;
		}
		
		goToIdle();
		checkForNextMetadataItem();
		checkForNextPlaybackItem();
	}

	/**
	 * In states 1, 4 and 5 the pause is deferred until state 7; in 7 and 15 the player pauses now
	 * and the position timer stops with a final update. Returns false in any other state.
	 */
	protected boolean pause() {
		allowErrors();
		boolean paused = true;
		
		switch (state) {
		case 1:
		case 4:
		case 5:
			pausePending = true;
			break;
		case 7:
		case 15:
			if (currentMediaPlayer != null) {
				currentMediaPlayer.pause();
				stopPositionTimer();
				updatePosition();
			}
			break;
		default:
			paused = false;
		}
		
		return paused;
	}
	
	/**
	 * Resumes in states 8, 11 and 15; cancels a deferred pause while the track is still preparing;
	 * from state 9 it restarts through state 2 with any resume record set to end up playing.
	 */
	protected void play() {
		allowErrors();
		
		if (state == 8 || state == 11 || state == 15) {
			currentMediaPlayer.start();
			startPositionTimer();
		} else if (pausePending) {
			pausePending = false;
		} else if (state == 9) {
			
			if (mResumeRecord != null) {
				mResumeRecord.resumeState = 7;
			}
			
			setState(2);
		}
	}

	void setReadyState(boolean ready_p) {
		
		if (readyState == ready_p) {
			return;
		}
		
		readyState = ready_p;
		
		synchronized (playerObservers) {
			playerObservers.lockIterator();
			
			for (IPlayerStateObserver observer : playerObservers) {
				
				try {
					observer.onReadyStateChanged(ready_p);
				} catch (RemoteException e) {
					Log.error("IPlayerStateObserver binder died.", e);
					playerObservers.remove(observer);
				}
			}
			
			playerObservers.unlockIterator();
		}
	}
	
	/**
	 * Rounds down to whole seconds, so observers hear at most about one update per second although
	 * the timer ticks every 250 ms. Example: 65432 becomes 65000, and a later 65900 rounds to the
	 * same value and sends nothing.
	 */
	void setPosition(int newPosition, int newTrackLength) {
		newPosition = newPosition / 1000 * 1000; // cheap way to chop off millis
		
		if (newPosition == positionMs && newTrackLength == trackLengthMs) {
			return;
		}
		
		positionMs = newPosition;
		trackLengthMs = newTrackLength;
		ArrayList<IPlayerStateObserver> badObservers = new ArrayList<IPlayerStateObserver>();
		
		synchronized (playerObservers) {
			playerObservers.lockIterator();
			
			try {
				
				for (IPlayerStateObserver observer : playerObservers) {
					
					try {
						observer.updateProgress(positionMs, trackLengthMs);
					} catch (RemoteException e) {
						Log.error("IPlayerObserver callback error.", e);
						badObservers.add(observer);
					}
				}
			} finally {
				playerObservers.unlockIterator();
			}
		}
		
		removeBadObservers(badObservers);
	}
	
	/**
	 * Repeats of the last report are dropped; only a change in any of the four values is
	 * broadcast.
	 */
	private void fireVolumeChange(int streamVolumeType, boolean isMuted, int volume, int maxVolume) {
		
		if (lastVolumeType == streamVolumeType && isMuted == lastIsMuted && volume == lastVolume && maxVolume == lastMaxVolume) {
			return;
		}
		
		lastVolumeType = streamVolumeType;
		lastIsMuted = isMuted;
		lastVolume = volume;
		lastMaxVolume = maxVolume;
		
		ArrayList<IPlayerStateObserver> badObservers = new ArrayList<IPlayerStateObserver>();
		
		synchronized (playerObservers) {
			playerObservers.lockIterator();
			
			try {
				
				for (IPlayerStateObserver observer : playerObservers) {
					
					try {
						observer.onVolumeChanged(streamVolumeType, isMuted, volume, maxVolume);
					} catch (RemoteException e) {
						Log.error("IPlayerObserver callback error.", e);
						badObservers.add(observer);
					}
				}
			} finally {
				playerObservers.unlockIterator();
			}
		}
		
		removeBadObservers(badObservers);
	}
	
	private void fireOutputDeviceChanged(String outputDeviceID) {
		ArrayList<IPlayerStateObserver> badObservers = new ArrayList<IPlayerStateObserver>();
		
		synchronized (playerObservers) {
			playerObservers.lockIterator();
			
			try {
				
				for (IPlayerStateObserver observer : playerObservers) {
					
					try {
						observer.onOutputDeviceChanged(outputDeviceID);
					} catch (RemoteException e) {
						Log.error("IPlayerObserver callback error.", e);
						badObservers.add(observer);
					}
				}
			} finally {
				playerObservers.unlockIterator();
			}
		}
		
		removeBadObservers(badObservers);
	}

	private void allowErrors() {
		suppressErrors = false;
	}
	
	/**
	 * With UPnP focus the error is reported to the controller as state 6; otherwise one toast is
	 * shown and later ones wait for allowErrors.
	 */
	protected void firePlayerError(String message) {
		
		if (upnpHasFocus) {
			setState(6);
		} else {
			
			if (! suppressErrors) {
				suppressErrors = true;
				Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
	
	/**
	 * Stamps the playlist position (0 of 1 under UPnP focus) and the remote-control flag, copies
	 * the result into currentPlayerMetadata and broadcasts that shared object.
	 */
	protected void onMetadataChanged(TrackMetadata metadata) {
		
		if (playerNotification != null) {
			playerNotification.onMetadataChanged(metadata);
		}
		
		ArrayList<IPlayerStateObserver> badObservers = new ArrayList<IPlayerStateObserver>();

		if (!getUpnpHasFocus()) {
			metadata.setPlaylistPosition(currentPlaybackPosition, playbackQueue != null ? playbackQueue.size() : 0);
		} else {
			metadata.setPlaylistPosition(0, 1);
		}
		
		metadata.setIsRemoteControl(getUpnpHasFocus());
		currentPlayerMetadata.setMetadata(this, metadata);
		
		synchronized (playerObservers) {
			playerObservers.lockIterator();
			
			try {
				
				for (IPlayerStateObserver observer : playerObservers) {
					
					try {
						observer.onMetadataChanged(currentPlayerMetadata);
					} catch (RemoteException e) {
						Log.error("IPlayerObserver callback error.", e);
						badObservers.add(observer);
					}
				}
			} finally {
				playerObservers.unlockIterator();
			}
		}
		
		removeBadObservers(badObservers);
		updatePlayerState();
	}
	
	/**
	 * Sends playerState only when something has set its changed flag, clearing the flag before
	 * sending.
	 */
	private void updatePlayerState() {
		
		if (! playerState.getChanged()) {
			return;
		}
		
		playerState.setChanged(false);
		ArrayList<IPlayerStateObserver> badObservers = new ArrayList<IPlayerStateObserver>();
		
		synchronized (playerObservers) {
			playerObservers.lockIterator();
			
			try {
				
				for (IPlayerStateObserver observer : playerObservers) {
					
					try {
						observer.updateState(playerState);
					} catch (RemoteException e) {
						Log.error("IPlayerObserver callback error.", e);
						badObservers.add(observer);
					}
				}
			} finally {
				playerObservers.unlockIterator();
			}
		}
		
		removeBadObservers(badObservers);
	}
	
	private void removeBadObserver(IPlayerStateObserver playerObserver) {
		
		synchronized (playerObservers) {
			playerObservers.remove(playerObserver);
		}
	}
	
	private void removeBadObservers(List<IPlayerStateObserver> badObservers) {
		
		if (badObservers.size() == 0) {
			return;
		}
		
		synchronized (playerObservers) {
			playerObservers.removeAll(badObservers);
		}
	}
	
	/**
	 * BIND_WAIVE_PRIORITY keeps this binding from raising TwoPlayerService's process priority; the
	 * connection callback finishes the setup.
	 */
	void bindToTwoPlayerService() {
		Intent serviceIntent = new Intent(this, TwoPlayerService.class);
		bindService(serviceIntent, twoPlayerServiceConnection, BIND_AUTO_CREATE | BIND_WAIVE_PRIORITY);
	}
	
	void unbindFromTwoPlayerService() {

		if (contentDirectorySubscriptionHandle != 0) {
			
			try {
				upnpService.unsubscribeFromUpnpNotification(contentDirectorySubscriptionHandle);
			} catch (RemoteException e) {
			}
			
			contentDirectorySubscriptionHandle = 0;
		}
		
		if (networkStatusObserverHandle != 0) {
			
			try {
				upnpService.removeNetworkStatusObserver(networkStatusObserverHandle);
			} catch (RemoteException e) {
			}
			
			networkStatusObserverHandle = 0;
		}
		
		unbindService(twoPlayerServiceConnection);
	}
	
	public ClientDeviceInfo getDeviceInfo(String deviceID) {
		
		synchronized (devices) {
			return devices.get(deviceID);
		}
	}

	public void onDeviceAdded(ClientDeviceInfo deviceInfo) throws RemoteException {
		
		synchronized (devices) {
			devices.put(deviceInfo.getDeviceID(), deviceInfo);
		}
	}

	public void onDeviceRemoved(String deviceID) throws RemoteException {
		
		synchronized (devices) {
			devices.remove(deviceID);
		}
	}

	/**
	 * Asks the player only in states 7, 8 and 15 and only when no seek is outstanding, so the
	 * position set by seek is not replaced before the seek completes; a duration of -1 skips the
	 * update.
	 */
	private void updatePosition() {
		
		if (seekOutstanding || (state != 7 && state != 15 && state != 8) || currentMediaPlayer == null) {
			return;
		}
		
		int positionMs;
		int lengthMs;
		IMediaPlayer mediaPlayer = currentMediaPlayer;
		lengthMs = mediaPlayer.getDuration();
		
		if (lengthMs == -1) {
			return;
		}

		positionMs = mediaPlayer.getCurrentPosition();
		setPosition(positionMs, lengthMs);
	}
	
	/**
	 * The first tick comes one second after start. For images the started flag is set without
	 * posting, so stopPositionTimer still resets it.
	 */
	private void startPositionTimer() {

		if (! positionTimerStarted) {
			positionTimerStarted = true;
			
			// No position display for images.
			if (m_currentMediaType == MediaItem.IMAGE_ITEM_TYPE) {
				return;
			}
			
			positionTimerStartTime = SystemClock.uptimeMillis() + 1000;
			handler.postAtTime(positionRunnable, positionTimerStartTime);
		}
	}
	
	private void stopPositionTimer() {
		
		if (positionTimerStarted) {
			positionTimerStarted = false;
			handler.removeCallbacks(positionRunnable);
		}
	}
	
	public void onServerAddressChanged(final String[] serverAddresses, final int portNumber) throws RemoteException {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				setServerAddresses(serverAddresses, portNumber);
			}
		});
	}
	
	public String[] getServerAddresses() {
		return serverAddresses;
	}
	
	/**
	 * Does nothing when port and addresses are unchanged. Each address is resolved to its first
	 * InetAddress, and a failed lookup leaves a null entry.
	 */
	public void setServerAddresses(String[] serverAddresses, int webServerPortNumber) {
		
		if (this.webServerPortNumber == webServerPortNumber && 
				Utility.compareStringArray(this.serverAddresses, serverAddresses)) {
			
			return;
		}
		
		this.webServerPortNumber = webServerPortNumber;
		this.serverAddresses = serverAddresses;
		
		if (serverAddresses != null) {
			InetAddress[] serverInetAddresses = new InetAddress[serverAddresses.length];
			
			for (int i = 0; i < serverAddresses.length; i++) {
				serverInetAddresses[i] = null;
				
				try {
					InetAddress[] addresses = InetAddress.getAllByName(serverAddresses[i]);
					
					if (addresses != null && addresses.length != 0) {
						serverInetAddresses[i] = addresses[0];
					}
				} catch (Exception x) {
				}
			}

			this.serverInetAddresses = serverInetAddresses;
		} else {
			this.serverInetAddresses = null;
		}
		
		updateWebServerAddressForDevice();
	}
	
	private void updateWebServerAddressForDevice() {
		webServerAddressForDevice = getWebServerAddressForDevice(currentOutputDevice, serverInetAddresses, webServerPortNumber);
		
		if (currentMediaPlayer != null) {
			currentMediaPlayer.setServerAddress(webServerAddressForDevice);
		}
	}
	
	/**
	 * Defaults to the first server address. For a remote device it picks the first server address
	 * whose network interface has an IPv4 address in the same subnet as the device, so the
	 * renderer is given a URL on its own network. Any exception during the search keeps the
	 * default.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private String getWebServerAddressForDevice(ClientDeviceInfo device, InetAddress[] serverInetAddresses, int webServerPortNumber) {
		String webServerAddressForDevice;
		InetAddress theAddress;
		
		if (serverInetAddresses == null || serverInetAddresses.length == 0) {
			webServerAddressForDevice = null;
		} else if (device == null) {
			webServerAddressForDevice = null;
		} else {
			theAddress = serverInetAddresses[0];
			
			// Code for API level 9 and above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				
				if (! device.isLocalDevice()) {
					InetAddress deviceAddress = getAddressFromUrl(device.getUrlBase());
					
					if (deviceAddress != null) {
						boolean foundWebServerAddress = false;
						
						try {
							
							for (int i = 0; i < serverInetAddresses.length; i++) {
								InetAddress serverInetAddress = serverInetAddresses[i];
								NetworkInterface ni = NetworkInterface.getByInetAddress(serverInetAddress);
								List<InterfaceAddress> iaList = ni.getInterfaceAddresses();
								
							    for (InterfaceAddress ia : iaList) {
									InetAddress inetAddress = ia.getAddress();
									Log.debug("if addr: " + inetAddress.getHostAddress() + "/" + ia.getNetworkPrefixLength());
									
									if (! (inetAddress instanceof Inet4Address)) {
										continue;
									}
									
									Inet4Address inetV4Address = (Inet4Address)inetAddress;
									int networkPrefixLength = ia.getNetworkPrefixLength();
									boolean result = compareAddresses(networkPrefixLength, inetV4Address, (Inet4Address)deviceAddress);
									
									if (result) {
										foundWebServerAddress = true;
										theAddress = serverInetAddress;
										break;
									}
							    }
							    
							    if (foundWebServerAddress) {
							    	break;
							    }
							}
						} catch (Exception e) {
						}
					}
				}
			}
			
			webServerAddressForDevice = "http://" + theAddress.getHostAddress() + ":" + webServerPortNumber;
		}

		return webServerAddressForDevice;
	}
	
	/**
	 * Compares the leading prefixLength bits, clamped to 32: whole bytes first, then the top bits
	 * of the next byte. Example: prefix 20 compares two whole bytes, then the third bytes shifted
	 * right by 4; prefix 0 matches any pair.
	 */
	private boolean compareAddresses(int prefixLength, Inet4Address addr1, Inet4Address addr2) {
		boolean addressesMatch = false;
		int localAddressByteIndex;
		byte[] serverAddrBits;
		
		serverAddrBits = addr1.getAddress();
		byte[] localAddressBits = addr2.getAddress();

		if (prefixLength >= 32) {
			prefixLength = 32;
		}
		
		localAddressByteIndex = 0;
		
		while (prefixLength >= 8) {
			
			if (serverAddrBits[localAddressByteIndex] != localAddressBits[localAddressByteIndex]) {
				return addressesMatch;
			}
			
			localAddressByteIndex++;
			prefixLength -= 8;
		}
		
		if (prefixLength != 0) {
			int serverBits = serverAddrBits[localAddressByteIndex] >> (8 - prefixLength);
			int clientBits = localAddressBits[localAddressByteIndex] >> (8 - prefixLength);
			
			if (serverBits != clientBits) {
				return addressesMatch;
			}
		}
		
		addressesMatch = true;
		return addressesMatch;
	}
	
	/**
	 * Returns null when the URL has no host or parsing or lookup fails.
	 */
	private InetAddress getAddressFromUrl(String urlBase) {
		InetAddress inetAddress = null;
		
		try {
			Uri urlObject = Uri.parse(urlBase);
			String host = urlObject.getHost();
			
			if (host != null && host.length() != 0) {
				InetAddress[] addresses = InetAddress.getAllByName(host);
				
				if (addresses != null && addresses.length != 0) {
					inetAddress = addresses[0];
				}
			}
		} catch (Exception e) {
		}
		
		return inetAddress;
	}

	/**
	 * Gaining focus shows mode 3; losing it shows the saved playbackMode again.
	 */
	private void setUpnpHasFocus(boolean value) {
		
		if (upnpHasFocus != value) {
			upnpHasFocus = value;
			
			if (upnpHasFocus) {
				setPlaybackMode(3);
				updatePlayerState();
			} else {
				setPlaybackMode(playbackMode);
				updatePlayerState();
			}
		}
	}
	
	private boolean getUpnpHasFocus() {
		return upnpHasFocus;
	}
	
	/**
	 * Ignored without UPnP focus or for bad DIDL. The metadata's resources are replaced by the one
	 * given resource, which becomes the player's next datasource.
	 */
	protected void setNextAVTransportURI(MediaResource mediaResource, String recordMetadata) {
		
		if (! upnpHasFocus) {
			return;
		}
		
		TrackMetadata metadata;
		
		try {
			metadata = getTrackMetadataFromDidl(recordMetadata);
		} catch (SAXException x) {
			return;
		}
		
		List<MediaResource> resources = metadata.getResources();
		resources.clear();
		resources.add(mediaResource);
		setNextPlaybackItem(metadata, mediaResource, true);
	}
	
	/**
	 * Plays one item for a UPnP controller: switches output to the local device when needed, shows
	 * a one-item playlist, passes through state 14 and then 4, and hands the resource to the
	 * player. A DIDL parse error goes to state 6 with its message.
	 */
	public void setAVTransport(MediaResource mediaResourceP, String recordMetadata, int resumeState) {
		playerState.setForegroundUpnpErrorMessage(null);
		playerState.setForegroundUpnpErrorCode(0);		
		seekOutstanding = false;
		
		TrackMetadata metadata;
		
		try {
			metadata = getTrackMetadataFromDidl(recordMetadata);
		} catch (SAXException x) {
			playerState.setForegroundUpnpErrorMessage(x.getMessage());
			setState(6);
			return;
		}
		
		metadata.setPlaylistPosition(0, 1);
		
		if (! isLocalDevice()) {
			ClientDeviceInfo device = ClientDeviceInfo.getLocalDeviceInfo(this);
			setDevice(device, false);
		}
		
		playerState.setPlaylistItems(1);
		playerState.setPlaylistPosition(0);
		setState(14);
		// Runs after state 14 is set, and a player released here for a change of kind is recreated
		// just below.
		updatePlayerType(metadata.getUpnpClass());
		refreshWifiContentLock(mediaResourceP.getUrl());
		refreshWifiTargetLock();
		
		if (currentMediaPlayer == null) {
			setMediaPlayer(createMediaPlayer());
		}
		
		setUpnpHasFocus(true);
		setState(4);
		mResumeRecord = null;
		
		try {
			currentMediaPlayer.setDataSource(this, metadata, mediaResourceP, 0, resumeState, true);
		} catch (Exception x) {
			setState(6);
		} 
	}

	/**
	 * Accepts exactly one DIDL item; containers and multiple objects are rejected as SAXException
	 * so callers handle them like parse errors.
	 */
	private TrackMetadata getTrackMetadataFromDidl(String recordMetadata) throws SAXException {
		Didl didl = Didl.parse(recordMetadata);
		ArrayList<DidlObject> didlObjects = didl.getItems();
		
		if (didlObjects.size() != 1) {
			throw new SAXException("Invalid Metadata");
		}
		
		DidlObject didlObject = didlObjects.get(0);
		
		if (! (didlObject instanceof DidlItem)) {
			throw new SAXException("Invalid Metadata");
		}
		
		return UpnpMediaProvider.getTrackMetadata(null, (DidlItem)didlObject);
	}
	
	/**
	 * Only a real change updates previousState and runs updateNextPrevious; entering state 7 also
	 * registers the media button receiver.
	 */
	private void setState(int newState) {
		
		if (state == 11 && newState == 9) {
			newState = 9;
		}
		
		if (state != newState) {
			previousState = state;
			state = newState;
			if (newState == 7) registerMediaButtonReceiver();
			updateNextPrevious(newState);
		}
	}
	
	/**
	 * Applies the side effects of entering a state and recomputes the playerState flags, then
	 * refreshes notification, locks, error flag and observers. States 6 and 10 can redirect
	 * through setState, which does its own refresh, and then return early.
	 */
	private void updateNextPrevious(int newState) {
		
		if (newState == 13) {
			playerState.setState(getPreviousNextFlags());
			stopPositionTimer();
			saveCurrentVideoPosition(currentPlaybackItem, 0, 0);
		} else if (newState == 6) {
			// Removing the failed item shifts the following one into the current index, so state 2
			// starts that one next.
			deleteCurrentPlaybackItem();
			
			if (! getUpnpHasFocus()) {
				setState(2);
				return;
			}
		} else if (newState == 2) {
			playerState.setState(0);
			checkForNextPlaybackItem();
		} else if (newState == 5) {
			playerState.setState(0);
		} else if (newState == 1) {
			playerState.setState(0);
		} else if (newState == 7) {
			lastTrackWasBad = false;
			mResumeRecord = null;
			playerState.setState(getPreviousNextFlags() | 0x39);
			
			// A pause asked for during preparation is applied now that playback has begun.
			if (pausePending) {
				pausePending = false;
				pause();
			} else {
				startPositionTimer();
			}
		} else if (newState == 15) {
			lastTrackWasBad = false;
			playerState.setState(getPreviousNextFlags() | 0x2e);
			stopPositionTimer();
		} else if (newState == 8) {
			mResumeRecord = null;
			playerState.setState(getPreviousNextFlags() | 0x2e);
		} else if (newState == 11) {
			stopPositionTimer();
			playerState.setState(getPreviousNextFlags() | 6);
		} else if (newState == 9) {
			currentPlaybackItem = null;
			stopPositionTimer();
			int flags = getPreviousNextFlags();
			
			// Adds 4 only when UPnP has no focus and the queue still has a current item.
			if (! getUpnpHasFocus() && peekCurrentPlaybackItem() != null) {
				flags |= 4;
			}
			
			playerState.setState(flags);
		} else if (newState == 10) {
			
			if (getUpnpHasFocus()) {
				setState(9);
				return;
			}
			
			// Advances to the next index and lets checkForNextPlaybackItem start it; under UPnP
			// focus the state becomes 9 instead.
			currentPlaybackPosition++;
			playerState.setState(getPreviousNextFlags());
			checkForNextPlaybackItem();
		} else if (newState == 12) {
			playerState.setState(0);
		} else if (newState == 14) {
			playerState.setState(256);
		} else if (newState == 3) {
			playerState.setState(288);
		} else if (newState == 12) {
			playerState.setState(0);
		} 
		
		if (playerNotification != null) {
			int notificationState = state;
			
			// Without a player the notification is given state 12 whatever the current state is.
			if (currentMediaPlayer == null) {
				notificationState = 12;
			}
			
			playerNotification.onStateChanged(notificationState, playerState.canNext(), playerState.canPrevious(), playerState.canStop());
		}
		
		updateLocks();
		playerState.setIsError(newState == 6);
		playerState.setMediaPlayerState(state);
		updatePlayerState();
	}
	
	/**
	 * Video never gets these flags. Otherwise 0x40 is set when a next item exists, ignoring UPnP
	 * focus, and 0x80 in states 7, 8 and 10; nextTrack checks 0x40.
	 */
	private int getPreviousNextFlags() {
		int flags = 0;
		
		if (m_currentMediaType == MediaItem.VIDEO_ITEM_TYPE) {
			flags = 0;
		} else {
			
			if (peekNextPlaybackItemIgnoreUpnp() != null) {
				flags |= 0x40;
			}
			
			switch (state) {
			case 7:
			case 8:
			case 10:
				flags |= 0x80;
				break;
			}
		}
		
		return flags;
	}
	
	/**
	 * Acts only in states 2 and 10. With mode 0 and no valid index it stops in state 9; otherwise
	 * it starts the current item if its metadata is ready, or requests the metadata, whose result
	 * calls this again.
	 */
	private void checkForNextPlaybackItem() {
		
		if (state == 2 || state == 10) {
			
			if ((currentPlaybackPosition == -1 || currentPlaybackPosition >= playbackQueue.size()) && playerState.getPlaybackMode() == 0) {
				setState(9);
				return;
			} 

			PlaybackItem playbackItem = peekCurrentPlaybackItem();
			
			if (playbackItem != null && playbackItem.metadata != null) {
				startTrack(playbackItem);
			} else {
				checkForNextMetadataItem();
			}

		} 
	}
	
	/**
	 * Any failure reports it and enters state 6, which drops the item from the queue and moves on to
	 * state 2 when UPnP has no focus.
	 */
	private void startTrack(PlaybackItem playbackItem) {
		
		// State 1 is entered first so the flags are cleared before the player is touched.
		try {
			setState(1);
			playerState.setPlaylistPosition(playbackItem.playlistPosition);
			playerState.setPlaylistItems(playbackQueue.size());
			
			if (currentMediaPlayer == null) {
				setMediaPlayer(createMediaPlayer());
				setState(1);
			}
			
			TrackMetadata metadata = playbackItem.metadata;
			metadata.setPlaylistPosition(playbackItem.playlistPosition, playbackQueue.size());
			int preferredResourceIndex = metadata.getPreferredResource();
			List<MediaResource> resources = metadata.getResources();
			
			if (resources == null) {
				setState(6);
				return;
			}
			
			// A preferred index past the list, as tryNextAudioFormat can leave it, restarts from
			// the best-ranked resource.
			if (preferredResourceIndex >= resources.size()) {
				metadata.setPreferredResource(0);
				preferredResourceIndex = 0;
			}
			
			if (resources.size() == 0) {
				throw new Exception(getString(R.string.no_resource_url_provided_error));
			}
			
			MediaResource mediaResource = metadata.getResources().get(preferredResourceIndex);
			refreshWifiContentLock(mediaResource.getUrl());			
			int resumePosition = 0;
			int resumeState = 7;
			
			// The resume point applies only to the item it was taken for. Example: a record for
			// item A with 30000 ms and state 8 makes A start at 30000 and end up in state 8;
			// starting any other item discards the record.
			if (mResumeRecord != null) {
				
				if (playbackItem.isEquivalent(mResumeRecord.playbackItem)) {
					resumePosition = mResumeRecord.resumePosition;
					resumeState = mResumeRecord.resumeState;
					trackLengthMs = mResumeRecord.resumeDuration;
				} else {
					mResumeRecord = null;
				}
			}
			
			// Set together under videoPositionSync so getSavedVideoPosition on a binder thread
			// never pairs the new item with the old position.
			synchronized(videoPositionSync) {
				currentPlaybackItem = playbackItem;  // Save current playing file
				positionMs = resumePosition;
			}
			currentMediaPlayer.setDataSource(this, playbackItem.metadata, mediaResource, resumePosition, resumeState, upnpHasFocus);
		} catch (java.lang.IllegalArgumentException x) {
			firePlayerError("Illegal argument. " + x.getMessage());
			setState(6);
		} catch (SecurityException x) {
			firePlayerError(getString(R.string.permission_denied_error) + " " + x.getMessage());
			setState(6);
		} catch (IllegalStateException x) {
			firePlayerError(getString(R.string.illegal_player_state_error) + " " + x.getMessage());
			setState(6);
		} catch (IOException x) {
			firePlayerError(getString(R.string.cant_open_media_file_error) + " " + x.getMessage());
			setState(6);
		} catch (Exception x) {
			firePlayerError(x.getMessage());
			setState(6);
		}
	}

	/**
	 * Only a different item reaches the player, which gets the metadata without a chosen resource.
	 */
	private void setNextPlaybackItem(PlaybackItem playbackItem) {
		
		if (playbackItem != nextPlaybackItem) {
			nextPlaybackItem = playbackItem;
			
			if (currentMediaPlayer != null) {
				
				if (playbackItem == null) {
					currentMediaPlayer.setNextDatasource(this, null, null, false);
				} else {
					currentMediaPlayer.setNextDatasource(this, playbackItem.metadata, null, false);
				}
			}
		}
	}
	
	/**
	 * UPnP path: nextPlaybackItem becomes a blank placeholder, which differs from every queue item
	 * and from null, so the next setNextPlaybackItem call reaches the player. A player must exist.
	 */
	private void setNextPlaybackItem(TrackMetadata metadata, MediaResource mediaResource, boolean isUpnp) {
		nextPlaybackItem = new PlaybackItem();
		currentMediaPlayer.setNextDatasource(this, metadata, mediaResource, isUpnp);
	}

	/**
	 * Fetches metadata for the current item first, then for the next one, clearing the player's
	 * next datasource while a fetch is pending. Does nothing before the mime list exists, while a
	 * request runs, or under UPnP focus.
	 */
	private void checkForNextMetadataItem() {
		
		if (supportedMimeTypes == null || metadataRequestInProgress) {
			return;
		}
		
		if (upnpHasFocus) {
			return;
		}
		
		PlaybackItem item = peekCurrentPlaybackItem();
		
		if (item != null && item.metadata == null) {
			setNextPlaybackItem(null);
			startMetadataRequest(item);
			return;
		}
		
		item = peekNextPlaybackItem();
		
		if (item != null) {
			
			if (item.metadata == null) {
				setNextPlaybackItem(null);
				startMetadataRequest(item);
			} else {
				setNextPlaybackItem(item);
			}
		}
	}
	
	private void cancelMetadataRequest() {
		
		if (currentMediaItemProvider != null) {
			Log.debug("Metadata: cancelling request.");
			
			try {
				currentMediaItemProvider.cancel();
			} catch (Exception x) {
				Log.error("Metadata cancel request failed.", x);
			}
			
			currentMediaItemProvider = null;
		}
		
		metadataRequestInProgress = false;
	}
	
	/**
	 * Picks a provider by device ID: the playlist provider, the local provider, or a UPnP provider
	 * for a device in the devices map. An unknown device removes the item and returns false; a
	 * provider creation error removes it, reports it and returns true.
	 */
	private boolean startMetadataRequest(final PlaybackItem myItem) {
		
		if (myItem.metadata != null) {
			return true;
		}
		
		if (metadataRequestInProgress) {
			return true;
		}
		
		Log.debug("Metadata: starting request.");
		
		if (myItem.deviceID.equals(PlaylistMediaProvider.PLAYLIST_PROVIDER_DEVICE_ID)) {
			currentMediaItemProvider = PlaylistMediaProvider.getInstance(this);
		} else if (myItem.deviceID.equals("$localDevice$")) {
			currentMediaItemProvider = new LocalMediaItemProvider();
		} else {
			ClientDeviceInfo descriptorDevice = getDeviceInfo(myItem.deviceID);
			
			if (descriptorDevice == null) {
				removePlaybackItem(myItem);
				return false;
			}
			
			try {
				currentMediaItemProvider = new UpnpMediaProvider(getApplicationContext(), descriptorDevice);
			} catch (UpnpException x1) {
				removePlaybackItem(myItem);
				firePlayerError(x1.getMessage());
				return true;
			}
		}
		
		IMediaItemProvider.TrackMetadataCallback callback = new IMediaItemProvider.TrackMetadataCallback() {
			
			@Override
			public void onGetTrackMetadata(final Exception x, final TrackMetadata metadata) {
				
				// The result can arrive on any thread and is moved to handler. Success sorts the
				// resources and stores the metadata; failure removes the item. Either way the flag
				// is cleared and both checks run again, which chains fetches along the queue.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						
						try {
							
							if (x == null) {
								Log.debug("Metadata: request complete.");
								sortMetadataResources(metadata);
								myItem.metadata = metadata;
							} else {
								Log.debug("Metadata: request failed.");
								removePlaybackItem(myItem);
								
								firePlayerError(getString(R.string.invalid_upnp_response_error) + Utility.getExceptionMessage(x, 2));
							}
						} catch (Exception x1) {
							Log.error("Metadata: handling result failed.", x1);
							removePlaybackItem(myItem);
							firePlayerError(getString(R.string.invalid_upnp_response_error) + Utility.getExceptionMessage(x1, 2));
						}

						metadataRequestInProgress = false;
						checkForNextMetadataItem();
						checkForNextPlaybackItem();
					}
				});				
			}
		};
		
		metadataRequestInProgress = true;
		currentMediaItemProvider.getTrackMetadata(this, currentOutputDevice, myItem.nodeID, callback);
		return true;
	}
	
	/**
	 * Scores every resource, sorts best first and makes the first preferred. The resourcePriority
	 * term gives earlier resources a higher score, favouring the server's own order between
	 * otherwise equal resources.
	 */
	private void sortMetadataResources(TrackMetadata metadata) {
		
		if (metadata.getResources().size() <= 1) {
			return;
		}
		
		List<MediaResource> resources = metadata.getResources();
		int resourceCount = resources.size();
		
		for (int i = 0; i < resourceCount; i++) {
			MediaResource mediaResource = resources.get(i);
			int fitness = calculateFitness(mediaResource, resourceCount - i);
			mediaResource.setFitness(fitness);
		}
		
		Collections.sort(resources, new Comparator<MediaResource>() {
			
			@Override
			public int compare(MediaResource mediaResource1, MediaResource mediaResource2) {
				int fitness1 = mediaResource1.getFitness();
				int fitness2 = mediaResource2.getFitness();
				
				if (fitness1 > fitness2) {
					return -1;
				}
				
				if (fitness1 < fitness2) {
					return 1;
				}
				
				return 0;
			}
		});
		
		metadata.setPreferredResource(0);
	}
	
	/**
	 * Score: 40 if not transcoded; L16 gets 20, plus 10 for stereo and 1 when its rate equals the
	 * native output rate; other types get 10 for FLAC, 2 for MPEG audio and 1 if supported. Width
	 * or height above 4000 zeroes the score so far. The result orders by score, then height, then
	 * position. Example: a non-transcoded supported MPEG resource of height 0, first of 3, scores
	 * 43, so (43 × 4000 + 0) × 30 + 3 = 5160003.
	 */
	private int calculateFitness(MediaResource mediaResource, int resourcePriority) {
		int fitness = 0;
		
		if (! mediaResource.isTranscoded()) {
			fitness += 40;
		}
		
		int widthHeight = 0;
		int height = mediaResource.getHeight();
		
		// Oversized resources lose their score.
		if (height > 4000) {
			height = widthHeight = 0;
			fitness = 0;
		} else {
			
			if (mediaResource.getWidth() > 4000) {
				height = widthHeight = 0;
				fitness = 0;
			} else {
				widthHeight = height;
			}
		}
		
		String mimeType = mediaResource.getMimeType();
		
		if (mimeType != null) {
			int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
			
			if (mimeType.startsWith("audio/L16")) {
				fitness += 20;
				if (mediaResource.getChannels() == 2) {
					fitness += 10;
				}
				if (mediaResource.getSampleFrequency() == sampleRate) {
					fitness += 1;
				}
			} else {
				if (mimeType.equals("audio/x-flac") || mimeType.equals("audio/flac")) {
					fitness = fitness + 10;
				}
				if (mimeType.equals("audio/mpeg")) {
					fitness = fitness + 2;
				}
				
				if (supportedMimeTypes.containsMimeType(mimeType)) {
					fitness++;
				}
			}
		}
		
		fitness = ((fitness * LessThan4KResolution) + widthHeight) * 30 + resourcePriority;
		return fitness;
	}
	
	/**
	 * Scale for the score in calculateFitness; heights up to 4000 fit below one score step.
	 */
	private static final int LessThan4KResolution = 4000;
	
	/**
	 * Removes by identity. The index is shifted down only when the removed item came before it, so
	 * it stays on the same item; removing the current item leaves the index on the one that
	 * followed.
	 */
	private void removePlaybackItem(PlaybackItem playbackItem) {
		int index = -1;
		
		for (int i = 0; i < playbackQueue.size(); i++) {
			
			if (playbackQueue.get(i) == playbackItem) {
				index = i;
				break;
			}
		}
		
		if (index != -1) {
			playbackQueue.remove(index);
			
			if (currentPlaybackPosition > index) {
				currentPlaybackPosition--;
			}
		}
	}
	
	private PlaybackItem peekNextPlaybackItem() {
		return (getUpnpHasFocus()) ? null : peekNextPlaybackItemIgnoreUpnp();
	}

	public void deleteCurrentPlaybackItem() {
		
		if (getUpnpHasFocus()) {
			return;
		}
		
		if (currentPlaybackPosition >= 0 && currentPlaybackPosition < playbackQueue.size()) {
			playbackQueue.remove(currentPlaybackPosition);
		}
	}
	
	/**
	 * Returns the item after the current index, wrapping to index 0 unless the mode is 0; null
	 * with an empty queue, no current index or no output device. Example: index 4 of 5 gives item
	 * 0 in a non-zero mode and null in mode 0.
	 */
	private PlaybackItem peekNextPlaybackItemIgnoreUpnp() {
		PlaybackItem playbackItem;
		
		if (playbackQueue.size() == 0) {
			return null;
		}
		
		if (currentPlaybackPosition == -1) {
			return null;
		}
		
		int newPlaybackPosition = currentPlaybackPosition + 1;
		
		if (newPlaybackPosition >= playbackQueue.size()) {
			
			if (playerState.getPlaybackMode() != 0) {
				newPlaybackPosition = 0;
			} else {
				return null;
			}
		}
		
		if (newPlaybackPosition >= playbackQueue.size()) {
			playbackItem = null;
		} else {
			playbackItem = playbackQueue.get(newPlaybackPosition);
			
			if (currentOutputDevice == null) {
				playbackItem = null;
			}
		}
		
		return playbackItem;
	}
	
	/**
	 * Unlike the next-item lookup this writes the wrap back: an index past the end becomes 0 when
	 * the mode is not 0.
	 */
	private PlaybackItem peekCurrentPlaybackItem() {
		PlaybackItem playbackItem = null;
		
		if (playbackQueue.size() == 0) {
			return null;
		}
		
		if (currentPlaybackPosition < 0) {
			return null;
		}
		
		int newPlaybackPosition = currentPlaybackPosition;
		
		if (newPlaybackPosition >= playbackQueue.size()) {
			
			if (playerState.getPlaybackMode() != 0) {
				newPlaybackPosition = 0;
				currentPlaybackPosition = 0;
			} else {
				return null;
			}
		}
		
		if (newPlaybackPosition >= playbackQueue.size()) {
			return null;
		} else {
			playbackItem = playbackQueue.get(newPlaybackPosition);
		}

		return playbackItem;
	}
	
	/**
	 * The old player's listener is detached first, then state 12 is entered and the player
	 * released. The new player gets the current web server address and a listener that forwards
	 * its events to this service.
	 */
	private void setMediaPlayer(IMediaPlayer newMp) {
		
		if (currentMediaPlayer != null) {
			resetMute();
			currentMediaPlayer.setOnStateChangedListener(null);
			setState(12);
			currentMediaPlayer.release();
			currentMediaPlayer = null;
		}
		
		currentMediaPlayer = newMp;
		
		if (currentMediaPlayer != null) {
			updateWebServerAddressForDevice();
			currentMediaPlayer.setOnStateChangedListener(new IMediaPlayer.StateChangedListener() {
				
				@Override
				public void onStateChanged(int newState) {
					LocalPlayerService.this.setState(newState);
				}
				
				@Override
				public void onVolumeChanged(int volumeType, boolean isMuted, int volume, int maxVolume) {
					LocalPlayerService.this.onVolumeChanged(volumeType, isMuted, volume, maxVolume);
				}
				
				@Override
				public void onMetadataChanged(TrackMetadata metadata) {
					LocalPlayerService.this.onMetadataChanged(metadata);
				}
				
				@Override
				public void onError(String message) {
					// An error ends any outstanding seek so position updates resume.
					seekOutstanding = false;
					firePlayerError(message);
				}
				
				@Override
				public void onPositionChanged(int currentPositionMs, int trackDurationMs) {
				}
				
				// Acts only in state 4 with a queue item and never under UPnP focus. Tries the
				// next resource; if none is left it reports the unsupported format, forgets the
				// item and gives the detailed message only for the first bad track in a row.
				// Returns true when another format was started.
				@Override
				public boolean tryNextAudioFormat() {
					boolean triedNextTrack = false;
					
					if (getUpnpHasFocus()) {
						return triedNextTrack;
					}
					
					if (currentPlaybackItem != null && state == 4) {
						
						if (LocalPlayerService.this.tryNextAudioFormat(currentPlaybackItem)) {
							triedNextTrack = true;
						} else {
							giveMediaNotSupportedError(currentPlaybackItem);
							PlaybackItem errorPlaybackItem = currentPlaybackItem;
							
							if (currentPlaybackItem != null) {
								currentPlaybackItem = null;
							}
							
							if (! lastTrackWasBad) {
								lastTrackWasBad = true;
								giveBadTrackMessage(errorPlaybackItem);
							}
						}
					}
					
					return triedNextTrack;
				}
				
				@Override
				public void onSeekComplete() {
					LocalPlayerService.this.seekComplete();					
				}

				@Override
				public void requestUserInterface(int mediaType, boolean backgroundOnly) {
					LocalPlayerService.this.requestUserInterface(mediaType, backgroundOnly);
				}

				@Override
				public void onNextTrackStarted(TrackMetadata metadata) {
					LocalPlayerService.this.onNextTrackStarted(metadata);
				}
			});
		}
	}
	
	/**
	 * The player moved to its next datasource by itself; matching by metadata identity confirms it
	 * is the item this service queued, then the index advances and the following item is prepared.
	 */
	protected void onNextTrackStarted(TrackMetadata metadata) {
		PlaybackItem nextPlaybackItem = peekNextPlaybackItem();
		
		if (nextPlaybackItem == null || nextPlaybackItem.metadata != metadata) {
			return;
		}
		
		// We're playing the next track. Move current position to next track.
		currentPlaybackPosition++;
		currentPlaybackItem = nextPlaybackItem;
		
		// Reset the next track
		checkForNextMetadataItem();
		playerState.setPlaylistPosition(nextPlaybackItem.playlistPosition);
		updatePlayerState();
	}
	
	/**
	 * Sends the newest waiting seek if there is one; otherwise refreshes the position from the
	 * player.
	 */
	protected void seekComplete() {
		seekOutstanding = false;
		
		if (pendingSeekPosition != -1) {
			int seekPosition = pendingSeekPosition;
			pendingSeekPosition = -1;
			
			if (currentMediaPlayer != null) {
				seekOutstanding = true;
				currentMediaPlayer.seekTo(seekPosition);
			}
		} else {
			updatePosition();
		}
	}
	
	/**
	 * Offers the request to observers in order, and the first to return true ends the search. With
	 * none, PlayerActivity is started in a new task, which Android requires when starting an
	 * activity from a service.
	 */
	protected void requestUserInterface(int mediaType, boolean backgroundOnly) {
		
		synchronized(playerObservers) {
			playerObservers.lockIterator();
			
			try {
				
				for (IPlayerStateObserver observer : playerObservers) {
					
					try {
						boolean handled = observer.onRequestUserInterface(mediaType, backgroundOnly);
						
						if (handled) {
							return;
						}
					} catch (RemoteException e) {
						Log.error("onRequestUserinterface binder died.", e);
						playerObservers.remove(observer);
					}
				}
			} finally {
				playerObservers.unlockIterator();
			}
		}
		
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Advances preferredResource by one and restarts the item with that resource. Fails when the
	 * current or next resource has negative fitness or none remains. Example: with 3 resources and
	 * preferred 2 the index becomes 3 and false is returned; startTrack resets such an index to 0.
	 */
	protected boolean tryNextAudioFormat(PlaybackItem playbackItem) {
		boolean startedOtherTrack;
		TrackMetadata metadata = playbackItem.metadata;
		int currentResourceNumber = metadata.getPreferredResource();
		
		if (currentResourceNumber >= metadata.getResources().size()) {
			return false;
		}
		
		List<MediaResource> resources = metadata.getResources();
		MediaResource mediaResource = resources.get(currentResourceNumber);
		
		if (mediaResource.getFitness() < 0) {
			return false;
		}
		
		metadata.setPreferredResource(++currentResourceNumber);
		
		if (currentResourceNumber >= resources.size()) {
			return false;
		}
		
		mediaResource = metadata.getResources().get(currentResourceNumber);
		
		if (mediaResource.getFitness() < 0) {
			return false;
		}
		
		startTrack(playbackItem);
		startedOtherTrack = true;
		
		return startedOtherTrack;
	}
	
	/**
	 * Names the first resource's mime type, which after sorting is the best-ranked one.
	 */
	protected void giveMediaNotSupportedError(PlaybackItem errorPlaybackItem) {
		String trackTitle = errorPlaybackItem.metadata.getTitle();
		String mimeType = null;
		List<MediaResource> resources = errorPlaybackItem.metadata.getResources();
		
		if (resources != null && resources.size() > 0) {
			mimeType = resources.get(0).getMimeType();
		}
		
		if (mimeType != null) {
			String message = String.format(getString(R.string.bad_format_error_1track_name_2mime_type), trackTitle, mimeType);
			firePlayerError(message);
		} else {
			String message = String.format(getString(R.string.bad_format_error_1track_name), trackTitle, mimeType);
			firePlayerError(message);
		}
	}
	
	/**
	 * Lists each distinct mime type once, leaving out L16 and marking non-transcoded ones with *,
	 * then adds title and album.
	 */
	protected void giveBadTrackMessage(PlaybackItem errorPlaybackItem) {
		StringBuilder errorMessage = new StringBuilder();
		errorMessage.append(getString(R.string.unknown_media_error_message));
		
		if (errorPlaybackItem != null && errorPlaybackItem.metadata != null) {
			errorMessage.append("\r\r");
			List<MediaResource> resources = errorPlaybackItem.metadata.getResources();
			
			if (resources != null) {
				StringBuilder mimeTypes = new StringBuilder();
				boolean firstTime = true;
				HashSet<String> previousTypes = new HashSet<String>();
				
				for (MediaResource mediaResource : resources) {
					String mimeType = mediaResource.getMimeType();
					
					if (mimeType == null || previousTypes.contains(mimeType)) {
						continue;
					}
					
					previousTypes.add(mimeType);
					if (mimeType.startsWith("audio/L16")) {
						continue;
					}
					
					if (! firstTime) {
						mimeTypes.append(",");
					}
					
					firstTime = false;
					mimeTypes.append(mediaResource.getMimeType());
					
					if (! mediaResource.isTranscoded()) {
						mimeTypes.append("*");
					}
				}
				
				if (mimeTypes.length() != 0) {
					errorMessage.append(getString(R.string.bad_mime_format_label));
					errorMessage.append(" ");
					errorMessage.append(mimeTypes.toString());
					errorMessage.append("\n");
				}
			}
			
			errorMessage.append(getString(R.string.bad_track_label));
			errorMessage.append(" ");
			errorMessage.append(errorPlaybackItem.metadata.getTitle());
			errorMessage.append("/");
			errorMessage.append(errorPlaybackItem.metadata.getAlbum());
		}
		
		firePlayerError(errorMessage.toString());
	}
	
	public LocalPlayerService() {
	}
	
	/**
	 * The mime list is built first since metadata requests wait for it. Then the saved mode is
	 * loaded, the local device and its player are selected, state 2 is entered and
	 * TwoPlayerService is bound for device events.
	 */
	@Override
	public void onCreate() {
		setSupportedAudioFormats(SupportedAudioFormats.getFlags(this));
		super.onCreate();
		audioManager_t = (AudioManager)getSystemService(AUDIO_SERVICE);
		videoPositionDatabase = new VideoPositionDatabase(this);
		playerNotification = new PlayerNotification(this, 102);
		prefs = ServiceUtility.getDefaultServicePreferences(this);
		playbackMode = prefs.getInt("playbackMode", 0);
		playerState.setPlaybackMode(playbackMode);
		currentOutputDevice = ClientDeviceInfo.getLocalDeviceInfo(this);
		playerState.setOutputDeviceID("$localDevice$");
		// The values set just above are the starting state, not a change to broadcast.
		playerState.setChanged(false);
		remoteControlResponder = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());

		setMediaPlayer(createMediaPlayer());
		this.setState(2);
		setReadyState(true);
		this.bindToTwoPlayerService();
	}
	
	/**
	 * Releases the player, timers, locks and media button receiver before unbinding from
	 * TwoPlayerService.
	 */
	@Override
	public void onDestroy() {
		stopAvoidKillTimer();
		Log.debug("LocalPlayerService destroyed.");
		
		if (playerNotification != null) {
			playerNotification.release();
			playerNotification = null;
		}
		
		cancelMetadataRequest();
		setMediaPlayer(null);  // Allow the media player to clean up.
		stopDeathTimer(); // Just in case.
		stopPositionTimer();
		cancelWifiLock();
		cancelWakeLock();
		unregisterMediaButtonReceiver();
		this.unbindFromTwoPlayerService();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets its own PlayerService stub; all of them share this service's state.
		return new PlayerService();
	}
	
	/**
	 * Returning true makes later binds arrive through onRebind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		return true;
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	/**
	 * States 3, 4, 5, 7, 10 and 14 hold the wifi and wake locks and a service reference; state 8
	 * keeps only the reference; any other state lets the locks go after their delays and drops the
	 * reference.
	 */
	private void updateLocks() {
		boolean retainService = false;
		boolean atomicAction = false;
		
		switch (state) {
		case 3:
		case 4:
		case 5:
		case 7:
		case 10:
		case 14:
			retainService = true;
			atomicAction = true;
			break;
		case 8:
			retainService = true;
			break;
		}
		
		if (atomicAction) {
			refreshWifiUpnpLock();
			refreshWifiContentLock();
			refreshWifiTargetLock();
			setWakeLock(true);
		} else {
			releaseAllWifiLocks();
			setWakeLock(false);
		}
		
		setKeepServiceAlive(retainService);
	}
	
	/**
	 * Only a change adds or removes a reference, keeping the count balanced.
	 */
	private void setKeepServiceAlive(boolean retainService) {
		
		if (mKeepServiceAlive != retainService) {
			mKeepServiceAlive = retainService;	
			
			if (mKeepServiceAlive) {
				addReference();
			} else {
				removeReference();
			}
		}
	}
	
	private void refreshWifiUpnpLock() {
		
		if (getUpnpHasFocus()) {
			aquireWifiLock(WIFI_UPNP_LOCK);
		} else {
			releaseWifiLock(WIFI_UPNP_LOCK);
		}
	}

	private void refreshWifiContentLock(String resourceUrl) {
		playingInternetContent = ! resourceUrl.startsWith("content:");
		refreshWifiContentLock();
	}
	
	private void refreshWifiContentLock() {
		
		if (playingInternetContent) {
			aquireWifiLock(WIFI_CONTENT_LOCK);
		} else {
			releaseWifiLock(WIFI_CONTENT_LOCK);
		}
	}
	
	private void refreshWifiTargetLock() {
		
		if (m_currentPlayerType == DLNA_PLAYER_TYPE) {
			aquireWifiLock(WIFI_TARGET_LOCK);
		} else {
			releaseWifiLock(WIFI_TARGET_LOCK);
		}
	}
	
	/**
	 * Registers at most once through the reflected method; an exception thrown by the method
	 * itself is rethrown without its reflection wrapper.
	 */
	private void registerMediaButtonReceiver() {
		
        try {
            if (!mediaButtonReceiverRegistered && 
                	mRegisterMediaButtonEventReceiver != null) {
            	
                mRegisterMediaButtonEventReceiver.invoke(audioManager_t, remoteControlResponder);
                mediaButtonReceiverRegistered = true;
            }
        } catch (InvocationTargetException ite) {
            // unpack original exception when possible
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                // unexpected checked exception; wrap and re-throw
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            Log.error("Unexpected exception.", ie);
        } 
	}

	private void unregisterMediaButtonReceiver() {
		
        try {
            if (mediaButtonReceiverRegistered && 
            	mUnregisterMediaButtonEventReceiver != null) {
            	
                mUnregisterMediaButtonEventReceiver.invoke(audioManager_t, remoteControlResponder);
                mediaButtonReceiverRegistered = false;
            }
        } catch (InvocationTargetException ite) {
            // unpack original exception when possible
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                // unexpected checked exception; wrap and re-throw
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            System.err.println("unexpected " + ie);
        } 
	}

	/**
	 * A temporary reference keeps the death timer from firing mid-command. A media KeyEvent is
	 * handled on key down, and the EXTRA_KEYCODE extra the same way. If references remain
	 * afterwards the five-minute timer is restarted; START_STICKY asks the system to recreate the
	 * service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		addReference();
		
		if (intent != null) {
			Bundle extras = intent.getExtras();
			
			if (extras != null) {
				KeyEvent keyEvent = (KeyEvent)extras.getParcelable(Intent.EXTRA_KEY_EVENT);
				
				if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					handleKeyEvent(keyEvent.getKeyCode());
				}
				
				int keycode = extras.getInt(EXTRA_KEYCODE, 0);
				
				if (keycode != 0) {
					handleKeyEvent(keycode);
				}
			}
		}

		removeReference();
		
		synchronized (stateLock) {
			
			if (references != 0) {
				startAvoidKillTimer();
			}
		}

		return START_STICKY;
	}
	
	private void startAvoidKillTimer() {
		stopAvoidKillTimer();
		handler.postDelayed(avoidKillTimer, 60000 * 5);
	}
	
	private void stopAvoidKillTimer() {
		handler.removeCallbacks(avoidKillTimer);
	}
	
	/**
	 * Rewind is handled as previous and fast forward as next; stop goes through upnpStopCommand so
	 * observers are told.
	 */
	private void handleKeyEvent(int keyCode) {
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			this.previousTrack();
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			this.nextTrack();
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			this.play();
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			this.pause();
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			upnpStopCommand();
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_HEADSETHOOK:
			this.togglePause();
			break;
		}
	}
	
	/**
	 * Pauses in state 7, resumes in 8 and 11, and flips a deferred pause in 4 and 5; other states
	 * ignore the key.
	 */
	private void togglePause() {
		
		switch (state) {
		case 7:
			pause();
			break;
		case 8:
		case 11:
			play();
			break;
		case 4:
		case 5:
			pausePending = ! pausePending;
			break;
		}
	}
}
