/*
 * Shows still images as a player with no audio, position or volume. setDataSource accepts PNG or
 * JPEG resources, or ones with no MIME type, then publishes metadata and moves to state 7 or 8. A
 * Handler-based slideshow timer posts state 10 after the configured delay. Every state change goes
 * through setState, which reports state 7 as 11 while no datasource listener is set and starts the
 * timer only when the reported state becomes 7. The delay is read from shared preferences at
 * construction and reloaded by a change listener, which restarts a running timer.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.RemoteException;

import com.daltevo.common.Log;
import com.daltevo.media.MediaResource;
import com.daltevo.media.TrackMetadata;

import java.io.IOException;

public class LocalImagePlayer implements IMediaPlayer
{
	StateChangedListener stateChangedListener;
	TrackMetadata metadata;
	/**
	 * Raw state last passed to setState; setOnStateChangedListener replays this value, not the
	 * mapped one.
	 */
	int state = 1;
	/**
	 * Last reported state; the timer is started or stopped only when this changes, so repeated
	 * setState calls with the same value leave a running timer alone.
	 */
	int visibleState = 1;
	
	private SharedPreferences sharedPreferences;
	
	private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() 
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			if ("imagePlayerDelay".equals(key))
			{
				updateSlideshowRate(sharedPreferences);
				// Restarting picks up the new delay; an idle timer stays idle.
				if (slideshowTimerStarted)
				{
					stopSlideshowTimer();
					startSlideshowTimer();
				}
			}
		}
	};
	
	private void updateSlideshowRate(SharedPreferences sharedPreferences)
	{
		try
		{
			String imagePlayerDelayString = sharedPreferences.getString("imagePlayerDelay", "30");   // default 30 seconds
			// The preference is in seconds, e.g. "30" gives 30000 ms; a non-numeric value falls to
			// the catch and uses 15000 ms.
			imagePlayerDelay = Integer.parseInt(imagePlayerDelayString) * 1000;
		}
		catch (Exception ex)
		{
			Log.warning(new Exception("Can't read imagePlayerDelay", ex));
			imagePlayerDelay = 15000;
		}
	}
	
	public LocalImagePlayer(LocalPlayerService localPlayerService)
	{
		sharedPreferences = ServiceUtility.getDefaultServicePreferences(localPlayerService);
		updateSlideshowRate(sharedPreferences);
		// Registered after the first read, so the delay field is already valid before any change
		// arrives.
		sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangedListener);
	}

	
	@Override
	public boolean canSeek()
	{
		return false;
	}

	@Override
	public void release()
	{
		// Drops a queued format fallback so it can't later move the released player to state 6.
		handler.removeCallbacks(delayedTryNextFormat);
		stopSlideshowTimer();
		setState(12);
	}

	@Override
	public void reset()
	{
		stopSlideshowTimer();
		setState(2);
	}

	int imagePlayerDelay = 15000;
	boolean slideshowTimerStarted;
	private Runnable slideshowTimerCallback = new Runnable()
	{
		public void run()
		{
			// Moving to state 10 changes the reported state away from 7, so setState also clears
			// the timer flag.
			setState(10);
		}
	};
	
	private void startSlideshowTimer()
	{
		stopSlideshowTimer();
		
		// No timer runs for UPnP-driven items; the flag stays false, so stopSlideshowTimer and the
		// preference listener then do nothing.
		if (!isUpnpOperation)
		{
			slideshowTimerStarted = true;
			handler.postDelayed(slideshowTimerCallback, imagePlayerDelay);
		}
	}
	
	private void stopSlideshowTimer()
	{
		if (slideshowTimerStarted)
		{
			handler.removeCallbacks(slideshowTimerCallback);
			slideshowTimerStarted = false;
		}
    }

	@Override
	public void start()
	{
		setState(7);
		requestUserInterface();
	}

	private void requestUserInterface()
    {
    	if (stateChangedListener != null)
    	{
    		stateChangedListener.requestUserInterface(2, true);
    	}
    }

	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that constructs
	 * the player.
	 */
	Handler handler = new Handler();
	private Runnable delayedTryNextFormat = new Runnable()
	{
		public void run()
		{
			if (stateChangedListener != null && !stateChangedListener.tryNextAudioFormat())
			{
				setState(6);
			}
		}
	};
	
	private void tryNextAudioFormat()
	{
		// Posted rather than called, so setDataSource returns before the listener is asked for the
		// next format; if none remains, state 6 is reported.
		handler.post(delayedTryNextFormat);
	}
	
	private boolean isUpnpOperation;

	@Override
	public void setDataSource(Context localPlayerService, TrackMetadata metadata, MediaResource resource, int resumePosition, int resumeState, boolean isUpnpOperation) 
		throws IllegalArgumentException, SecurityException, IllegalStateException, IOException
	{
		setState(4);
		this.isUpnpOperation = isUpnpOperation;

		stopSlideshowTimer();
		
		boolean mimeIsVideo = false;
		
		String mimeType = resource.getMimeType();
		if (mimeType != null)
		{
			// Only these two types pass, e.g. image/gif goes to the format fallback; a null MIME
			// type skips this check entirely.
			if (mimeType.equals("image/png") || mimeType.equals("image/jpeg"))
			{
				mimeIsVideo = true;
			}

			if (!mimeIsVideo)
			{
				tryNextAudioFormat();
				return;
			}
		}

		doPrepared(metadata, resumeState);
	}

	private void doPrepared(TrackMetadata metadata, int resumeState)
	{
		setMetadata(metadata);
		setState(5);
		// Passes through state 5 first so listeners see the prepared step before the resumed state
		// 8 or the default 7.
		if (resumeState == 8)
		{
			setState(8);
		}
		else
		{
			setState(7);
		}
		requestUserInterface();
	}

	@Override
	public void seekTo(int msec)
	{
		if (stateChangedListener != null)
		{
			stateChangedListener.onSeekComplete();
		}
	}

	@Override
	public void setOnStateChangedListener(StateChangedListener player)
	{
		this.stateChangedListener = player;
		
		if (player != null)
		{
			player.onStateChanged(state);
		}
	}

    private void setState(int value)
	{
    	state = value;
    	
    	int newState = value;
    	// Without a datasource listener, state 7 is reported as 11, so the slideshow timer doesn't
    	// run.
    	if (state == 7 && datasourceListener == null)
    	{
    		newState = 11;
    	}
    	
    	if (newState != visibleState)
    	{
    		visibleState = newState;
    		
    		if (newState == 7)
    		{
    			startSlideshowTimer();
    		}
    		else
    		{
    			stopSlideshowTimer();
    		}
    	}
    	
		 if (stateChangedListener != null)
	     {
			    stateChangedListener.onStateChanged(newState);
	     }
	}
    
    private void setMetadata(TrackMetadata metadata)
	{
    	this.metadata = metadata;
		 
		if (stateChangedListener != null)
		{
			stateChangedListener.onMetadataChanged(metadata);
		}		
	}

	@Override
	public void pause()
	{
		setState(8);
	}

	@Override
	public int getCurrentPosition()
	{
		return 0;
	}

	@Override
	public int getDuration()
	{
		return 0;
	}

	@Override
	public void stop()
	{
		setState(9);
		
		if (datasourceListener != null)
		{
			try
	    	{
	    		datasourceListener.stop();
			}
	    	catch (RemoteException e)
	    	{
			}
		}
	}

	@Override
	public void gotoIdleState()
	{
		stopSlideshowTimer();
		setState(2);
	}
	
    @Override
    public void stopNoStatusChange()
    {
    	stopSlideshowTimer();
    }

    @Override
	public void setServerAddress(String serverAddress)
	{
	}

    IDatasourceListener datasourceListener;
    @Override
    public void setDatasourceListener(IDatasourceListener listener)
    {
    	this.datasourceListener = listener;
		 // Re-running setState with the unchanged raw state re-applies the listener check, e.g. a
		 // state 7 reported as 11 becomes 7 and starts the timer once a listener arrives.
		 setState(state);  // regen state to fire callback
    }

	@Override
	public void updateForegroundPlayerPosition(long msec, long totalDuration)
	{
	}

	@Override
	public void setForegroundState(int value)
	{
	}

	@Override
	public void setVolume(int value)
	{
		// do nothing
	}

	@Override
	public int getVolume()
	{
		// do nothing
		return 0;
	}

	@Override
	public int getMaxVolume()
	{
		// do nothing
		return 0;
	}

	@Override
	public boolean hasFocus()
	{
		// Focus here means only that a datasource listener is set.
		return datasourceListener != null;
	}

	@Override
	public boolean setNextDatasource(Context localPlayerService, TrackMetadata medatadata, MediaResource resource, boolean isUpnpOperation)
	{
		// disable
		return false;
	}

	@Override
	public void volumeUp(Context context)
	{
		// no-op
	}

	@Override
	public void volumeDown(Context context)
	{
		// no-op
	}

	@Override
	public void toggleMute(Context context)
	{
		// no-op
	}
	
	@Override
	public void setMute(Context context, boolean mute)
	{
		// no-op
	}

	@Override
	public void stopIfHasFocus()
	{
		stop();
	}

	@Override
	public void joystickChange(float axis0, float axis1)
	{
		// nop
	}
}
