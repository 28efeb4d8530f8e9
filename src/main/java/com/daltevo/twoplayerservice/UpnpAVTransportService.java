/*
 * Client wrapper for a remote device's UPnP AVTransport service. Each method calls invokeAction
 * with the action name and its arguments in order. For queries, it reads the returned Object array
 * by position into a small result object. The MediaInfo, PositionResult and TransportState
 * constructors turn any cast or index failure into UpnpException, so callers get one exception
 * type for malformed replies.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;

import com.daltevo.common.Utility;
import com.daltevo.twoplayer2.R;
import com.daltevo.upnp.UpnpException;
import com.daltevo.upnp.UpnpService;

public class UpnpAVTransportService extends UpnpService
	{
	public UpnpAVTransportService(Context context,ClientDeviceInfo deviceInfo,boolean loadMinimalSCPD) throws UpnpException
		{
        // The bundled minimal service description is chosen only when loadMinimalSCPD is set;
        // otherwise 0 is passed as the resource id.
        super(context,deviceInfo,"urn:schemas-upnp-org:service:AVTransport:1", loadMinimalSCPD ? R.raw.minimal_av_transport_scpd : 0);
		}
	
	public void setPlayMode(int instanceID,String playMode) throws UpnpException
		{
        invokeAction("SetPlayMode",instanceID,playMode);
		}

	public TransportSettings getTransportSettings(int instanceID) throws UpnpException
		{
        Object[] result = invokeAction("GetTransportSettings",instanceID);
		// Slot 0 is the play mode and slot 1 the requested quality mode. The casts here are not
		// wrapped, so a short or mistyped reply throws an unchecked exception instead of
		// UpnpException.
		return new TransportSettings((String)result[0], (String)result[1]);
		}
	
	public void setAVTransportURI(int instanceID,String currentURI,String currentURIMetaData) throws UpnpException
		{
        invokeAction("SetAVTransportURI",instanceID,currentURI,currentURIMetaData);
		}
	
	public void setNextAVTransportURI(int instanceID,String nextURI,String nextURIMetaData) throws UpnpException
		{
        invokeAction("SetNextAVTransportURI",instanceID,nextURI,nextURIMetaData);
		}
	
	public TransportState getTransportInfo(int instanceID) throws UpnpException
		{
        Object[] result = invokeAction("GetTransportInfo",instanceID);
		return new TransportState(result);
		}
	
	public void stop(int instanceID) throws UpnpException
		{
        invokeAction("Stop",instanceID);
		}
	
	public void play(int instanceID,String speed) throws UpnpException
		{
        invokeAction("Play",instanceID,speed);
		}
	
	public void pause(int instanceID) throws UpnpException
		{
        invokeAction("Pause",instanceID);
		}
	
	public PositionResult getPositionInfo(int instanceID) throws UpnpException
		{
        Object[] result = invokeAction("GetPositionInfo",instanceID);
		return new PositionResult(result);
		}
	
	public void seek(int instanceID,String unit,String target) throws UpnpException
		{
        invokeAction("Seek",instanceID,unit,target);
		}
	
	public int getCurrentTransportActions(int instanceID) throws UpnpException
		{
        Object[] result = invokeAction("GetCurrentTransportActions",instanceID);
		
        // Bit 4 means Play is offered, 2 means Pause and 1 means Seek; for example,
        // "Play,Stop,Seek" gives 5. Each check is a plain substring test on the whole list.
        int mask = 0;
        
		String t = (String)result[0]; // comma separated list...
        
		if (t.contains("Play"))
			mask |= 4;
		
		if (t.contains("Pause"))
			mask |= 2;

		if (t.contains("Seek"))
			mask |= 1;
		
		return mask;
		}
	
	public MediaInfo getMediaInfo(int instanceID) throws UpnpException
		{
        Object[] result = invokeAction("GetMediaInfo",instanceID);
		return new MediaInfo(result);
		}

	
	
	/**
	 * Inner class, so it needs an enclosing service instance. It reads nine reply slots in fixed
	 * order: track count as an Integer, then duration, current URI and metadata, next URI and
	 * metadata, play medium, record medium and write status as strings.
	 */
	public class MediaInfo
		{
		private int NrTracks;
		private String MediaDuration;
		private String CurrentUri;
		private String CurrentUriMetadata;
		private String NextUri;
		private String NextUriMetadata;
		private String PlayMedium;
		private String RecordMedium;
		private String WriteStatus;
		
		public MediaInfo(Object[] result) throws UpnpException
			{
			
			try
				{
				NrTracks = (Integer)result[0];
				MediaDuration = (String)result[1];
				CurrentUri = (String)result[2];
				CurrentUriMetadata = (String)result[3];
				NextUri = (String)result[4];
				NextUriMetadata = (String)result[5];
				PlayMedium = (String)result[6];
				RecordMedium = (String)result[7];
				WriteStatus = (String)result[8];
				}
			catch (Throwable e)
				{throw new UpnpException("Invalid UPNP Response.");}
			}

		public int getNrTracks()
			{return NrTracks;}

		public String getCurrentUri()
			{return CurrentUri;}

		public String getCurrentUriMetadata()
			{return CurrentUriMetadata;}

		public String getNextUri()
			{return NextUri;}

		public String getNextUriMetadata()
			{return NextUriMetadata;}

		public String getPlayMedium()
			{return PlayMedium;}

		public String getRecordMedium()
			{return RecordMedium;}

		public String getWriteStatus()
			{return WriteStatus;}

		public String getMediaDuration()
			{return MediaDuration;}
		}
	

	/**
	 * Reply slots are track (Integer), duration string, metadata, track URI and position string.
	 * Both times are converted to milliseconds.
	 */
	public static class PositionResult
		{
		private long duration;
		private int track;
		private String metadata;
		private String trackUri;
		private long position;

		PositionResult(Object[] result) throws UpnpException
			{
			try
				{
				track = (Integer)result[0];
				duration = 0;
				// A duration that Utility.durationToMilliseconds cannot parse leaves 0 instead of
				// failing the whole reply.
				try {duration = Utility.durationToMilliseconds((String)result[1]);} catch (Exception x) {}
				metadata = (String)result[2];
				trackUri = (String)result[3];
				position = 0;
				// This inner catch also absorbs a missing or non-string slot 4, leaving position
				// at 0.
				try {position = Utility.durationToMilliseconds((String)result[4]);} catch (Exception x) {}
				}
			catch (Throwable e)
				{throw new UpnpException("Invalid UPNP Response.");} 
			}

		public long getDuration()
			{return duration;}

		public int getTrack()
			{return track;}

		public String getMetadata()
			{return metadata;}

		public String getTrackUri()
			{return trackUri;}

		public long getPosition()
			{return position;}}
	
	/**
	 * Plain holder filled by getTransportSettings; as an inner class it needs an enclosing service
	 * instance.
	 */
	public class TransportSettings
		{
		private String playMode;
		private String reqQualityMode;

		public TransportSettings(String playMode, String reqQualityMode)
			{
			this.playMode = playMode;
			this.reqQualityMode = reqQualityMode;
			}

		public String getPlayMode() {
			return playMode;
			}

		public String getReqQualityMode() {
			return reqQualityMode;
			}}
	
	/**
	 * Slots 0 to 2 are read as the transport state, status and speed strings.
	 */
	public static class TransportState
		{
		String currentTransportState;
		String currentTransportStatus;
		String currentSpeed;

		TransportState(Object[] result) throws UpnpException
			{
			try
				{
				currentTransportState = (String)result[0];
				currentTransportStatus = (String)result[1];
				currentSpeed = (String)result[2];
				}
			catch (Throwable e) {throw new UpnpException("Invalid UPNP Response.");}
			}

		public String getCurrentTransportState()
			{return currentTransportState;}

		public String getCurrentTransportStatus()
			{return currentTransportStatus;}

		public String getCurrentSpeed()
			{return currentSpeed;}
		}
	}
