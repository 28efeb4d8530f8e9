/*
 * Exposes the device's music-stream volume and mute as a UPnP RenderingControl service. The
 * constructor builds the SCPD text from a raw resource with the stream's maximum volume
 * substituted. It then seeds a RendererState that mirrors volume and mute into the event state.
 * handleSoapRequest dispatches each SOAP action by name to small handlers that check the instance
 * ID and channel, then act through the player service and AudioManager. SetVolume and SetMute only
 * take effect after setPlayerService has supplied a service, which also registers an observer
 * whose volume callbacks are posted to the handler before they update the RendererState.
 */
package com.daltevo.upnp;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.twoplayer2.R;
import com.daltevo.twoplayerservice.IPlayerService;
import com.daltevo.twoplayerservice.IPlayerStateObserver;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class UpnpRenderingControlServer extends UpnpHostedService {
	/**
	 * Created while the object is constructed, so it is bound to the constructing thread's Looper
	 * and runs posted work there.
	 */
	Handler handler = new Handler();
	private AudioManager audioManager;
	/**
	 * Read once at construction; SetVolume requests are range-checked against this value, not
	 * against later maximums reported by the player service.
	 */
	private int mMaxVolume;


	public UpnpRenderingControlServer(Context context) {
		super(context, getScpdText(context), null);
		
		getEventState().setLastChangeEventNamespace("urn:schemas-upnp-org:metadata-1-0/RCS/");
		
		// RendererState is built before its max volume is set, so its own constructor can only
		// record a volume of 0 without raising an error.
		state = new RendererState(getEventState());
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mMaxVolume = getMaxVolume(context);
		// The max must be set before the first setVolume below; with the initial max of 0, a
		// current volume of 7 would fail the range check with error 600.
		state.setMaxVolume( getMaxVolume( context) );
		try {
			state.setVolume("Master", onGetVolume("Master"));
			state.setMute(false);
		} catch (CodedUpnpException e) {
			// A failure here is only logged, so the mirrored volume stays at 0 while the service
			// still starts.
			Log.error(e);
		}
	}
	
	/**
	 * Returns the text of the rendering control SCPD document.
	 */
	protected static String getScpdText(Context context) {
		int maxVolume = getMaxVolume(context);
		InputStream stream = context.getResources().openRawResource(R.raw.rendering_control_scpd);
		try {
			String result = Utility.StreamToString(stream);
			// The raw SCPD text contains the placeholder #MAXVOLUME#, replaced with the music
			// stream's maximum so clients see the device's own volume range.
			result = result.replace("#MAXVOLUME#", Integer.toString(maxVolume));
			return result;
		}
		catch (IOException e) {
			// A read failure yields null text for the superclass rather than an exception.
			return null;
		}
		finally {
			Utility.safeClose(stream);
		}
	}
	private static int getMaxVolume(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public String getServiceUri() {
		return "urn:schemas-upnp-org:service:RenderingControl:1";
	}
	
	/**
	 * Expects args[0] to already be an Integer; any instance ID other than 0 is rejected with
	 * error 718.
	 */
	private void validateInstanceID(Object[] inputArguments) throws CodedUpnpException {
		int instanceID = (Integer)inputArguments[0];
		if (instanceID != 0)
			throw new CodedUpnpException(getContext(), 718 );
		// For now, only one instance and that instance has an id of zero.
	}

	
	/**
	 * args[0] is the instance ID, args[1] the channel and, for SetVolume and SetMute, args[2] the
	 * new value. The returned array holds the output values in order; actions without outputs
	 * return an empty array, and an unrecognised action name throws error 602.
	 */
	@Override
	protected Object[] handleSoapRequest(String serverAddress,
			UpnpSoapRequest soapRequest) throws CodedUpnpException {
		
		String name = soapRequest.getSoapAction();

		ArrayList<java.lang.Object> result = new ArrayList<java.lang.Object>();
		Object[] args = soapRequest.getInputArguments(); 
		if (name.equals( "ListPresets" )) {
			validateInstanceID( args);
			// ListPresets answers with a single empty string as its output.
			result.add( "" );
		} else if (name.equals( "SelectPreset" )) {
			// SelectPreset only validates the instance ID; no preset is applied.
			validateInstanceID( args );
		} else if (name.equals( "SetVolume" )) {
			validateInstanceID( args );
			onSetVolume((String)args[1], (Integer) args[2] );
		} else if (name.equals( "SetMute")) {
			validateInstanceID( args );
			onSetMute( (String)args[1], (Boolean) args[2] );
		} else if (name.equals( "GetVolume" )) {
			validateInstanceID( args );
			result.add( onGetVolume((String)args[1] ));
		} else if (name.equals( "SetPlayMode" )) {
			validateInstanceID( args );
			// ignored
		} else if (name.equals( "GetMute")) {
			validateInstanceID( args );
			result.add( onGetMute( (String)args[1] ));
		} else if (name.equals( "X_VolumeUp") ) {
			validateInstanceID( args );
			onVolumeUp();
		} else if (name.equals( "X_VolumeDown") ) {
			validateInstanceID( args );
			onVolumeDown();
		} else {
			throw new CodedUpnpException(getContext(), 602); 
		}
		
		
		return result.toArray();
	}


	/**
	 * Lowers the music stream by one step and shows the system volume UI; at 0 nothing changes.
	 */
	private void onVolumeDown() throws CodedUpnpException {
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (currentVolume > 0) {
			audioManager.setStreamVolume( AudioManager.STREAM_MUSIC,  currentVolume  - 1, AudioManager.FLAG_SHOW_UI);
		}
		
	}


	/**
	 * Called through the handler for volume callbacks from the player service. Max volume is
	 * stored first so the new volume is checked against it: a max rising from 15 to 30 with volume
	 * 20 passes. A volume still out of range is dropped silently, leaving mute and max already
	 * updated.
	 */
	protected void onVolumeChanged(int streamType, boolean muted, int volume, int maxVolume) {
		state.setMaxVolume( maxVolume);
		state.setMute(muted);
		try {
			state.setVolume("Master", volume);
		} catch (CodedUpnpException e) {
		}
	
	}


	/**
	 * Raises the music stream by one step, showing the system volume UI; at the stream maximum
	 * nothing changes.
	 */
	private void onVolumeUp() throws CodedUpnpException {
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (currentVolume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ){
			audioManager.setStreamVolume( AudioManager.STREAM_MUSIC,  currentVolume  + 1, AudioManager.FLAG_SHOW_UI);
		}
		
	}

	@SuppressWarnings("unused")
	private void sendKey( int keyCode) {
		Intent keyDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		keyDown.putExtra(
				  Intent.EXTRA_KEY_EVENT
				, new KeyEvent( KeyEvent.ACTION_DOWN,  keyCode )
				);
		getContext().sendOrderedBroadcast(keyDown, null);

		Intent keyUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		keyUp.putExtra(
				  Intent.EXTRA_KEY_EVENT
				, new KeyEvent( KeyEvent.ACTION_UP,  keyCode )
				);
		getContext().sendOrderedBroadcast(keyUp, null);
	}

	/**
	 * Answers from the mirrored state rather than querying the device; channels other than Master
	 * get error 402.
	 */
	private boolean onGetMute(String channel) throws CodedUpnpException {
		if (!"Master".equals( channel)) 
			throw new CodedUpnpException(getContext(), 402);
		return state.getMute();
	}


	/**
	 * The range is checked before the channel, both as error 402; with a maximum of 15, a request
	 * for 16 fails whatever the channel. When no player service is set the request returns without
	 * changing anything.
	 */
	private void onSetVolume(String channel, Integer volume) throws CodedUpnpException {
		if (volume > mMaxVolume || volume < 0) {
			throw new CodedUpnpException( getContext(), 402);
		}
		if (!"Master".equals( channel)) 
			throw new CodedUpnpException(getContext(), 402);
		if (playerService != null) {
			try {
				playerService.setVolume(volume);
				// Flags of 0 set the stream without showing the system volume UI, unlike
				// X_VolumeUp and X_VolumeDown.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
				state.setVolume(channel, volume );
			} catch (RemoteException e) {
				// A RemoteException can only come from the player service call, so it is raised as
				// error 501 before the stream or the state is changed.
				throw new CodedUpnpException(getContext(), 501);
			}
		}
	}

	
	/**
	 * Follows onSetVolume: Master only, nothing happens without a player service, and a
	 * RemoteException becomes error 501 before the state changes.
	 */
	private void onSetMute(String channel, boolean mute) throws CodedUpnpException {
		if (!"Master".equals( channel)) 
			throw new CodedUpnpException(getContext(), 402);
		if (playerService != null) {
			try {
				playerService.setMute(mute);
				state.setMute( mute  );
			} catch (RemoteException e) {
				throw new CodedUpnpException(getContext(), 501);
			}
		}
	}
	
	/**
	 * Unlike the setters, a wrong channel here raises error 600. When Utility.isGoogleTv returns
	 * true the volume is reported as 0 instead of being read from the stream.
	 */
	private int onGetVolume(String channel) throws CodedUpnpException {
		if (!"Master".equals( channel)) 
			throw new CodedUpnpException(getContext(), 600);
		if (Utility.isGoogleTv(getContext()))
			return 0;
		else
			return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}


	
	RendererState state;
	
	/**
	 * Mirrors the service's evented variables and writes each change under its variable name into
	 * the UpnpEventState passed in.
	 */
	private class RendererState {
		boolean mute;
		private int Volume;
		private String PresetNameList;
		private String LastChange;
		private UpnpEventState eventState;

		public RendererState(UpnpEventState state) {
			this.eventState = state;

			try {
				this.setPresetNameList("FactoryDefaults");
				this.setVolume("Master", this.Volume);
			} catch (Exception e) {
				Log.error(e);
			}

		}

		/**
		 * Separate from the outer mMaxVolume and 0 until setMaxVolume is called, so until then
		 * only a volume of 0 is accepted.
		 */
		private int mMaxVolume;
		
		public void setMaxVolume(int maxVolume) {
			mMaxVolume = maxVolume;
		}

		public String getPresetNameList() {
			return PresetNameList;
		}

		public void setPresetNameList(String value) throws CodedUpnpException {
			this.PresetNameList = value;
			try {
				// Any failure from the event state is turned into error 600.
				this.eventState.setValue("PresetNameList", value);
			} catch (Exception e) {
				 throw new CodedUpnpException(getContext(), 600 );
			}
		}
		
		public void setMute(boolean value ) {
			mute = value;
			try {
				// Written on every call, even when the value is unchanged, unlike Volume.
				eventState.setValue("Mute", "channel=\"Master\"",  UpnpEventState.BooleanToString(value));
			} catch (Exception e) {
				Log.error(e);
				// if we can't set this, the result might just be that the client is not updated right away.
			} 
		}
		public boolean getMute() {
			return mute;
		}
		public void setVolume( String channel, int value) throws CodedUpnpException {
			if (! "Master".equals(channel))
				throw new CodedUpnpException(getContext(), 600 );
			if (value > mMaxVolume || value < 0) {
				throw new CodedUpnpException(getContext(), 600);
			}
			
			// An equal value is skipped, so repeated sets write no duplicate event; Volume is
			// stored before the event write, so a failed write still leaves the new value in
			// place.
			if (this.Volume != value) {
				this.Volume = value;
				try {
					eventState.setValue( "Volume", "channel=\"Master\"",  value);
				} catch (Exception e) {
					Log.error(e);
					throw new CodedUpnpException(getContext(), 600 );
				} 
			}
		}
	}


	
	IPlayerService playerService;

	/**
	 * Unregisters the observer from the previous service before switching, treating a handle of 0
	 * as nothing registered. If adding throws a RemoteException the handle stays 0, so no
	 * callbacks arrive and nothing is removed on the next switch; passing null just detaches.
	 */
	public void setPlayerService(IPlayerService value) {
		if (playerService != null && playerStateObserverHandle != 0) {
			try {
				playerService.removePlayerStateObserver( playerStateObserverHandle);
			}
			catch (RemoteException e) {}
			playerStateObserverHandle = 0;
		}
		playerService = value;
		if (playerService != null ) {
			try {
				playerStateObserverHandle = playerService.addPlayerStateObserver(playerStateObserver);
			} catch (RemoteException e) {
			}
		}		
	}
	
	private int playerStateObserverHandle;
	/**
	 * Only onVolumeChanged acts; every other callback does nothing, and onRequestUserInterface
	 * declines by returning false.
	 */
	private IPlayerStateObserver playerStateObserver = new IPlayerStateObserver.Stub() {
		
		@Override
		public void onPlayerError(String error) throws RemoteException {
		}

		@Override
		public void updateState(PlayerState state) throws RemoteException {
		}

		@Override
		public void onReadyStateChanged(boolean state) throws RemoteException {
		}

		@Override
		public void updateProgress(long position, long length)
				throws RemoteException {
		}

		@Override
		public void onOutputDeviceChanged(String outputDeviceID)
				throws RemoteException {
		}

		@Override
		public void onMetadataChanged(PlayerMetadata metadata)
				throws RemoteException {
		}

		@Override
		public void onUpnpStopCommand() throws RemoteException {
		}
		@Override
		public void onVolumeChanged(final int volumeType, final boolean muted, final int volume, final int maxVolume) throws RemoteException {
			// Music stream volume changes are not forwarded here; action calls update the state themselves.
			if (volumeType != AudioManager.STREAM_MUSIC) {
				// Posting moves the state update off the calling binder thread onto the handler's
				// thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						UpnpRenderingControlServer.this.onVolumeChanged(volumeType, muted, volume, maxVolume);
					}
				});
			}
		}

		@Override
		public boolean onRequestUserInterface(int activityToShow, boolean makeFullscreen) throws RemoteException {
			return false;
		}
	};


}
