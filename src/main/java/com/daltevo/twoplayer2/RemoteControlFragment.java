/*
 * Runs a remote-control screen for a player reached through a DataModelFragment. It sends buttons,
 * seek bars, taps and hardware keys to the data model as play, pause, seek, track and volume
 * commands. It redraws its views from the state, progress, metadata, volume and output-device
 * callbacks it receives. It registers for callbacks in onResume and unregisters in onPause, so
 * updates arrive only while it is resumed. The last reported position and length are the base for
 * relative seeks. imageMode, derived from the metadata's UPnP class, turns the track bar from a
 * millisecond position into a playlist index. trackingSeekBar holds off incoming progress while a
 * drag or a keypad seek is running.
 */
package com.daltevo.twoplayer2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.media.MediaItem;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;
import com.daltevo.xcontrols.UrlImageView;

public class RemoteControlFragment extends Fragment implements DataModelFragment.IPlayerObserver, PlayerActivity.PlayerKeyObserver  {

	/**
	 * Set by a cast in onAttach, so attaching to a host that is not a PlayerActivity throws
	 * ClassCastException.
	 */
	PlayerActivity activity;
	String currentDeviceID;
	String currentNodeID;
	/**
	 * Stored on every updatePlayerState and replayed in onCreateView, so a recreated view shows
	 * the last known state at once.
	 */
	PlayerState currentPlayerState;
	PlayerState playerState;
	String outputDeviceID;
	
	private DataModelFragment dataModelFragment;
	private View playerControlBar;
	private SeekBar trackSeekBar;
	private UrlImageView previewView;
	private TextView titleTextView;
	private TextView positionTextView;
	private TextView durationTextView;
	private ImageButton playButton;
	private ImageButton stopButton;
	private ImageButton nextButton;
	private ImageButton previousButton;
	private ImageButton playModeButton;
	private ImageButton playlistButton;
	private ImageButton rewindButton;
	private View rewindSpacer;
	private ImageButton ffButton;
	private View ffSpacer;
	private DeviceSelectSpinner outputDeviceSelectSpinner;
	private ImageButton muteButton;
	private View volumePanel;
	private ImageButton actionButton;
	private SeekBar volumeSeekbar;
	private View waitCursor;
	private Context context;

	private RelativeLayout layoutFrame;
	private View topPlayerControlBar;

	private Animation slideOutTop;
	private Animation slideInTop;

	/**
	 * True while the user drags the track bar or a keypad seek runs; updateProgress ignores
	 * reports then, so the bar is not pulled back under the user.
	 */
	private boolean trackingSeekBar;
	
	/**
	 * Last position reported by updateProgress, in milliseconds; the base for the fast-forward,
	 * rewind, skip-back and keypad seeks.
	 */
	private long currentPositionMs;

	/**
	 * Last reported item length in milliseconds; caps keypad seeks, and a value of 0 or less
	 * blocks them.
	 */
	private long currentLengthMs;

	/**
	 * Milliseconds between keypad-seek preview redraws.
	 */
	private static final int DPAD_SEEK_DELAY = 50;

	/**
	 * True seeks forward, false seeks backward.
	 */
	private boolean dpadSeekDirection;

	/**
	 * Uptime when the seek key went down; the time elapsed since then sets how far the seek has
	 * moved.
	 */
	private long dpadStartTime;

	/**
	 * Position the keypad seek measures its offset from, taken from currentPositionMs when the key
	 * goes down.
	 */
	private int dpadSeekStartTimeMs;

	/**
	 * Guards against key repeat: startKeyPadSeek does nothing while a seek is already running.
	 */
	boolean dpadSeeking;
	/**
	 * It starts at 0, which is not STREAM_MUSIC, so updateVolumeControls changes nothing until the
	 * first onVolumeChanged arrives.
	 */
	int lastStreamVolumeType;

	boolean lastMute;

	int lastVolumeChange;

