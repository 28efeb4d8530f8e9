/*
 * Exposes a media player service as a UPnP AVTransport service, instance 0 only. handleSoapRequest
 * validates each SOAP action and either answers from the inner TransportState record or changes it
 * and posts player calls to a Handler. The player reports back through an IPlayerStateObserver
 * stub; its callbacks map numeric player states onto transport states and evented variables.
 * Callers change TransportState while holding its monitor and then call notifyChanged to publish
 * the collected LastChange values. SetAVTransportURI starts a transition, tracked by
 * avTransportTransitionInProgress, avTransportTargetState and avTransportTargetSeek, which
 * onAVTransportStateChange finishes once the player reports the new media. setPlayerService must
 * supply a player before requests can succeed.
 */
package com.daltevo.upnp;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;

import com.daltevo.common.Log;
import com.daltevo.common.TwoPlayerHttpClient;
import com.daltevo.common.Utility;
import com.daltevo.media.MediaResource;
import com.daltevo.twoplayer.didl.Didl;
import com.daltevo.twoplayer.didl.DidlItem;
import com.daltevo.twoplayer.didl.DidlObject;
import com.daltevo.twoplayer2.R;
import com.daltevo.twoplayerservice.IPlayerService;
import com.daltevo.twoplayerservice.IPlayerStateObserver;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.xml.sax.SAXException;

/**
 * Hosted UPnP service whose state variables live in the TransportState field, which is also the
 * lock for all transport bookkeeping fields.
 */
public class UpnpAVTransportServer extends UpnpHostedService
{
	/**
	 * Record of the AVTransport state variables. Most setters also write the value into the shared
	 * UpnpEventState as a LastChange entry, so they must be called before notifyChanged for the
	 * change to be sent.
	 */
	private static class TransportState
	{
		public static final String TRACK_DURATION_ZERO = "0:00:00.000";
		public static final String TRANSPORT_STATUS_OK = "OK";
		public static final String TRANSPORT_STATUS_ERROR_OCCURRED = "ERROR_OCCURRED";
		
		/**
		 * Codes index transportStateToString, so they must stay in the range 1 to 6; code 0 has no
		 * state and maps to an empty string.
		 */
		private static final int TRANSPORT_STATE_NO_MEDIA_PRESENT = 1;
		private static final int TRANSPORT_STATE_STOPPED = 2;
		private static final int TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY = 3;
		private static final int TRANSPORT_STATE_PLAYING = 4;
		private static final int TRANSPORT_STATE_PAUSED = 5;
		private static final int TRANSPORT_STATE_TRANSITIONING = 6;
		
		/**
		 * STOPPED_WITH_CONTENT_READY (3) is reported to clients as plain "STOPPED"; the two differ
		 * only in the action flags chosen by setTransportStateAndActions.
		 */
		private static final String [] transportStateToString = { "", "NO_MEDIA_PRESENT", "STOPPED", "STOPPED", "PLAYING", "PAUSED_PLAYBACK", "TRANSITIONING"};

		private int TransportState;
		private String TransportStatus;
		private String PlaybackStorageMedium;
		private String RecordStorageMedium;
		private String PossiblePlaybackStorageMedia;
		private String PossibleRecordStorageMedia;
		private String CurrentPlayMode;
		private String TransportPlaySpeed;
		private String RecordMediumWriteStatus;
		private String CurrentRecordQualityMode;
		private String PossibleRecordQualityModes;		
		private int NumberOfTracks = -1;
		/**
		 * Starts at a value the constructor never uses, so the constructor's setCurrentTrack(0)
		 * passes the change check and records an initial CurrentTrack value.
		 */
		private int CurrentTrack = -2;
		private long CurrentTrackDuration;
		private long CurrentMediaDuration;
		private String CurrentTrackMetaData;
		private String CurrentTrackURI;
		private String AVTransportURI;
		private String AVTransportURIMetaData;
		private String NextAVTransportURI;		
		private String NextAVTransportURIMetaData;		
		private long RelativeTimePosition;
		private String AbsoluteTimePosition;
		private int RelativeCounterPosition;
		private int AbsoluteCounterPosition;
		private String CurrentTransportActions;
		private String LastChange;
		private UpnpEventState eventState;

		public TransportState(UpnpEventState eventState)
		{
            // Set first, before any of the setters below write LastChange values into this event
            // state.
            eventState.setLastChangeEventNamespace("urn:schemas-upnp-org:metadata-1-0/AVT/");

            this.eventState = eventState;
			// Goes through the setters, not the fields, so every evented variable also gets an
			// initial LastChange value.
			setTransportState(TRANSPORT_STATE_NO_MEDIA_PRESENT);
			setTransportStatus(TRANSPORT_STATUS_OK);
			setPlaybackStorageMedium("NETWORK");
			setRecordStorageMedium("NOT_IMPLEMENTED");
			setPossiblePlaybackStorageMedia("NONE,NETWORK,UNKNOWN");
			setPossibleRecordStorageMedia("NOT_IMPLEMENTED");
			setCurrentPlayMode("NORMAL");
			setTransportPlaySpeed("1");
			setRecordMediumWriteStatus("NOT_IMPLEMENTED");
			setCurrentRecordQualityMode("NOT_IMPLEMENTED");
			setPossibleRecordQualityModes("NOT_IMPLEMENTED");
			setNumberOfTracks(1);
			setCurrentTrack(0);
			setCurrentTrackDuration(0);
			setCurrentMediaDuration(0);
			setCurrentTrackURI("");
			setCurrentTrackMetadata("");
			setAVTransportURI("");
			setAVTransportURIMetaData("");
			setNextAVTransportURI("");
			setNextAVTransportURIMetaData("");
			setRelativeTimePosition(0);
			setAbsoluteTimePosition("NOT_IMPLEMENTED");
			setRelativeCounterPosition(-1);
			setAbsoluteCounterPosition(-1);
			setCurrentTransportActions("");			
		}
		
		public String getCurrentTrackURI()
		{
			return CurrentTrackURI;
		}
		
		public void setCurrentTrackURI(String currentTrackURI)
		{
			// Compares references, so only the same String object counts as unchanged; an equal
			// but distinct string is recorded again, and null differs from "".
			if (currentTrackURI != CurrentTrackURI)
			{
				CurrentTrackURI = currentTrackURI;
				eventState.setLastChangeValue("CurrentTrackURI", currentTrackURI);
			}
		}
		
		public String getAVTransportURI()
		{
			return AVTransportURI;
		}
		
		public void setAVTransportURI(String aVTransportURI)
		{
			eventState.setLastChangeValue("AVTransportURI", aVTransportURI);
			AVTransportURI = aVTransportURI;
		}

		public String getAVTransportURIMetaData()
		{
			return AVTransportURIMetaData;
		}
		
		public void setAVTransportURIMetaData(String aVTransportURIMetaData)
		{
			eventState.setLastChangeValue("AVTransportURIMetaData", aVTransportURIMetaData);
			AVTransportURIMetaData = aVTransportURIMetaData;
		}
		
		public String getNextAVTransportURI()
		{
			return NextAVTransportURI;
		}
		
		public void setNextAVTransportURI(String nextAVTransportURI)
		{
			eventState.setLastChangeValue("NextAVTransportURI", nextAVTransportURI);
			NextAVTransportURI = nextAVTransportURI;
		}

		public String getNextAVTransportURIMetaData()
		{
			return NextAVTransportURIMetaData;
		}
		
		public void setNextAVTransportURIMetaData(String nextAVTransportURIMetaData)
		{
			// Stored only for GetMediaInfo replies; unlike NextAVTransportURI this value is not
			// written to the event state.
			NextAVTransportURIMetaData = nextAVTransportURIMetaData;
		}
		
		public long getRelativeTimePosition()
		{
			return RelativeTimePosition;
		}
		
		/**
		 * Stored only for GetPositionInfo replies; position changes are not evented.
		 */
		public void setRelativeTimePosition(long relativeTimePosition)
		{
			RelativeTimePosition = relativeTimePosition;
		}
		
