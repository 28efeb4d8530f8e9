/*
 * Plays audio on the device for a service, using an Android MediaPlayer or, for resources whose
 * MIME type starts with "audio/L16", a PcmPlayer. It reports integer state codes, position,
 * metadata, errors and volume to one StateChangedListener. setDataSource picks the engine and
 * starts preparation without blocking. The prepare callbacks then take audio focus, apply the
 * stored resume position and resume state, and set the state that follows. Audio focus is
 * requested before playback starts and released on pause, on release, on permanent loss or five
 * minutes after a transient loss, and the becoming-noisy receiver is registered only while focus
 * is held. On API 16 and above, setNextDatasource prepares a second MediaPlayer and links it with
 * setNextMediaPlayer so the next track follows on, trying the track's other resources if one
 * fails.
 */
package com.daltevo.twoplayerservice;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import com.daltevo.common.Log;
import com.daltevo.media.MediaResource;
import com.daltevo.media.TrackMetadata;
import com.daltevo.twoplayer2.R;

import java.io.IOException;
import java.util.List;

public class LocalAudioPlayer implements	IMediaPlayer {

	/**
	 * getDuration reports any MediaPlayer duration that is negative or at least this value as 0.
	 */
	private static long MAX_DURATION = 1742400000;

	/**
	 * Turns PcmPlayer callbacks into this player's state codes. On the PCM path, pause sets no
	 * state itself and leaves the state change to this listener.
	 */
	private PcmPlayer.PcmStatusListener pcmStatusListener = new PcmPlayer.PcmStatusListener() {

		@Override
		public void onError(Exception e) {
			// The error message goes to the listener before the state changes to 6.
			firePlayerError(e.getMessage());
			setState(6);
		}

		@Override
		public void onStatusChanged(int status) {
			// map PcmPlayer status codes to player states
			switch (status) {
			// The status codes map as 0 to 9, 1 to 3, 2 to 7, 3 to 10, 4 to 8 and 5 to 11. Any
			// other status leaves the state unchanged.
			case 0:
				setState(9);
				break;
			case 1:
				setState(3);
				break;
			case 2:
				setState(7);
				break;
			case 3:
				setState(10);
				break;
			case 4:
				setState(8);
				break;
			case 5:
				setState(11);
				break;
			default:
				break;
			}
		}

		@Override
		public void onSeekComplete() {
			LocalAudioPlayer.this.onSeekComplete();
		}
	};