	int lastMaxVolume;

	boolean videoMode;

	/**
	 * Last UPnP class seen; compared in setUpnpClass so the controls are rebuilt only when the
	 * class changes.
	 */
	String upnpClass;

	int itemType;

	/**
	 * True for image items: the track bar then holds a playlist index and the volume panel is
	 * hidden.
	 */
	boolean imageMode;

	String currentAlbumArtURL = null;
	
	
	private Context getContext() {
		return context;
	}


	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (PlayerActivity)activity;
		context = activity;
		// Fetched once per attach; every command below goes through this instance.
		dataModelFragment = DataModelFragment.getInstance(getContext(), getFragmentManager());	
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void onDestroy() {
		// Clears the spinner's listener and model so that device selections stop reaching this
		// fragment once it is destroyed.
		if (outputDeviceSelectSpinner != null) {
			outputDeviceSelectSpinner.setOnDeviceSelectedListener(null);
			outputDeviceSelectSpinner.setDataModel(null);
		}
		super.onDestroy();
	}
	
	public void onPause() {
		// Stops any running keypad seek without sending a seek, restoring the bar to the last
		// reported position before callbacks stop.
		cancelKeyPadSeek();
		activity.removePlayerKeyObserver(this);
		dataModelFragment.removePlayerObserver(this);
		super.onPause();
	}
	
	public void onResume() {
		super.onResume();
		firstPlayerUpdate = true;
		// Paired with the removals in onPause.
		dataModelFragment.addPlayerObserver(this);
		activity.addPlayerKeyObserver(this);
	}

