/*
 * Drives the full-screen audio player screen. It builds the control bars, wires their buttons and
 * seek bars to DataModelFragment commands, and takes player state, progress, metadata, volume and
 * output-device updates back through the IPlayerObserver callbacks to refresh those views.
 * Controls slide in on a tap, a key press or a system UI change, and hide again after 8 seconds of
 * inactivity unless a drag locks the timer. Model callbacks are registered between onStart and
 * onStop, and hardware keys from PlayerActivity between onResume and onPause. Holding fast-forward
 * or rewind runs a 50 ms preview loop and sends one seek on release.
 */
package com.daltevo.twoplayer2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltevo.common.IPlatformUtilities;
import com.daltevo.common.PlatformUtilities;
import com.daltevo.common.Utility;
import com.daltevo.media.MediaItem;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;

public class AudioPlayerFragment extends Fragment implements DataModelFragment.IPlayerObserver, 
	IPlatformUtilities.CompatibleOnSystemUiVisibilityChangedListener, PlayerActivity.PlayerKeyObserver {
	
	/**
	 * Returns the application context captured in onAttach, so it is null before the fragment is
	 * attached.
	 */
	private Context getContext() {
		return context;
	}
	
	/**
	 * Used by showControls and hideControls so that hidden controls neither take focus nor react.
	 * The track seek bar follows the enabled state but is kept unfocusable in both states.
	 */
	private void enableControls(boolean enabled) {
		enableControl(outputDeviceSelectSpinner, enabled);
		enableControl(stopButton, enabled);
		enableControl(actionButton, enabled);		
		
		trackSeekBar.setEnabled(enabled);
		trackSeekBar.setFocusable(false);
		enableControl(stopButton, enabled);
		enableControl(playButton, enabled);
		enableControl(nextButton, enabled);
		enableControl(playModeButton, enabled );
		enableControl(previousButton, enabled );
		enableControl(muteButton, enabled);
		enableControl(actionButton, enabled);
		enableControl(volumeSeekBar, enabled);
		enableControl(playlistButton, enabled);
	}
	
	/**
	 * Null views are skipped, so a control absent from the inflated layout does not throw.
	 * Focusability follows the enabled state so key navigation only reaches usable controls.
	 */
	private void enableControl(View v, boolean enabled) {
		if (v != null) {
			v.setFocusable(enabled);
			v.setEnabled(enabled);
		}
	}
	
	/**
	 * Set in onAttach by a cast, so the host must be a PlayerActivity. It is used to register for
	 * key events and to finish the screen.
	 */
	PlayerActivity activity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		this.activity = (PlayerActivity)activity;
		this.context = activity.getApplicationContext();
    	// The data model is fetched here, before onCreateView, because the spinner and the click
    	// handlers built there use it.
    	dataModelFragment = DataModelFragment.getInstance(getContext(), getFragmentManager());
	}
	
	private IPlatformUtilities platformUtilities;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		 
		super.onCreate(savedInstanceState);		
		
		platformUtilities = PlatformUtilities.create();		
    }
	
	private Context context;	
	private DataModelFragment dataModelFragment;
	private Animation slideInBottom;
	private Animation slideOutBottom;
	
	private Animation slideInTop;
	private Animation slideOutTop;
	
	@Override
	public void onDestroy() {
		// Removes the pending auto-hide callback so hideControls does not run after destruction.
		stopControlTimer();
		
		if (outputDeviceSelectSpinner != null) {
			// Detaches the spinner from the listener and the data model so it stops forwarding
			// device selections.
			outputDeviceSelectSpinner.setOnDeviceSelectedListener(null);
			outputDeviceSelectSpinner.setDataModel(null);
		}
		
		super.onDestroy();
	}	
	
	@Override
	public void onStop() {
		// Paired with addPlayerObserver in onStart, so model callbacks only arrive while the
		// fragment is started.
		dataModelFragment.removePlayerObserver(this);		
		
		super.onStop();	
	}
	
	/**
	 * While true, hideControls leaves the controls visible. Seek bar and volume bar drags set it
	 * for their whole duration.
	 */
	boolean controlTimerLocked;
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (activity != null) {
			// Stops receiving keys while paused.
			activity.removePlayerKeyObserver(this);
		}
		
		// Abandons any held fast-forward or rewind without sending a seek, and resets the bar to
		// the last reported position.
		cancelKeyPadSeek();
		
		platformUtilities.setOnSystemUiVisibilityChangeListener(getView(), null);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// A new start clears any lock left behind by a drag that was interrupted by a stop.
		controlTimerLocked = false;
		
		firstPlayerUpdate = true;
		
		// The album view is reset before the observer is registered again.
		animatedAlbumView.reset();
		
	    dataModelFragment.addPlayerObserver(this);
	}

	/**
	 * Last volume values reported through onVolumeChanged or set from the volume seek bar.
	 */
	boolean volumeUpdateReceived; 
	boolean lastMuteChange;
	int lastVolumeChange;
	int lastMaxVolume;
	boolean firstPlayerUpdate;
	
	@Override
	public void onResume() {
		super.onResume();	
		
		if (activity != null) {
			activity.addPlayerKeyObserver(this);
		}
		
		// Registering the listener here and reapplying the bar state keeps the system bar in step
		// with controlsShown after a resume.
		platformUtilities.setOnSystemUiVisibilityChangeListener(getView(), this);
		platformUtilities.showSystemBar(getView(), controlsShown);
		
		AudioManager audiomanager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);		
		
		// Seeds the volume bar from the device music stream so it has a range and a position
		// before any onVolumeChanged callback updates it.
		if (volumeSeekBar != null) {
			int volume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int streamMaxVolume = audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			volumeSeekBar.setMax(streamMaxVolume);
			volumeSeekBar.setProgress(volume);
			
			lastVolumeChange = volume;
		}
	}
	
	/**
	 * Hides the player controls when the system UI enters low-profile mode, and shows them
	 * again when it leaves it.
	 */
	@Override
	public void onSystemUiVisibilityChange(int visibility) {
	   if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
		   hideControls();
	   } 
	   else {
		   // Controls are shown again only when the activity exists and is not finishing.
		   if(getActivity() != null && !getActivity().isFinishing()) {
			   showControls();
		   }
	   }
	}

	@Override
	public void onDestroyView() {
		// The auto-hide callback works on these views, so it is removed along with them.
		stopControlTimer();
		super.onDestroyView();
	}
	
	private View remoteControlIndicator;
	private SeekBar volumeSeekBar;
	private View volumePanel;
		
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {			
		// reset all the important state that the service reports.
		resetPlayState();
		
    	super.onCreateView(inflater, container, savedInstanceState);      
        
    	firstPlayerUpdate = true;
    	
        // The slide animations are loaded once per view and reused by every show and hide.
        slideInBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
        slideOutBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
        
        slideInTop = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        slideOutTop = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
                
    	// Inflated without attaching. The returned root receives the tap listener set below.
    	RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.audio_player_fragment, container, false);                                            
        
    	animatedAlbumView = (AudioPlayerSwitcherView)view.findViewById(R.id.albumView);    		
    	
        // The view starts with the controls hidden, and the bars are made invisible below to
        // match.
        controlsShown = false;
               
        volumePanel = view.findViewById(R.id.volumePanel);
        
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
        muteButton = (ImageButton)view.findViewById(R.id.muteButton);
        
        // The layout's backButton serves as actionButton, which finishes the activity.
        actionButton = (ImageButton)view.findViewById(R.id.backButton);
        
        volumeSeekBar = (SeekBar)view.findViewById(R.id.volumeSeekBar);
        
        outputDeviceSelectSpinner = (DeviceSelectSpinner)view.findViewById(R.id.outputDeviceSpinner);                
        
        remoteControlIndicator = view.findViewById(R.id.remote_control_indicator);
        
    	if (outputDeviceSelectSpinner != null) {	    
        
    	 	outputDeviceSelectSpinner.setDeviceClass("urn:schemas-upnp-org:service:AVTransport:1");
    	 		    	 	
    	 	// The spinner is bound to the data model, and each selection is forwarded as the
    	 	// output device with the userAction flag passed on unchanged.
    	 	outputDeviceSelectSpinner.setDataModel(dataModelFragment);   	
    	 		    	 		
    	 	
    	 	outputDeviceSelectSpinner.setOnDeviceSelectedListener(new DeviceSelectSpinner.OnDeviceSelectedListener() {
    	 		
				@Override
				public void onDeviceSelected(ClientDeviceInfo device, boolean userAction) {		
					if (dataModelFragment != null) {		
						dataModelFragment.setOutputDevice(device, userAction);		
					}
				}
    	 	});
    	}
                        
        playerControlBar.setVisibility(View.INVISIBLE);
        topPlayerControlBar.setVisibility(View.INVISIBLE);                
                       
        // Touches on the bars only restart the auto-hide timer and are consumed, so they never
        // reach the root listener that would toggle the controls.
        playerControlBar.setOnTouchListener(playerControlBarTouchListener); 
        
        topPlayerControlBar.setOnTouchListener(playerControlBarTouchListener);         
        
        stopButton.setOnClickListener(new View.OnClickListener() { 
        	@Override 
        	public void onClick(View v) {
        		
        		// Every button restarts the 8 second auto-hide timer before acting, even when it
        		// then returns early.
        		startControlTimer();
        		
        		// Nothing happens when the last state did not allow a stop. Otherwise stopping
        		// also finishes the activity.
        		if (dataModelFragment == null || !canStop)
        			return;
        		
        		dataModelFragment.stop();     
        		
        		if (getActivity() != null) {
        			getActivity().finish();
        		}
        	}
        });
    
        playButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		
        		startControlTimer();
        		
        		if (dataModelFragment == null)
        			return;
        		
        		// canPause comes from the latest PlayerState, so this one button switches between
        		// pause and play.
        		if (canPause)
        			dataModelFragment.pause();                 			  
        		else 
        			dataModelFragment.play();
        	}	                   
        });

        // next button
        nextButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		
        		startControlTimer();
        		
        		if (dataModelFragment == null)
        			return; 
        		
        		dataModelFragment.nextTrack(); 
        	}
        });
        
        // previous button
        previousButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) { 
        		
        		startControlTimer();
        		
        		if (dataModelFragment == null)
        			return;
        		
        		dataModelFragment.previousTrack();                 			
        	}
        });

        playModeButton.setOnClickListener(new View.OnClickListener() {
        	@Override 
        	public void onClick(View v) { 
        		
        		startControlTimer();
        		
        		if (dataModelFragment == null)
        			return;
        		
        		 dataModelFragment.nextPlayMode();		
        	}
        });
        
        updateVolumePanelVisibility();
        
        if (volumeSeekBar != null) {
	        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {                 		
	        	public void onStopTrackingTouch(SeekBar seekBar) {
	
	        		// The final drag value is always sent, even if the throttle skipped the last
	        		// change.
	        		lastVolumeChange = seekBar.getProgress();
	        		
	        		if (dataModelFragment != null) {
	        			dataModelFragment.setVolume(lastVolumeChange);
	        		}
	        		trackingVolumeSeekBar = false;
	        		unlockControlTimer();		
	        		startControlTimer();
	        	}
	
	        	public void onStartTrackingTouch(SeekBar seekBar) { 
	        		// Locking holds off auto-hide for the whole drag.
	        		lockControlTimer();
	        		lastVolumeChange = seekBar.getProgress();
	        		trackingVolumeSeekBar = true; 
	        	}
	
	        	// Uptime before which further drag updates are skipped.
	        	long nextValidUpdate;
	        	public void onProgressChanged(SeekBar seekBar,
	        			int progress, boolean fromUser) {
	        		
	        		if (fromUser) {
	
	        			boolean skip = false;
	
	        			// During a drag at most one setVolume goes out every 200 ms. For example,
	        			// changes at 0, 50 and 210 ms send the first and the third. User changes
	        			// made without a touch drag are sent every time and restart auto-hide.
	        			if (trackingVolumeSeekBar) {
	        				if (SystemClock.uptimeMillis() < nextValidUpdate) {
	        					skip = true;
	        				}
	        				else {
	        					nextValidUpdate = SystemClock.uptimeMillis() + 200;
	        				}        	    	      			      		
	        			}
	        			else {
	        				startControlTimer();
	        			}
	
	        			if (!skip) {
	        				if (dataModelFragment != null) {
	        					dataModelFragment.setVolume(progress);
	        				}
	        			}
	        		}
	        	}
	        });
        }
        
        trackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	public void onStopTrackingTouch(SeekBar seekBar) {
        		
        		// Unlocking already restarts the timer, and the next call restarts it again.
        		unlockControlTimer();
        		startControlTimer();
        		
        		trackingSeekBar = false;
        		long value = seekBar.getProgress();
        		
        		// The seek is dropped if metadata changed during the drag, so a drag begun on one
        		// track is not applied to the next.
        		if (dataModelFragment != null && !cancelTrackSeek) {
        			dataModelFragment.seek(value);
        		}
        	}

        	public void onStartTrackingTouch(SeekBar seekBar) {
        		trackingSeekBar = true;
        		cancelTrackSeek = false;
        		
        		lockControlTimer();
        	}

        	public void onProgressChanged(SeekBar seekBar,
        			int progress, boolean fromUser) {

        		// Progress is in milliseconds, so the label previews the dragged position in
        		// seconds. For example, progress 95000 is shown as the display form of 95 s.
        		if (fromUser) {   
        			String timeDisplay = Utility.secondsToDisplayDuration(progress / 1000);

        			if (durationTextView != null)
        				positionTextView.setText(timeDisplay); 
        		}			            		
        	}
        });
        
        if (muteButton != null) {
            muteButton.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		toggleMute();
            	}
            });
        }
        
        actionButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {				
				if (activity != null) {
					activity.finish();
				}
			}
		});
        
        playlistButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if (activity != null) {
					// Opens the current playlist screen from the host activity.
					Intent intent = new Intent(getActivity(), CurrentPlaylistActivity.class);
					getActivity().startActivity(intent);
				}
					
			}
		});
        
        // Taps that no child consumes reach viewTouchListener.
        view.setOnTouchListener(viewTouchListener);
        
        // currentPlayerState outlives the view, so a state received before this view existed is
        // applied to the new buttons.
        if (currentPlayerState != null) {
        	updatePlayerState(currentPlayerState);
        }
        
        if (Utility.isGoogleTv(getContext())) {
        	animatedAlbumView.setBackgroundColor(0xff665566);
        }
        
        return view;
    }
	
	/**
	 * True while the volume bar is being dragged. It stops reported volumes from moving the bar
	 * and turns on the 200 ms throttle.
	 */
	boolean trackingVolumeSeekBar;
	
	protected void toggleMute() {		
		if (dataModelFragment != null) {
			dataModelFragment.toggleMute();
		}	
	}
	
	/**
	 * Output device ID last reported by onOutputDeviceChanged, null until the first report.
	 */
	String currentOutputDevice;
	String currentDeviceID;
	String currentNodeID;
	
	private boolean isLocalDevice() {
			
		// A null output device counts as local. Any other ID is compared with a fixed marker
		// string.
		if (currentOutputDevice == null) {
			return true;
		}
		
		return Utility.compareStrings("$localDevice$", currentOutputDevice);
	}
	
	private void updateVolumePanelVisibility() {
		// Returns early while the controls are hidden, which is why showControls calls it again
		// after showing them.
		if (!controlsShown || volumePanel == null || currentOutputDevice == null)
			return;
		
		// The panel and the volume bar are shown and enabled only for a non-local output. Local
		// volume keys are left to the system in onPlayerKeyDown.
		boolean show = !isLocalDevice();		
				
		int vis = (show) ? View.VISIBLE : View.GONE;
		
		if (volumePanel.getVisibility() != vis) {
			volumePanel.setVisibility(vis);
		}
		
		if (volumeSeekBar != null) {
			volumeSeekBar.setEnabled(show);
		}
	}
	
	/**
	 * Locking also cancels any pending hide, and hideControls checks the flag as well.
	 */
	private void lockControlTimer() {
		controlTimerLocked = true;
		stopControlTimer();
	}
	
	private void unlockControlTimer() {
		controlTimerLocked = false;
		startControlTimer();
	}
	
	/**
	 * Removing first means each call restarts the full 8000 ms delay instead of stacking
	 * callbacks.
	 */
	private void startControlTimer() {
		stopControlTimer();
		handler.postDelayed(controlTimerHandler, 8000);
	}
	
	private void stopControlTimer() {
		handler.removeCallbacks(controlTimerHandler);
	}
	
	private void showControls() {
		// Does nothing until the view is built. When the controls are already shown it only
		// restarts the timer. Otherwise it enables the controls, slides in both bars and the
		// system bar, and refreshes the volume panel once the top bar is visible.
		if (playerControlBar != null) {
			
			if (!controlsShown) {
				enableControls(true);
				
				if (Utility.isGoogleTv(getContext())) {
					playButton.requestFocus();
				}
				
				controlsShown = true;
				
				playerControlBar.setVisibility(View.VISIBLE);			
				playerControlBar.startAnimation(slideInBottom);	
				
				topPlayerControlBar.setVisibility(View.VISIBLE);
				updateVolumePanelVisibility();
				topPlayerControlBar.startAnimation(slideInTop);
				
				if (getView() != null) {
					platformUtilities.showSystemBar(getView(), true);
				}
				
			}

			// keep controls showing
			startControlTimer();
		}
	}

	private void hideControls() {
		
		// Skipped while a drag holds the lock, but the timer is cleared in every case.
		if (controlsShown && !controlTimerLocked) {
			
			controlsShown = false;
			
			if (playerControlBar != null) {
				playerControlBar.startAnimation(slideOutBottom);
				topPlayerControlBar.startAnimation(slideOutTop);
			}
			
			if (getView() != null) {
				platformUtilities.showSystemBar(getView(), false);
			}
			
			enableControls(false);
		}
		
		stopControlTimer();
	}
	
	/**
	 * Used for taps on the root view. On devices that pass the TV check, the posted focus request
	 * runs after showControls has finished.
	 */
	private void toggleControlView() {		
		if (playerControlBar != null) {
			if (!controlsShown) {
				showControls();	
				
				if (Utility.isGoogleTv(getContext())) {
					handler.post(new Runnable() {						
						@Override
						public void run() {
							playButton.requestFocus();							
						}
					});
				}
				
			}
			else {
				hideControls();
			}		
		}		
	}
							
	private View playerControlBar;
	private View topPlayerControlBar;
	
	private TextView positionTextView;
	private TextView durationTextView;
	private ImageButton stopButton;
	private ImageButton playButton;
	private ImageButton nextButton;
	private ImageButton previousButton;
	private ImageButton playModeButton;
	private ImageButton playlistButton;
	private ImageButton muteButton;
	private ImageButton actionButton;
	
	private SeekBar trackSeekBar;	
	
	private DeviceSelectSpinner outputDeviceSelectSpinner;

	/**
	 * True while the track bar is dragged, so progress updates leave its position alone.
	 */
	private boolean trackingSeekBar;	
	
	private AudioPlayerSwitcherView animatedAlbumView;	
	
	View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			int eventAction = event.getAction();   
			boolean consumed = false;
			
			switch (eventAction) {				
				case MotionEvent.ACTION_DOWN:

					float x = event.getX();
					float y = event.getY();
					
					// Check the position of the click. Toggle the control view
					// if the user clicks in the middle, or handle previous/next
					// if the press is on an edge.
					if (topPlayerControlBar != null && playerControlBar != null && y > topPlayerControlBar.getHeight() && y < animatedAlbumView.getHeight() - playerControlBar.getHeight()) {
						// The band between the two bars is split into sixths of the album view
						// width. With width 600, x = 50 gives 0 and skips back, x = 520 gives 5
						// and skips forward, and x = 300 gives 3 and toggles the controls. Taps
						// above or below that band always toggle.
						int sixth = (int)x * 6 / animatedAlbumView.getWidth();
						
						if (sixth == 0) {
							dataModelFragment.previousTrack();
							consumed = true;
						}
						if (sixth >= 5) {
							dataModelFragment.nextTrack();
							consumed = true;
						}
					}
					
					if (!consumed) {
						toggleControlView();
					}
					
					// ACTION_DOWN is always consumed so the rest of the gesture comes here. Other
					// actions fall through the empty cases and return false.
					consumed = true;
				    break;

				case MotionEvent.ACTION_UP:
				    // Do nothing.				    
				case MotionEvent.ACTION_CANCEL:
				    // Do nothing.
				case MotionEvent.ACTION_OUTSIDE:
				    // Do nothing.
				default:
			}  
			
			return consumed;
		}
		
		
	};	
		
	private View.OnTouchListener playerControlBarTouchListener = new View.OnTouchListener() {		
		public boolean onTouch(View v, MotionEvent event) {			
			
			int eventAction = event.getAction();
			boolean consumed = false;
			
			switch (eventAction) {				
				case MotionEvent.ACTION_DOWN:
					startControlTimer();
					consumed = true;
				    break;
	
				case MotionEvent.ACTION_UP:
				    // Do nothing.				    
				case MotionEvent.ACTION_CANCEL:
				    // Do nothing.
				case MotionEvent.ACTION_OUTSIDE:
				    // Do nothing.
				default:
			}      
			
			return consumed;
		}		
	};

	boolean controlsShown = false;
	
	/**
	 * Posted by startControlTimer. It hides the controls when nothing restarts the timer within 8
	 * seconds.
	 */
	Runnable controlTimerHandler = new Runnable() {
		@Override
		public void run() {
			hideControls();
		}
	};

	/**
	 * Created with the fragment, so it posts to the looper of the thread that constructed it.
	 */
	Handler handler = new Handler();
	
	@Override
	public void onPlayerStateChanged(boolean preparing) {
		
	}

	/**
	 * Last reported progress in milliseconds. It is the base for keypad seeking and restores the
	 * bar when a keypad seek is cancelled.
	 */
	private int currentPositionMs;
	private int currentLengthMs;
	private PlayerMetadata currentMetadata;
	PlayerState currentPlayerState;
	protected boolean cancelTrackSeek;
	
	@Override
	public void updateProgress(long positionMs, long durationMs) {			
		this.currentPositionMs = (int)positionMs;
		this.currentLengthMs = (int)durationMs;
		
		// While a keypad seek is running, the redraw is skipped so reported positions do not
		// overwrite the preview.
		if (!seekDragInProgress) {
			updateProgressControls(positionMs, durationMs);
		}
	}
	
	private void updateProgressControls(long positionMs, long durationMs) {

		if (animatedAlbumView != null) {			
			animatedAlbumView.setPosition(positionMs, durationMs);
		}
						
		if (positionTextView != null) {
		
			String duration, position;
			
			// A non-positive duration means there is no known length, so both labels show a
			// placeholder.
			if (durationMs <= 0) {
				duration = "-:--";
				position = "-:--";
			}
			else {
				position = Utility.secondsToDisplayDuration(positionMs / 1000);
				duration = Utility.secondsToDisplayDuration(durationMs / 1000);
			}
			
			positionTextView.setText(position);
			
			// The duration label is rewritten only when its text changes.
			if (!duration.equals(durationTextView.getText()))
				durationTextView.setText(duration);
		}
		
		// The bar's max tracks the duration in milliseconds. Its position is left alone while the
		// user drags it.
		if (trackSeekBar != null && !trackingSeekBar) {
			
			if (trackSeekBar.getMax() != durationMs)
				trackSeekBar.setMax((int)durationMs);
			
			trackSeekBar.setProgress((int)positionMs);
		}		
	}	   
	
	String currentAlbumArtURL = null;
	
	private void updateMetadata(PlayerMetadata data) {		
		
		if (data == null || animatedAlbumView == null || animatedAlbumView == null)
			return;
		
		String albumArtUri = null;
		
		albumArtUri =  data.getAlbumArtURL();
		
		animatedAlbumView.setAlbum(data.getTitle(), data.getAlbum(), data.getArtist(), data.getYear(), albumArtUri, data.getPlaylistPosition());					
	}	
		
	/**
	 * playbackMode -1 makes the next state update set the mode icon and the visibility, unless
	 * that state itself reports -1.
	 */
	private void resetPlayState() {					
		canPause = false;
		canPlay = false;
		canSeek = false;
		playbackMode = -1;
	}
	
	/**
	 * Capabilities from the last PlayerState, read by the button handlers and by keypad seeking.
	 */
	boolean canPause, canPlay, canSeek;
	private boolean canStop;
	
	int playbackMode;
	
	private void udpatePlayControls(PlayerState state) {
		
		if (playButton == null) {
			return;
		}
		
		canPause = false;
		canPlay = false;
		
		canSeek = state.canSeek();
		
		// Pause takes priority over play, and the button icon shows the action a press would
		// perform. With neither allowed, the button is disabled.
		if (state.canPause()) {
			canPause = true;
			playButton.setImageResource(R.drawable.ic_pause);
			playButton.setEnabled(true);
		}
		else if (state.canPlay()) {
			canPlay = true;
			playButton.setImageResource(R.drawable.ic_play);
			playButton.setEnabled(true);
		}
		else {
			playButton.setEnabled(false);
		}
		
		// The icon and the remote or spinner visibility change only when the mode changes. Modes
		// 0, 1 and 2 have icons, and any other mode, 3 included, gets a blank icon.
		if (playbackMode != state.getPlaybackMode()) {
			playbackMode = state.getPlaybackMode();
			
			switch (playbackMode) {
			case 1:
				playModeButton.setImageResource(R.drawable.ic_cycle_regular);
				break;
			case 2:
				playModeButton.setImageResource(R.drawable.ic_shuffle);
				break;
			case 0:
				playModeButton.setImageResource(R.drawable.ic_straight);
				break;
			default:
				playModeButton.setImageResource(R.drawable.ic_blank);
				break;
			}
			
			// mode 3: the player is being controlled remotely
			if (playbackMode == 3) {
				updateVisibility(remoteControlIndicator, View.VISIBLE);
				updateVisibility(outputDeviceSelectSpinner, View.GONE);
			}
			else if (Utility.isOuyaDevice(getActivity())) {
				updateVisibility(remoteControlIndicator, View.GONE);
				updateVisibility(outputDeviceSelectSpinner, View.GONE);
			}
			else {
				updateVisibility(remoteControlIndicator, View.GONE);
				updateVisibility(outputDeviceSelectSpinner, View.VISIBLE);
			}
		}
		
		// canStop is kept for the stop button handler, which ignores clicks while it is false.
		canStop = state.canStop();
		stopButton.setEnabled(canStop);
		nextButton.setEnabled(state.canNext());
		previousButton.setEnabled(state.canPrevious());				
	}
	
	/**
	 * Sets the visibility only when it differs. v must not be null.
	 */
	private static void updateVisibility(View v, int visibility) {
		if (v.getVisibility() != visibility) {
			v.setVisibility(visibility);
		}
	}
	
	@Override
	public void onMetadataChanged(PlayerMetadata metadata) {
		currentMetadata = metadata;
		// Marks any drag in progress as stale so that its release does not seek in the new track.
		cancelTrackSeek = true;
		updateMetadata(metadata);
	}	

	@Override
	public void updatePlayerState(PlayerState state) {			
		currentPlayerState = state;
		udpatePlayControls(state);
	}	

	@Override
	public boolean showPlayerError(String message) {
		return false;
	}

	@Override
	public void onVolumeChanged(final int volumeType, final boolean mute, final int volume, final int maxVolume) {
		// Posted to the handler so the views are updated on its thread. Only volume types 2 and 3
		// are applied; all other types are ignored.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (volumeType == 2
						|| volumeType == 3) {
									
					volumeUpdateReceived = true;
					lastMuteChange = mute;
					lastVolumeChange = volume;
					lastMaxVolume = maxVolume;
					
					updateVolumeControls(lastMuteChange, lastVolumeChange, lastMaxVolume);
				}				
			}
		});
	}

	/**
	 * The bar's max is always updated, but its progress is not moved while the user is dragging
	 * it.
	 */
	private void updateVolumeControls(final boolean mute, final int volume, final int maxVolume) {
		if (muteButton != null) {
	 		 if (mute) {
	 		      muteButton.setImageResource(R.drawable.ic_mute);
	 		 } else {
	 		      muteButton.setImageResource(R.drawable.ic_unmute);
	 		 }
		}
		
		if (volumeSeekBar != null) {
			if (volumeSeekBar.getMax() != maxVolume) {
				volumeSeekBar.setMax(maxVolume);
			}
			
			if (!trackingVolumeSeekBar) {
				volumeSeekBar.setProgress(volume);
			}
		}
	}

	@Override
	public void onOutputDeviceChanged(String deviceID) {
		// Keeps the spinner and the volume panel in step with the output the model has chosen.
		currentOutputDevice = deviceID;
		
		if (outputDeviceSelectSpinner != null) {
			outputDeviceSelectSpinner.setSelectedDevice(deviceID);
		}
		
		updateVolumePanelVisibility();
	}

	@Override
	public void onMediaItemDeleted(MediaItem item) {
	}

	@Override
	public void onServiceBinderDied() {
	}

	@Override
	public void autoSeekStateChanged(boolean isStart) {
		
	}
	
	private boolean isInTouchMode() {
		return (playButton != null) ? playButton.isInTouchMode() : true;
	}

	/**
	 * State for a held fast-forward or rewind key: the start uptime, the start position in
	 * milliseconds, and the direction, where true means forward.
	 */
	private boolean dpadSeeking;
	private long dpadStartTime;
	private int dpadSeekStartTimeMs;	
	private boolean dpadSeekDirection;	
	/**
	 * Milliseconds between preview updates while a seek key is held.
	 */
	private static final int DPAD_SEEK_DELAY = 50;	
	
	/**
	 * Returns true when the key is consumed. With the controls shown, back, B and info only hide
	 * them. With the controls hidden, back and B finish the activity and any D-pad direction shows
	 * the controls.
	 */
	@Override
	public boolean onPlayerKeyDown(final int keyCode, KeyEvent event) {		
		
		if(activity != null){
		
			if (controlsShown) {
				if (keyCode == KeyEvent.KEYCODE_BACK ||
						keyCode == KeyEvent.KEYCODE_BUTTON_B ||
						keyCode == KeyEvent.KEYCODE_INFO) {
		
					hideControls();					
					return true;
				}
			}
			else {    			        			    			
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_BUTTON_B: 
						getActivity().finish();
						return true;
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
						showControls();
						return true;
				}
			}
			
			// With the controls hidden, the track keys skip at once without revealing the
			// controls.
			if (dataModelFragment != null && !controlsShown) {
				
				switch (keyCode) {			
					case KeyEvent.KEYCODE_MEDIA_NEXT:
					case KeyEvent.KEYCODE_PAGE_UP:
					case KeyEvent.KEYCODE_BUTTON_R1:
					case KeyEvent.KEYCODE_CHANNEL_UP:					
						dataModelFragment.nextTrack();					
						return true;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					case KeyEvent.KEYCODE_PAGE_DOWN:
					case KeyEvent.KEYCODE_BUTTON_L1:
					case KeyEvent.KEYCODE_CHANNEL_DOWN:
						dataModelFragment.previousTrack();					
						return true;
				}
			}
			
			// if this is reached, the key press will open player controls.
			showControls(); 
			
			// Keys that do not return below fall through to return false, so the system still
			// handles them. Fast-forward and rewind start the held-key seek, and the channel and
			// page keys also skip tracks. Play, pause, next, previous and stop only move focus, on
			// devices that pass the TV check.
			switch (keyCode) {			
			
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					startKeyPadSeek(true);
					
					return true;
					
				case KeyEvent.KEYCODE_MEDIA_REWIND: 				    
				    startKeyPadSeek(false);
				    return true;
				    
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					requestTVFocus(playButton);	
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					requestTVFocus(nextButton);
					break;
					
				case KeyEvent.KEYCODE_CHANNEL_UP:
					requestTVFocus(nextButton);
					
					if (dataModelFragment != null) {
						dataModelFragment.nextTrack();
					}
										
					return true;
					
				case KeyEvent.KEYCODE_MEDIA_STOP:
					requestTVFocus(stopButton);
					break;
					
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					requestTVFocus(previousButton);
					break;							    
			    				   			    				    		
				case KeyEvent.KEYCODE_PAGE_UP:
					requestTVFocus(previousButton);
					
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
					
				// For a non-local output the model changes the remote volume and the key is
				// consumed. For a local output the key falls through so the system adjusts the
				// stream.
				case KeyEvent.KEYCODE_VOLUME_UP:
					if (!isLocalDevice()) {
						if (dataModelFragment != null) {
							dataModelFragment.volumeUp();
						}
						
						return true;
					}
					
					break;
					
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (!isLocalDevice()) {
						if (dataModelFragment != null) {
							dataModelFragment.volumeDown();
						}
						
						return true;
					}
					
					break;
			}			
		}
		
		return false;
	}	
	
	/**
	 * Moves focus only on devices that pass the TV check.
	 */
	private void requestTVFocus(ImageButton view) {
		if (Utility.isGoogleTv(getActivity())) {
			view.requestFocus();
		}
	}
	
	/**
	 * Seek distance grows with the square of hold time, 5 * t^2 seconds for t seconds held.
	 * Holding forward for 2 s from 30000 ms gives 30000 + 20000 = 50000 ms. On a 45000 ms track
	 * that is clamped to 44000, one second before the end. Backward results below 0 become 0.
	 */
	private int getDpadSeekPosition() {
		 
		long curTime = SystemClock.uptimeMillis();
		 
		long dTime = curTime - dpadStartTime;
		float dts = 1f * dTime * .001f;
		dts = 5f * dts * dts;
		float dtsp = dts * 1000f;
		 
		if (!dpadSeekDirection)
			dtsp = -dtsp;
		         		    	    				
		dtsp += dpadSeekStartTimeMs;
		
		long newPosition = (long)dtsp;

		if (newPosition >= currentLengthMs - 1000)
			newPosition = currentLengthMs - 1000;
		
	    if (newPosition < 0)
	    	newPosition = 0;			    	   	
		
		return (int)newPosition;
	}	
		
    // Separate timer for key seeking. To keep the seek updating but not track-dragging any
    // other updates.
	private void startKeyPadSeek(boolean forward) {    	    	    
    	
    	// Needs a seekable track with a known length. Repeated key-down events during a hold are
    	// ignored, so the start time and the start position stay fixed for the whole hold.
    	if (canSeek && currentLengthMs > 0) {    		    		    	    		
			if (!dpadSeeking) {
				dpadSeeking = true;
				seekDragInProgress = true;
				dpadStartTime = SystemClock.uptimeMillis();
				dpadSeekStartTimeMs = currentPositionMs;
				dpadSeekDirection = forward;
						        
				handler.postDelayed(keypadSeekTimer, DPAD_SEEK_DELAY);         			    					
			}  			    		    		
	    }  	    		
    }
    
    /**
     * Abandons a held seek without seeking and restores the bar and labels to the last reported
     * position. Called on pause.
     */
    private void cancelKeyPadSeek() {
    	dpadSeeking = false;
    	 
    	handler.removeCallbacks(keypadSeekTimer);
    	 
    	seekDragInProgress = false;
    	
    	updateProgressControls(currentPositionMs, currentLengthMs);
    }
     
    /**
     * Called on key release, and a release without an active seek does nothing. Otherwise the
     * final position from the same formula is sent to the model once.
     */
    private void stopKeyPadSeek() {
    	if (!dpadSeeking) {
    		return;
    	}
    	dpadSeeking = false;     	
    	handler.removeCallbacks(keypadSeekTimer);    	 
    	seekDragInProgress = false;
    	
    	int newPosition = getDpadSeekPosition();
    	    	    	 
    	if (dataModelFragment != null) {
    		dataModelFragment.seek(newPosition);
    	}
    }
	
	private boolean seekDragInProgress;
	
	/**
	 * Shows the computed position in the bar and labels every 50 ms and reschedules itself until
	 * it is stopped or cancelled.
	 */
	Runnable keypadSeekTimer = new Runnable() {
		@Override
		public void run() {
			int newPosition = getDpadSeekPosition();	    	    	    
			 
			updateProgressControls(newPosition, currentLengthMs);
			handler.postDelayed(keypadSeekTimer, DPAD_SEEK_DELAY);    	
		}
	};		
	
	/**
	 * Volume keys are consumed for a non-local output to match onPlayerKeyDown. Releasing
	 * fast-forward or rewind finishes the held seek.
	 */
	@Override
	public boolean onPlayerKeyUp(int keyCode, KeyEvent event) {
		
		if (activity == null) {
			return false;
		}
		
		switch (keyCode) {		
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        	if (!isLocalDevice()) {
	        		return true;
	        	}	        		
	        	break;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        	if (!isLocalDevice()) {
	        		return true;
	        	}
	        	break;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				stopKeyPadSeek();
				return true;
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			    stopKeyPadSeek();
			    return true;
		}
		
		return false;
	}
	
}