	private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {

			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// resume playback
				stopAudioFocusLossTimer();
				// Resumes only playback that pauseForFocusLoss paused. A user pause is left alone
				// because unpauseForFocusLoss acts only on state 11 or a resume state of 11.
				unpauseForFocusLoss();
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				// Lost focus for an unbounded amount of time: pause playback and
				// release audio focus
				handler.post(new Runnable() {

					@Override
					public void run() {
						releaseAudioFocus();
					}
				});
				// pause calls releaseAudioFocus synchronously, so the posted release finds
				// hasAudioFocus already false and does nothing.
				pause();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Lost focus for a short time: pause playback, since playback
				// is likely to resume
				pauseForFocusLoss();
				// release audio focus after 5 minutes
				startAudioFocusLossTimer(300000);
				break;
			// Ducking is ignored, so playback continues at its current volume.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Lost focus for a short time, but it's ok to keep playing
				// at an attenuated level
				break;
			}

		}
	};

	/**
	 * Used for resources, system services, the wake mode and registering the noisy receiver.
	 */
	Service context;

	AudioManager audioManager;

	/**
	 * Read from the system at construction and changed afterwards only by setVolume.
	 */
	int volume;

	int maxVolume;

	/**
	 * Static, so every instance shares it. It mirrors the last value that setMuted applied.
	 */
	private static boolean isMuted = false;

	Handler handler = new Handler();

	/**
	 * Runs when the transient focus loss timer expires.
	 */
	Runnable audiofocusLossRunnable = new Runnable() {

		@Override
		public void run() {
			releaseAudioFocus();
		}
	};

	/**
	 * True exactly while focus is held and gettingNoisyReceiver is registered. This keeps register
	 * and unregister calls paired.
	 */
	boolean hasAudioFocus;

	/**
	 * When true, requestUserInterface asks the listener to show the interface.
	 */
	boolean isUpnpOperation;

	int state;

	StateChangedListener stateChangedListener;

	TrackMetadata nextTrackItem;

	/**
	 * Index where the resource search began. The next player's error loop gives up when it wraps
	 * back to this index.
	 */
	private int nextTrackStartingResource;

	private Object pendingTrackItem;

	/**
	 * Applied once in onPrepared and then cleared. A seekTo call made while the state is 4 lands
	 * here.
	 */
	int resumePosition;

	/**
	 * State to enter after preparation. pause and the focus-loss methods rewrite it while
	 * preparation is in progress.
	 */
	int resumeState;

	/**
	 * Posts to the handler so that pause runs on the handler's thread rather than inside the
	 * broadcast callback.
	 */
	private BroadcastReceiver gettingNoisyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						onGettingNoisy();
					}
				});
			}
		}
	};

	/**
	 * Pending player for the chained next track, or null when nothing is chained.
	 */
	MediaPlayer nextMediaPlayer;

	boolean nextTrackPrepared = true;

	/**
	 * Index into nextTrackItem's resources currently being loaded into nextMediaPlayer.
	 */
	int nextTrackResource = 0;

	TrackMetadata metadata;

	/**
	 * Creates an initial MediaPlayer and caches the current and maximum music volume.
	 */
	public LocalAudioPlayer(Service context) {
		this.context = context;
		setMediaPlayer(new MediaPlayer());
		this.audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		this.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		this.maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Detaches listeners from the old player before releasing it, so no late callback reaches this
	 * object. A null argument only releases the current player. A new player gets the music
	 * stream, a partial wake lock and the standard listeners.
	 */
	private void setMediaPlayer(MediaPlayer mediaPlayer) {
		if (this.mediaPlayer != null) {
			this.mediaPlayer.setOnErrorListener(null);
			this.mediaPlayer.setOnCompletionListener(null);
			this.mediaPlayer.setOnInfoListener(null);
			this.mediaPlayer.setOnSeekCompleteListener(null);
			this.mediaPlayer.setOnPreparedListener(null);
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}

		this.mediaPlayer = mediaPlayer;
		if (this.mediaPlayer != null) {
			this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.mediaPlayer.setWakeMode(context,
					PowerManager.PARTIAL_WAKE_LOCK);
			setMediaPlayerListeners(mediaPlayer);
		}
	}

	private void setMediaPlayerListeners(MediaPlayer mediaPlayer) {
		// A server-died error reports the message and sets state 6. Any other error first asks the
		// listener to try another format, and returning true marks the error as handled.
		mediaPlayer.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
					setState(6);
					firePlayerError(context.getResources().getString(
							R.string.server_died_media_error));
				} else if (tryNextAudioFormat()) {
					return true;
				} else {
					setState(6);
				}
				return false;
			}
		});

		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				setState(10);
			}
		});

		mediaPlayer.setOnInfoListener(new OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				boolean handled = false;

				switch (what) {
				// Only metadata updates are marked handled.
				case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
					handled = true;
					break;
				default:
					break;

				}

				return handled;
			}

		});

		mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {
				LocalAudioPlayer.this.onSeekComplete();
			}
		});

		// Sets state 5 first so that getDuration, which queries the MediaPlayer in state 5,
		// returns a real value. If focus is denied, the resume state is forced to 11. For example,
		// a resume state of 7 with focus granted starts the player and sets state 7, while the
		// same request with focus denied ends in state 11.
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				setState(5);
				requestUserInterface();

				// A resumePosition of 0 means start from the beginning. It is cleared so that a
				// later prepare does not seek again.
				if (resumePosition != 0) {
					mediaPlayer.seekTo(resumePosition);
					resumePosition = 0;
				}

				int duration = getDuration();
				if (duration > 0) {
					int position = mediaPlayer.getCurrentPosition();
					onSetPosition(position, duration);
				} else
					onSetPosition(0, 0);

				if (!takeAudioFocus()) {
					resumeState = 11;
				}

				if (resumeState == 7) {
					mediaPlayer.start();
					setState(7);
				} else
					setState(resumeState);
			}
		});

	}

	@Override
	public void release() {
		releaseAudioFocus();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			cancelNextTrack();
		}
		setMediaPlayer(null);
		setPcmPlayer(null);
		setState(12);
	}

	@Override
	public void reset() {
		if (mediaPlayer != null)
			mediaPlayer.reset();
        setPcmPlayer(null);
	}

	/**
	 * Playback can start only from state 8 or 11.
	 */
	public boolean canPlay() {
		switch (state) {
		case 8:
		case 11:
			return true;
		default:
			return false;
		}
	}

	@Override
	public void start() {

		// Needs both a playable state and audio focus. If focus is denied, nothing happens and the
		// state stays as it is.
		if (canPlay() && takeAudioFocus()) {
			if (pcmPlayer != null) {
				requestUserInterface();
				pcmPlayer.play();
				setState(7);
			} else if (mediaPlayer != null) {
				Log.debug("Start");
				mediaPlayer.start();
				setState(7);
			}
		}

	}

	/**
	 * Releases the MediaPlayer and installs a fresh PcmPlayer in state 4 before preparation
	 * begins.
	 */
	private void pcmPlay(TrackMetadata metadata, MediaResource mr,
			int position, int resumeState) {

		this.resumeState = resumeState;
		setMediaPlayer(null);
        setPcmPlayer(new PcmPlayer(context));
        setState(4);
		pcmPlayer.beginPlay(mr, resumeState, position, new PcmPlayer.EndPlay() {

			@Override
			public void onPrepared(int resumeState) {

				// Compares the state the preparation was started with against this.resumeState,
				// which pause or focus loss may have changed since.
				int newState = LocalAudioPlayer.this.resumeState;

				if (!takeAudioFocus()) {
					newState = 11;
				}

				if (newState == 7)
					requestUserInterface();

				// Issues a command only when the two states differ. For example, beginPlay with 7
				// followed by a user pause during preparation leaves resumeState at 8, so
				// pcmPlayer.pause() runs and the state becomes 8.
				if (newState != resumeState) {
					if (newState == 7)
						pcmPlayer.play();
					else if (newState == 8)
						pcmPlayer.pause();
					else if (newState == 11)
						pcmPlayer.pauseForFocusLoss();
				}

				setState(newState);
			}

			@Override
			public void onError(Exception e) {
				// Another format is tried first. Only when none is offered does the state become
				// 6.
				if (!tryNextAudioFormat())
					setState(6);
			}

		});

	}

	@Override
	public void setDataSource(Context context, TrackMetadata metadata,
			MediaResource mr, int position, int resumeState,
			boolean isUpnpOperation) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		this.isUpnpOperation = isUpnpOperation;
		// The engine is chosen by MIME type prefix. A null type goes to the MediaPlayer path.
		String mimeType = mr.getMimeType();
		if (mimeType != null && mimeType.startsWith("audio/L16")) {
			setState(4);
			setMetadata(metadata);
			pcmPlay(metadata, mr, position, resumeState);
		} else {
			setPcmPlayer(null);
			Uri uri = Uri.parse(mr.getUrl());
			// Each call gets a fresh MediaPlayer. If setDataSource throws, the exception
			// propagates after the state is already 4 and the metadata is set.
			setMediaPlayer(new MediaPlayer());

			setState(4);
			setMetadata(metadata);
			mediaPlayer.setDataSource(context, uri);
			// Stored for onPrepared rather than applied now, because the player is not yet
			// prepared.
			this.resumePosition = position;
			this.resumeState = resumeState;
			mediaPlayer.prepareAsync(); // prepare async to not block main thread

		}
	}

	public void setAudioStreamType(int streamMusic) {
	}

	@Override
	public void seekTo(int position) {
		// While the state is 4, the position is only stored and no engine receives it.
		if (state == 4)
			resumePosition = position;
		else if (pcmPlayer != null) {
			pcmPlayer.seek(position);
		} else if (mediaPlayer != null) {
			mediaPlayer.seekTo(position);
		}
	}

	@Override
	public void pause() {
		// If playing, the engine is paused. Otherwise 8 becomes the resume state so that a pending
		// preparation ends paused. Focus is released in every case.
		if (state == 7) {
			if (pcmPlayer != null) {
				pcmPlayer.pause();
			} else {
				mediaPlayer.pause();
				setState(8);
			}
		} else
			resumeState = 8;
		releaseAudioFocus();
	}

	@Override
	public int getCurrentPosition() {
		int position = 0;
		if (pcmPlayer != null) {
			position = (int) pcmPlayer.getPositionInMilliseconds();
		} else if (mediaPlayer != null) {
			// The MediaPlayer is queried only in states 7, 8, 10, 11 and 15. In any other state
			// the position is 0.
			switch (state) {
			case 7:
			case 8:
			case 10:
			case 11:
			case 15:
				position = mediaPlayer.getCurrentPosition();
				break;
			}
		}

		return position;
	}

	@Override
	public int getDuration() {
		int duration = 0;
		if (pcmPlayer != null) {
			duration = (int) pcmPlayer.getDurationInMilliseconds();
		} else if (mediaPlayer != null) {
			// The MediaPlayer is queried only in states 5, 7, 8, 11 and 15. A negative result,
			// such as the value MediaPlayer gives for an unknown duration, becomes 0.
			if (state == 7 || state == 8
					| state == 15
					|| state == 11 || state == 5) {
				duration = mediaPlayer.getDuration();
				if (duration < 0 || duration >= MAX_DURATION)
					duration = 0;
			}
		}

		return duration;
	}

	@Override
	public void setOnStateChangedListener(StateChangedListener stateChangedListener) {
		// A newly set listener immediately receives the current state and volume.
		this.stateChangedListener = stateChangedListener;
		if (this.stateChangedListener != null) {
			this.stateChangedListener.onStateChanged(state);
			fireVolumeChange();
		}
	}

	private void firePlayerError(String message) {
		if (stateChangedListener != null) {
			stateChangedListener.onError(message);
		}
	}

	private void setMetadata(TrackMetadata metadata) {
		this.metadata = metadata;
		if (stateChangedListener != null) {
			stateChangedListener.onMetadataChanged(metadata);
		}
	}

	/**
	 * The listener is notified even when the state does not change, so repeated calls announce the
	 * same state again.
	 */
	private void setState(int state) {
		if (this.state != state) {
			if (this.state == 7) {
			}
			this.state = state;
		}
		
		if (stateChangedListener != null) {
			
			stateChangedListener.onStateChanged(state);
		}
	}

	private boolean tryNextAudioFormat() {
		Log.debug("tryNextAudioFormat");
		// Without a listener, no further format is tried and false is returned.
		return (stateChangedListener == null) ? false : stateChangedListener
				.tryNextAudioFormat();
	}

	private void onSeekComplete() {
		if (stateChangedListener != null) {

			stateChangedListener.onSeekComplete();
		}
	}

	private void onSetPosition(int position, int duration) {
		if (stateChangedListener != null) {
			stateChangedListener.onPositionChanged(position,duration);
		}
	}

	@Override
	public void stopNoStatusChange() {
		// Stops both engines without setting any state itself.
		if (pcmPlayer != null)
			pcmPlayer.stopNoStatusChange();
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
	}

	@Override
	public void stop() {
		// Only the MediaPlayer path sets state 9 here. The PCM path depends on the status
		// listener.
		if (pcmPlayer != null)
			pcmPlayer.stop();
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			setState(9);
		}

	}

	PcmPlayer pcmPlayer;

	/**
	 * The listener is detached before close, and finally clears the field even if close throws.
	 */
	private void setPcmPlayer(PcmPlayer pcmPlayer) {
		if (this.pcmPlayer != null) {
			this.pcmPlayer.setListener(null);
			try {
				this.pcmPlayer.close();
			} finally {
				this.pcmPlayer = null;
			}
		}
		this.pcmPlayer = pcmPlayer;
		if (this.pcmPlayer != null) {
			this.pcmPlayer.setListener(pcmStatusListener);
		}
	}

	MediaPlayer mediaPlayer;

	@Override
	public boolean canSeek() {
		// With PCM, the decision is left to the PcmPlayer. A MediaPlayer additionally needs state
		// 7, 8 or 9 and a positive duration.
		return ((pcmPlayer != null) ? pcmPlayer.canSeek()
				: (mediaPlayer != null)
						&& (state == 7 || state == 8
								|| state == 9) && getDuration() > 0);
	}

	/**
	 * Accepted and ignored, like the other empty interface methods here.
	 */
	@Override
	public void setServerAddress(String serverAddress) {
	}

	@Override
	public void setDatasourceListener(IDatasourceListener datasourceListener) {

	}

	@Override
	public void updateForegroundPlayerPosition(long currentPosition,
			long displayDuration) {
	}

	@Override
	public void setForegroundState(int state) {
	}

	/**
	 * Requests focus only if it is not already held, returning true if it is. A granted request
	 * also registers the noisy receiver.
	 */
	private boolean takeAudioFocus() {
		if (!hasAudioFocus) {
			int audioFocusRequest = audioManager.requestAudioFocus(
					audioFocusChangeListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				hasAudioFocus = true;

				IntentFilter intentFilter = new IntentFilter(
						AudioManager.ACTION_AUDIO_BECOMING_NOISY);
				context.registerReceiver(gettingNoisyReceiver, intentFilter);
			} else
				return false;
		}
		return true;
	}

	/**
	 * Cancels the timer first so that a pending delayed release cannot run later. Unregistering is
	 * paired with the registration in takeAudioFocus through hasAudioFocus.
	 */
	private void releaseAudioFocus() {
		stopAudioFocusLossTimer();
		if (hasAudioFocus) {
			hasAudioFocus = false;
			audioManager.abandonAudioFocus(audioFocusChangeListener);
			context.unregisterReceiver(gettingNoisyReceiver);
		}
	}

	/**
	 * Cancels any pending timer first, so at most one delayed release is scheduled.
	 */
	private void startAudioFocusLossTimer(int waitTime) {
		stopAudioFocusLossTimer();
		handler.postDelayed(audiofocusLossRunnable, waitTime);
	}

	private void stopAudioFocusLossTimer() {
		handler.removeCallbacks(audiofocusLossRunnable);
	}

	/**
	 * Audio becoming noisy, such as headphones being unplugged, pauses playback and releases
	 * focus.
	 */
	private void onGettingNoisy() {
		pause();
	}

	/**
	 * Resumes only from state 11. If preparation is still running with a resume state of 11, that
	 * state goes back to 7 so that onPrepared starts playback.
	 */
	private void unpauseForFocusLoss() {
		if (state == 11) {
			if (pcmPlayer != null)
				pcmPlayer.play();
			else {
				mediaPlayer.start();
				setState(7);
			}
		} else if (resumeState == 11)
			resumeState = 7;
	}

	/**
	 * For example, a transient loss during preparation with resumeState 7 changes it to 11, so
	 * onPrepared waits instead of starting.
	 */
	private void pauseForFocusLoss() {
		if (state == 7) {
			if (pcmPlayer != null)
				pcmPlayer.pauseForFocusLoss();
			else {
				mediaPlayer.pause();
				setState(11);
			}
		} else if (resumeState == 7)
			resumeState = 11;
	}

	@Override
	public void setVolume(int volume) {

		// Uses no flags, so no system volume interface is requested. The cached volume is updated
		// before listeners hear of the change.
		if (this.audioManager != null) {
			this.volume = volume;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			fireVolumeChange();
		}

	}

	@Override
	public int getVolume() {
		return this.volume;
	}

	@Override
	public int getMaxVolume() {
		return this.maxVolume;
	}

	@Override
	public boolean hasFocus() {
		// Returns true whether or not audio focus is held.
		return true;
	}

	private void requestUserInterface() {
		// Asks for the interface only for operations flagged as UPnP by setDataSource.
		if (stateChangedListener != null && isUpnpOperation)
			stateChangedListener.requestUserInterface(0, false);
	}

	@Override
	public void gotoIdleState() {
		// Stops the engines without setting their own states and then sets state 2.
		this.stopNoStatusChange();
		setState(2);
	}

	@Override
	public boolean setNextDatasource(Context context, TrackMetadata metadata,
			MediaResource mr, boolean isUpnpOperation) {

		// Chaining uses setNextMediaPlayer, which needs API 16. The method returns false in every
		// case.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			chainNextTrack(metadata, mr);
		}
		return false;
	}

	@TargetApi(16)
	private void cancelNextTrack() {
		pendingTrackItem = null;
		if (nextMediaPlayer != null) {
			nextMediaPlayer.setOnErrorListener(null);
			nextMediaPlayer.setOnPreparedListener(null);
			nextMediaPlayer.setOnSeekCompleteListener(null);
			
			nextMediaPlayer.release();
			nextMediaPlayer = null;
		} 
		if (mediaPlayer != null)  {
			try {

				mediaPlayer.setNextMediaPlayer(null);
			} catch (Exception e) { }
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					setState(10);		
				}
			});
		}

		nextTrackPrepared = false;
		nextTrackItem = null;
	}

	

	private boolean chainNextTrack(TrackMetadata metadata, MediaResource mr) {
		// Compares by object identity. Passing the same metadata again keeps the existing
		// preparation.
		if (metadata == nextTrackItem) {
			// don't worry about re-buffering existing datasource
			return false;
		}
		
		cancelNextTrack();
		nextTrackItem = metadata;
		if (metadata == null) {
			return false;
		}
		
		
		
		// A null resource means the first one. Otherwise the given object must appear in the
		// metadata's own list, again compared by identity.
		List<MediaResource> resources = metadata.getResources();
		if (mr == null) {
			mr = resources.get(0);
		}
		// find the resource we're on
		nextTrackResource = -1;
		for (int i = 0; i < resources.size(); i++) {
			if (resources.get(i) == mr) {
				nextTrackResource = i;
				break;
			}
		}
		if (nextTrackResource == -1) {
			// the resource must belong to the track's metadata
			return false;
		}
		nextTrackStartingResource = nextTrackResource;
			

		mr = resources.get(nextTrackResource);
		// A null entry in the resource list cancels chaining.
		if (mr == null) {	
			cancelNextTrack();
			return false;
		}
		nextMediaPlayer = new MediaPlayer();

		try {
			nextMediaPlayer.setDataSource(mr.getUrl());
		} catch (Exception e) {
			Log.error("chainNextTrack failed.", e);
			cancelNextTrack();
			return false;
		}

		nextMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				/* If requested mediaplayer is current one */
				if (mediaPlayer != mp) {

					// try the track's other resources, wrapping around to the starting one
					while (true) {
						List<MediaResource> resources = nextTrackItem.getResources();
						nextTrackResource++;
						if (nextTrackResource >= resources.size()) {
							nextTrackResource = 0;
						}
						if (nextTrackResource == nextTrackStartingResource) {
							cancelNextTrack();
							return false;
						}
						MediaResource mres = getResource(nextTrackItem, nextTrackResource);
						// A missing resource stops the search, cancels chaining and still returns
						// true.
						if(mres == null) {
							break;
						}
						nextMediaPlayer.reset();
						try {
							nextMediaPlayer.setDataSource(mres.getUrl());
						} catch (Exception e) {
							Log.error(e);
							// If setDataSource fails for a resource, the loop skips it and tries
							// the next one.
							continue;
						}
						nextMediaPlayer.prepareAsync();

						return true;		
					}
					cancelNextTrack();
					return true;
				} else {
					// An error on the player that is already current sets state 6.
					setState(6);
					return true;
				}	
			}
		});

		nextMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@TargetApi(16)
			@Override
			public void onPrepared(MediaPlayer mp) {

				/* If requested mediaplayer is current one */
				if (mediaPlayer != null && mp == nextMediaPlayer) {
					mediaPlayer.setNextMediaPlayer(mp);

					mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							onStartingChainedTrack(nextMediaPlayer);
						}
					});

					nextTrackPrepared = true;
					
				}
			}
		});
		nextMediaPlayer.prepareAsync();
		return true;
	}

	private void onStartingChainedTrack(MediaPlayer mediaPlayer) {
		// Clears the chain fields before setMediaPlayer, which releases the finished player and
		// installs the standard listeners on the chained one in place of its chain listeners. The
		// state is not changed here.
		TrackMetadata metadata = nextTrackItem;
		nextTrackItem = null;
		nextMediaPlayer = null;
		pendingTrackItem = null;
		setMediaPlayer(mediaPlayer);
		setMetadata(metadata);
		if (stateChangedListener != null) {
			stateChangedListener.onNextTrackStarted(metadata);
		}

	}

	private MediaResource getResource(TrackMetadata ti, int resource) {
		List<MediaResource> resources = ti.getResources();
		// Returns null when the list is null or the index is past the end.
		return resources == null || resource >= resources.size() ? null : resources.get(resource);
	}
	
	@Override
	public void volumeUp(Context context) {
		// Reads the live system volume rather than the cached value and steps it up by one, never
		// above the maximum.
		int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		if (cur < max) {
			setVolume(cur+1);
		}
	}

	@Override
	public void volumeDown(Context context) {
		int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Steps the live volume down by one, never below 0.
		if (cur > 0) {
			setVolume(cur-1);
		}
	}


	public static boolean getMuted() {
		return isMuted;
	}

	public static void setMuted(AudioManager audioManager, boolean value) {
		// Does nothing for a null AudioManager or an unchanged value. Otherwise it records and
		// applies the new mute flag.
		if (audioManager == null || value == isMuted)
			return;

		isMuted = value;
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, value);
	}


	@Override
	public void toggleMute(Context context) {
		// Flips the shared static mute flag and reports the result.
		setMute(context, !getMuted());
	}

	@Override
	public void setMute(Context context, boolean isMuted) {
		setMuted(audioManager, isMuted);
		fireVolumeChange();
	}
	
	private void fireVolumeChange() {
		if (stateChangedListener != null) {
			// Reports the cached volume and maximum together with the shared mute flag.
			stateChangedListener.onVolumeChanged(2, getMuted(), volume, maxVolume);
		}
	}

	@Override
	public void stopIfHasFocus() {
		// Calls stop without checking hasAudioFocus.
		stop();
	}

	/**
	 * Joystick input is ignored.
	 */
	@Override
	public void joystickChange(float value, float currentVolume) {
		
	}

}
