/*
 * Tracks video playback carried out through an IDatasourceListener, while this class keeps the
 * state, position, duration and volume the rest of the service reads. A new item is stored as a
 * PendingDatasource and handed to the listener at once, or kept pending until
 * setDatasourceListener supplies one and replays it. When the player window detaches in state 7 or
 * 8, the current item is saved as detachedDatasource with its position and resumed through the
 * listener on reattach. While detached, setState reports 7 and 8 as 15 and 11; position and
 * duration come from updateForegroundPlayerPosition.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.RemoteException;

import com.daltevo.common.Log;
import com.daltevo.media.MediaResource;
import com.daltevo.media.TrackMetadata;

import java.io.IOException;

public class LocalVideoPlayer implements IMediaPlayer
{
	StateChangedListener stateChangedListener;
	TrackMetadata metadata;
	int state = 1;
	int visibleState = 1;
	int currentDuration;
	/**
	 * Updated by seeks and by updateForegroundPlayerPosition, and copied into the detached
	 * snapshot on detach.
	 */
	int currentPosition;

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

	/**
	 * Holds one item's metadata, resource, resume position and state; the three fields below use
	 * it as the waiting, playing and detached slots.
	 */
	private class PendingDatasource
	{
		public PendingDatasource()
		{
		}
		
		/**
		 * Copies metadata, resource and position only; resumeState stays 0, and resuming uses
		 * attachedState instead.
		 */
		public PendingDatasource(PendingDatasource value)
		{
			metadata = value.metadata;
			resource = value.resource;
			resumePosition = value.resumePosition;
		}
		
		TrackMetadata metadata;
	    MediaResource resource;
	    int resumePosition;
	    public int resumeState;
	}
	
	boolean isUpnpOperation;
	/**
	 * Set while an item waits for a listener; cleared once it has been handed over.
	 */
	PendingDatasource pendingDatasource;
	PendingDatasource currentDatasource;
	/**
	 * Snapshot to resume on reattach; set only by a detach in state 7 or 8.
	 */
	PendingDatasource detachedDatasource;
	
	public LocalVideoPlayer(LocalPlayerService localPlayerService)
	{
		audioManager = (AudioManager)localPlayerService.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public boolean canSeek()
	{
		// 11 and 15 are what 8 and 7 become while detached, so seeking stays allowed then.
		switch (state)
		{
		case 7:
		case 8:
		case 11:
		case 15:
			return true;
		}
		
		return false;
	}

	@Override
	public void release()
	{
		if (datasourceListener != null)
		{
			try
	    	{
				// Cleared before stopping so a later detach finds no item to snapshot.
				currentDatasource = null;
	    		datasourceListener.stop();
			}
	    	catch (RemoteException e)
	    	{
			}
		}

		handler.removeCallbacks(delayedTryNextFormat);
        stop();
		setState(12);
	}

	@Override
	public void reset()
	{
		pendingDatasource = null;
	}

	@Override
	public void start()
	{
		setState(7);
		requestUserInterface();
		
		// While detached only the state changes; the listener is not told to start.
		if (playerWindowAttached && datasourceListener != null)
		{
			try
	    	{
				datasourceListener.start();
			}
	    	catch (RemoteException e)
	    	{
			}
		}
	}

	private void requestUserInterface()
    {
    	if (stateChangedListener != null)
    	{
    		stateChangedListener.requestUserInterface(1, true);
    	}
    }
	
	private void tryNextAudioFormat()
	{
		handler.post(delayedTryNextFormat);
	}

	@Override
	public void setDataSource(Context localPlayerService, TrackMetadata metadata, MediaResource resource, int resumePosition, int resumeState, boolean isUpnpOperation) 
		throws IllegalArgumentException, SecurityException, IllegalStateException, IOException
	{
		detachedDatasource = null;
		this.isUpnpOperation = isUpnpOperation;
		setState(4);
		setMetadata(metadata);
		
		PendingDatasource datasource = new PendingDatasource();
		datasource.metadata = metadata;
		datasource.resource = resource;
		datasource.resumePosition = resumePosition;
		datasource.resumeState = resumeState;
		// Recorded as both pending and current before the hand-over, so a missing listener or a
		// failed call leaves it pending.
		pendingDatasource = datasource;
		currentDatasource = datasource;
		detachedDatasource = null;
		
		try
		{
			if (datasourceListener != null)
			{
				detachedDatasource = null;
				datasourceListener.onSetDatasource(metadata, resource, resumePosition, resumeState, isUpnpOperation);
				// Cleared only after the call returns; if it throws, pendingDatasource still
				// equals datasource, which the catch checks.
				pendingDatasource = null;
			}
			else
			{
				// With no listener, a resumeState of 7 requests the video UI so a listener can be
				// supplied, and setDatasourceListener then replays this item; any other state is
				// reported as 11.
				if (resumeState == 7)
				{
					requestUserInterface();	
				}
				else
				{
					setState(11);
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Unexpected error in setDatasource.", ex);
			if (datasourceListener != null && pendingDatasource == datasource)
			{
				// The hand-over failed: keep the item pending and drop the listener.
				datasourceListener = null;
			}
		}
	}
	
	@Override
	public void seekTo(int msec)
	{
		if (canSeek())
		{
			if (datasourceListener != null)
			{
				try
		    	{
					currentPosition = msec;
					datasourceListener.seekTo(msec);
				}
		    	catch (RemoteException e)
		    	{
				}
			}
			else
			{
				// Without a listener the seek is stored in the waiting or detached item, so the
				// later hand-over or resume starts there, and completion is reported at once.
				if (pendingDatasource != null)
				{
					pendingDatasource.resumePosition = msec;
				}
				if (detachedDatasource != null)
				{
					detachedDatasource.resumePosition = msec;
				}
				currentPosition = msec;
				if (stateChangedListener != null)
				{
					stateChangedListener.onSeekComplete();
				}
			}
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
    	// While detached, 7 becomes 15 and 8 becomes 11; the raw value still goes into state, so
    	// canSeek and the detach check see it.
    	if (!playerWindowAttached)
    	{
    		if (state == 7)
    		{
    			newState = 15;
    		}
    		else if (state == 8)
    		{
    			newState = 11;
    		}
    	}

    	if (newState != visibleState)
    	{
    		visibleState = newState;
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
		if (datasourceListener != null)
		{
	    	try
	    	{
	    		datasourceListener.pause();
			}
	    	catch (RemoteException e)
	    	{
			}
		}
	}

	@Override
	public void stopNoStatusChange()
	{
		currentDatasource = null;
		pendingDatasource = null;
		detachedDatasource = null;
	}

	@Override
	public void stop()
	{
		if (datasourceListener != null)
		{
			try
	    	{
				currentDatasource = null;
	    		datasourceListener.stop();
			}
	    	catch (RemoteException e)
	    	{
			}
		}
		
		pendingDatasource = null;
		detachedDatasource = null;
		setState(9);
	}

	@Override
	public void gotoIdleState()
	{
		setState(2);
	}

	@Override
	public int getCurrentPosition()
	{
		return currentPosition;
	}

	@Override
	public int getDuration()
	{
		return currentDuration;
	}

	@Override
	public void setServerAddress(String serverAddress)
	{
	}
	
    IDatasourceListener datasourceListener;
	private int currentVolume;
	private int maxVolume;
	private AudioManager audioManager;
	private int currentMute;
    
    private void resumeAttachedDatasource()
    {
    	if (datasourceListener != null && detachedDatasource != null)
    	{
    		if (playerWindowAttached)
    		{
	    		PendingDatasource t = detachedDatasource;
	    		detachedDatasource = null;
	    		
	    		try
	    		{
	    			datasourceListener.resume(t.metadata, t.resource, t.resumePosition, attachedState);
				}
	    		catch (RemoteException e)
	    		{
				}
    		}
    	}
    }
    
    int attachedState = -1;
    boolean playerWindowAttached = true;
    public void setPlayerWindowAttached(boolean value)
    {
    	if (playerWindowAttached != value)
    	{
    		playerWindowAttached = value;
    		
    		if (playerWindowAttached)
    		{
    			resumeAttachedDatasource();
    		}
    		else
    		{
    			if (currentDatasource != null)
    			{
	    			if (state == 7 ||
	    					state == 8)
		    		{
	    				// The snapshot uses the live position, not the item's first resume
	    				// position, e.g. detaching at 42000 ms resumes at 42000 ms.
	    				detachedDatasource = new PendingDatasource(currentDatasource);
	    				detachedDatasource.resumePosition = currentPosition;
	    				// setState runs after the flag is cleared, so state becomes 15 or 11 while
	    				// attachedState keeps the 7 or 8 later passed to resume.
	    				attachedState = state;
	    				if (state == 7)
	    				{
	    					setState(15);
	    				}
	    				else
	    				{
	    					setState(11);
	    				}
		    		}
	    			else
	    			{
	    				detachedDatasource = null;
	    			}
    			}
    			else
    			{
    				detachedDatasource = null;
    			}
    		}
    	}
    }

	@Override
	public void setDatasourceListener(IDatasourceListener listener)
	{
		this.datasourceListener = listener;
		if (datasourceListener != null)
		{
			// Attaching first lets a detached snapshot resume right away; if the flag was already
			// set, the call after the pending replay tries again.
			setPlayerWindowAttached(true);
			
			if (pendingDatasource != null)
			{
				PendingDatasource t = pendingDatasource;
				pendingDatasource = null;
				currentDatasource = t;
				
				try
				{
					// Replayed with state 7 regardless of its stored resumeState; on failure the
					// item goes back to pending and the listener is dropped.
					setDataSource(null, t.metadata, t.resource, t.resumePosition, 7, isUpnpOperation);
				}
				catch (Exception ex)
				{
					this.pendingDatasource = t;
					this.datasourceListener = null;
				}
			}
			
			resumeAttachedDatasource();
		}
		else
		{
			setPlayerWindowAttached(false);
		}
	}

	@Override
	public void updateForegroundPlayerPosition(long msec, long totalDuration)
	{
		// Narrowed to int, so values past 2147483647 ms, about 24.8 days, wrap.
		currentPosition = (int)msec;
		currentDuration = (int)totalDuration;
	}

	@Override
	public void setForegroundState(int value)
	{
		setState(value);
	}

	@Override
	public void setVolume(int value)
	{
		if (audioManager != null)
		{
			// FLAG_SHOW_UI makes the system show its volume panel.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI);
			currentVolume = value;
			fireVolumeChange();
		}
	}
	
	@Override
	public int getVolume()
	{
		return currentVolume;
	}

	@Override
	public int getMaxVolume()
	{
		return maxVolume;
	}

	@Override
	public boolean hasFocus()
	{
		// Focus follows window attachment, not whether a listener is set.
		return playerWindowAttached;
	}

	@Override
	public boolean setNextDatasource(Context localPlayerService, TrackMetadata medatadata,
			MediaResource resource, boolean isUpnpOperation)
	{
		// disable
		return false;
	}

	@Override
	public void volumeUp(Context context)
	{
		// Re-read from AudioManager because the stream volume can change outside this class; e.g.
		// 14 of 15 goes to 15, and at 15 nothing happens.
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (currentVolume != maxVolume)
		{
			setVolume(currentVolume + 1);
		}
	}

	@Override
	public void volumeDown(Context context)
	{
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (currentVolume > 0)
		{
			setVolume(currentVolume - 1);
		}
	}

	@Override
	public void toggleMute(Context context)
	{
		if (datasourceListener != null)
		{
			// Flips the flag read through LocalAudioPlayer.getMuted, and only while a listener is
			// set.
			setMute(context, !LocalAudioPlayer.getMuted());
		}
	}
	
	@Override
	public void setMute(Context context, boolean mute)
	{
		if (datasourceListener != null)
		{
			LocalAudioPlayer.setMuted(audioManager, mute);
			fireVolumeChange();
		}
	}
	
	private void fireVolumeChange()
	{
		if (stateChangedListener != null)
		{
			// Volumes are read back from AudioManager rather than the cached field, so the report
			// shows the stream's actual level.
			stateChangedListener.onVolumeChanged(1,
					LocalAudioPlayer.getMuted(),
					audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		}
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
