/*
 * Hosts a UPnP ConnectionManager service that reports which media formats the device handles,
 * either as a source or as a sink. The constructor loads the service description, then publishes a
 * protocol-info list built from the device's supported audio format flags into the shared event
 * state. setSupportedAudioFormats rebuilds that list only when the flags change, and
 * handleSoapRequest answers GetProtocolInfo by reading back the same event-state values. The other
 * actions return fixed single-connection answers.
 */
package com.daltevo.upnp;

import android.content.Context;

import com.daltevo.common.Log;
import com.daltevo.media.MimeTypeList;
import com.daltevo.media.SupportedAudioFormats;
import com.daltevo.twoplayer2.R;

import java.util.ArrayList;

/**
 * Each string in the tables below is a DLNA protocolInfo entry of the form
 * protocol:network:contentFormat:additionalInfo, where * stands for any value.
 */
public class UpnpConnectionManagerServer extends UpnpHostedService{
	
	 private static final String[] wmaAudioTypes={
				"http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE",
				"http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAFULL",				
	 };
	
 	 private static final String[] androidVideoTypes={
		"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_PS_PAL", 
		"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_PS_NTSC", 
		"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_NA_ISO", 
		"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_EU_ISO", 
		"http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=MPEG_TS_SD_NA",
		"http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=MPEG_TS_SD_NA_T",
		"http-get:*:video/3gpp:DLNA.ORG_PN=AVC_3GPP_BL_QCIF15_AMR",
		"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520",
 	 };
  	
  	private static final String[] genericAndroidVideoTypes={
   		"http-get:*:video/mpeg:*", 
   		"http-get:*:video/mp4:*", 
   		"http-get:*:video/3gpp:*",
  	};
 	
     private static final String[] wmvVideoTypes={
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_PRO", 
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE", 
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_FULL", 
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_FULL", 
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_PRO", 
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHM_BASE", 
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVSPLL_BASE", 
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVSPML_BASE", 
     };

	
	 private static final String[] BaseAudioTypes={
		 "http-get:*:audio/L16;rate=44100;channels=1:DLNA.ORG_PN=LPCM",
		 "http-get:*:audio/L16;rate=44100;channels=2:DLNA.ORG_PN=LPCM",
		 "http-get:*:audio/L16;rate=48000;channels=1:DLNA.ORG_PN=LPCM",
		 "http-get:*:audio/L16;rate=48000;channels=2:DLNA.ORG_PN=LPCM",
		 "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320",
		 "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO",
		 "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3",
		 "http-get:*:audio/m4a:DLNA.ORG_PN=AAC_ISO_320",
		 "http-get:*:audio/m4a:*",
	 };
	 
	  private static final String[] baseGenericTypes={
		 "http-get:*:audio/mpeg:*",
	     "http-get:*:audio/x-flac:*",
		  "http-get:*:audio/flac:*",
	     "http-get:*:image/jpeg:*",
	     "http-get:*:image/png:*",
		 "http-get:*:audio/mp4:*",	
		 "http-get:*:image/jpeg:*",
		 "http-get:*:image/png:*",	
	 };
	 
	 private static final String[] genericWmaTypes={
		 "http-get:*:audio/x-ms-wma:*",
	 };
	 
	 private static final String[] genericWmvTypes={
		 "http-get:*:video/x-ms-wmv:*",
	 };
	 
	 private static final String[] imageTypes={
		 "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN",
		 "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM",
		 "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED",
		 "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG",
		 "http-get:*:image/png:DLNA.ORG_PN=PNG_SM_ICO", 
		 "http-get:*:image/png:DLNA.ORG_PN=PNG_TN",
		 "http-get:*:image/png:DLNA.ORG_PN=PNG_SM_ICO",
	 };
 
	/**
	 * Cached event state; setSupportedAudioFormats writes the protocol-info variables into it.
	 */
	private UpnpEventState eventState;
	/**
	 * Chooses whether the format list is published as SourceProtocolInfo or as SinkProtocolInfo.
	 */
	private boolean isSource;
	/**
	 * Starts at -1 so the constructor's first setSupportedAudioFormats call sees a change and
	 * publishes, unless the flags themselves are -1.
	 */
	int currentMediaTypeFlags=-1;
	
