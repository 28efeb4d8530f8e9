/*
 * Plays a video through an Android MediaPlayer drawn on a SurfaceView, controlled by on-screen
 * buttons, remote-control keys and a player service reached over Binder. The service hands over a
 * track through datasourceListener, whose calls are posted to handler and lead to resume, which
 * picks the first playable resource. startVideo then builds a fresh player once the fragment is
 * resumed and created, the surface exists and media is set; prepareAsync leads through onPrepared
 * and startVideoPlayback (with an optional resume seek) to onPreparedAndSeeked, which applies
 * resumeState. setState turns a state number into the can* flags, position timer, audio focus and
 * locks, and reports it to the service. While playing, positionTimer calls updatePosition every
 * 250 ms, which pushes position and duration to the seek bar, the service and DataModelFragment.
 */
package com.daltevo.twoplayer2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltevo.common.IPlatformUtilities;
import com.daltevo.common.Log;
import com.daltevo.common.PlatformUtilities;
import com.daltevo.common.Utility;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.TrackMetadata;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.IDatasourceListener;
import com.daltevo.twoplayerservice.IForegroundPlayerServices;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;
import com.daltevo.upnp.DlnaProtocolInfo;

import java.io.IOException;
import java.util.Locale;

/**
 * Implements the surface callback, system UI visibility, data model observer and activity key
 * observer interfaces, so the surface lifecycle, status bar changes, player-service readiness and
 * hardware keys all arrive as calls on this one object.
 */
