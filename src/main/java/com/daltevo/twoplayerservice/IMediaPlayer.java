package com.daltevo.twoplayerservice;

import android.content.Context;

import com.daltevo.media.MediaResource;
import com.daltevo.media.TrackMetadata;

import java.io.IOException;

/**
 * The state constants 0 through 16 are plain distinct ints reported through
 * StateChangedListener.onStateChanged. They are not bit flags.
 */
public interface IMediaPlayer {
	
	/**
	 * The capability values are single bits meant to be combined with OR. For example, seek plus
	 * play is 0x0005.
	 */
	public static final int CAN_SEEK_FLAG = 0x0001;
	public static final int CAN_PAUSE_FLAG = 0x0002;
	public static final int CAN_PLAY_FLAG = 0x0004;
	/**
	 * State used by the service to indicate when the media player component
	 * is first initialized.
	 */
	public static final int UNINITIALIZED_STATE = 0;
	
	/**
	 * State used by the media player interface to indicate that the player is
	 * initializing.
	 */
	public static final int INITIALIZING_STATE = 1;
	
	/**
	 * State used by the media player interface to indicate that the player has
	 * completed initialization and is ready for media content to be set.
	 */
	public static final int IDLE_STATE = 2;
	
	/**
	 * State used by the media player interface to indicate that the player is
	 * performing a seek operation.
	 */
	public static final int SEEK_TRANSITIONING_STATE = 3;
	
	/**
	 * State used by the media player interface to indicate that the player is
	 * preparing to play a stream. Once that process has finished, the player
	 * will be in the prepared state.
	 */
	public static final int PREPARING_STATE = 4;
	
	/**
	 * State used by the media player interface to indicate that the player has
	 * completed the stream preparation operation and is ready to accept
	 * commands (eg. play, pause, stop).
	 */
	public static final int PREPARED_STATE = 5;
	/**
	 * State used by the media player interface to indicate that the player has
	 * encountered an error.
	 */
	public static final int ERROR_STATE = 6;
	/**
	 * State used by the media player interface to indicate playing status.
	 */
	public static final int PLAYING_STATE = 7;
	/**
	 * State used by the media player interface to indicate paused status.
	 */
	public static final int PAUSED_STATE = 8;
	/**
	 * State used by the media player interface to indicate stopped status.
	 */
	public static final int STOPPED_STATE = 9;

	/**
	 * State used to indicate that playback has completed.
	 */
	public static final int PLAYBACK_COMPLETE_STATE = 10;
	/**
	 * State used to indicate that this component is supposed to have focus, but doesn't. 
	 */
	public static final int LOST_FOCUS_STATE = 11;
	/**
	 * State used to indicate that this component has been disposed and is no longer usable.
	 */
	public static final int DISPOSED_STATE = 12;
	
	/**
	 * State used to indicate that the end of the video has been reached.
	 */
	public static final int END_OF_VIDEO_STATE = 13;
	/**
	 * State used to indicate that the player is transitioning.
	 */
	public static final int TRANSITIONING_STATE = 14;
	/**
	 * State used to indicate that the playback has lost focus while playing.
	 */
	public static final int LOST_FOCUS_PLAYING_STATE = 15;
	/**
	 * The state used to indicate that preparation of the player has been cancelled,
	 * but could not be shut down immediately.
	 */
	public static final int CANCELLED_STATE = 16;
	
	/**
	 * A single listener is installed through setOnStateChangedListener and receives all player
	 * events.
	 */
	public static interface StateChangedListener {
		/**
		 * Called when the state of the player is changed.
		 * @param state The state to which the player has changed.
		 */
		void onStateChanged(int state);
		
		/**
		 * Indicates that seeking has finished.
		 */
		void onSeekComplete();
		
		/**
		 * Indicates that an error occurred in the player.
		 * @param message The message text indicating the reason for the error.
		 */
		void onError(String message);
		/**
		 * Indicates that volume level needs updating
		 * 
		 * @param volumeLevel
		 */
		void onVolumeChanged(int volumeLevel, boolean mute, int volMin, int volMax);
		