	public void onDestroyView() {
		super.onDestroyView();
	}
	
	
	private View.OnTouchListener playerControlBarTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return event.getAction() == MotionEvent.ACTION_DOWN;
		}
	};
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; used for volume redraws and
	 * for the keypad-seek ticks.
	 */
	Handler handler = new Handler();
		
	/**
	 * Set when new metadata arrives and cleared when a drag starts, so a drag that spans an item
	 * change does not send its time seek to the new item.
	 */
	protected boolean cancelTrackSeek;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sets playbackMode to -1 so the first udpatePlayControls sets the mode icon, unless the
		// state itself reports -1.
		resetPlayState();
		super.onCreateView(inflater, container, savedInstanceState);
		firstPlayerUpdate = true;
		View view = inflater.inflate(R.layout.remote_control_fragment, container, false);			
		layoutFrame = (RelativeLayout)view.findViewById(R.id.layoutFrame);			
		previewView = (UrlImageView) view.findViewById(R.id.previewView);
		playerControlBar = view.findViewById(R.id.playerControlBar);			
		topPlayerControlBar = view.findViewById(R.id.topPlayerControlBar);
		trackSeekBar = (SeekBar)view.findViewById(R.id.trackSeekBar);			
		positionTextView = (TextView)view.findViewById(R.id.positionTextView);			
		durationTextView = (TextView)view.findViewById(R.id.durationTextView);
		playButton = (ImageButton)view.findViewById(R.id.playButton);
		stopButton = (ImageButton)view.findViewById(R.id.stopButton);
		nextButton = (ImageButton)view.findViewById(R.id.nextButton);
		previousButton = (ImageButton)view.findViewById(R.id.previousButton);			
		playModeButton = (ImageButton)view.findViewById(R.id.playModeButton);
		playlistButton = (ImageButton)view.findViewById(R.id.playlistButton);
		titleTextView = (TextView)view.findViewById(R.id.titleTextView);		
		rewindButton = (ImageButton)view.findViewById(R.id.rewindButton);
		rewindSpacer = view.findViewById(R.id.rewindSpacer);
		ffButton = (ImageButton)view.findViewById(R.id.ffButton);
		ffSpacer = view.findViewById(R.id.ffSpacer);
		
		outputDeviceSelectSpinner = (DeviceSelectSpinner)view.findViewById(R.id.outputDeviceSpinner);
		
	    updatePreviewLayout();
		
		if (outputDeviceSelectSpinner != null) {
			// The standard UPnP AVTransport service type is given to the spinner as its device
			// class.
			outputDeviceSelectSpinner.setDeviceClass("urn:schemas-upnp-org:service:AVTransport:1");
			outputDeviceSelectSpinner.setDataModel(dataModelFragment);
			outputDeviceSelectSpinner.setOnDeviceSelectedListener(new DeviceSelectSpinner.OnDeviceSelectedListener() {
				
				@Override
				public void onDeviceSelected(ClientDeviceInfo deviceInfo, boolean userAction) {
					if (dataModelFragment != null) {
						dataModelFragment.setOutputDevice(deviceInfo, userAction);
					}
				}
			});
			
		}
		muteButton = (ImageButton)view.findViewById(R.id.muteButton);
		volumePanel = view.findViewById(R.id.volumePanel);
		actionButton = (ImageButton)view.findViewById(R.id.backButton);
		volumeSeekbar = (SeekBar)view.findViewById(R.id.volumeSeekBar);
		// A starting maximum; updateVolumeControls replaces it with lastMaxVolume once a
		// music-stream volume report arrives.
		volumeSeekbar.setMax(100);
		
		waitCursor = view.findViewById(R.id.hypnotoad_waitcursor);
		if (waitCursor != null) {
			waitCursor.setVisibility(View.INVISIBLE);
		}
		
		
		ffButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dataModelFragment != null) {
					// Jumps 60 s ahead of the last reported position, e.g. from 30,000 ms to
					// 90,000 ms.
					dataModelFragment.seek(currentPositionMs + 60000);
				}
			}
		});


		rewindButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dataModelFragment != null) {
					// Jumps 60 s back and clamps at zero, e.g. 45,000 ms gives -15,000, which
					// becomes 0.
					int newPosition = (int) (currentPositionMs - 60000);
					if (newPosition < 0) {
						newPosition = 0;
					}
					dataModelFragment.seek(newPosition);
				}
			}
		});
		
		
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dataModelFragment != null) {
					// canPause, from the last state, decides the toggle: while the button shows
					// the pause icon a tap pauses, otherwise it plays.
					if (canPause) {
						dataModelFragment.pause();
					} else {
						dataModelFragment.play();
					}
				}
			}

		});
		stopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dataModelFragment != null) {
					dataModelFragment.stop();
				}
				// Stop also closes the hosting activity, even when there is no data model.
				getActivity().finish();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dataModelFragment != null) {
					dataModelFragment.nextTrack();
				}
			}
		});
		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dataModelFragment != null) {
					// Only in image mode does this go to the previous item; for other media it
					// skips 30 s back in the current item, e.g. 20,000 ms clamps to 0.
					if (imageMode) {
						dataModelFragment.previousTrack();
					} else {
						long newPosition = currentPositionMs - 30000;
						if (newPosition < 0) {
							newPosition = 0;
						}
						dataModelFragment.seek(newPosition);
					}
				}
			}
		});

		playModeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dataModelFragment != null) {
					dataModelFragment.nextPlayMode();
				}
			}
		});
		
		
		volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Uptime before which drag updates are dropped; kept per listener.
			long throttleTimer;

			public void onStopTrackingTouch(SeekBar seekBar) {
				int value = seekBar.getProgress();
				if (dataModelFragment != null) {
					// The released value is always sent, so a value dropped by the throttle during
					// the drag still arrives at the end.
					dataModelFragment.setVolume(value);
				}
				lastVolumeChange = value;
				trackingVolumeSeekBar =false;
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastVolumeChange = seekBar.getProgress();
				trackingVolumeSeekBar = true;
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Click Seekbar to update volume
				if (fromUser) {
					boolean doUpdate = true;
					// During a drag at most one setVolume goes out per 200 ms; e.g. a change at
					// t=1000 is sent and sets the timer to 1200, one at 1100 is dropped, and one
					// at 1250 is sent. Taps outside a drag are sent at once.
					if (trackingVolumeSeekBar) {
						if (throttleTimer > SystemClock.uptimeMillis()) {
							doUpdate = false;
						} else {
							throttleTimer = SystemClock.uptimeMillis() + 200;
						}
					}
					if (doUpdate) {
						if (dataModelFragment != null) {
							dataModelFragment.setVolume(progress);
						}
					}
				}
			}
		});

		trackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				trackingSeekBar = false;
				int position = seekBar.getProgress();
				if (dataModelFragment != null) {
					// In image mode the progress is a playlist index; otherwise it is a position
					// in ms, which is dropped if the metadata changed during the drag.
					if (imageMode){
						dataModelFragment.seekToTrack(position);
					} else if (!cancelTrackSeek) {
						dataModelFragment.seek(position);
					}
				}
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				trackingSeekBar = true;
				cancelTrackSeek = false;
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (imageMode){
						if (positionTextView != null) {
							// Indices are zero-based, so the label adds one.
							positionTextView.setText(String.valueOf(progress +1));
						}
					} else {
						
						// Progress is in ms; the label is formatted from whole seconds while the
						// user drags.
						String positionMsText = Utility.secondsToDisplayDuration(progress /1000 );
						if (durationTextView != null) {
							positionTextView.setText(positionMsText);
						}
					}
				}
			}
		});

		
		muteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMute();
			}
		});
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (activity != null) {
					activity.finish();
				}
			}
		});

		playlistButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (activity != null) {
					Intent intent = new Intent(getActivity(), CurrentPlaylistActivity.class);
					getActivity().startActivity(intent);
				}
			}
		});

		
		if (currentPlayerState != null) {
			updatePlayerState(currentPlayerState);
		}
		
		view.setOnTouchListener(viewTouchListener);
		if (currentPlayerState != null) {
			updatePlayerState(currentPlayerState);
		}
		
		handler.post(new Runnable(){ @Override public void run() {
			requestTVFocus(playButton); } });
		
		updateVolumeControls();
		
		return view;
	}


	/**
	 * Landscape hides the title and lets the preview fill both dimensions; portrait shows the
	 * title and the preview wraps its content height. It runs at creation and on every
	 * configuration change.
	 */
	private void updatePreviewLayout() {
		if (titleTextView != null && previewView != null) {
			if (Utility.isLandscape(getActivity())) {
				titleTextView.setVisibility(View.GONE);
				previewView.setScaleType(ImageView.ScaleType.CENTER);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				previewView.setLayoutParams(lp);
			} else {
				titleTextView.setVisibility(View.VISIBLE);
				previewView.setScaleType(ImageView.ScaleType.CENTER);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				previewView.setLayoutParams(lp);
			}
		}
	}


	protected void toggleMute() {
		if (dataModelFragment != null) {
			dataModelFragment.toggleMute();
		}
	}


	// Taps on the left or right sixth of the preview area skip to the previous or next track.
	View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				float x = event.getX();
				float y = event.getY();
				
				if (topPlayerControlBar != null && playerControlBar != null) {
					// Only touches between the bottom of the top bar and the top of the bottom bar
					// count.
					if (y >= topPlayerControlBar.getHeight() && y < layoutFrame.getHeight() - playerControlBar.getHeight()) {
						// Integer math splits the width into sixths; with a width of 600, x=50
						// gives 0 (previous), x=520 gives 5 (next), and x=300 gives 3, which
						// returns false so other handlers see the touch.
						int fractionX = 6 * (int)x / layoutFrame.getWidth();
						if (fractionX == 0) {
							dataModelFragment.previousTrack();
							return true;
						} else if (fractionX >= 5){
							dataModelFragment.nextTrack();
							return true;
						}
					}
				}
			}
			
			return false;
		}
	};


	@Override
	public void onPlayerStateChanged(boolean paused) {
	}


	boolean firstPlayerUpdate;
	String previousMediaUrl;
	boolean trackingVolumeSeekBar;

	public void updateSeekBarPosition(PlayerState playerState) {
		// Only in image mode and when no drag is running; the bar then shows the playlist index.
		if (imageMode && !trackingSeekBar) {
			int position = playerState.getPlaylistPosition();
			int length = playerState.getPlaylistItems();
			
			// Views are redrawn only on change; e.g. position 0 of 10 items shows "1" and "10" and
			// sets the bar maximum to 9.
			if (position != playlistPosition || length != playlistItems) {
				playlistPosition = position;
				playlistItems = length;
				if (positionTextView != null) {
					positionTextView.setText(String.valueOf(position+1));
					durationTextView.setText(String.valueOf(length));
				}
				if (trackSeekBar != null) {
					// The maximum is length minus one, so the progress covers indices 0 to
					// length-1.
					trackSeekBar.setMax(length - 1);
					trackSeekBar.setProgress(position);
				}
			}
		}
	}	

	private int playlistPosition;
	private int playlistItems;
	boolean canPause;
	boolean canPlay;
	boolean canSeek;
	int playbackMode;
	boolean transitioning;
	
	private void setUpnpClass(String upnpClass) {
		if (!Utility.compareStrings(this.upnpClass, upnpClass)) {
			this.upnpClass = upnpClass;
			updateControlsForClass(upnpClass);
		}
	}
	
	private boolean isSlideShow() {
		return upnpClass == null ? false : upnpClass.startsWith("object.item.imageItem");
	}
	
	private void updateControlsForClass(String upnpClass) {
		// Two classes that map to the same item type leave the controls as they are.
		int itemType = MediaItem.getMediaItemTypeFromContentType(upnpClass);
		if (this.itemType != itemType) {
			this.itemType = itemType;
			imageMode = (itemType == MediaItem.IMAGE_ITEM_TYPE);
			
			// Set volume vs track position
			if (imageMode) {
				volumePanel.setVisibility(View.GONE);
			} else {
				volumePanel.setVisibility(View.VISIBLE);
			}
			
			
			videoMode = (itemType == MediaItem.VIDEO_ITEM_TYPE);
			// Video shows rewind and fast-forward and hides the playlist, previous and next
			// buttons; other types do the reverse. Both spacers stay hidden either way.
			if (videoMode) {
				setButtonVisibility(playlistButton, false);
				setButtonVisibility(previousButton, false);
				rewindSpacer.setVisibility(View.GONE);
				setButtonVisibility(rewindButton, true);
				setButtonVisibility(ffButton, true);
				ffSpacer.setVisibility(View.GONE);
				setButtonVisibility(nextButton, false);
			} else {
				setButtonVisibility(playlistButton, true);
				setButtonVisibility(previousButton, true);
				rewindSpacer.setVisibility(View.GONE);
				setButtonVisibility(rewindButton, false);
				setButtonVisibility(ffButton, false);
				ffSpacer.setVisibility(View.GONE);
				setButtonVisibility(nextButton, true);
			}
		}
		
		
	}


	/**
	 * Hidden buttons also lose focusability, so key focus skips them; a null view is ignored.
	 */
	private void setButtonVisibility(View view, boolean visible) {
		if (view != null) {
			if (visible) {
				view.setVisibility(View.VISIBLE);
				view.setFocusable(true);				
			} else {
				view.setVisibility(View.GONE);
				view.setFocusable(false);
			}
		}
	}


	private void resetPlayState() {
		canPause = false;
		canPlay = false;
		canSeek = false;
		playbackMode = -1;
	}


	/**
	 * Does nothing before the views exist. Pause takes priority over play, and the play button is
	 * disabled when neither is allowed.
	 */
	private void udpatePlayControls(PlayerState playerState) {
		if (playButton != null) {
			canPause = false;
			canPlay = false;
			canSeek = playerState.canSeek();
			if (playerState.canPause()) {
				canPause = true;
				playButton.setImageResource(R.drawable.ic_pause);			
				playButton.setEnabled(true);
			} else if (playerState.canPlay()) {
				canPlay = true;
				playButton.setImageResource(R.drawable.ic_play);			
				playButton.setEnabled(true);
			} else {
				playButton.setEnabled(false);
			}
			// Stop is disabled while the player is transitioning.
			stopButton.setEnabled(!playerState.isTransitioning());
					
			// The icon is swapped only when the mode changes; 0, 1 and 2 each have an icon, and
			// any other value shows a blank one.
			if (playbackMode != playerState.getPlaybackMode()) {
				playbackMode = playerState.getPlaybackMode();
				switch (playbackMode) {
				case 0:
					playModeButton.setImageResource(R.drawable.ic_straight);
					break;
				case 1:
					playModeButton.setImageResource(R.drawable.ic_cycle_regular);
					break;
				case 2:
					playModeButton.setImageResource(R.drawable.ic_shuffle);
					break;
				default:
					playModeButton.setImageResource(R.drawable.ic_blank);
					break;
				}
			}
			nextButton.setEnabled(playerState.canNext());
			previousButton.setEnabled(playerState.canPrevious());
		}
	}
	
	
	
	@Override
	public void updatePlayerState(PlayerState playerState) {
		currentPlayerState = playerState;
		
		boolean isTransitioning= playerState.isTransitioning();
		// The wait cursor is toggled only when the transitioning flag changes.
		if (isTransitioning != transitioning) {
			transitioning = isTransitioning;
			if (waitCursor != null) {
				waitCursor.setVisibility(transitioning ? View.VISIBLE : View.INVISIBLE);
			}
		}
		
		
		this.playerState = playerState;
		udpatePlayControls(playerState);
		updateSeekBarPosition(playerState);
	}
	
	@Override
	public boolean showPlayerError(String errorMessage) {
		return false;
	}

	
	public void updateProgress(long positionMs, long lengthMs) {
		// Ignored in image mode and during drags or keypad seeks; the cached position and length
		// are not updated then either.
		if (!imageMode && !trackingSeekBar ) {
			currentPositionMs = positionMs;
			currentLengthMs = lengthMs;
			updateProgressControls(positionMs, lengthMs);
		}
	}
	
	private void updateProgressControls(long positionMs, long lengthMs) {
		if (!imageMode) {
			if (positionTextView != null) {
				String positionMsText;
				String lengthMsText;
				// A length of 0 or less means unknown, so both labels show the placeholder.
				if (lengthMs <= 0) {
					positionMsText = "-:--";
					lengthMsText = "-:--";
				} else {
					positionMsText = Utility.secondsToDisplayDuration(positionMs /1000 );
					lengthMsText = Utility.secondsToDisplayDuration(lengthMs /1000);
				}
				positionTextView.setText(positionMsText);
				if (!lengthMsText.equals(durationTextView.getText())) {
					durationTextView.setText(lengthMsText);
				}
			}
			if (trackSeekBar != null) {
				// Bar units are milliseconds, narrowed to int.
				if (trackSeekBar.getMax() != lengthMs) {
					trackSeekBar.setMax((int)lengthMs);
				}
				trackSeekBar.setProgress((int)positionMs);
			}
		}
	}

	
	@Override
	public void onMetadataChanged(PlayerMetadata metadata) {
		if (metadata != null) {
			// Marks any drag in progress as spanning an item change; see the track bar's release
			// handler.
			cancelTrackSeek = true;
			
			setUpnpClass(metadata.getUpnpClass());
			
			String mediaUrl = metadata.getAlbumArtURL();
			// The preview reloads only for a non-null art URL that differs from the last one; a
			// null URL keeps the current image.
			if (metadata.getAlbumArtURL() != null && !Utility.compareStrings(previousMediaUrl, mediaUrl)) {
				if (previewView != null) {
					previousMediaUrl = mediaUrl;
					previewView.setCacheEnable(false);
	
					String url = metadata.getAlbumArtURL();
					Log.debug("Video url:" + url);
					MediaItem mediaItem = new MediaItem(metadata.getDeviceID(), "", url, metadata.getNodeID(), metadata.getUpnpClass());
					
					mediaItem.setTitle("");
					previewView.setCacheEnable(false);
					previewView.setMediaItem(mediaItem, false);
				}
			}
			
			String title = metadata.getTitle();
			// A title is shown only for video items; other items clear it.
			if (MediaItem.getMediaItemTypeFromContentType(metadata.getUpnpClass()) != MediaItem.VIDEO_ITEM_TYPE) {
				title = "";
			}

			if (titleTextView != null) {
				if (!Utility.compareStrings(title, titleTextView.getText())) {
					titleTextView.setText(title);
				}
			}
			
		}
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Skipped when the fragment is not attached to an activity.
		if (getActivity() != null) {
			updatePreviewLayout();
			View view= getView();
			if (view != null) {
				view.requestLayout();
			}
		}
	}


	@Override
	public void onVolumeChanged(final int streamType, final boolean mute, final int volume, final int maxVolume) {
		// Values are captured as finals and applied on the handler's thread.
		handler.post(new Runnable() {
			
			public void run() {
				// Update the UI on the main thread
				lastStreamVolumeType = streamType;
				lastMute = mute;
				lastVolumeChange = volume;
				lastMaxVolume = maxVolume;
				updateVolumeControls();				
			}
		});
	}


	protected void updateVolumeControls() {
		if (lastStreamVolumeType == AudioManager.STREAM_MUSIC) {
			if (muteButton != null) {
				if (lastMute) {
					muteButton.setImageResource(R.drawable.ic_mute);
				} else {
					muteButton.setImageResource(R.drawable.ic_unmute);
				}
			}

			if (volumeSeekbar != null) {
				if (volumeSeekbar.getMax() != lastMaxVolume) {
					volumeSeekbar.setMax(lastMaxVolume);
				}
				// The progress is not moved while the user drags the volume bar.
				if (!trackingVolumeSeekBar && !trackingVolumeSeekBar) {
					volumeSeekbar.setProgress(lastVolumeChange);
				}
			}
		}
	}


	@Override
	public void autoSeekStateChanged(boolean active) {
	}

	@Override
	public void onOutputDeviceChanged(String outputDeviceID) {
		this.outputDeviceID = outputDeviceID;
			
		if (outputDeviceSelectSpinner != null) {
			outputDeviceSelectSpinner.setSelectedDevice(outputDeviceID);
		}
	}

	
	@Override
	public void onMediaItemDeleted(MediaItem mediaItem) {
	}

	@Override
	public void onServiceBinderDied() {
	}


	@Override
	public boolean onPlayerKeyDown(int keyCode, KeyEvent event) {
		// Volume keys go to the data model and are consumed. Media stop, next, previous, play and
		// pause only move focus and return false, leaving those keys unhandled here. Rewind and
		// fast-forward start a keypad seek, and page or channel keys both move focus and change
		// track.
		if (activity != null) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (dataModelFragment != null) {
					dataModelFragment.volumeUp();
				}
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (dataModelFragment != null) {
					dataModelFragment.volumeDown();
				}
				return true;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				requestTVFocus(stopButton);
				return false;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				requestTVFocus(nextButton);
				return false;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				requestTVFocus(previousButton);
				return false;
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				startKeyPadSeek(false);
				return true;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				startKeyPadSeek(true);
				return true;
			case KeyEvent.KEYCODE_PAGE_UP:
			case KeyEvent.KEYCODE_CHANNEL_UP:
				requestTVFocus(nextButton);
				if (dataModelFragment != null) {
					dataModelFragment.nextTrack();
				}
				return true;
			case KeyEvent.KEYCODE_PAGE_DOWN:
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
				requestTVFocus(previousButton);
				if (dataModelFragment != null) {
					dataModelFragment.previousTrack();
				}
				return true;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				requestTVFocus(playButton);
				return false;
			}
		}
		
		return false;
	}

	private void requestTVFocus(ImageButton view) {
		// Focus moves only when the Utility TV check on the activity passes.
		if (Utility.isGoogleTv(getActivity())) {
			view.requestFocus();
		}
		return;
	}


	/**
	 * Reposts itself every DPAD_SEEK_DELAY ms until removed; it only redraws the preview position
	 * and never sends a seek.
	 */
	Runnable keypadSeekTimer = new Runnable() {
		@Override
		public void run() {
			int positionMs = getDpadSeekPosition();
			updateProgressControls(positionMs, currentLengthMs);
			handler.postDelayed(keypadSeekTimer, DPAD_SEEK_DELAY);
		}
	};
	
	private int getDpadSeekPosition() {
		long currentTimeMs = SystemClock.uptimeMillis();
		long dTime = currentTimeMs - dpadStartTime;
		float dTimeSeconds = dTime * 0.001f;
		
		// The offset grows with the square of the hold time: after 2 s it is 20 s, so a forward
		// seek from 60,000 ms reaches 80,000 and a backward one 40,000.
		float timeForward = (5 * (dTimeSeconds*dTimeSeconds)); // 5x accelerated
		if (!dpadSeekDirection) {
			timeForward = -timeForward;
		}
		long newPositionMs = (long) (dpadSeekStartTimeMs + (1000 * timeForward));
		// Clamped to one second before the end, then to zero; e.g. a length of 90,000 with a 5 s
		// hold from 60,000 gives 185,000, which is clamped to 89,000.
		if (newPositionMs >= (currentLengthMs-1000)) {
			newPositionMs = (currentLengthMs-1000);
		}
		if (newPositionMs < 0) {
			newPositionMs = 0;
		}
		
		return (int)newPositionMs;
	}


	private void startKeyPadSeek(boolean forward) {
		// Requires a seekable, non-image item of known length; setting trackingSeekBar makes
		// updateProgress ignore reports while the preview runs.
		if (canSeek && !imageMode && currentLengthMs > 0 && !dpadSeeking) {
			dpadSeeking = true;
			trackingSeekBar = true;
			dpadStartTime = SystemClock.uptimeMillis();
			dpadSeekStartTimeMs = (int)currentPositionMs;
			dpadSeekDirection = forward;
			handler.postDelayed(keypadSeekTimer, DPAD_SEEK_DELAY);
		}
	}


	/**
	 * Abandons the seek without sending it and redraws the last reported position.
	 */
	private void cancelKeyPadSeek() {
		if (dpadSeeking) {
			dpadSeeking = false;
			handler.removeCallbacks(keypadSeekTimer);
			trackingSeekBar = false;
			updateProgressControls(currentPositionMs, currentLengthMs);
		}
	}

	/**
	 * Removes the timer first, then sends the position computed for the moment of release.
	 */
	private void stopKeyPadSeek() {
		if (dpadSeeking) {
			dpadSeeking = false;
			handler.removeCallbacks(keypadSeekTimer);
			trackingSeekBar = false;
			int newPositionMs = getDpadSeekPosition();
			
			if (dataModelFragment != null) {
				dataModelFragment.seek(newPositionMs);
			}
		}
	}



	@Override
	public boolean onPlayerKeyUp(int keyCode, KeyEvent event) {
		if (activity != null) {
			switch (keyCode) {
			// Volume key releases are consumed to match the consumed key presses.
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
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
}