		public String getAbsoluteTimePosition()
		{
			return AbsoluteTimePosition;
		}
		
		public void setAbsoluteTimePosition(String absoluteTimePosition)
		{
			AbsoluteTimePosition = absoluteTimePosition;
		}
		
		public int getRelativeCounterPosition()
		{
			return RelativeCounterPosition;
		}
		
		public void setRelativeCounterPosition(int relativeCounterPosition)
		{
			RelativeCounterPosition = relativeCounterPosition;
		}

		public int getAbsoluteCounterPosition()
		{
			return AbsoluteCounterPosition;
		}
		
		public void setAbsoluteCounterPosition(int absoluteCounterPosition)
		{
			AbsoluteCounterPosition = absoluteCounterPosition;
		}
		
		public String getCurrentTransportActions()
		{
			return CurrentTransportActions;
		}
		
		public void setCurrentTransportActions(String currentTransportActions)
		{
			eventState.setLastChangeValue("CurrentTransportActions", currentTransportActions);
			CurrentTransportActions = currentTransportActions;
		}
		
		public String getLastChange()
		{
			return LastChange;
		}
		
		public void setLastChange(String lastChange)
		{
			LastChange = lastChange;
		}
		
		public int getTransportState()
		{
			return TransportState;
		}
		
		public String getTransportStateString()
		{
			// Indexes the name table directly, so an out-of-range code throws
			// ArrayIndexOutOfBoundsException.
			return transportStateToString[TransportState];
		}

		public void setTransportState(int transportState)
		{
			eventState.setLastChangeValue("TransportState", transportStateToString[transportState]);
			TransportState = transportState;
		}

		/**
		 * Sets the state and derives CurrentTransportActions from it. For example PAUSED gives
		 * flags 1 | 4 | 32 = 37, which the mask table turns into "Play, Seek, X_DLNA_SeekTime,
		 * Stop"; NO_MEDIA_PRESENT, STOPPED and TRANSITIONING give mask 0 and an empty action list.
		 */
		public void setTransportStateAndActions(int transportState)
		{
			setTransportState(transportState);
			int flags = 0;
			switch (transportState)
			{
			case TRANSPORT_STATE_NO_MEDIA_PRESENT:
				flags = 0;
				break;
			case TRANSPORT_STATE_STOPPED:
				flags = 0;
				break;
			case TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY:
				flags = CAN_PLAY_FLAG | CAN_SEEK_FLAG;
				break;
			case TRANSPORT_STATE_PLAYING:
				flags = CAN_PAUSE_FLAG | CAN_SEEK_FLAG | CAN_STOP_FLAG;
				break;
			case TRANSPORT_STATE_PAUSED:
				flags = CAN_PLAY_FLAG | CAN_SEEK_FLAG | CAN_STOP_FLAG;
				break;
			case TRANSPORT_STATE_TRANSITIONING:
				flags = 0;
				break;
			}
			
			// Each combination of the six flags is below 64, the length of the mask table.
			setCurrentTransportActions(sTransportActionsFromMask[flags]);
		}
		
		public String getTransportStatus()
		{
			return TransportStatus;
		}
		
		public void setTransportStatus(String transportStatus)
		{
			eventState.setLastChangeValue("TransportStatus", transportStatus);
			TransportStatus = transportStatus;
		}
		
		public String getPlaybackStorageMedium()
		{
			return PlaybackStorageMedium;
		}
		
		public void setPlaybackStorageMedium(String playbackStorageMedium)
		{
			eventState.setLastChangeValue("PlaybackStorageMedium", playbackStorageMedium);
			PlaybackStorageMedium = playbackStorageMedium;
		}
		
		public String getRecordStorageMedium()
		{
			return RecordStorageMedium;
		}
		
		public void setRecordStorageMedium(String recordStorageMedium)
		{
			eventState.setLastChangeValue("RecordStorageMedium", recordStorageMedium);
			RecordStorageMedium = recordStorageMedium;
		}
		
		public String getPossiblePlaybackStorageMedia()
		{
			return PossiblePlaybackStorageMedia;
		}
		
		public void setPossiblePlaybackStorageMedia(String possiblePlaybackStorageMedia)
		{
			eventState.setLastChangeValue("PossiblePlaybackStorageMedia", possiblePlaybackStorageMedia);
			PossiblePlaybackStorageMedia = possiblePlaybackStorageMedia;
		}
		
		public String getPossibleRecordStorageMedia()
		{
			return PossibleRecordStorageMedia;
		}
		
		public void setPossibleRecordStorageMedia(String possibleRecordStorageMedia)
		{
			eventState.setLastChangeValue("PossibleRecordStorageMedia", possibleRecordStorageMedia);
			PossibleRecordStorageMedia = possibleRecordStorageMedia;
		}
		
		public String getCurrentPlayMode()
		{
			return CurrentPlayMode;
		}
		
		public void setCurrentPlayMode(String currentPlayMode)
		{
			eventState.setLastChangeValue("CurrentPlayMode", currentPlayMode);
			CurrentPlayMode = currentPlayMode;
		}
		
		public String getTransportPlaySpeed()
		{
			return TransportPlaySpeed;
		}
		
		public void setTransportPlaySpeed(String transportPlaySpeed)
		{
			eventState.setLastChangeValue("TransportPlaySpeed", transportPlaySpeed);
			TransportPlaySpeed = transportPlaySpeed;
		}
		
		public String getRecordMediumWriteStatus()
		{
			return RecordMediumWriteStatus;
		}
		
		public void setRecordMediumWriteStatus(String recordMediumWriteStatus)
		{
			eventState.setLastChangeValue("RecordMediumWriteStatus", recordMediumWriteStatus);
			RecordMediumWriteStatus = recordMediumWriteStatus;
		}
		
		public String getCurrentRecordQualityMode()
		{
			return CurrentRecordQualityMode;
		}
		
		public void setCurrentRecordQualityMode(String currentRecordQualityMode)
		{
			eventState.setLastChangeValue("CurrentRecordQualityMode", currentRecordQualityMode);
			CurrentRecordQualityMode = currentRecordQualityMode;
		}
		
		public String getPossibleRecordQualityModes()
		{
			return PossibleRecordQualityModes;
		}
		
		public void setPossibleRecordQualityModes(String possibleRecordQualityModes)
		{
			eventState.setLastChangeValue("PossibleRecordQualityModes", possibleRecordQualityModes);
			PossibleRecordQualityModes = possibleRecordQualityModes;
		}	
		
		public int getNumberOfTracks()
		{
			return NumberOfTracks;
		}
		
		public void setNumberOfTracks(int numberOfTracks)
		{
			eventState.setLastChangeValue("NumberOfTracks", numberOfTracks);
			NumberOfTracks = numberOfTracks;
		}
		
		public int getCurrentTrack()
		{
			return CurrentTrack;
		}
		
		public void setCurrentTrack(int curentTrack)
		{
			if (CurrentTrack != curentTrack)
			{
				eventState.setLastChangeValue("CurrentTrack", curentTrack);
				CurrentTrack = curentTrack;
			}
		}
		
		public long getCurrentTrackDuration()
		{
			return CurrentTrackDuration;
		}
		
		
		public void setCurrentTrackDuration(long trackLengthMs)
		{
			// The event carries the formatted duration string while the field keeps milliseconds,
			// which GetPositionInfo formats again when it replies.
			String t = Utility.millisecondsToDuration(trackLengthMs);
			eventState.setLastChangeValue("CurrentTrackDuration", t);
			CurrentTrackDuration = trackLengthMs;
		}
		
		public long getCurrentMediaDuration()
		{
			return CurrentMediaDuration;
		}
				
		public void setCurrentMediaDuration(long currentMediaDuration)
		{
			String t = Utility.millisecondsToDuration(currentMediaDuration);
			eventState.setLastChangeValue("CurrentMediaDuration", t);
			CurrentMediaDuration = currentMediaDuration;
		}
				
		public String getCurrentTrackMetaData()
		{
			return CurrentTrackMetaData;
		}		
		