public class VideoPlayerFragment extends Fragment implements SurfaceHolder.Callback,
	IPlatformUtilities.CompatibleOnSystemUiVisibilityChangedListener,
	DataModelFragment.IPlayerObserver, PlayerActivity.PlayerKeyObserver
{
	/**
	 * Delay in milliseconds between runs of positionTimer, which reposts itself, giving about four
	 * position refreshes per second while playing.
	 */
	private final static int POSITION_UPDATE_RATE = 250;
	/**
	 * Delay in milliseconds between runs of keypadSeekTimer, which only redraws the seek target
	 * while a rewind or fast-forward key is held.
	 */
	private final static int DPAD_SEEK_DELAY = 50;
	
	/**
	 * Created and acquired by acquireLocks only when null, and released and nulled by
	 * releaseLocks, so at most one wake lock is held at a time.
	 */
	PowerManager.WakeLock screenLock;
	private WifiManager.WifiLock wifiLock;
	private Context context;
	private Context getContext() { return context; }
	private DataModelFragment dataModelFragment;
	PlayerState playerState;
	IForegroundPlayerServices foregroundPlayerServices;
    private TextView positionTextView;
    private SeekBar trackSeekBar;
    /**
     * True while the user drags the seek bar or a keypad seek runs; updateProgress and
     * updateControls then leave the bar alone so player positions don't move the thumb under the
     * user.
     */
    private boolean trackingSeekBar;
    private TextView durationTextView;
    private ImageButton playButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton stopButton;
    private ImageButton actionButton;
	private View playerControlBar;
	private View topPlayerControlBar;
    private SurfaceView surfaceView;
    private  ImageButton zoomButton;
    private DeviceSelectSpinner outputDeviceSelectSpinner;
    private View videoMask;
    private ProgressBar waitIndicator;
    private View remoteControlIndicator;
    private boolean playerStateReady;
	/**
	 * hasSurface, hasMedia and created, together with resumed, are the gates checked at the top of
	 * startVideo; whichever of them becomes true last triggers the start.
	 */
	private boolean hasSurface;
	boolean hasMedia;
	private boolean created;
	PlayerActivity activity;
	AudioManager audioManager;
	/**
	 * True while the video mask covers a WMV resume seek, so stopPreroll hides the mask only if it
	 * was shown.
	 */
	boolean preRolling;
	/**
	 * While true, hideControls does nothing; set during seek-bar drags and data-model auto seeks
	 * so the bars can't slide away mid-seek.
	 */
	boolean controlTimerLocked;
	/**
	 * Set in onPrepared and cleared as soon as startVideoPlayback runs; onResume restarts the
	 * existing player only while it is set.
	 */
	protected boolean mIsVideoReadyToBePlayed;
	protected boolean mIsVideoSizeKnown;
	protected int mVideoWidth;
	protected int mVideoHeight;
	boolean hasFocus;
	/**
	 * Set when a transient focus loss pauses playback; on AUDIOFOCUS_GAIN play is called only if
	 * it is set, and play clears it, so a video the user paused stays paused.
	 */
	boolean transientLoss;
	private SurfaceHolder holder;
	private MediaPlayer mediaPlayer;
	/**
	 * When true, errors go to a toast and to the data model instead of a dialog, and a stop from
	 * the service finishes the activity.
	 */
	boolean isUpnpOperation;
	/**
	 * Last length and position given to updateProgress; getDpadSeekPosition clamps the keypad seek
	 * target against currentLengthMs.
	 */
	long currentLengthMs;
	long currentPositionMs;
	String lastNodeID;
	String lastDeviceID;
	boolean dpadSeeking;
	private boolean dpadSeekDirection;
	private long dpadStartTime;
	private int dpadSeekStartTimeMs;
	
	boolean started;
	
	protected boolean cancelTrackSeek;

	/**
	 * False while a seekTo started by seek is in flight. seekOutstanding keeps only the latest
	 * position asked for meanwhile (-1 for none), so seeks to 10000, 20000 and 30000 made during
	 * one pending seek lead to just one more seekTo, to 30000.
	 */
	private boolean seekCompleted = true;
	private int seekOutstanding = -1;
	private boolean inErrorDialog;
	private boolean resumePaused;

	/**
	 * Index into trackMetadata's resource list of the resource being tried; getNextResource
	 * advances it past invalid entries and tryNextMediaFormat moves it past one that failed to
	 * prepare.
	 */
	int preferredResource;
	MediaResource mediaResource;
	private Uri currentUri;
	TrackMetadata trackMetadata;
	int playbackMode;
	boolean canPause;
	boolean canPlay;
	boolean canSeek;
	boolean buffering;
	/**
	 * Starts at -1 so the first setState call always counts as a change.
	 */
	int state = -1;
	/**
	 * Position in milliseconds to seek to after prepare; startVideoPlayback sets it to -1 once
	 * used.
	 */
	int resumePosition;
	private int resumeDuration;
	
	private static final int SCALE_TO_X = 0; 
	private static final int SCALE_TO_Y = 1; 
	private static final int SCALE_TO_XY = 2;	

	/**
	 * Static, so a value set through setScale is shared by every instance of the fragment.
	 */
	static int scale = SCALE_TO_X;

	boolean forceControls;

	private boolean hasDatasourceListener;

	private static final int NO_SCALE_OPTION = 0;
	private static final int FIT_X_SCALE_OPTION = 1;
	private static final int FIT_Y_SCALE_OPTION = 2;
	/**
	 * Which fit toggle, if any, applies to the layout just computed; set by
	 * updateSurfaceViewLayout and read by toggleZoom and updateZoomButton.
	 */
	private int scaleOption;
	/**
	 * Set while a deferred layout pass is posted, so repeated calls during a layout pass post only
	 * one retry.
	 */
	boolean updatePending;

	/**
	 * A press on either control bar restarts the hide timer; returning true consumes the press so
	 * it doesn't fall through to the fragment view's listener, which would toggle the bars off.
	 */
	private View.OnTouchListener playerControlBarTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View arg0, MotionEvent event) {
			boolean handled = false;
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				startControlTimer();
				handled = true;
				break;
			}
			return handled;
		}
	};

	/**
	 * Maps audio focus changes onto playback: a permanent loss pauses and drops hasFocus, a
	 * transient loss pauses only a playing video and marks it for resumption, and ducking is
	 * ignored so playback goes on at full volume.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
		{
			@Override
			public void onAudioFocusChange(int focusChange)
			{
				switch (focusChange)
				{
				case AudioManager.AUDIOFOCUS_GAIN:
					Log.debug("AUDIOFOCUS_GAIN");
					if (transientLoss)
					{
						play();
					}
					break;

				case AudioManager.AUDIOFOCUS_LOSS:
					hasFocus = false;
					Log.debug("AUDIOFOCUS_LOSS");
					pause();
					break;

				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					Log.debug("AUDIOFOCUS_LOSS_TRANSIENT");
					// canPause is true only in the playing state, so an already paused video isn't
					// marked and won't be resumed when focus returns.
					if (canPause)
					{
						transientLoss = true;
						pause();
					}
					break;

				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					Log.debug("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
					break;
				}
			}
		};

	int currentDuration = 0;

	boolean firstPlayerUpdate;

	private Animation slideInBottom;
	private Animation slideOutBottom;

	private Animation slideInTop;

	private Animation slideOutTop;


	/**
	 * Reposts itself every run until stopPositionTimer removes it; while the data model is auto
	 * seeking it skips updatePosition so the player's position doesn't overwrite the seek target
	 * being shown.
	 */
	Runnable positionTimer = new Runnable()
	{
		@Override
		public void run() 
		{
			boolean dataModelAutoSeeking = false;
			if (dataModelFragment != null)
				dataModelAutoSeeking = dataModelFragment.isAutoSeeking();
			if (!dataModelAutoSeeking)
				updatePosition();
			handler.postDelayed(positionTimer, POSITION_UPDATE_RATE);
		}
	};
	
	boolean positionTimerStarted;
	boolean controlsShown = false;
	
	/**
	 * Fires 8 seconds after startControlTimer; at end of video forceControls keeps the bars up.
	 */
	Runnable controlTimerHandler = new Runnable()
	{
		@Override
		public void run() 
		{
			if (!forceControls)
				hideControls(true);
		}
	};
	/**
	 * Created with the fragment, so it runs work on that thread's looper; binder callbacks, timers
	 * and deferred layout passes are all posted here so MediaPlayer and views are touched from one
	 * thread.
	 */
	Handler handler = new Handler();
	/**
	 * True from the prepared state onward and cleared on preparing, on states 2 and 6 and on
	 * unlisted states; updatePosition reads the player only while it is true.
	 */
	private boolean isPositionValid;
	
	/**
	 * Position in milliseconds last shown; during a seek it holds the seek target instead of the
	 * player's position.
	 */
	long currentPosition;
	
	View.OnTouchListener viewTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			boolean handled = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				toggleControlView();
				handled = true;
			}
			return handled;
		}
	};
	/**
	 * Records whether an auto seek was what showed the bars, so only those bars are hidden again
	 * when it ends.
	 */
	private boolean controlsShownBySeek;
	
	/**
	 * Does nothing for null metadata. It resets preferredResource to 0 and lets getNextResource
	 * scan trackMetadata for the first valid resource rather than using the one passed in. With
	 * none it reports an unsupported format and sets state 6; otherwise started is cleared so
	 * startVideo rebuilds the player. startVideo may still return early, and surfaceCreated or
	 * onResume retries it.
	 */
	protected void resume(TrackMetadata trackMetadata, MediaResource mediaResource, int position, int mediaPlayerState)
	{
		if (trackMetadata != null)
		{
			this.preferredResource = 0;
			this.resumeState = mediaPlayerState;
			resumePosition = position;
			this.trackMetadata = trackMetadata;
			currentPosition = position;
			
			this.mediaResource = getNextResource();
			if (this.mediaResource == null)
			{
				showError(getContext().getString(R.string.format_not_supported_error));
				setState(6);
			}
			else
			{
				hasMedia = true;
				started = false;
				startVideo();
			}
		}
	}

	/**
	 * For service-driven operations the bars are hidden at once before loading, so the video
	 * appears without controls.
	 */
	protected void onSetDatasource(TrackMetadata trackMetadata, MediaResource mediaResource, int position,
			int mediaPlayerState, boolean upnpOperation)
	{
		isUpnpOperation = upnpOperation;
		if (isUpnpOperation)
			hideControls(false);
		resume(trackMetadata, mediaResource, position, mediaPlayerState);
	}
	
	private IDatasourceListener datasourceListener = new IDatasourceListener.Stub()
	{
		@Override
		public void onSetDatasource(final TrackMetadata trackMetadata, final MediaResource mediaResource, final int position, 
				final int mediaPlayerState, final boolean isUpnpOperation) throws RemoteException
		{
			// Only resources whose MIME type starts with "video/" are handled; others are dropped.
			// Every call here arrives on a binder thread and is posted to handler so the work runs
			// on the fragment's thread.
			if (mediaResource.getMimeType() != null && mediaResource.getMimeType().startsWith("video/"))
			{
				handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							VideoPlayerFragment.this.onSetDatasource(trackMetadata, mediaResource, position, mediaPlayerState, isUpnpOperation);
						}
					});
			}
		}
		
		@Override
		public void start() throws RemoteException 
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						play();
					}
				});
		}
		
		@Override
		public void pause() throws RemoteException
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					VideoPlayerFragment.this.pause();
				}
			});
		}
		
		@Override
		public void seekTo(final int positionMs) throws RemoteException 
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					seek(positionMs);
				}
			});
		}

		@Override
		public void stop() throws RemoteException
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onBackgroundStop();
				}
			});
		}
		
		@Override
		public void onOuputDeviceChanged(String deviceID)
			throws RemoteException
		{
		}

		@Override
		public void resume(final TrackMetadata trackMetadata, final MediaResource mediaResource, final int position, final int mediaPlayerState)
				throws RemoteException 
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					VideoPlayerFragment.this.resume(trackMetadata, mediaResource, position, mediaPlayerState);
				}
			});
		}
	};
	/**
	 * State to enter after prepare and any resume seek: 8 leaves it paused on the first frame, 13
	 * shows the end state, any other value plays.
	 */
	int resumeState;
	boolean resumed;	

	String currentAlbumArtURL = null;
	String lastUpdateUri;
	int lastUpdatePosition;
	/**
	 * While a keypad seek runs, recomputes the target every 50 ms and shows it in the seek bar and
	 * labels only; the player itself seeks once the key is released.
	 */
	Runnable keypadSeekTimer = new Runnable()
	{
		@Override
		public void run() 
		{
			int t = getDpadSeekPosition();
			updateProgressControls(t, currentLengthMs);
			handler.postDelayed(keypadSeekTimer, DPAD_SEEK_DELAY);
		}
	};
	
	/**
	 * The cast means this fragment can attach only to a PlayerActivity; any other activity throws
	 * ClassCastException here.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = (PlayerActivity) activity;
		context = activity;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		platformUtilities = PlatformUtilities.create();
		created  = true;
	}
		
	/**
	 * Tears down in this order: spinner callbacks, the player, video state, the service link,
	 * locks, audio focus, then the hide timer.
	 */
	@Override
	public void onDestroy()
	{
		if (outputDeviceSelectSpinner != null)
		{
			outputDeviceSelectSpinner.setOnDeviceSelectedListener(null);
			outputDeviceSelectSpinner.setDataModel(null);
		}
		releaseMediaPlayer();
		resetVideoState();
		releaseForegroundPlayerServices();
		releaseLocks();
		abandonAudioFocus();
		stopControlTimer();
			
		super.onDestroy();
	}
	
	/**
	 * The position is taken from the player only when seeking is allowed; otherwise resumePosition
	 * keeps its earlier value. Without a player both values are saved as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mediaPlayer != null)
		{
			if (canSeek)
				resumePosition = mediaPlayer.getCurrentPosition();
			resumeDuration = mediaPlayer.getDuration();
		}
		else
		{
			resumePosition = 0;
			resumeDuration = 0;
		}
		outState.putInt("resumePosition", resumePosition);
		outState.putInt("resumeDuration", resumeDuration);
		outState.putBoolean("resumePaused", state == 8);
	}

	/**
	 * Leaves state unchanged, so after a pause while playing state is still 7 and onResume
	 * restarts the position timer and locks. The service listener is detached and hasMedia
	 * cleared, so after resuming the service has to hand over the track again.
	 */
	@Override
	public void onPause() 
	{	
		if (dpadSeeking)
			cancelKeyPadSeek();
		if (activity != null)
			activity.removePlayerKeyObserver(this);
		dataModelFragment.setPlayerAttached(false);
		if (foregroundPlayerServices != null)
		{
			hasDatasourceListener = false;
			try
			{
				foregroundPlayerServices.setVideoDatasourceListener(null);
				hasMedia = false;
				started = false;
			} 
			catch (RemoteException e) 
			{
			}
		}
		
		dataModelFragment.removePlayerObserver(this);
		platformUtilities.setOnSystemUiVisibilityChangeListener(this.getView(), null);
		// Records the last position before the player is paused and the position timer stops.
		updatePosition();
		if (mediaPlayer != null)
			mediaPlayer.pause();
		stopPositionTimer();
		releaseLocks();
		abandonAudioFocus();
		started = false;
		super.onPause();		
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * The layout depends on orientation and screen size, so the display is reattached and the fit
	 * recomputed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		Log.debug("onConfigurationChanged");
		if (this.holder != null && this.mediaPlayer != null)
		{
			mediaPlayer.setDisplay(this.holder);
			updateSurfaceViewLayout();
		}
	}

	private IPlatformUtilities platformUtilities;
	/**
	 * The system's low-profile flag means the bars should hide; clearing it shows them again.
	 */
	@Override
	public void onSystemUiVisibilityChange(int visibility)
	{
		if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0)
		{
			hideControls(false);
		}
		else
		{
			showControls();
		}
	}
	
	/**
	 * A prepared player that hasn't begun playback is simply started. Otherwise progress shows
	 * "-:--" and startVideo is attempted, which goes ahead only if every gate allows. The
	 * datasource listener is registered again if onPause removed it.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		resumed = true;
		
		platformUtilities.setOnSystemUiVisibilityChangeListener(this.getView(), this);
		platformUtilities.showSystemBar(this.getView(), controlsShown);
		activity.addPlayerKeyObserver(this);

		if (mediaPlayer != null && mIsVideoReadyToBePlayed)
		{
			mediaPlayer.start();
			if (state == 7)
			{
				startPositionTimer();
				acquireLocks();
			}
		}
		else
		{
			currentPosition = -1;
			currentDuration = -1;
			updateProgress(-1, -1);
			updatePosition();
			
			this.preferredResource = 0;
			this.trackMetadata = null;
			controlTimerLocked  = false;
			startVideo();
			
		}
		dataModelFragment.addPlayerObserver(this);
		dataModelFragment.setPlayerAttached(true);
		if (foregroundPlayerServices != null && !hasDatasourceListener)
		{
			try
			{
				foregroundPlayerServices.setVideoDatasourceListener(datasourceListener);
			} 
			catch (RemoteException e) 
			{
				getActivity().finish();
			}
		}
	}

	/**
	 * Returns unless resumed, created, hasSurface and hasMedia are all true, and the started flag
	 * stops surfaceCreated, resume and onResume from starting the same media twice. Each start
	 * releases any previous player and builds a new one, so callbacks from an old player can't
	 * reach the fragment.
	 */
	private void startVideo()
	{
		if (!resumed || !created || !hasSurface || !hasMedia)
			return;
		
		if (started)
			return;
		
		started = true;
		
		Log.debug("startVideo()");	
		
		releaseMediaPlayer();
		resetVideoState();

		mediaPlayer = new MediaPlayer();
        mediaPlayer.setDisplay(this.holder);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
		{
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra)
			{
				// Buffering start and end toggle the wait indicator through updateControls;
				// returning false leaves the info for default handling.
				boolean consumed = false;
				switch (what)
				{
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					buffering = true;
					updateControls();
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					buffering = false;
					updateControls();
					break;
				case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
					onNotSeekable();
					break;
				}
				return consumed;
			} 
		});

        // State 13 forces the controls to stay visible and lets the screen turn off.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
			@Override
			public void onCompletion(MediaPlayer arg0)
			{
				setState(13);
				updatePosition();
				updateControls();
				surfaceView.setKeepScreenOn(false);
			}
        });
        
        // Ignores callbacks from a player that is no longer current. In state 5 the completed seek
        // is the resume seek, so preroll ends and playback begins. During a user seek, a queued
        // target is issued next and seekCompleted stays false so the chain goes on; otherwise the
        // seek ends, the state from before the seek comes back and the service is told.
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
        {
			@Override
			public void onSeekComplete(MediaPlayer mp)
			{
				if (mp == mediaPlayer)
				{
					if (state == 5)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run() 
							{
								stopPreroll();
								onPreparedAndSeeked();
							}
						});
					}
					else if (seekCompleted == false)
					{
						if (seekOutstanding != -1)
						{
							final int t = seekOutstanding;
							seekOutstanding = -1;
							handler.post(new Runnable()
							{
								@Override
								public void run() 
								{
									if (mediaPlayer != null && !seekCompleted)
										mediaPlayer.seekTo(t);
								}
							});
						}
						else
						{
							seekCompleted = true;
							setState(savedSeekState);
	
							if (foregroundPlayerServices != null)
							{
								try 
								{
									foregroundPlayerServices.seekComplete();
								} 
								catch (RemoteException e) 
								{
								}
							}
							// In the paused state the position timer isn't running, so the new
							// position is pushed once here.
							if (state == 8)
								updatePosition();
						}
					}
				}
			}
        });

        // Handled on the fragment's thread. An error while preparing (state 4) means the format
        // can't be played, so the next resource is tried; any later error is shown. Returning true
        // tells MediaPlayer the error was handled, so the completion listener is not called.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
			@Override
			public boolean onError(MediaPlayer mp, int arg1, int arg2)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						stopPreroll();
						releaseMediaPlayer();
						if (state == 4)
						{
							seekCompleted = true;
							tryNextMediaFormat();
						}
						else
							showError(getContext().getString(R.string.video_playback_failed_error));
					}
				});
				return true;
			}
        });
       
        // Takes the video size at prepare time for the layout; the size-changed listener below
        // only logs.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
        {
			@Override
			public void onPrepared(MediaPlayer arg0)
			{
				setState(5);
				updateVideoSize(mediaPlayer.getVideoWidth(),mediaPlayer.getVideoHeight());
				mIsVideoReadyToBePlayed = true;
                startVideoPlayback();
			}
		});
                
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
        {
			@Override
			public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height)
			{
				if (width != 0 && height != 0)
					Log.debug("onVideoSizeChanged (" + width + "," + height + ")");
			}
       });
                
        // State 4 disables every control and invalidates the position, so the bar reads 0 until
        // prepare completes.
        setState(4);
		currentPosition = 0;
		currentDuration = 0;
		updatePosition();
		
		Uri uri = Uri.parse(mediaResource.getUrl());
		currentUri = uri;
		try 
		{
			mediaPlayer.reset();
			mediaPlayer.setDataSource(getContext(), uri);
		}
		catch (IllegalArgumentException e)
		{
			// Each setDataSource failure is reported through showError with its own code and
			// returns before prepareAsync, leaving the fragment in state 4.
			showError(402, "Illegal argument.", e);
			return;
		}
		catch (SecurityException e)
		{
			showError(715, R.string.permission_denied_error, e);
			return;
		}
		catch (IllegalStateException e)
		{
			showError(501, "Illegal state.", e);
			return;
		}
		catch (IOException e)
		{
			showError(716, e);
			return;
		}
                
        mediaPlayer.prepareAsync();
	}

	/**
	 * Marks the size known but recomputes the layout only when a dimension really changed.
	 */
	private void updateVideoSize(int width, int height)
	{
		mIsVideoSizeKnown = true;
		if (mVideoWidth != width || 
			mVideoHeight != height)
		{
			Log.debug("onVideoSizeChanged (changed).");
			mVideoWidth = width;
			mVideoHeight = height;
			updateSurfaceViewLayout();
		}
	}

	/**
	 * A stream found to be unseekable right after prepare is handed to tryNextMediaFormat, which
	 * in state 5 reports an unsupported format.
	 */
	protected void onNotSeekable()
	{
		if (state == 5)
			tryNextMediaFormat();
	}

	/**
	 * At end of video (13) a seek reloads the track at t and plays from there. While a seek is in
	 * flight, t is queued and shown at once. Otherwise the current state is saved, seekTo is
	 * issued and state 3 is entered until onSeekComplete restores it. With no player or seeking
	 * not allowed the request is dropped.
	 */
	protected void seek(int t)
	{
		if (seekCompleted == false)
		{
			this.seekOutstanding = t;
			currentPosition = t;
			updatePosition();
		}
		else
		{
			if (state == 13)
				resume(trackMetadata, null, t, 7);
			else if (mediaPlayer != null && canSeek)
			{
				savedSeekState = state;
				seekCompleted = false;
				currentPosition = t;
				mediaPlayer.seekTo(t);
				setState(3);
			}
		}
	}

	/**
	 * State to return to when a user seek completes, saved by seek before it enters state 3.
	 */
	int savedSeekState;

	private void requestNextResource()
	{
	}

	/**
	 * Only while preparing (state 4) does a failure advance to the next valid resource and
	 * restart; once the list is exhausted it reports an unsupported format and sets state 9.
	 * Called in any other state, it reports the error and sets state 6.
	 */
	private void tryNextMediaFormat()
	{
		if (state == 4)
		{
			if (this.mediaResource != null)
				Log.debug("Can't play video of type " + this.mediaResource.getMimeType());
			mediaResource = null;
			preferredResource++;
			MediaResource nextResource = getNextResource();
			if (nextResource == null)
			{
				showError(getContext().getString(R.string.format_not_supported_error));
				setState(9);
			}
			else
			{
				this.mediaResource = nextResource;
				Log.debug("Try video of type " + this.mediaResource.getMimeType());
				hasMedia = true;
				started = false;
				startVideo();
			}
		}
		else
		{
			showError(getContext().getString(R.string.format_not_supported_error));
			setState(6);
		}
	}
	
	/**
	 * Scans from preferredResource and stops at the first valid entry, leaving preferredResource
	 * on it; returns null when the list runs out. For resources [audio/mpeg, video/mp4] starting
	 * at 0 it returns video/mp4 with the index at 1, and a later failure moves it to 2 and yields
	 * null. trackMetadata must be non-null.
	 */
	private MediaResource getNextResource()
	{
		MediaResource nextResource = null;

		while (preferredResource < trackMetadata.getResources().size())
		{
			// The field is overwritten with each resource examined, so after a failed scan it
			// holds the last rejected entry; callers assign the returned value themselves.
			mediaResource = trackMetadata.getResources().get(preferredResource);
			if (isValidResource(mediaResource))
			{
				nextResource = mediaResource;
				break;
			}
			preferredResource++;
		}
		
		return nextResource;
	}
	
	/**
	 * When the resource has DLNA flags, the lowest bit of the parsed OP value must be set, or the
	 * resource is rejected. Beyond that the MIME type must start with "video/", and WMV video is
	 * accepted only below API level 14.
	 */
	private boolean isValidResource(MediaResource mediaResource)
	{
		boolean isValid = false;	

		if (mediaResource.getDlnaFlags() != null)
		{
			DlnaProtocolInfo protocolInfo = new DlnaProtocolInfo(null);
			protocolInfo.parseDlnaProperties(mediaResource.getDlnaFlags());
			if ((protocolInfo.getOP() & 1) == 0)
				return isValid;
		}

		final String mimeType = mediaResource.getMimeType();
		isValid = (!mediaResource.isWmvVideo() || Build.VERSION.SDK_INT < 14) &&  
				mimeType.startsWith("video/");
		return isValid;
	}

	/**
	 * The mask hides the frames shown while a WMV video plays briefly during its resume seek.
	 */
	private void startPreroll()
	{
		preRolling  = true;
		videoMask.setVisibility(View.VISIBLE);
	}
	private void stopPreroll()
	{
		if (preRolling)
		{
			preRolling = false;
			videoMask.setVisibility(View.GONE);
			
		}
	}

	/**
	 * Keeps the screen on and asks for focus, then clamps the resume position to the duration.
	 * Positions up to one second start from the beginning: resume at 800 plays from 0, while
	 * resume at 45000 with duration 30000 seeks to 30000. The seek is posted 300 ms later, and its
	 * completion in state 5 calls onPreparedAndSeeked.
	 */
	private void startVideoPlayback()
	{
		mIsVideoReadyToBePlayed = false;
		surfaceView.setKeepScreenOn(true);
		boolean gotFocus = takeAudioFocus();
		if (!gotFocus)
		{
			resumePaused = true;
		}	
		
		canSeek = true;
		int duration = mediaPlayer.getDuration();
        int t = resumePosition;
        if (t > duration)
        	t = duration;
        if (t > 1000)
        {	
        	Log.debug("seeking to resume position." + t);
        	final int seekPosition;
        	resumePosition = -1;
        	// WMV video is started under the mask and seeks one second earlier, so resuming at
        	// 45000 seeks to 44000.
        	if (mediaResource.isWmvVideo())
        	{
        		t -= 1000;
                startPreroll();
	            mediaPlayer.start();
        	}
        	seekPosition = t;
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (mediaPlayer != null)
						mediaPlayer.seekTo(seekPosition);
				}
			}, 300);
        }    
        else
        {
        	resumePosition = -1;
            onPreparedAndSeeked();
        }
	}
	
	/**
	 * Stores the value in the shared static field and redoes the layout only when it changes.
	 */
	public void setScale(int scale)
	{
		if (VideoPlayerFragment.scale != scale)
		{
			VideoPlayerFragment.scale = scale;
			updateSurfaceViewLayout();
		}
	}
	
	/**
	 * The fit choices live in default shared preferences, so a toggle persists across videos and
	 * restarts; NO_SCALE_OPTION is the default.
	 */
	private int getFitXScaleOption()
	{
		SharedPreferences prefs = Utility.getDefaultSharedPreferences(getActivity());
		return prefs.getInt("videoScaleXOption", NO_SCALE_OPTION);
	}
	
	private void setFitXScaleOption(int value)
	{
		SharedPreferences prefs = Utility.getDefaultSharedPreferences(this.getActivity());
		prefs.edit().putInt("videoScaleXOption", value).commit();		
	}
	
	private int getFitYScaleOption()
	{
		SharedPreferences prefs = Utility.getDefaultSharedPreferences(getActivity());
		return prefs.getInt("videoScaleYOption", NO_SCALE_OPTION);
	}
	
	private void setFitYScaleOption(int value)
	{
		SharedPreferences prefs = Utility.getDefaultSharedPreferences(this.getActivity());
		prefs.edit().putInt("videoScaleYOption", value).commit();		
	}
	
	/**
	 * Needs a known video size and defers itself while a layout pass is in progress. Portrait
	 * always fits width. In landscape, videos within 5% of the screen's aspect ratio fit both
	 * ways; wider videos offer a fit-X toggle and narrower ones a fit-Y toggle, read from
	 * preferences. Fitting both ways is finally turned into filling the screen on one axis and
	 * cropping the other.
	 */
	@SuppressLint("DefaultLocale")
	private void updateSurfaceViewLayout()
	{
		if (mVideoWidth == 0 || mVideoHeight == 0) 
			return;	

		if (isInLayout())
		{
			if (!updatePending)
			{
				updatePending = true;
				this.handler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						updatePending = false;				
						updateSurfaceViewLayout();
					}
				});
			}
		}
		else
		{
			int vw = mVideoWidth;
			int vh = mVideoHeight;
			int screenWidth;
			int screenHeight;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
			{
				screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
				screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
			}
			
			if (Log.isDebugLogLevel())
			{
				Log.debug(String.format(Locale.US, "Video size: %d,%d", vw, vh));
			}
	
			int activeScale = VideoPlayerFragment.scale;
			
			scaleOption = NO_SCALE_OPTION;
			float videoAspectRatio = ((float)vw)/vh;
			float windowAspectRatio = ((float)screenWidth)/screenHeight;
			// Ratio of the video's shape to the screen's: above 1 the video is relatively wider
			// than the screen, below 1 relatively taller.
			float videoWindowAspectRatio = videoAspectRatio/windowAspectRatio;
	
			if (!Utility.isLandscape(getContext()))
				activeScale = SCALE_TO_X;
			else if (videoWindowAspectRatio > 1.0f)
			{
				if (videoWindowAspectRatio < 1.05f)
					activeScale = SCALE_TO_XY;
				else
				{
					scaleOption = FIT_X_SCALE_OPTION;
					if (this.getFitXScaleOption() == NO_SCALE_OPTION)
						activeScale = SCALE_TO_X;
					else
						activeScale = SCALE_TO_XY;
				}
			}
			else
			{
				if (videoWindowAspectRatio > 0.95f)
					activeScale = SCALE_TO_XY;
				else
				{
					scaleOption = FIT_Y_SCALE_OPTION;
					if (this.getFitYScaleOption() == NO_SCALE_OPTION)
						activeScale = SCALE_TO_Y;
					else
						activeScale = SCALE_TO_XY;
				}
			}
			
			// To fill the screen, a relatively wider video matches the screen's height and
			// overflows its width, and a taller one matches the width. On a 1280x720 screen a
			// 640x480 video has ratio 0.75, so fitting both ways turns into SCALE_TO_X.
			if (activeScale == SCALE_TO_XY)
			{
				if (videoWindowAspectRatio > 1.0)
					activeScale = SCALE_TO_Y;
				else
					activeScale = SCALE_TO_X;
			}
			
			switch (activeScale)
			{
			case SCALE_TO_X:
				// Width fills the screen; the height follows the video's shape. For a 1920x1080
				// video on a 720x1280 portrait screen the height is 405, leaving 875 extra: 291
				// above and 584 below, placing the picture in the upper third. Negative extra is
				// split evenly, cropping top and bottom.
				lp.width = screenWidth;
				lp.height = (int) ((((float)vh)/vw) * screenWidth);
				{
					int extra = screenHeight - lp.height;
					int topMargin;
					int bottomMargin;
					if (extra < 0)
					{
						topMargin = extra/2;
						bottomMargin = extra - topMargin;
					}
					else
					{
						topMargin = extra/3;
						bottomMargin = extra - topMargin;
					}
					lp.topMargin = topMargin;
					lp.bottomMargin = bottomMargin;
					lp.leftMargin = 0;
					lp.rightMargin = 0;
				}
				break;
			case SCALE_TO_Y:
				// Height fills the screen and the leftover width is split evenly. A 640x480 video
				// on 1280x720 is 960 wide with 160 on each side; a wider video gives negative
				// margins, cropping the sides.
				lp.height = screenHeight;
				lp.width = (int) ((((float)vw)/vh) * screenHeight);
				{
					int extra = screenWidth - lp.width;
					int leftMargin = extra/2;
					int rightMargin = extra - leftMargin;
					lp.leftMargin = leftMargin;
					lp.rightMargin = rightMargin;
				}
				lp.topMargin = 0;
				lp.bottomMargin = 0;
				break;
			case SCALE_TO_XY:
				lp.height = screenHeight;
				lp.width = (int) ((((float)vw)/vh) * screenHeight);
				{
					int extra = screenWidth - lp.width;
					int leftMargin = extra/2;
					int rightMargin = extra - leftMargin;
					lp.leftMargin = leftMargin;
					lp.rightMargin = rightMargin;
				}
				lp.topMargin = 0;
				lp.bottomMargin = 0;
				break;
			}
			if (Log.isDebugLogLevel())
			{
				Log.debug(String.format(Locale.US, "Window size: %d,%d (%d,%d,%d,%d)", lp.width, lp.height, lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin));
			}
	
			this.surfaceView.setLayoutParams(lp);
			updateZoomButton();
		}
	}

	/**
	 * Flips the stored preference for whichever fit toggle the current layout offers and lays out
	 * again; with no toggle on offer it does nothing.
	 */
	protected void toggleZoom()
	{
		switch (scaleOption)
		{
		case FIT_X_SCALE_OPTION:
			this.setFitXScaleOption((getFitXScaleOption() == NO_SCALE_OPTION) ? 1 : NO_SCALE_OPTION);
			updateSurfaceViewLayout();
			break;
		case FIT_Y_SCALE_OPTION:
			this.setFitYScaleOption((getFitYScaleOption() == NO_SCALE_OPTION) ? 1 : NO_SCALE_OPTION);
			updateSurfaceViewLayout();
			break;
		default:
		}
	}

	/**
	 * The button shows only when a fit toggle applies, and its icon tells which fit is active for
	 * that axis.
	 */
	private void updateZoomButton()
	{
		switch (scaleOption)
		{
		case NO_SCALE_OPTION:
			zoomButton.setEnabled(false);
			zoomButton.setVisibility(View.INVISIBLE);
			break;
		case FIT_X_SCALE_OPTION:
			zoomButton.setEnabled(true);
			zoomButton.setVisibility(View.VISIBLE);
			zoomButton.setImageResource( (this.getFitXScaleOption() == NO_SCALE_OPTION) ? R.drawable.ic_fit_x : R.drawable.ic_fit_xy);
			break;
		case FIT_Y_SCALE_OPTION:
			zoomButton.setEnabled(true);
			zoomButton.setVisibility(View.VISIBLE);
			zoomButton.setImageResource( (this.getFitYScaleOption() == NO_SCALE_OPTION) ? R.drawable.ic_fit_y : R.drawable.ic_fit_xy);
			break;
		}			
	}

	/**
	 * Clearing resumed stops startVideo from running without a view, and the player is released
	 * along with the view.
	 */
	@Override
	public void onDestroyView()
	{
		resumed = false;
		stopControlTimer();
		doCleanUp();
		super.onDestroyView();
	}

	/**
	 * Listeners are removed before release so no late callback reaches the fragment; nulling the
	 * field makes later calls here a no-op.
	 */
	private void releaseMediaPlayer()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.setOnInfoListener(null);
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.setOnErrorListener(null);
			mediaPlayer.setOnPreparedListener(null);
			mediaPlayer.setOnSeekCompleteListener(null);
			mediaPlayer.setOnVideoSizeChangedListener(null);
			mediaPlayer.release();
			mediaPlayer = null;			
		}
	}
	
	private void doCleanUp()
	{
		started = false;
		releaseMediaPlayer();
		resetVideoState();
		stopPositionTimer();
	}
	  
	/**
	 * Zeroing the size makes updateSurfaceViewLayout a no-op until the next prepare reports a
	 * size. Seek tracking is reset so no queued seek carries over to a new player.
	 */
	private void resetVideoState()
	{
		buffering = false;
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
		seekOutstanding = -1;
		seekCompleted = true;
	}

    /**
     * Restores the saved resume position and duration so the seek bar shows where playback was
     * before the player is back. The surface holder callback is registered here, and the bars
     * start shown with the hide timer running.
     */
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	super.onCreateView(inflater, container, savedInstanceState);
		
    	resetPlayState();
 
    	dataModelFragment = DataModelFragment.getInstance(this.getContext(), getFragmentManager());
		
    	if (savedInstanceState != null)
    	{
    		resumePosition = savedInstanceState.getInt("resumePosition");
    		resumeDuration = savedInstanceState.getInt("resumeDuration");
    	}

    	firstPlayerUpdate = true;

    	slideInBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
    	slideOutBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
    	slideInTop = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
    	slideOutTop = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
    	
    	View view = inflater.inflate(R.layout.video_player_fragment, container, false);   

		this.zoomButton = (ImageButton) view.findViewById(R.id.zoomButton);
		this.zoomButton.setEnabled(false);
		this.zoomButton.setVisibility(View.INVISIBLE);
    	
    	surfaceView = (SurfaceView) view.findViewById(R.id.videoSurface);
    	this.videoMask = view.findViewById(R.id.videoMask);
    	this.waitIndicator  = (ProgressBar) view.findViewById(R.id.wait_indicator);

    	holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		controlsShown = false;
		playerControlBar = view.findViewById(R.id.playerControlBar);
		topPlayerControlBar = view.findViewById(R.id.topPlayerControlBar);
		trackSeekBar = (SeekBar) view.findViewById(R.id.trackSeekBar);
		positionTextView = (TextView) view.findViewById(R.id.positionTextView);
		durationTextView = (TextView) view.findViewById(R.id.durationTextView);
		
		playButton = (ImageButton) view.findViewById(R.id.playButton);
		nextButton = (ImageButton) view.findViewById(R.id.nextButton);
		previousButton = (ImageButton) view.findViewById(R.id.previousButton);
		stopButton = (ImageButton) view.findViewById(R.id.stopButton);
		actionButton = (ImageButton) view.findViewById(R.id.backButton);
		outputDeviceSelectSpinner = (DeviceSelectSpinner) view.findViewById(R.id.outputDeviceSpinner);
		remoteControlIndicator  = view.findViewById(R.id.remote_control_indicator);

		if (this.outputDeviceSelectSpinner != null)
		{
			this.outputDeviceSelectSpinner.setDeviceClass("urn:schemas-upnp-org:service:AVTransport:1");
			this.outputDeviceSelectSpinner.setDataModel(this.dataModelFragment);
			this.outputDeviceSelectSpinner.setOnDeviceSelectedListener(new DeviceSelectSpinner.OnDeviceSelectedListener()
				{
					@Override
					public void onDeviceSelected(ClientDeviceInfo deviceInfo, boolean initialValue) 
					{
						if (dataModelFragment != null)
							dataModelFragment.setOutputDevice(deviceInfo, initialValue);
					}
				});
		}
		
		if (this.resumeDuration != 0)
		{
			trackSeekBar.setMax(resumeDuration);
			trackSeekBar.setProgress(resumePosition);
		}
		
		playerControlBar.setOnTouchListener(playerControlBarTouchListener);
		topPlayerControlBar.setOnTouchListener(playerControlBarTouchListener);
		
		zoomButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				toggleZoom();
			}
		});
		
		// Toggles by the can* flags. Unlike play, it starts without checking the focus result;
		// setState(7) asks for focus afterwards.
		playButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) 
				{
					startControlTimer();
					if (canPause && mediaPlayer != null)
					{
						mediaPlayer.pause();
						setState(8);
					}
					else if (canPlay && mediaPlayer != null)
					{
						mediaPlayer.start();
						setState(7);
					}
				}
			});
		
		// Stops the player and releases the service link before finishing the activity.
		stopButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				startControlTimer();
				if (mediaPlayer != null)
					mediaPlayer.stop();
				releaseForegroundPlayerServices();
				activity.finish();
			}
		});
		
		// Seeks 60 seconds ahead of the player's position; the previous button goes 60 seconds
		// back, clamped at 0.
		nextButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) 
				{
					startControlTimer();
					if (VideoPlayerFragment.this.canSeek)
						seek(mediaPlayer.getCurrentPosition() + 60000);
				}
			});

		previousButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					startControlTimer();
					if (VideoPlayerFragment.this.canSeek)
					{
						int t = mediaPlayer.getCurrentPosition() - 60000;
						if (t < 0)
							t = 0;
						seek(t);
					}
				}
			});
		
		trackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			// Dropping the thumb unlocks the hide timer, restarts it and seeks to the thumb's
			// position.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				unlockControlTimer();
				startControlTimer();
				trackingSeekBar = false;
				int t = seekBar.getProgress();
				if (canSeek)
					seek(t);
			}
			// Locking the hide timer keeps the bars up while the user drags.
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				trackingSeekBar = true;
				cancelTrackSeek = false;
				lockControlTimer();
			}
			
			// While dragging, the position label shows the thumb's time in whole seconds, so
			// progress 61750 shows as 61 seconds.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser)
				{
					String timeString = Utility.secondsToDisplayDuration(progress/1000);
					if (durationTextView != null)
					{
						positionTextView.setText(timeString);
					}
				}
			}
		});
		actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if  (activity != null)
				{
					releaseForegroundPlayerServices();
					activity.finish();
				}
			}
		});
		updateControls();
		updatePosition();
		
		view.setOnTouchListener(viewTouchListener);
		this.showControls();
		startControlTimer();
		
		return view;
    }
    	
    	/**
    	 * Acts only on a real change. State 13 forces the bars visible, and any other state lifts
    	 * the force. Each case sets the can* flags and starts or stops the position timer, focus
    	 * and locks; the controls are then redrawn and the state is sent to the service.
    	 */
    	private void setState(int newState)
    	{
    		if (state != newState)
    		{
    			state = newState;

    			forceControlDisplay(newState == 13);

    			switch (newState)
    			{
    			// Playing is the only state that starts the position timer and acquires focus and
    			// locks.
    			case 7: // playing
    				{
						startPositionTimer();
						takeAudioFocus();
						acquireLocks();
	   					canSeek = true;
	   					canPause = true;
	   					canPlay = false;
	   					canStop = true;
    				}
    				break;
    			case 8: // paused
					stopPositionTimer();
					releaseLocks();
   					canSeek = true;
   					canPause = false;
   					canPlay = true;
   					canStop = true;
    				break;
    			case 13: // end of video
    				stopPositionTimer();
    				abandonAudioFocus();
    				releaseLocks();
   					canSeek = true;
   					canPlay = true;
   					canPause = false;
   					canStop = true;
    				break;
    			// States 10 and 9 differ only in whether seeking stays allowed.
    			case 10:
    				abandonAudioFocus();
    				releaseLocks();
    				stopPositionTimer();
					canPause = false;
					canPlay = false;
					canSeek = true;
					canStop = true;
        			break;
    			case 9:
    				abandonAudioFocus();
    				releaseLocks();
    				stopPositionTimer();
					canPause = false;
					canPlay = false;
					canSeek = false;
					canStop = true;
    				break;
    			case 2:
    			case 6:
    				abandonAudioFocus();
    				releaseLocks();
    				stopPositionTimer();
    				isPositionValid = false;
					canSeek = false;
					canPlay = false;
					canPause = false;
					canStop = true;
    				break;
    			// Seeking leaves the timer, focus and locks as they were, so they carry over when
    			// onSeekComplete restores the saved state.
    			case 3: // seeking
					canSeek = true;
					canPlay = false;
					canPause = false;
					canStop = false;
    				break;
    			case 4: // data source set, preparing
    				{
    					isPositionValid = false;
    					canSeek = false;
    					canPlay = false;
    					canPause = false;
    					canStop = false;
    				}
    				break;
    			// The position becomes readable although no control is enabled yet;
    			// onPreparedAndSeeked moves on to play, pause or end.
    			case 5: // prepared
    				{
    					isPositionValid = true;
    					canSeek = false;
    					canPlay = false;
    					canPause = false;
    					canStop = false;
    				}
    				break;
    			// Covers -1 and any state number not listed above.
    			default:
    				abandonAudioFocus();
    				releaseLocks();
    				stopPositionTimer();
    				isPositionValid = false;
					canSeek = false;
					canPlay = false;
					canPause = false;
					canStop = false;
    			}
    			updateControls();    			

    			if (foregroundPlayerServices != null)
    			{
    				try
    				{
						foregroundPlayerServices.setForegroundState(newState);
					} 
    				catch (RemoteException e) 
					{
					}
    			}
    		}
    	}
    	
		
    	private boolean canStop;
	
	/**
	 * At end of video it reloads the track from 0 and plays; otherwise it starts only if audio
	 * focus is granted, and clears the transient-loss mark.
	 */
	public void play()
	{
		if (canPlay && mediaPlayer != null)
		{
			if (state == 13)
				resume(trackMetadata, null, 0, 7);
			else
			{
				transientLoss = false ;
				if (takeAudioFocus())
				{
					mediaPlayer.start();
					setState(7);
				}
			}
		}
	}

	/**
	 * Focus is kept after a transient loss so the later AUDIOFOCUS_GAIN arrives and resumes
	 * playback; a user pause gives focus up.
	 */
	public void pause()
	{
		if (canPause && mediaPlayer != null)
		{
			mediaPlayer.pause();
			setState(8);
			if (!transientLoss)
				abandonAudioFocus();
		}
	}

	/**
	 * Drops any earlier registration of the listener before asking again. A result of 0
	 * (AUDIOFOCUS_REQUEST_FAILED) means refused; anything else counts as granted.
	 */
	private boolean takeAudioFocus()
	{
		if (!hasFocus)
		{
			audioManager.abandonAudioFocus(audioFocusListener);
			int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			hasFocus = result != 0;
			if (!hasFocus)
			{
				Log.debug("Failed to get audio focus.");
			}
		}
		return hasFocus;
	}

	private void abandonAudioFocus()
	{
		if (hasFocus)
		{
			audioManager.abandonAudioFocus(audioFocusListener);
			hasFocus = false;
		}
	}

	/**
	 * Runs only with a seek bar and a service link. During a seek, or while a seek is in flight,
	 * the previous value is kept so the bar holds the target. Otherwise the position is rounded
	 * down and the duration up to whole seconds. A queued seek target overrides both.
	 */
	private void updatePosition()
	{
		long position = currentPosition;
		int duration = currentDuration;
		if (trackSeekBar != null && foregroundPlayerServices != null)
		{
			if (state != 3 && seekCompleted == true) // don't update position if we're seeking
			{
				if (mediaPlayer != null && isPositionValid)
				{
					int tms = mediaPlayer.getCurrentPosition();
					position = (tms/1000)*1000; // round down to whole seconds
					// For example 61750 ms becomes 61000 and a duration of 125300 ms becomes
					// 126000; at end of video the position is set to the duration so the bar reads
					// full.
					duration = ((mediaPlayer.getDuration()+999)/1000)*1000; // round up to next second

					if (state == 13)
						position = duration;
				}
				else
				{
					position = 0;
					duration = 0;
				}
			}

			if (seekOutstanding > 0)
				position = seekOutstanding;

			currentPosition = position;
			currentDuration = duration;
			if  (trackSeekBar != null)
				updateProgress(position, duration);
			try
			{
				if (foregroundPlayerServices != null)
					foregroundPlayerServices.updatePosition(position, duration);
			}
			catch (RemoteException e)
			{
			}
			
			if (dataModelFragment != null)
				dataModelFragment.setForegroundPosition(position, duration);
		}
	}

	/**
	 * The flag stops a second post, which would run two copies of the self-reposting timer and
	 * double the rate.
	 */
	private void startPositionTimer()
	{
		if (!positionTimerStarted)
		{
			positionTimerStarted = true;
			handler.postDelayed(positionTimer, POSITION_UPDATE_RATE);
		}
	}
	
	private void stopPositionTimer()
	{
		positionTimerStarted = false;
		handler.removeCallbacks(positionTimer);
	}

	private void lockControlTimer() 
	{
		controlTimerLocked = true;
		stopControlTimer();
	}

	private void unlockControlTimer()
	{
		controlTimerLocked = false;
		startControlTimer();
	}
	
	/**
	 * Removing the pending run first makes every call restart the full 8 seconds rather than add a
	 * second timer.
	 */
	private void startControlTimer()
	{
		stopControlTimer();
		handler.postDelayed(controlTimerHandler, 8000);
	}
	
	private void stopControlTimer()
	{
		handler.removeCallbacks(controlTimerHandler);
	}
	
	/**
	 * Forcing shows the bars; lifting the force while they are shown restarts the hide timer so
	 * they don't stay up for good.
	 */
	private void forceControlDisplay(boolean forceControls)
	{
		if (this.forceControls != forceControls)
		{
			this.forceControls = forceControls;
			if (forceControls) 
				showControls();
			else if (controlsShown)
				startControlTimer();
		}
	}
	
	/**
	 * The slide-in animation and enabling run only when the bars were hidden; every call restarts
	 * the hide timer.
	 */
	private void showControls()
	{
		if (playerControlBar != null)
		{
			if (!controlsShown)
			{
				controlsShown = true;
				playerControlBar.setVisibility(View.VISIBLE);
				playerControlBar.startAnimation(slideInBottom);

				topPlayerControlBar.setVisibility(View.VISIBLE);
				topPlayerControlBar.startAnimation(slideInTop);
			
				updateControls();
				enableControls(true);
			
				this.requestTVFocus(playButton);
			}
			startControlTimer();
		}
	}
	
	/**
	 * The views stay visible while the slide-out animation runs; disabling the controls stops
	 * hidden buttons from taking clicks or focus.
	 */
	private void hideControls(boolean immediate)
	{
		if (!forceControls)
		{
			if (controlsShown && !controlTimerLocked)
			{
				controlsShown  = false;
				if (playerControlBar != null)
				{
					playerControlBar.setVisibility(View.VISIBLE);
					topPlayerControlBar.setVisibility(View.VISIBLE);

					playerControlBar.startAnimation(slideOutBottom);
					topPlayerControlBar.startAnimation(slideOutTop);
					enableControls(false);
				}
				
			}
			stopControlTimer();
		}
	}
	
	/**
	 * The seek bar is never made focusable, so D-pad focus moves between buttons only; keypad
	 * seeking goes through the rewind and fast-forward keys.
	 */
	private void enableControls(boolean enable)
	{
		enableControl(actionButton, enable);
		enableControl(outputDeviceSelectSpinner, enable);
		enableControl(zoomButton, enable);

		enableControl(stopButton, enable);
		enableControl(playButton, enable);
		trackSeekBar.setEnabled(enable);
		trackSeekBar.setFocusable(false);

		enableControl(previousButton, enable);
		enableControl(nextButton, enable);
	}

	private void enableControl(View view, boolean enable)
	{
		if (view != null)
		{
			view.setEnabled(enable);
			view.setFocusable(enable);
		}
	}
	
	/**
	 * The focus request is posted so it runs after the bars have been shown.
	 */
	private void toggleControlView()
	{
		if  (playerControlBar  != null)
		{
			if (!controlsShown)
			{
				showControls();
				handler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						if (playButton != null)
							requestTVFocus(playButton);
					}
				});

			}
			else
				hideControls(true);
		}
	}

	/**
	 * Once the service side is ready, the service link is fetched once and the video listener
	 * registered; when it is no longer ready the link is released.
	 */
	@Override
	public void onPlayerStateChanged(boolean isCastReady) 
	{
		this.playerStateReady = isCastReady;
		if (playerStateReady)
		{
			if (foregroundPlayerServices == null)
			{
				foregroundPlayerServices = this.dataModelFragment.getForegroundPlayerServices();
				try
				{
					hasDatasourceListener = true;
					foregroundPlayerServices.setVideoDatasourceListener(datasourceListener);
				} 
				catch (RemoteException e)
				{
				}
			}
		}
		else
			releaseForegroundPlayerServices();
	}

	/**
	 * The listener is unregistered before release so the service stops calling into this fragment.
	 */
	private void releaseForegroundPlayerServices()
	{
		if (foregroundPlayerServices != null)
		{
			try
			{
				hasDatasourceListener = false;
				foregroundPlayerServices.setVideoDatasourceListener(null);
				foregroundPlayerServices.release();
			}
			catch (RemoteException e)
			{
			}
			foregroundPlayerServices = null;
		}
	}
	
	protected void stop() 
	{
		if (this.dataModelFragment != null)
		{
			this.dataModelFragment.stop();
			releaseForegroundPlayerServices();
			this.getActivity().finish();
		}
	}

	/**
	 * The player is released in every case, but the activity is finished only for service-driven
	 * playback.
	 */
	private void onBackgroundStop()
	{
		if (this.getActivity() != null)
		{
			releaseForegroundPlayerServices();
			this.releaseMediaPlayer();
			if (isUpnpOperation)
				this.getActivity().finish();
		}
	}

	/**
	 * The values are always stored, but the controls are skipped while the user is dragging or
	 * keypad seeking.
	 */
	@Override
	public void updateProgress(long currentPositionMs, long lengthMs)
	{
		this.currentLengthMs = lengthMs;
		this.currentPositionMs = currentPositionMs;
		if (this.trackingSeekBar == false)
		{
			updateProgressControls(currentPositionMs, lengthMs);
		}
	}
	
	/**
	 * A length of 0 or less, or a negative position, shows "-:--", which is what onResume's call
	 * with -1 and -1 produces. The duration label is set only when its text changes.
	 */
	private void updateProgressControls(long currentPositionMs, long lengthMs)
	{
		if (this.positionTextView != null)
		{
			String duration = (lengthMs <= 0) ? "-:--" : Utility.secondsToDisplayDuration(lengthMs/1000);
			String position = (lengthMs <= 0 || currentPositionMs < 0) ? "-:--" : Utility.secondsToDisplayDuration(currentPositionMs/1000);
			this.positionTextView.setText(position);
			if (!duration.equals(this.durationTextView.getText()))
			{
				this.durationTextView.setText(duration);
			}
		}
		if (this.trackSeekBar != null)
		{
			if (trackSeekBar.getMax() != lengthMs)
				trackSeekBar.setMax((int) lengthMs);
			if (trackSeekBar.getProgress() != currentPositionMs)
				trackSeekBar.setProgress((int) currentPositionMs);
		}
	}

	private void resetPlayState()
	{
		canPause = false;
		canPlay = false;
		canSeek = false;
		playbackMode = -1;
	}

	/**
	 * The play button shows pause when pausing is allowed and play otherwise, disabled when
	 * neither applies. The wait indicator shows while seeking, preparing or prepared, and during
	 * buffering. A playback mode of 3 shows the remote-control indicator and hides the device
	 * spinner; on devices matched by the Utility check both are hidden.
	 */
	private void updateControls()
	{
		if (playButton != null)
		{
			if  (this.canPause)
			{
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setEnabled(true);
			}
			else if  (this.canPlay)
			{
				playButton.setImageResource(R.drawable.ic_play);
				playButton.setEnabled(true);
			}
			else
			{
				playButton.setImageResource(R.drawable.ic_play);
				playButton.setEnabled(false);
			}
					
			nextButton.setEnabled(canSeek);
			previousButton.setEnabled(canSeek);
	
			trackSeekBar.setEnabled(canSeek);

			if (canSeek)
			{
				if (!trackingSeekBar && mediaPlayer != null)
				{
					trackSeekBar.setMax(mediaPlayer.getDuration());
					trackSeekBar.setProgress(mediaPlayer.getCurrentPosition());
				}
			}
			stopButton.setEnabled(canStop);
		}
		if (this.waitIndicator != null)
		{
			int visibility;
			switch (this.state)
			{
			case 3:
			case 4:
			case 5:
				visibility = View.VISIBLE;
				break;
			default:
				visibility = View.INVISIBLE;
				break;
			}
			if (buffering)
				visibility = View.VISIBLE;
			if (this.waitIndicator.getVisibility() != visibility)
				this.waitIndicator.setVisibility(visibility);
		}
		if (this.remoteControlIndicator != null && playerState != null)
		{
			if (playerState.getPlaybackMode() == 3)
			{
				updateVisibility(remoteControlIndicator, View.VISIBLE);
				updateVisibility(outputDeviceSelectSpinner, View.GONE);
			}
			else if (Utility.isOuyaDevice(getActivity()))
			{
				updateVisibility(remoteControlIndicator, View.GONE);
				updateVisibility(outputDeviceSelectSpinner, View.GONE);
			}
			else
			{
				updateVisibility(remoteControlIndicator, View.GONE);
				updateVisibility(outputDeviceSelectSpinner, View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Skips setVisibility when the view is already in that state.
	 */
	private static void updateVisibility(View v, int visibility)
	{
		if (v.getVisibility() != visibility)
			v.setVisibility(visibility);
	}

	@Override
	public boolean showPlayerError(String errorMessage) 
	{
		return false;
	}
	
	public void showError(String errorMessage)
	{
		showError(501, errorMessage);
	}

	/**
	 * Service-driven operations get a toast plus an error report to the data model. Otherwise a
	 * dialog is shown only while no error dialog is flagged, so a burst of failures opens one
	 * dialog.
	 */
	public void showError(int upnpErrorCode, String errorMessage)
	{
		if (isUpnpOperation)
		{
			Toast toast = Toast.makeText(getContext(), errorMessage,  Toast.LENGTH_LONG);
			toast.show();
			this.dataModelFragment.onForegroundUpnpError(upnpErrorCode, errorMessage);
		}
		else if (!this.inErrorDialog)
		{
			this.inErrorDialog = true;
			AlertDialogFragment dlg = AlertDialogFragment.newInstance(errorMessage);
			dlg.show(getFragmentManager(), "videoAlertDialog");
		}
	}
	
	/**
	 * Appends the exception's message after a space, giving text such as "Illegal state. "
	 * followed by that message.
	 */
	public void showError(int upnpErrorCode, String errorMessage, Exception e)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(errorMessage);
		if (e != null)
		{
			sb.append(" ");
			sb.append(Utility.getExceptionMessage(e));
		}
		showError(upnpErrorCode, sb.toString());
	}

	public void showError(int upnpErrorCode, Exception e)
	{
		showError(upnpErrorCode, Utility.getExceptionMessage(e));
	}
	
	public void showError(int upnpErrorCode, int ridErrorMessage, Exception e)
	{
		showError(upnpErrorCode, this.getContext().getString(ridErrorMessage), e);
	}

	/**
	 * A static nested class with its text in an arguments Bundle, so the framework can rebuild the
	 * dialog after a configuration change.
	 */
	public static class AlertDialogFragment extends DialogFragment
	{
		public static AlertDialogFragment newInstance(String errorMessage)
		{
			AlertDialogFragment	frag  = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("title", R.string.app_name);
			args.putString("message", errorMessage);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			int icon =  R.drawable.ic_dialog_alert_holo_light;
			// Below API level 11 the platform's own alert icon is used.
			if (Build.VERSION.SDK_INT < 11)
				icon = android.R.drawable.ic_dialog_alert;
			int title = getArguments().getInt("title");
			String message = getArguments().getString("message");

			return new AlertDialog.Builder(getActivity())
					.setIcon(icon)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener()
						{
							// Confirming the dialog closes the whole player activity.
							@Override
							public void	onClick(DialogInterface	dialog,	int whichButton)
							{
								Activity activity = getActivity();
								activity.finish();
							}
						}
					).create();
		}
	}

	public void onErrorDialogClosed()
	{
		inErrorDialog = true;
		activity.finish();
	}

	@Override
	public void onVolumeChanged(int type, boolean muted, int volume, int maxVolume) 
	{
	}

	/**
	 * A new surface size can change the available space, so the fit is recomputed.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		Log.debug("surfaceChanged(" + width + "," + height + ")");
		updateSurfaceViewLayout();
	}

	/**
	 * If everything else is ready, the surface arriving is what starts playback.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
        hasSurface = true;
     	startVideo();
	}

	/**
	 * Only the flag is cleared; the player is not released here.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		hasSurface = false;
	}
	
	/**
	 * A Wi-Fi lock is taken only for http and https URIs. Both locks are created only when null,
	 * so repeated calls while playing keep one of each. The screen lock keeps the screen bright
	 * while playing.
	 */
	private void acquireLocks()
	{
		if (this.currentUri != null)
		{
			final String scheme = this.currentUri.getScheme();
			if (scheme != null && scheme.startsWith("http") && this.wifiLock == null)
			{
		        WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
				this.wifiLock  = wifiManager.createWifiLock("VideoPlayerFragment");	//$NON-NLS-1$
				this.wifiLock.setReferenceCounted(true);
				wifiLock.acquire();
			}
		}
		
	    final PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
	    if (this.screenLock == null)
	    {
	    	screenLock = powerManager.newWakeLock(
	    		PowerManager.SCREEN_BRIGHT_WAKE_LOCK|
	    		PowerManager.ON_AFTER_RELEASE,
	    		"2player");
	    	screenLock.setReferenceCounted(true);
	    	screenLock.acquire();
		}
	}
	
	/**
	 * Releasing and nulling each lock lets the next acquireLocks create a fresh one.
	 */
	private void releaseLocks()
	{
		if (wifiLock != null)
		{
			this.wifiLock.release();
			this.wifiLock = null;
		}
		
		if (this.screenLock != null)
		{
			screenLock.release();
			screenLock = null;
		}
		
	}

	/**
	 * Tracks the album art URL per playlist position: when the position changes the remembered URL
	 * is reset, so the same URL at a new position counts as new.
	 */
	@Override
	public void onMetadataChanged(PlayerMetadata playerMetadata)
	{
		final String uri = playerMetadata.getAlbumArtURL();
		if (uri != null)
		{
			if (this.playerState != null)
			{
				if (this.playerState.getPlaylistPosition() != lastUpdatePosition)
				{
					lastUpdatePosition = this.playerState.getPlaylistPosition();
					lastUpdateUri = "";
				}
			}
			
			if (!Utility.compareStrings(lastUpdateUri, uri))
			{
				lastUpdateUri  = uri;
			}
		}
	}

	@Override
	public void updatePlayerState(PlayerState playerState)
	{
		this.playerState = playerState;
	}
	
	@Override
	public void onOutputDeviceChanged(String deviceID)
	{
	}

	/**
	 * Acts only in state 5, so a stale call after the state has moved on is ignored. The service
	 * is told prepare finished. For a paused resume the player is started then paused so the first
	 * frame is drawn. Without audio focus a resume that should play is left paused instead.
	 */
	private void onPreparedAndSeeked()
	{
		if (state == 5)
		{
			Log.debug("onPrepared()");
			if (foregroundPlayerServices != null)
			{
				try 
				{
					foregroundPlayerServices.onPrepared();
				}
				catch (RemoteException e) 
				{
				}
			}

			switch (resumeState)
			{
			case 8:
			 	Log.debug("PAUSED_STATE");
			 	mediaPlayer.start();
			 	mediaPlayer.pause();
			 	setState(8);
			 	break;
			 case 13:
			 	Log.debug("END_OF_VIDEO_STATE");
			 	setState(13);
			 	break;
			 default:
			 	mediaPlayer.start();
			 	if (takeAudioFocus())
			 	{
					Log.debug("PLAYING_STATE");
					setState(7);
			 	}
			 	else
			 	{
					Log.debug("PAUSED_STATE (no audio focus)");
					mediaPlayer.pause();
			 		setState(8);
			 	}
			 	break;
			 }
		}
	}

	@Override
	public void onMediaItemDeleted(MediaItem mediaItem)
	{
	}

	@Override
	public void onServiceBinderDied()
	{
	}
	
	/**
	 * Focus is moved only on devices matched by the Utility check or when not in touch mode, so
	 * touch users don't see a focus highlight.
	 */
	private void requestTVFocus(ImageButton view)
	{
		if (Utility.isGoogleTv(getActivity()) || !view.isInTouchMode())
		{
			view.requestFocus();
		}
	}
	
	/**
	 * The offset grows with the square of hold time, in seconds 15 times t squared: 2 seconds
	 * covers 60 seconds and 4 seconds covers 240. From 100000 ms forward for 2 seconds in a 130000
	 * ms video gives 160000, clamped to 129000. The result stays between 0 and one second before
	 * the end.
	 */
	private int getDpadSeekPosition()
	{
		long currentTime = SystemClock.uptimeMillis();
		long dTime = currentTime - dpadStartTime;
		float dSeconds = 0.001f * dTime;
		dSeconds *= 15.0f * dSeconds;
		if (!dpadSeekDirection)
			dSeconds = -dSeconds;
		
		long position = (long)(1000 * dSeconds + this.dpadSeekStartTimeMs);
		
		if (position >= currentLengthMs - 1000)
			position = currentLengthMs - 1000;
		if (position < 0)
			position = 0;
		return (int) position;
	}

	
	/**
	 * Auto-repeated key downs are ignored while a keypad seek runs, so the start time and position
	 * are taken only at the first press.
	 */
	private void startKeyPadSeek(boolean directionForward)
	{
		if (this.canSeek && this.mediaPlayer  != null && !dpadSeeking)
		{
			dpadSeeking = true;
			this.trackingSeekBar = true;
			dpadStartTime = SystemClock.uptimeMillis();
			this.dpadSeekStartTimeMs = mediaPlayer.getCurrentPosition();
			this.dpadSeekDirection = directionForward;
			handler.postDelayed(this.keypadSeekTimer, DPAD_SEEK_DELAY);
		}
	}
	
	/**
	 * Stops without seeking and puts the bar back on the player's position.
	 */
	private void cancelKeyPadSeek()
	{
		dpadSeeking = false;
		handler.removeCallbacks(keypadSeekTimer);
		this.trackingSeekBar = false;
		if (mediaPlayer != null)
			trackSeekBar.setProgress(mediaPlayer.getCurrentPosition());
	}
	/**
	 * Seeks the player directly rather than through seek, so state, seekCompleted and
	 * savedSeekState stay as they were.
	 */
	private void stopKeyPadSeek()
	{
		dpadSeeking  = false;
		handler.removeCallbacks(keypadSeekTimer);

		trackingSeekBar = false;
		int t = this.getDpadSeekPosition();
		if (this.mediaPlayer  != null && this.canSeek)
			mediaPlayer.seekTo(t);
	}
	
	/**
	 * Releasing rewind or fast forward commits the keypad seek to the target reached.
	 */
	@Override
	public boolean onPlayerKeyUp(int keyCode, KeyEvent event)
	{
		if (activity != null)
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				stopKeyPadSeek();
				return true;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				stopKeyPadSeek();
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * With the bars shown, back, B and info hide them unless forced. With them hidden, back or B
	 * leaves the player and D-pad keys only show the bars. Any other key shows the bars; rewind
	 * and fast forward start a keypad seek, track-change and page keys are consumed, and play,
	 * pause and stop move focus but pass the key on.
	 */
	@Override
	public boolean onPlayerKeyDown(int keyCode, KeyEvent event)
	{
		if (activity != null)
		{
			if (controlsShown)
			{
				if ((keyCode == KeyEvent.KEYCODE_BACK || 
					 keyCode == KeyEvent.KEYCODE_BUTTON_B ||
					 keyCode == KeyEvent.KEYCODE_INFO) && 
					!forceControls)
				{
					this.hideControls(true);
					return true;
				}
			}
			else
			{
				switch (keyCode)
				{
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_BUTTON_B:
					releaseForegroundPlayerServices();
					activity.finish();
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					this.showControls();
					return true;
				}
			}
			
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BACK:
				return false; // propagate back event
			}
			
			this.showControls();

			switch (keyCode)
			{
			case KeyEvent.KEYCODE_MEDIA_STOP:
				this.requestTVFocus(stopButton);
				return false;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_PAGE_UP:
			case KeyEvent.KEYCODE_PAGE_DOWN:
			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_BUTTON_R1:
			case KeyEvent.KEYCODE_CHANNEL_UP:
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
				return true;
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				startKeyPadSeek(false);
				return true;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				startKeyPadSeek(true);
				return true;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				this.requestTVFocus(playButton);
				return false;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * While the data model auto seeks, the bars are shown and locked; afterwards they are unlocked
	 * and hidden again only if the auto seek was what showed them.
	 */
	@Override
	public void autoSeekStateChanged(boolean isAutoSeeking)
	{
		if (isAutoSeeking)
		{
			if (!this.controlsShown)
			{
				showControls();
				controlsShownBySeek = true;
			}
			else
				controlsShownBySeek = false;
			lockControlTimer();
		}
		else
		{
			unlockControlTimer();
			if (controlsShownBySeek)
				hideControls(true);
		}
	}
}