		/**
		 * Called to indicate the position, in ms, into the media that is being played.
		 * 
		 * @param currentPos The position in ms from the beginning of the media.
		 */
		void onPositionChanged(int currentPos, int maxPos);
		/**
		 * Called when the player needs the service manager to bring the user interface
		 * to the foreground or the background.
		 * 
		 * @param action The requested user interface action.
		 */
		void requestUserInterface(int action, boolean mayChange);
		
		/**
		 * Indicates that the next track has started 
		 * so that metadata can be updated.
		 * 
		 * @param metadata The new media being played.
		 */
		void onNextTrackStarted(TrackMetadata metadata);
		
		void onMetadataChanged(TrackMetadata metadata);
	
		/**
		 * 
		 * @return true if the audio format that was selected could not be played but another format
		 * should be tried, or false if the other formats should not be tried.
		 */
		boolean tryNextAudioFormat();
	}
	
	/**
	 * Get the maximum volume level as specified by the media player.
	 * @return The maximum volume level.
	 */
	int getMaxVolume();
	
	/**
	 * Gets the current volume of the amplifier.
	 */
	int getVolume();	
	
	/**
	 * Switches mute on and off.
	 * 
	 * @param mute If <tt>true</tt>, mutes the amplifier, otherwise unmutes.
	 */
	void setMute(Context context, boolean mute);	
	
	int getDuration();
	
	int getCurrentPosition();
	
	/**
	 * Returns whether this media can be seeked over.
	 * @return <tt>true</tt> if this media can be seeked over, <tt>false</tt> otherwise.
	 */
	boolean canSeek();
	
	/**
	 * Starts playback of the current media.
	 */
	void start();

	/**
	 * Pauses playback of the current media.
	 */
	void pause();
	/**
	 * Stops playback of the current media.
	 */
	void stop();
	
	/**
	 * Stops playback if the player has focus.
	 */
	void stopIfHasFocus();
	void stopNoStatusChange();
	
	/**
	 * Resets the media player.
	 */
	void reset();	
	
	/**
	 * Instructs the player to release internal resources.
	 */
	void release();
	
	/**
	 * Seeks to the specified time position.
	 * @param msec
	 */
	void seekTo(int msec);
	
	/**
	 * Sets the data source to use.
	 * @param context The context in which to set the data source.
	 * @param metadata Metadata associated with the media to be played.
	 * @param mediaResource The media resource whose URL will be used.
	 * @param autoPlay Whether autoplay is enabled for this instance.
	 * @throws IOException
	 * @throws IllegalStateException
	 */
	void setDataSource(Context context, TrackMetadata metadata, MediaResource mediaResource, int factoryKey, int requestedFormat, boolean autoPlay) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException;	
	
	/**
	 * Sets the next track to be played after the current track
	 * 
	 * @param context
	 * @return true if succeeds.
	 */
	boolean setNextDatasource(Context context, TrackMetadata metadata, MediaResource mediaResource, boolean autoPlay);
	
	/**
	 * Set the state change listener.
	 */
	void setOnStateChangedListener(StateChangedListener listener);
	
	void setForegroundState(int state);
	
	void gotoIdleState();
	
	/**
	 * The joystick has been interacted with in some way.
	 * @param axis_X The x-axis change.
	 * @param axis_Y The y-axis change.
	 */
	void joystickChange(float axis_X, float axis_Y);

	void toggleMute(Context context);
	
	void volumeUp(Context context);
	
	void volumeDown(Context context);
	
	void setServerAddress(String address);
	
	boolean hasFocus();
	
	void setDatasourceListener(IDatasourceListener listener);
	
	void setVolume(int value);
	
	/**
	 * Provides information about the position and duration of the foreground player.
	 * @param position
	 * @param duration
	 */
	void updateForegroundPlayerPosition(long position, long duration);
}