		public void setCurrentTrackMetadata(String currentTrackMetadata)
		{
			if (currentTrackMetadata != CurrentTrackMetaData)
			{
				// A null value is sent to subscribers as an empty string but stored as null, so
				// GetPositionInfo returns whatever was stored.
				eventState.setLastChangeValue("CurrentTrackMetaData", (currentTrackMetadata == null)? "" : currentTrackMetadata);
				CurrentTrackMetaData = currentTrackMetadata;
			}
		}

		/**
		 * Publishes the LastChange values collected by earlier setter calls.
		 */
		public void notifyChanged()
		{
			eventState.notifyChanged();
		}

	}

	/**
	 * Bit positions follow the order of availableActions in makeTransportActions: bit 0 Play
	 * through bit 5 Stop.
	 */
	private static final int CAN_PLAY_FLAG = 1;
	private static final int CAN_PAUSE_FLAG = 2;
	private static final int CAN_SEEK_FLAG = 4;
	private static final int CAN_PREVIOUS_FLAG = 8;
	private static final int CAN_NEXT_FLAG = 16;
	private static final int CAN_STOP_FLAG = 32;
	
	private static String [] transportActions = {};
	/**
	 * Indexed by a CAN_*_FLAG mask; filled once by the static initializer.
	 */
	private static String [] sTransportActionsFromMask;
	 
	IPlayerService playerService;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * every posted player call runs on that thread and not on the SOAP request thread.
     */
    Handler handler = new Handler();

	private String mMetadata;
	private MediaResource mMediaResource;
	private MediaResource mNextMediaResource;
	/**
	 * Last values seen by updateProgress, kept even while publishing is suppressed, so later calls
	 * compare against them.
	 */
	long lastPositionMs, lastTrackLengthMs;
	private String mNextMetadata;
	private boolean playerReady;
	DidlItem currentAVTransportItem;
	private int preparedTargetState;
	private boolean avTransportSeekOutstanding;
	/**
	 * avTransportTransitionInProgress is set when a new URI is posted to the player and cleared by
	 * completeAVTransportRequest or onAVTransportError; avTransportLoadStarted records that the
	 * player has reported code 14 for the new media.
	 */
	private boolean avRequestOutstanding, avTransportTransitionInProgress, avTransportLoadStarted;
	/**
	 * avTransportTargetState is the transport state to enter once the new media is loaded;
	 * playerStateObserverHandle is 0 when no observer is registered.
	 */
	private int avTransportTargetState, playerStateObserverHandle;
	/**
	 * Pending seek in milliseconds for the media being loaded; it is sent only when greater than
	 * 0, and -1 marks it as consumed.
	 */
	private long avTransportTargetSeek;

	private String foregroundUpnpMessage;

	private int foregroundUpnpError;
	/**
	 * True while the player is playing the URI set through UPnP; it decides whether commands go
	 * straight to the player or through the transport state machine.
	 */
	private boolean upnpHasFocus;
	HttpClient httpClient;