	public UpnpConnectionManagerServer(Context context,boolean isSource){
		super(context,R.raw.connection_manager_scpd,null);
		this.isSource=isSource;
		// Must be assigned before the next line, because setSupportedAudioFormats writes through
		// eventState.
		eventState=getEventState();
		setSupportedAudioFormats(SupportedAudioFormats.getFlags(getContext()));
	}
	
	public void setSupportedAudioFormats(int flags){
		// Unchanged flags skip the rebuild, so repeated calls with the same flags send no new
		// state values.
		if (flags!=currentMediaTypeFlags){
			// Stored before the list is built because getSupportedMediaTypes reads the field
			// rather than a parameter.
			currentMediaTypeFlags=flags;
			String supportedTypes=getSupportedMediaTypes();
			try{
				// Only one side carries the list and the other is set to empty. For example, a
				// sink publishes an empty SourceProtocolInfo and the full list as
				// SinkProtocolInfo.
				if (isSource){
					eventState.setValue("SourceProtocolInfo",supportedTypes);
					eventState.setValue("SinkProtocolInfo","");
				}else{
					eventState.setValue("SourceProtocolInfo","");
					eventState.setValue("SinkProtocolInfo",supportedTypes);
				}
				eventState.setValue("CurrentConnectionIDs","0");
			}catch (Exception e){
				Log.error(e);
			}
		}	
	}
	
	private String getSupportedMediaTypes(){
		// MP3 and the miscellaneous types are always included, and each set flag bit adds its own
		// group. For example, flags with only the FLAC and M4A bits set yield MP3, FLAC, M4A, then
		// misc.
		int formats=currentMediaTypeFlags;
	    MimeTypeList mimeList=new MimeTypeList();
	    mimeList.addMp3Types();
	    
	    if ((SupportedAudioFormats.FLAC_FLAG&formats)!=0){
		   mimeList.addFlacTypes();
	    }
	   
	   if ((SupportedAudioFormats.WMA_FLAG&formats)!=0){
		   mimeList.addWmaTypes();
	    }
	  
	   if ((SupportedAudioFormats.M4A_FLAG&formats)!=0){
		   mimeList.addM4aTypes();
	    }
	    
	   if ((SupportedAudioFormats.VORBIS_FLAG&formats)!=0){
		   mimeList.addVorbisTypes();
	    }

	    mimeList.addMiscTypes();
	    return mimeList.createDlnaMediaTypes();
	}
	
	
	public String getServiceUri(){
		return "urn:schemas-upnp-org:service:ConnectionManager:1";
	}

	/**
	 * Results are positional and follow the order of the action's output arguments, which is why
	 * the insertion order below matters.
	 */
	protected Object[] handleSoapRequest(String serverAddress,UpnpSoapRequest soapRequest) throws CodedUpnpException{
		 String name=soapRequest.getSoapAction();
		 ArrayList<Object> result=new ArrayList<Object>();
	     if (name.equals("GetProtocolInfo")){		
			try{
				result.add(getEventState().getValue("SourceProtocolInfo"));
				result.add(getEventState().getValue("SinkProtocolInfo"));
			}catch (Exception e){
				Log.error(e);
				// A failed read of the event state becomes a coded UPnP fault instead of a partial
				// reply.
				throw new CodedUpnpException(getContext(),720);
			}
		}else if (name.equals("GetCurrentConnectionIDs")){	
				// The single connection ID "0" matches the CurrentConnectionIDs value published in
				// setSupportedAudioFormats.
				result.add("0");
		}else if (name.equals("GetCurrentConnectionInfo")){	
			  // A source reports -1 for RcsId and AVTransportId, while a sink reports 0. A source
			  // reports Output as its direction and a sink reports Input. All other fields are the same.
			  if (isSource){
			  result.add(-1);//RcsId 
			  result.add(-1);//AVTransportId 
			  result.add("");//ProtocolInfo 
			  result.add("");//PeerConnectionManager 
			  result.add(-1);//PeerConnectionID 
			  result.add("Output");//Direction 
			  result.add("OK");//Status
			}else{
			  result.add(0);//RcsId 
		      result.add(0);//AVTransportId 
		      result.add("");//ProtocolInfo 
		      result.add("");//PeerConnectionManager 
		      result.add(-1);//PeerConnectionID 
		      result.add("Input");//Direction 
		      result.add("OK");//Status
			}
		}else{
			// Any action name not matched above is rejected with this fault code.
			throw new CodedUpnpException(getContext(),602);
		}
	     return result.toArray();
	}  
}