	// Builds the CurrentTransportActions string for every combination of the CAN_*_FLAG bits.
	private static String[] makeTransportActions()
	{
		// Six flags give 2^6 = 64 masks, one string per mask.
		String[] result = new String[64];
		String[] availableActions = {"Play", "Pause", "Seek, X_DLNA_SeekTime", "Previous", "Next", "Stop"};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < result.length; i++)
		{
			sb.setLength(0);
			int ix = 0;
			boolean first = true;
			// Shifts the mask right one bit at a time while ix tracks the bit position. For i = 5
			// (binary 101) bits 0 and 2 are set, giving "Play, Seek, X_DLNA_SeekTime"; i = 0 gives
			// an empty string.
			for (int t = i; t != 0; t >>= 1)
			{
				if ((t & 1) != 0)
				{
					if (!first)
						sb.append(", ");
					first = false;
					sb.append(availableActions[ix]);
				}
				ix++;
			}
			result[i] = sb.toString();
		}
		return result;
	}
	
	/**
	 * Forwards each player callback unchanged to the outer method of the same name.
	 */
	private IPlayerStateObserver playerStateObserver = new IPlayerStateObserver.Stub()
	{
		public void updateState(PlayerState playerState) throws RemoteException 
		{
			UpnpAVTransportServer.this.updateState(playerState);
		}
		
		public void updateProgress(long positionMs, long trackLengthMs)	throws RemoteException
		{ 
			UpnpAVTransportServer.this.updateProgress(positionMs, trackLengthMs); 
		}
		public void onVolumeChanged(int volumeType, boolean mute, int volume, int maxVolume) throws RemoteException
		{
			UpnpAVTransportServer.this.onVolumeChanged(volumeType, mute, volume, maxVolume); 
		}
		public void onUpnpStopCommand() throws RemoteException
		{
			UpnpAVTransportServer.this.onUpnpStopCommand(); 
		}

		public boolean onRequestUserInterface(int mediaType, boolean localDevice) throws RemoteException
		{
			return UpnpAVTransportServer.this.onRequestUserInterface(mediaType, localDevice); 
		}

		public void onReadyStateChanged(boolean ready) throws RemoteException
		{
			UpnpAVTransportServer.this.onReadyStateChanged(ready); 
		}

		public void onPlayerError(String message) throws RemoteException
		{
			UpnpAVTransportServer.this.onPlayerError(message); 
		}

		public void onOutputDeviceChanged(String deviceID) throws RemoteException
		{
			UpnpAVTransportServer.this.onOutputDeviceChanged(deviceID);
		}

		public void onMetadataChanged(PlayerMetadata metadata) throws RemoteException
		{
			UpnpAVTransportServer.this.onMetadataChanged(metadata);
		}

	};
	/**
	 * Last state reported by the player, read by updateProgress and onMetadataChanged; null until
	 * the first updateState.
	 */
	PlayerState mPlayerState;
	boolean mEnabled;
	/**
	 * Serializes onPrevious and onNext; the other paths use the state monitor.
	 */
	private Object syncLock = new Object();

	static
	{
		// The static field gets its table before any instance can use it.
		sTransportActionsFromMask = makeTransportActions();
	}
	
	public UpnpAVTransportServer(Context context)
	{
		// Names the evented state variables and the service description resource for the base
		// class.
		super(context, R.raw.av_transport_scpd, new String[] {
		"TransportState",
		"TransportStatus",
		"PlaybackStorageMedium",
		"RecordStorageMedium",
		"PossiblePlaybackStorageMedia",
		"PossibleRecordStorageMedia",
		"CurrentPlayMode",
		"TransportPlaySpeed",
		"RecordMediumWriteStatus",
		"CurrentRecordQualityMode",
		"PossibleRecordQualityModes",
		"NumberOfTracks",
		"CurrentTrack",
		"CurrentTrackDuration",
		"CurrentMediaDuration",
		"CurrentTrackMetaData",
		"AVTransportURIMetaData",
		"CurrentTrackURI",
		"AVTransportURI",
		"NextAVTransportURI",
		"CurrentTransportActions"
	});

        // Built after the base class constructor so getEventState is available; the TransportState
        // constructor then records the initial values.
        state = new TransportState(getEventState());
	}

	@Override
	public String getServiceUri()
	{
		return "urn:schemas-upnp-org:service:AVTransport:1";
	}

	/**
	 * Only instance 0 exists, so any other InstanceID is rejected with 718; args[0] must be an
	 * Integer or the cast throws.
	 */
	private void validateInstanceID(Object[] args) throws CodedUpnpException
	{
		int instanceID = (Integer)args[0];
		if (instanceID != 0)
			throw new CodedUpnpException(getContext(), 718);
	}

	/**
	 * Waits for the player service, then dispatches by action name. Get actions copy values while
	 * holding the state monitor so one reply never mixes two updates; command actions go to the
	 * on* methods. Unknown actions raise 602, and a RemoteException from the player becomes error
	 * 501.
	 */
	protected Object [] handleSoapRequest(String serverAddress, UpnpSoapRequest soapRequest) throws CodedUpnpException, InterruptedException
	{
		waitForPlayerService();
							
		String name = soapRequest.getSoapAction();
		ArrayList<Object> result = new ArrayList<Object>();
		Object[] args = soapRequest.getInputArguments();

		try
		{
			if (name.equals("SetAVTransportURI"))
			{
				validateInstanceID(args);
				// Resets the storage medium to NETWORK before the new URI is loaded.
				state.setPlaybackStorageMedium("NETWORK");
				onSetAVTransportURI((Integer)args[0], (String)args[1], (String)args[2]);
			}
			else if (name.equals("SetNextAVTransportURI"))
			{
				validateInstanceID(args);		
				onSetNextAVTransportURI((Integer)args[0], (String)args[1], (String)args[2]);
			}
			else if (name.equals("GetMediaInfo")) 
			{ 
				validateInstanceID(args);		
				synchronized (state)
				{
					result.ensureCapacity(9);
					result.add(Integer.valueOf(state.getNumberOfTracks()));
					// Stored in milliseconds and formatted as a duration string on each request.
					result.add(Utility.millisecondsToDuration(state.getCurrentMediaDuration()));
					result.add(state.getAVTransportURI());
					result.add(state.getAVTransportURIMetaData());
					result.add(state.getNextAVTransportURI());
					result.add(state.getNextAVTransportURIMetaData());
					result.add(state.getPlaybackStorageMedium());
					result.add(state.getRecordStorageMedium());
					result.add(state.getRecordMediumWriteStatus());
				}
			}
			else if (name.equals("GetTransportInfo"))
			{
				validateInstanceID(args);							
				synchronized (state)
				{
					Log.debug("TransportInfo: " + state.getTransportStateString() + " " + state.getTransportStatus() + " " + state.getTransportPlaySpeed());
					result.ensureCapacity(3);
					result.add(state.getTransportStateString());
					result.add(state.getTransportStatus());
					result.add(state.getTransportPlaySpeed());
				}
			}
			else if (name.equals("GetPositionInfo"))
			{
				validateInstanceID(args);							
				synchronized (state)
				{
					Log.debug("PositionInfo: " 
							+ state.getCurrentTrack() + " " 
							+ Utility.millisecondsToDuration(state.getCurrentTrackDuration()) + " <metadata> " 
							+ state.getCurrentTrackURI() + " " 
							+ Utility.millisecondsToDuration(state.getRelativeTimePosition()) + " " 
							+ state.getAbsoluteTimePosition() + " " 
							+ state.getRelativeCounterPosition() + " " 
							+ state.getAbsoluteCounterPosition());

					result.ensureCapacity(8);
					result.add(Integer.valueOf(state.getCurrentTrack()));
					result.add(Utility.millisecondsToDuration(state.getCurrentTrackDuration()));
					result.add(state.getCurrentTrackMetaData());
					result.add(state.getCurrentTrackURI());
					result.add(Utility.millisecondsToDuration(state.getRelativeTimePosition()));
					result.add(state.getAbsoluteTimePosition());
					result.add(Integer.valueOf(state.getRelativeCounterPosition()));
					result.add(Integer.valueOf(state.getAbsoluteCounterPosition()));
				}
			}
			else if (name.equals("GetDeviceCapabilities"))
			{
				validateInstanceID(args);							
				synchronized (state)
				{
					result.ensureCapacity(3);
					result.add(state.getPossiblePlaybackStorageMedia());
					result.add(state.getPossibleRecordStorageMedia());
					result.add(state.getPossibleRecordQualityModes());
				}			
			}
			else if (name.equals("GetTransportSettings"))
			{
				validateInstanceID(args);							
				synchronized (state)
				{
					result.ensureCapacity(2);
					result.add(state.getCurrentPlayMode());
					result.add(state.getCurrentRecordQualityMode());
				}			
			}
			else if (name.equals("GetCurrentTransportActions"))
			{
				validateInstanceID(args);							
				synchronized (state)
				{
					result.ensureCapacity(1);
					result.add(state.getCurrentTransportActions());
					Log.debug("CurrentTransportActions: " + state.getCurrentTransportActions());
				}			
			}
			else if (name.equals("Stop"))
			{
				validateInstanceID(args);
				onStopCommand();
			}
			else if (name.equals("Play"))
			{
				validateInstanceID(args);							
				// args[1] is the Speed argument; onPlay checks it.
				onPlay((String)args[1]); 
			}
			else if (name.equals("Pause"))
			{
				validateInstanceID(args);							
				onPause();
			}
			else if (name.equals("Seek"))
			{
				validateInstanceID(args);	
				onSeek((String)args[1], (String)args[2]); 
			}
			else if (name.equals("Next"))
			{
				validateInstanceID(args);							
				onNext();
			}
			else if (name.equals("Previous"))
			{
				validateInstanceID(args);							
				onPrevious();
			}
			else if (name.equals("SetPlayMode"))
			{
				// Accepted after the instance check but changes nothing, so clients get a success
				// reply.
				validateInstanceID(args);							
				// Ignore this setting.
			}
			else throw new CodedUpnpException(getContext(), 602);	
		}
		catch (RemoteException e)
		{
			throw new CodedUpnpException(501, "Player service disconnected.");
		}
		return result.toArray();
	}

	/**
	 * Resets TransportStatus to OK and asks the player for the previous track regardless of
	 * upnpHasFocus.
	 */
	private void onPrevious() throws CodedUpnpException, InterruptedException
	{
		synchronized (syncLock)
		{
			synchronized (state)
			{
				state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
			}
			state.notifyChanged();
			// Runs later on the handler thread; playerService is checked again there because it
			// may be cleared after posting, and a RemoteException is dropped.
			handler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					if (playerService != null)
					{
						try
						{
							playerService.previousTrack();
						}
						catch (RemoteException e) {}
					}
				}
			});
		}	
	}

	/**
	 * Unlike onPrevious, the player is asked for the next track only when UPnP lacks focus; with
	 * focus the call just resets TransportStatus.
	 */
	private void onNext() throws CodedUpnpException, InterruptedException
	{
		synchronized (syncLock)
		{
			synchronized (state)
			{
				state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
			}
			state.notifyChanged();
			if (!upnpHasFocus)
				handler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						if (playerService != null)
						{
							try
							{
								playerService.nextTrack();
							}
							catch (RemoteException e) {}
						}
					}
				});
		}
	}

	/**
	 * Posts the seek so the player call happens on the handler thread; a missing service or
	 * RemoteException there is ignored.
	 */
	private void foregroundSeek(final long positionMs)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (playerService != null)
					try
					{
						playerService.seek(positionMs);
					}
					catch (RemoteException e)
					{
					}
			}
		});
	}

	/**
	 * Checks the unit and target, then either stores the seek for an ongoing transition or
	 * forwards it. Only ABS_TIME and REL_TIME are accepted (600), and a negative converted target
	 * gives 711.
	 */
	private void onSeek(String unit, String target) throws CodedUpnpException, InterruptedException
	{
		if (!"ABS_TIME".equals(unit) && !"REL_TIME".equals(unit))
			throw new CodedUpnpException(getContext(), 600);
		long positionMs = Utility.durationToMilliseconds(target);
		if (positionMs < 0)
			throw new CodedUpnpException(getContext(), 711);		
		synchronized (state)
		{		
			// While a new URI is loading the seek is only stored; onAVTransportStateChange or
			// seekToTarget sends it once the player reports the media, and a target of 0 is never
			// sent because only values above 0 are applied.
			if (avTransportTransitionInProgress)
			{
				avTransportTargetSeek = positionMs;
				return;
			}
		}
		// Without focus the player is playing its own content, so the seek goes straight through
		// whatever the transport state.
		if (!upnpHasFocus)
		{
			foregroundSeek(positionMs);
		}
		else
			synchronized(state)
			{
				switch (state.getTransportState())
				{
				case TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT:
				case TransportState.TRANSPORT_STATE_STOPPED:
					throw new CodedUpnpException(getContext(), 701);		
				case TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY:
				case TransportState.TRANSPORT_STATE_PAUSED:
				case TransportState.TRANSPORT_STATE_PLAYING:
					foregroundSeek(positionMs);
					break;
				// A seek received while TRANSITIONING outside an ongoing transition is dropped
				// without an error.
				case TransportState.TRANSPORT_STATE_TRANSITIONING:
					break;
				}
			}
	}

	/**
	 * Posts pause to the handler thread; failures there are ignored.
	 */
	private void foregroundPause()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (playerService != null)
					try
					{
						playerService.pause();
					}
					catch (RemoteException e)
					{
					}
			}
		});
	}

	/**
	 * Requires a player service (701 otherwise). Without focus the pause goes straight to the
	 * player; with focus the transport state decides, and notifyChanged runs in finally so
	 * recorded changes are published even when 701 is thrown.
	 */
	private void onPause() throws RemoteException, CodedUpnpException
	{
		if (playerService == null)
			throw new CodedUpnpException(getContext(), 701);
		if (!upnpHasFocus)
		{
			foregroundPause();
		}
		else
		{
			try
			{
				synchronized(state)
				{
					// During a transition only the target changes; the player is paused when it
					// reports the loaded media.
					if (avTransportTransitionInProgress)
			    		avTransportTargetState = TransportState.TRANSPORT_STATE_PAUSED;
					else
				    	switch (state.getTransportState())
				    	{
				    	case TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT:
				    	case TransportState.TRANSPORT_STATE_STOPPED:
				    		throw new CodedUpnpException(getContext(), 701);		
				    	// Nothing is playing yet, so the state becomes PAUSED without a call to
				    	// the player.
				    	case TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY:
				    		state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_PAUSED);
				    		break;
				    	case TransportState.TRANSPORT_STATE_PAUSED:
				    		break;
				    	case TransportState.TRANSPORT_STATE_PLAYING:
				    		state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_PAUSED);
				    		state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
							foregroundPause();
				    		break;
				    	case TransportState.TRANSPORT_STATE_TRANSITIONING:
				    		break;
				    	}
				}
			}
			finally
			{			
				state.notifyChanged();
			}
		}
	}

	private void foregroundStop()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (playerService != null)
					try
					{
						playerService.stop();
					}
					catch (RemoteException e)
					{
					}
			}
		});
	}

	/**
	 * Returns silently without a player service and does nothing without focus. With focus it
	 * moves to STOPPED_WITH_CONTENT_READY, keeping Play and Seek available, and always posts
	 * upnpStopCommand to the player.
	 */
	private void onStopCommand() throws CodedUpnpException
	{
		if (playerService == null)
			return;
		if (upnpHasFocus)
		{
			try
			{
				synchronized(state)
				{
					if (avTransportTransitionInProgress)
				    {
			    		// The transition's target becomes stopped with content ready, and that
			    		// state is reported at once instead of TRANSITIONING.
			    		avTransportTargetState = TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY;
			    		state.setTransportStateAndActions(avTransportTargetState);
				    }
					else switch (state.getTransportState())
				    {
				    // A playing track is paused rather than stopped, and the transport reports
				    // STOPPED_WITH_CONTENT_READY so a later Play resumes it through
				    // foregroundPlay.
				    case TransportState.TRANSPORT_STATE_PLAYING:
				    	foregroundPause();
				    	state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY);
				    	break;
				    case TransportState.TRANSPORT_STATE_PAUSED:
				    	state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY);
				    	break;
				    }
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (playerService != null)
								try
								{
									playerService.upnpStopCommand();
								}
								catch (RemoteException e)
								{
								}
						}
					});
				}
			}
			finally
			{
				state.notifyChanged();
			}
		}
	}

	/**
	 * Posts play to the handler thread; failures there are ignored.
	 */
	private void foregroundPlay()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (playerService != null)
					try
					{
						playerService.play();
					}
					catch (RemoteException e)
					{
					}
			}
		});
	}
	
	/**
	 * Returns silently without a player service. Without focus the play goes straight to the
	 * player and Speed is not checked; with focus only speed "1" is allowed (717) and the
	 * transport state decides what happens.
	 */
	private void onPlay(String speed) throws CodedUpnpException, RemoteException
	{
		if (playerService == null)
			return;
		if (!upnpHasFocus)
		{
			foregroundPlay();
		}
		else
		{
			try
			{
				synchronized(state)
				{
			        if (!"1".equals(speed))
			        	throw new CodedUpnpException(getContext(), 717);

			        state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
			        
			        // During a transition PLAYING is reported at once and becomes the target that
			        // onAVTransportStateChange applies when the media is loaded.
			        if (avTransportTransitionInProgress)
			        {
			    		avTransportTargetState = TransportState.TRANSPORT_STATE_PLAYING;
			    		state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_PLAYING);
			        }
			        else switch (state.getTransportState())
			        {
			        // No content is loaded; outside a transition these states end in error 701.
			        case TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT:
			        case TransportState.TRANSPORT_STATE_STOPPED:
			            if (!avTransportTransitionInProgress)
			            	throw new CodedUpnpException(getContext(), 701);
			    		avTransportTargetState = TransportState.TRANSPORT_STATE_PLAYING;
			    		state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_PLAYING);
			    		break;
			        // Content is loaded, so the player is started and PLAYING reported without
			        // waiting for the player's callback.
			        case TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY:
			        case TransportState.TRANSPORT_STATE_PAUSED:
			        	foregroundPlay();
			    		state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_PLAYING);
			        	break;
			        case TransportState.TRANSPORT_STATE_PLAYING:
			            break;
			        case TransportState.TRANSPORT_STATE_TRANSITIONING:
			            break;
			        }
				}
			}
			finally
			{
				state.notifyChanged();
			}
		}
	}

	/**
	 * Polls every 100 ms up to 30 times, about 3 seconds in all. An interrupt restores the
	 * thread's interrupt flag and stops waiting; either way a missing service ends in error 501.
	 */
	private void waitForPlayerService() throws CodedUpnpException
	{
		for (int i = 0; i < 30; i++)
		{
			if (playerService != null)
				return;
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		throw new CodedUpnpException(501, "Player service not started.");
	}

    /**
     * Parses the DIDL-Lite metadata, probes the URI with an HTTP HEAD request and checks its MIME
     * type before touching state, so a bad URI leaves the transport as it was. The request is made
     * before the state monitor is taken, so a slow server does not block other actions. The new
     * media is then stored, its transport state chosen, and the load posted to the player.
     */
    private void onSetAVTransportURI(final Integer instanceID, final String uri, String metadata) throws CodedUpnpException
	{
		waitForPlayerService();
		DidlItem didlItem;
		try
		{
			Didl didl = Didl.parse(metadata);
			ArrayList<DidlObject> items = didl.getItems();
			// Exactly one DIDL object is required, and it must be an item; anything else, or
			// unparsable XML, gives 712.
			if (items.size() != 1)
				throw new CodedUpnpException(getContext(), 712);
			DidlObject obj = items.get(0);
			if (!(obj instanceof DidlItem))
				throw new CodedUpnpException(getContext(), 712);
			didlItem = (DidlItem)obj;
		}
		catch (SAXException e)
		{
			throw new CodedUpnpException(getContext(), 712);
		}
		final MediaResource mediaResource = getMediaResource(uri, didlItem);		
		if (mediaResource == null)
			throw new CodedUpnpException(getContext(), 712);
		String mimeType = mediaResource.getMimeType();

		// An unsupported type gives 714 before any state is changed.
		if (!isMimeTypeSupported(mimeType))
			throw new CodedUpnpException(getContext(), 714);

		currentAVTransportItem = didlItem;

		synchronized (state)
		{
			// A previous load is still in progress: the player is reset and the state drops to
			// NO_MEDIA_PRESENT, so the switch below takes the first case.
			if (avRequestOutstanding || avTransportTransitionInProgress)
			{
				// kill any current transport and enter NO_MEDIA_PRESENT.
			    handler.post(new Runnable()
			    {
			        @Override
			        public void run()
			        {
			            if (playerService != null)
			                try
			                {
			                    playerService.reset();
			                }
			                catch (RemoteException e)
			                {
			                }
			        }
			    });
			    state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT);
			}

			mMediaResource = mediaResource;
			mMetadata = metadata;
			// Setting a URI gives UPnP focus at once, before the player confirms the media.
			upnpHasFocus = true;
			
			state.setAVTransportURI(uri);
			state.setAVTransportURIMetaData(metadata);
			state.setCurrentTrackURI(uri);
			state.setCurrentTrackMetadata(metadata);
			state.setNextAVTransportURI("");
			state.setNextAVTransportURIMetaData("");
			
			state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
			state.setCurrentPlayMode("NORMAL");
			state.setTransportPlaySpeed("1");
			state.setNumberOfTracks(1);
			state.setCurrentTrack(1); // base-one!
			// Zeroing the cached values makes the first updateProgress report for the new media
			// differ and get published.
			lastTrackLengthMs = 0;
			lastPositionMs = 0;
			state.setCurrentTrackDuration(0);
			state.setCurrentMediaDuration(0);
			state.setRelativeTimePosition(0);

			// The target keeps the state the client saw: PLAYING stays playing and PAUSED stays
			// paused after the load. With nothing loaded the state becomes
			// STOPPED_WITH_CONTENT_READY at once.
			switch (state.getTransportState())
			{
			case TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT:
			case TransportState.TRANSPORT_STATE_STOPPED:
				avTransportTargetState = TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY;
				state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY);
				break;
			case TransportState.TRANSPORT_STATE_PAUSED:
				avTransportTargetState = TransportState.TRANSPORT_STATE_PAUSED;
				state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_TRANSITIONING);
				break;
			case TransportState.TRANSPORT_STATE_PLAYING:
				avTransportTargetState = TransportState.TRANSPORT_STATE_PLAYING;
				state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_TRANSITIONING);
				break;
			// Reached when the player itself reported code 14 outside a UPnP transition; the
			// request is refused with 701 and the state set to STOPPED.
			case TransportState.TRANSPORT_STATE_TRANSITIONING:
				state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_STOPPED);
				throw new CodedUpnpException(getContext(), 701);
			}
		}
		state.notifyChanged();
		
		synchronized (state)
		{
			avRequestOutstanding = false;
			avTransportTransitionInProgress = true;
			// Cleared so onAVTransportStateChange ignores the old media's states until the player
			// reports code 14 for the new load.
			avTransportLoadStarted = false;
			// Uses the player codes that updateState maps to PLAYING (7) and PAUSED (8) to tell
			// the player how to continue after loading.
			final int myResumeState = avTransportTargetState == TransportState.TRANSPORT_STATE_PLAYING ? 7 : 8; 
			handler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						// Reads mMediaResource and mMetadata when the runnable runs, so a newer
						// SetAVTransportURI arriving before then is the one sent.
						playerService.setAVTransport(mMediaResource, mMetadata, myResumeState);
					}
					catch (RemoteException e) {}
				}
			});
		}
	}

	/**
	 * Asks the player first; any exception from that call, including one from a missing service,
	 * counts as unsupported. Types starting with "video" are then accepted anyway, so "video/mp4"
	 * passes even if the player declines it, while a declined "audio/..." type or a null type
	 * fails.
	 */
	private boolean isMimeTypeSupported(String mimeType)
	{
		boolean mimeTypeSupported = false;
		try
		{
			mimeTypeSupported = playerService.isSupportedMimeType(mimeType);
		}
		catch (Exception e)
		{
		}
		if (!mimeTypeSupported && mimeType != null && mimeType.startsWith("video"))
			mimeTypeSupported = true;
		return mimeTypeSupported;
	}

	private void onSetNextAVTransportURI(int instanceID, String uri, String metadata) throws CodedUpnpException, InterruptedException
	{
		// Below Android API level 16 (JELLY_BEAN) the action is refused with 602, as if the
		// service did not offer it.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
			throw new CodedUpnpException(getContext(), 602);
		waitForPlayerService();			
		DidlItem didlItem;
		try
		{
			Didl didl = Didl.parse(metadata);
			ArrayList<DidlObject> items = didl.getItems();
			if (items.size() != 1)
				throw new CodedUpnpException(getContext(), 712);
			DidlObject obj = items.get(0);
			if (!(obj instanceof DidlItem))
				throw new CodedUpnpException(getContext(), 712);
			didlItem = (DidlItem)obj;
		}
		catch (SAXException e)
		{
			throw new CodedUpnpException(getContext(), 712);
		}
		
		final MediaResource mediaResource = getMediaResource(uri, didlItem);		
		// getMediaResource returns a resource or throws, so mediaResource is not null here.
		String mimeType = mediaResource.getMimeType();
		boolean mimeTypeSupported = isMimeTypeSupported(mimeType);
				
		if (!mimeTypeSupported)
			throw new CodedUpnpException(getContext(), 714);

		currentAVTransportItem = didlItem;

		// Only the next-URI variables change; the transport state and the current track stay as
		// they are.
		synchronized (state)
		{
			mNextMediaResource =  mediaResource;
			mNextMetadata = metadata;
			state.setNextAVTransportURI(uri);
			state.setNextAVTransportURIMetaData(metadata);
		}
		state.notifyChanged();
		
		final MediaResource myMediaResource = mediaResource;
		final String myMetadata = metadata;

		synchronized (state)
		{
			handler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						// The player gets the next resource directly; onMetadataChanged later
						// moves it into AVTransportURI when the player reports that URI as
						// current.
						playerService.setNextAVTransportURI(myMediaResource, myMetadata);
					}
					catch (RemoteException e) {}
				}
			});				
		}
	}

	/**
	 * Called by updateState with the state monitor held. It returns false when no transition is in
	 * progress, so updateState does its normal mapping; otherwise it drives the transition to its
	 * target and returns true, or false after an exception. Codes other than 6, 7, 8, 11 and 15
	 * leave the transition pending.
	 */
	private boolean onAVTransportStateChange(PlayerState playerState)
	{
		boolean handled = false;
		try
		{
			if (!avTransportTransitionInProgress)
				return false;
			
			handled = true;
			// Until the player takes the new URI (14), its states are the old media's, e.g. the pause of a Stop just before.
			if (playerState.getMediaPlayerState() == 14)
				avTransportLoadStarted = true;
			else if (!avTransportLoadStarted && playerState.getMediaPlayerState() != 6)
				return true;
			// The player has loaded the new media; each case steers the player toward
			// avTransportTargetState and applies any pending seek.
			switch (playerState.getMediaPlayerState())
			{
			case 7:
				// The player started playing but the client wanted a pause or stop, so it is
				// paused and then seeked.
				if (avTransportTargetState != TransportState.TRANSPORT_STATE_PLAYING)
				{
					handler.post(new Runnable()
					{						
						@Override
						public void run()
						{
							try
							{
								playerService.pause();
								seekToTarget();
							}
							catch (Exception e)
							{
							}
						}
					});
				}
				else if (avTransportTargetSeek > 0)
				{
					// Marks the seek as sent and clears the target so it is sent once.
					avTransportSeekOutstanding = true;
			    	final long t = avTransportTargetSeek;
			    	avTransportTargetSeek = -1;
			    	handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (playerService != null)
								try
								{
									playerService.seek(t);
								}
								catch (RemoteException e)
								{
								}
						}
					});
				}
				handled = completeAVTransportRequest(playerState);
				break;
			case 8:
			case 11:
			case 15:
				// The player loaded the media paused but the client wanted playback: seek first,
				// then play, so playback starts at the requested position.
				if (avTransportTargetState == TransportState.TRANSPORT_STATE_PLAYING)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
						        seekToTarget();
								playerService.play();
							}
							catch (Exception e)
							{
							}
						}
					});
				}
				else if (avTransportTargetSeek > 0)
				{
					avTransportSeekOutstanding = true;
			    	final long t = avTransportTargetSeek;
			    	avTransportTargetSeek = -1;
			    	handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (playerService != null)
								try
								{
									playerService.seek(t);
								}
								catch (RemoteException e)
								{
								}
						}
					});
				}
				handled = completeAVTransportRequest(playerState);
				break;
			// Code 6 ends the transition as an error; it passes the load-started check above even
			// before code 14 arrives.
			case 6:
				onAVTransportError();
			}
			// Runs while updateState still holds the state monitor.
			state.notifyChanged();
		}
		catch (Exception e)
		{
			// Any failure ends the transition as an error, and returning false lets updateState
			// also map the player state.
			onAVTransportError();
			handled = false;
		}
		return handled; 
	}

	/**
	 * Clears all transition bookkeeping and reports NO_MEDIA_PRESENT with ERROR_OCCURRED and an
	 * empty current track, then publishes the change.
	 */
	private void onAVTransportError()
	{
		synchronized (state)
		{
			state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT);
			state.setTransportStatus(TransportState.TRANSPORT_STATUS_ERROR_OCCURRED);
			avTransportSeekOutstanding = false;
			avTransportTransitionInProgress = false;
			avTransportTargetSeek = -1;
			avRequestOutstanding = false;
			avTransportTargetState = 0;
			state.setCurrentTrackURI("");
			state.setCurrentTrackMetadata("");
		}
		state.notifyChanged();
	}

	/**
	 * Runs on the handler: takes any pending target seek under the state lock and sends it to the
	 * player outside the lock.
	 */
	private void seekToTarget() throws RemoteException
	{
		long t = -1;
		synchronized (state)
		{
			// Taking and clearing the target under the monitor means a pending seek is sent at
			// most once even if several runnables reach here.
			if (avTransportTargetSeek > 0)
			{
				avTransportSeekOutstanding = true;
				t = avTransportTargetSeek;
				avTransportTargetSeek = -1;
			}
		}
		if (t > 0)
			playerService.seek(t);
	}

	/**
	 * The caller holds the state monitor; it publishes the target state with matching actions and
	 * ends the transition.
	 */
	private boolean completeAVTransportRequest(PlayerState playerState) throws RemoteException
	{
		state.setTransportStateAndActions(avTransportTargetState);
		avTransportTransitionInProgress = false;
		return true;
	}

	/**
	 * Synchronized on this object, so only one client is ever created; it is then reused for every
	 * HEAD request.
	 */
	synchronized HttpClient getHttpClient()
	{
		if (httpClient == null)
			httpClient = TwoPlayerHttpClient.create(5000, 1000);
		return httpClient;
	}

	/**
	 * Drops any parameters after the first ';' and trims, so "audio/mpeg ; charset=utf-8" becomes
	 * "audio/mpeg".
	 */
	private static String stripMediaType(String contentType)
	{
		int pos = contentType.indexOf(';');
		String mimeType = (pos != -1)? contentType.substring(0, pos) : contentType;
		return mimeType.trim();
	}

	/**
	 * Sends a HEAD request to the URI and builds a MediaResource from the Content-Type and the
	 * optional ContentFeatures.DLNA.ORG reply header. It returns a resource or throws: non-200
	 * status gives 716, a missing Content-Type gives 712, a timeout gives 716 with a localized
	 * message, and any other failure gives 716.
	 */
	private MediaResource getMediaResource(String uri, DidlItem didlItem) throws CodedUpnpException
	{
		HttpClient client = getHttpClient();
		HttpHead headerRequest = new HttpHead(uri);
		// Asks a DLNA server to send its ContentFeatures.DLNA.ORG header.
		headerRequest.addHeader("GetContentFeatures.DLNA.ORG", "1");			

		try
		{
	        HttpResponse response = client.execute(headerRequest);
	        int statusCode = response.getStatusLine().getStatusCode();
	        if (statusCode != 200)
	        {	
	        	switch (statusCode)			        			
	            {
	            case 403:
	            	throw new CodedUpnpException(getContext(), 716, new Exception("HTTP Error: " + statusCode));
	            case 404:
	               	throw new CodedUpnpException(getContext(), 716, new Exception("HTTP Error: " + statusCode));
	            default:
	                    	throw new CodedUpnpException(getContext(), 716, new Exception("HTTP Error: " + statusCode));
	            }
	    	}
			Header header = response.getFirstHeader("Content-Type");
	        if (header == null)
	        	throw new CodedUpnpException(712, "Can't get metadata or mime-type.");
	        String mimeType = stripMediaType(header.getValue()); 
			Header cfHeader = response.getFirstHeader("ContentFeatures.DLNA.ORG");
			
			// The size is passed as 0 because the HEAD reply is not checked for a length.
			MediaResource resource = new MediaResource(uri, mimeType, 0L);
			if (cfHeader != null)
				resource.setDlnaFlags(cfHeader.getValue());

	        return resource;
		}
		catch (CodedUpnpException x)
		{
			// Rethrown unchanged so the general catch below does not rewrap the codes above as
			// 716.
			throw x;
		}
		catch (SocketTimeoutException e)
		{
			throw new CodedUpnpException(716, getContext().getString(R.string.upnp_request_timed_out_error));
		}
		catch (Exception x)
		{
			throw new CodedUpnpException(getContext(), 716, x);
		}
	}

	private static void appendTypes(StringBuilder sb, String[] types)
	{
		for (int i = 0; i < types.length; i++)
		{
			if (sb.length() != 0)
				sb.append(",");
			sb.append(types[i]);
		}
	}

	/**
	 * Unregisters the observer from the old service before switching, then registers on the new
	 * one. Passing null detaches; a failed registration leaves the handle at 0, so later switches
	 * skip removal.
	 */
	public void setPlayerService(IPlayerService value)
	{
		if (playerService != null)
		{
			mEnabled = false;
			if (playerStateObserverHandle != 0)
			{
				try
				{
					playerService.removePlayerStateObserver(playerStateObserverHandle);
				}
				catch (RemoteException e)
				{
				}
				playerStateObserverHandle = 0;
			}
		}
		playerService = value;
		if (playerService != null)
		{
			mEnabled = true;
			try
			{
				playerStateObserverHandle = playerService.addPlayerStateObserver(playerStateObserver);
			}
			catch (RemoteException e)
			{
			}
		}
	}
	
	/**
	 * When the player is no longer ready the transport is cleared to NO_MEDIA_PRESENT.
	 */
	public void onReadyStateChanged(boolean ready) throws RemoteException
	{
		playerReady = ready;
		if (!playerReady)
		{
			enterNoMediaState();
		}	
	}

	/**
	 * Caches the reported position and length and publishes those that changed, unless the last
	 * player state is 4, 5 or 14, the codes updateState treats as loading. Because the cache
	 * updates even when suppressed, a length of 180000 ms reported during code 14 is not published
	 * and a repeat of it is not either; onMetadataChanged publishes it from the cache later.
	 */
	public void updateProgress(long positionMs, long trackLengthMs) throws RemoteException
    {
		synchronized (state)
		{
			boolean suppressUpdates = false;
			
			if (mPlayerState != null)
			{
			    switch (mPlayerState.getMediaPlayerState())
                {
                case 4:
                case 5:
                case 14:
                    suppressUpdates = true;
                    break;
                }
			}
			
            if (positionMs != lastPositionMs)
            {
                lastPositionMs = positionMs;
                if (!suppressUpdates)
                	state.setRelativeTimePosition(lastPositionMs);
            }
            if (lastTrackLengthMs != trackLengthMs)
            {
                lastTrackLengthMs = trackLengthMs;
                if (!suppressUpdates)
                {
                	state.setCurrentTrackDuration(lastTrackLengthMs);
                	state.setCurrentMediaDuration(lastTrackLengthMs);
                }
            }
		}
		state.notifyChanged();
    }

	/**
	 * Sets the current track from the playlist position and decides from the reported URI whether
	 * UPnP still has focus; an empty or null URI leaves the URIs and focus unchanged. The cached
	 * track length is always republished.
	 */
	protected void onMetadataChanged(PlayerMetadata metadata)
	{
		synchronized (state)
		{
            if (mPlayerState != null)
                state.setCurrentTrack(mPlayerState.getPlaylistPosition() + 1);

            String uri = metadata.getCurrentTrackURI();
			String avTransportURI = state.getAVTransportURI();
			String nextAVTransportURI = state.getNextAVTransportURI();

			if (!Utility.isNullOrEmpty(uri))
			{
            	// The player moved on to the queued next URI, so it becomes the current
            	// AVTransportURI and the next-URI slots are emptied before the check below.
            	if (!Utility.isNullOrEmpty(nextAVTransportURI) && Utility.compareStrings(nextAVTransportURI, uri))
            	{
    				state.setAVTransportURI(nextAVTransportURI);
    				state.setAVTransportURIMetaData(state.getNextAVTransportURIMetaData());
    				state.setNextAVTransportURI("");
    				state.setNextAVTransportURIMetaData("");
            		avTransportURI = state.getAVTransportURI();
            		nextAVTransportURI = state.getNextAVTransportURI();
           		}

            	// A matching URI means the player is on UPnP content; any other URI is local
            	// playback, which takes focus away and is reported as "file:local".
            	if (avTransportURI.equals(uri))
				{
					upnpHasFocus = true;
					state.setCurrentTrackURI(uri);
					state.setCurrentTrackMetadata(state.getAVTransportURIMetaData());
				}
				else
				{
					upnpHasFocus = false;
					state.setCurrentTrackURI("file:local");
					state.setCurrentTrackMetadata("");
					state.setAVTransportURI("file:local");
					state.setAVTransportURIMetaData("");
					state.setNextAVTransportURI("");
					state.setNextAVTransportURIMetaData("");
				}				
			}
			state.setCurrentTrackDuration(lastTrackLengthMs);
			state.setCurrentMediaDuration(lastTrackLengthMs);
		}
		state.notifyChanged();
	}

	/**
	 * Stores the state, lets an ongoing transition consume it, then maps the player code to a
	 * transport state. With focus only state and status change; without focus track counts and the
	 * action list also come from the player.
	 */
	public void updateState(PlayerState playerState) throws RemoteException 
	{
		synchronized (state)
		{
			mPlayerState = playerState;
			
		    // The return skips the final notifyChanged; onAVTransportStateChange publishes its own
		    // changes except when it ignores an old-media state.
		    if (onAVTransportStateChange(playerState))
		        return;
		    
            if (upnpHasFocus)
            {
                
                // Java monitors are reentrant, so this nested lock on the same object does not
                // block.
                synchronized (state)
                {
                    switch (playerState.getMediaPlayerState())
                    {
                    case 2:
                    case 9:
                    case 10:
                        // Uses setTransportState, not setTransportStateAndActions, so the action
                        // list is left as it was.
                        state.setTransportState(TransportState.TRANSPORT_STATE_STOPPED);
                        state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
                        break;
                    case 6:
                        state.setTransportState(TransportState.TRANSPORT_STATE_STOPPED);
                        state.setTransportStatus(TransportState.TRANSPORT_STATUS_ERROR_OCCURRED);
                        break;
                    case 7:
                        state.setTransportState(TransportState.TRANSPORT_STATE_PLAYING);
                        state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
                        break;
                    case 8:
                    case 11:
                    case 15:
                        state.setTransportState(TransportState.TRANSPORT_STATE_PAUSED);
                        state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
                        break;
                    case 14:
                        state.setTransportState(TransportState.TRANSPORT_STATE_TRANSITIONING);
                        state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
                        break;
                    }
                }
                state.notifyChanged();
            }
            else
            {
            	int mediaPlayerState = playerState.getMediaPlayerState();
            	switch (mediaPlayerState)
            	{
            	case 2:
            	case 9:
            	case 10:
            		// A stop with an empty playlist is reported as NO_MEDIA_PRESENT instead of
            		// STOPPED.
            		if (playerState.getPlaylistItems() == 0)
            			state.setTransportState(TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT);
            		else
            			state.setTransportState(TransportState.TRANSPORT_STATE_STOPPED);
            		break;
            	case 4:
            	case 5:
            	case 14:
            		// Resets the cached length so the next track's length differs in
            		// updateProgress and gets published.
            		this.lastTrackLengthMs = 0;
            		state.setCurrentTrackDuration(0);
            		state.setCurrentMediaDuration(0);
            		state.setTransportState(TransportState.TRANSPORT_STATE_TRANSITIONING);
            		break;        		                
            	case 7:
            		state.setTransportState(TransportState.TRANSPORT_STATE_PLAYING);
            		break;
            	case 8:
            		state.setTransportState(TransportState.TRANSPORT_STATE_PAUSED);
            		break;
            	case 11:
            		state.setTransportState(TransportState.TRANSPORT_STATE_PAUSED);
            		break;
            	case 15:
            		state.setTransportState(TransportState.TRANSPORT_STATE_PAUSED);
            		break;
            	}
            	if (playerState.isError())
            		state.setTransportStatus(TransportState.TRANSPORT_STATUS_ERROR_OCCURRED);
            	else
            		state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);

            	int nTracks = playerState.getPlaylistItems();
            	if (nTracks == 0)
            	{
            		state.setNumberOfTracks(0);
            		state.setCurrentTrack(0);
            	}
            	else
            	{
            		state.setNumberOfTracks(nTracks);
            		state.setCurrentTrack(playerState.getPlaylistPosition() + 1);
            	}
            	
            	// Builds a CAN_*_FLAG mask from the player's capabilities; canPlay, canSeek and
            	// canNext give 1 + 4 + 16 = 21, listed as "Play, Seek, X_DLNA_SeekTime, Next".
            	int actionMask = 0;
            	if (playerState.canPlay())
            		actionMask |= CAN_PLAY_FLAG;
            	if (playerState.canPause())
            		actionMask |= CAN_PAUSE_FLAG;
            	if (playerState.canSeek())
            		actionMask |= CAN_SEEK_FLAG;
            	if (playerState.canPrevious())
            		actionMask |= CAN_PREVIOUS_FLAG;
            	if (playerState.canNext())
            		actionMask |= CAN_NEXT_FLAG;
           		if (playerState.canStop())
           			actionMask |= CAN_STOP_FLAG;

           		state.setCurrentTransportActions(sTransportActionsFromMask[actionMask]);   				
           }
		}
		state.notifyChanged();
	}

	/**
	 * Does nothing; error status reaches the transport through updateState, via isError or code 6.
	 */
	public void onPlayerError(String message) throws RemoteException
	{
	}

	public void onVolumeChanged(int volumeType, boolean mute, int volume, int maxVolume) throws RemoteException
	{
	}

	/**
	 * Clears the media, track and action variables so clients see an empty transport, then
	 * publishes the change.
	 */
	private void enterNoMediaState()
	{
		synchronized (state)
		{
			state.setTransportState(TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT);
			state.setCurrentTrackURI("");
			state.setCurrentTrackMetadata("");
			state.setAVTransportURI("");
			state.setAVTransportURIMetaData("");
			state.setNumberOfTracks(0);
			state.setCurrentTrack(0);
			state.setCurrentMediaDuration(0);
			state.setCurrentTrackDuration(0);
			state.setCurrentTransportActions("");
			state.setNextAVTransportURI("");
			state.setNextAVTransportURIMetaData("");
		}
		state.notifyChanged();
	}

	public void onOutputDeviceChanged(String deviceID)throws RemoteException
	{
		// Any output device other than "$localDevice$" means playback left this renderer, so the
		// transport is cleared.
		if (!"$localDevice$".equals(deviceID))
			enterNoMediaState();
	}
	
	public boolean onRequestUserInterface(int mediaType, boolean localDevice)throws RemoteException
	{
		// Always declines to show a user interface.
		return false;
	}

	public void onUpnpStopCommand()throws RemoteException
	{
	}

	/**
	 * Assigned once in the constructor; besides holding the variables it is the monitor guarding
	 * the transition fields and last* caches.
	 */
	TransportState state;
}
