/*
 * Answers UPnP ContentDirectory SOAP actions for the local media library: the two capability
 * queries, the system update ID, Browse and Search. handleSoapRequest dispatches on the action
 * name. browse and search read positional input arguments, fetch a MediaItemList from
 * LocalMediaItemProvider and serialise it as a DIDL-Lite string through appendMediaItem and its
 * helpers, which emit only the fields the client's filter selects. Both return four outputs in
 * order: the DIDL text, the number returned, the total matches and an update ID that is always 1.
 * Resource and artwork URLs are built under an HTTP base made from the serving address, and Search
 * calls are serialised on one static lock.
 */
package com.daltevo.upnp;

import android.content.Context;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.twoplayer2.R;
import com.daltevo.upnp.sql.ImageFieldMap;
import com.daltevo.upnp.sql.TrackFieldMap;
import com.daltevo.upnp.sql.UpnpSearchExpression;
import com.daltevo.upnp.sql.VideoFieldMap;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts the UPnP ContentDirectory service.
 */
public class UpnpContentDirectoryServer extends UpnpHostedService {
	/**
	 * Returned verbatim as the single output of GetSearchCapabilities.
	 */
	private static final String searchCapabilities = "@id,@refID,dc:title,upnp:class,upnp:genre,upnp:artist,upnp:author,upnp:author@role,upnp:album,dc:creator,res@size,res@duration,res@protocolInfo,dc:publisher,upnp:originalTrackNumber,dc:date,upnp:actor,upnp:toc,dc:description,upnp:longDescription,upnp:programTitle";
	/**
	 * Returned verbatim as the single output of GetSortCapabilities.
	 */
	private static final String sortCapabilities = "dc:title,upnp:genre,upnp:artist,upnp:author,upnp:album,dc:creator,dc:publisher,upnp:originalTrackNumber,dc:date,upnp:actor,upnp:toc,dc:description,upnp:longDescription,upnp:programTitle";
	
	private static TrackFieldMap trackFieldMap = new TrackFieldMap();
	private static VideoFieldMap videoFieldMap = new VideoFieldMap();
	private static ImageFieldMap imageFieldMap = new ImageFieldMap();
	/**
	 * Static, so it is shared by every instance; search holds it through both the query and the
	 * DIDL serialisation, so concurrent Search requests run one after another.
	 */
	private static Object searchMutex = new Object();
	
	/**
	 * Maps a MIME type to the DLNA profile token placed first in the feature info; the flac
	 * entries map to "*", which getDlnaFeatureInfo treats the same as an unlisted type and writes
	 * no profile token for.
	 */
	private static HashMap<String,String> mimeTypeToDlnaProtocolInfo =
		Utility.makeDictionary(
			"audio/x-ms-wma", "DLNA.ORG_PN=WMABASE",
			"audio/mp4", "DLNA.ORG_PN=AAC_ISO_320",
			"video/3gpp", "DLNA.ORG_PN=AVC_3GPP_BL_QCIF15_AMR",
			"audio/mpeg", "DLNA.ORG_PN=MP3",
			"image/jpeg", "DLNA.ORG_PN=JPEG_LRG",
			"audio/x-flac","*",
			"audio/flac","*");

	/**
	 * Seeds the evented state with an empty ContainerUpdateIDs and a SystemUpdateID of 1, matching
	 * the constant that GetSystemUpdateID and both listing actions report.
	 */
	public UpnpContentDirectoryServer(Context context) {
		super(context,R.raw.content_directory_scpd, null);
		UpnpEventState eventData = getEventState();
		try {
			eventData.setValue("ContainerUpdateIDs", "");
			eventData.setValue("SystemUpdateID", 1);
		} catch(Exception ex) {
			Log.error(ex);
		}
		// Runs even when a setValue call threw, because the catch only logs, so subscribers are
		// notified of whatever state was set.
		eventData.notifyChanged();		
		return;
	}

	/**
	 * The service type URN this hosted service is registered under.
	 */
	public String getServiceUri() {
		return "urn:schemas-upnp-org:service:ContentDirectory:1";
	}
	
	private String makeBaseUri(String serverAddress) {
		return "http://" + serverAddress + "/";
	}
	
    /**
     * Each branch appends outputs to result in the order of the action's declared output
     * arguments, and the array is returned in that order.
     */
    protected Object[] handleSoapRequest(String serverAddress,UpnpSoapRequest soapRequest) throws CodedUpnpException {
		String baseUri = makeBaseUri(serverAddress);
	    String name = soapRequest.getSoapAction();	       
	    ArrayList<Object> result = new ArrayList<Object>(8);
	    
	    if(name.equals("GetSearchCapabilities")) {
		    result.add(searchCapabilities);
	    } else if(name.equals("GetSortCapabilities")) {
		    result.add(sortCapabilities);
	    } else if(name.equals("GetSystemUpdateID")) {
		    result.add(Integer.valueOf(1));
	    } else if(name.equals("Browse")) {
	    	Object[] args = soapRequest.getInputArguments();
	    	browse(baseUri,args,result);
	    } else if(name.equals("Search")) {
	    	Object[] args = soapRequest.getInputArguments();
	    	search(baseUri,args,result);
	    } else {
	    	// Any action name other than the five handled ones is rejected with UPnP error 602.
	    	throw new CodedUpnpException(getContext(), 602);
	    }
	    return result.toArray();
    }
    
    private void search(String baseUri, Object[] args, ArrayList<Object> result) throws CodedUpnpException {
		//urn:schemas-upnp-org:service:ContentDirectory:1#Search
		//String containerID, String searchCriteria, String filter, int startingIndex,int requestedCount, String sortCriteria,
		//String didlResult, int numberReturned, int totalMatches, int updateID
    	String searchNode = (String)args[0];
    	// The positional arguments follow the Search signature in the comment above: args[1] is
    	// the search criteria and args[2] the comma-separated filter of fields to return.
    	String searchArgs = (String)args[1];
    	String selection = (String)args[2];
    	int startingIndex = (int)(Integer)args[3];
    	int requestCount = (int)(Integer)args[4];
    	String s = (String)args[5];
    	// A requested count of 0 is turned into -1, which the paging below treats as no limit.
    	if(requestCount == 0) {
    		requestCount = -1; // get all
    	}
		try {
			// searches are handled one at a time
			synchronized(searchMutex) {
				Log.warning("start search: " + searchNode + "/" +  searchArgs + "/" + selection + "/" + startingIndex + "/" + requestCount);
		    	LocalMediaItemProvider.MediaItemSelectors selectors = new LocalMediaItemProvider.MediaItemSelectors(selection.split(","));
		    	// The parsed expression is discarded; any exception the parse throws is turned
		    	// into error 501 by the catch below.
		    	UpnpSearchExpression.parse(searchArgs);
				LocalMediaItemProvider provider = new LocalMediaItemProvider();
		    	MediaItemList items = provider.upnpSearch(context, searchNode, searchArgs, selectors);

		    	// Counted before paging, so totalMatches reports every match, not just the page
		    	// returned.
		    	int totalMatches = items.size();
		    	// Paging first trims the tail and then drops the head; for 10 matches, start 3 and
		    	// count 4, lastItem is 7, so items 7 to 9 go, then the first 3 go, leaving the 4
		    	// items at original indices 3 to 6.
		    	if(requestCount != -1) {
		    		int lastItem = startingIndex + requestCount;
		    		while(items.size() > lastItem) {
		    			items.remove(lastItem);
		    		}
		    	}
		    	{
		    		int t = startingIndex;
		    		// Clamping lets a start beyond the end empty the list rather than call
		    		// remove(0) on an empty list.
		    		if(t > items.size())
		    			t = items.size();
		    		for(int i = 0;i < t;i++) {
		    			items.remove(0);
		    		}
		    	}
		    	{
					StringBuilder sb = new StringBuilder();
					sb.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
					for(int i = 0;i < items.size();i++) {
						MediaItem mediaItem = items.get(i);
					    appendMediaItem(sb,baseUri,mediaItem,null,selectors);
					}
					sb.append("</DIDL-Lite>");
					result.add(sb.toString());
				    result.add(Integer.valueOf(items.size())); // numberReturned
				    result.add(Integer.valueOf(totalMatches));
				    result.add(Integer.valueOf(1)); // SystemUpdateId
		    	}
				// Reads indices 0 to 3 of result, so result must be empty on entry for the log to
				// show this search's outputs.
				Log.warning("end search: " + ((String)result.get(0)).length() + "bytes/" + result.get(1) + "/" + result.get(2) + "/" + result.get(3));
			}
		} catch(Exception ex) {
			// Any failure inside the lock, from the parse, the provider or serialisation, reaches
			// the client as UPnP error 501 with the cause attached.
			throw new CodedUpnpException(getContext(),501,ex);
		}
    }
    
    private void browse(String baseUri, Object[] args, ArrayList<Object> result) throws CodedUpnpException {
		//urn:schemas-upnp-org:service:ContentDirectory:1#Browse
		//String containerID, String flag, String filter, int startingIndex,int maxResults, String sort,
		//String didlResult, int numberReturned, int totalMatches, int updateID
    	String objectID = (String)args[0];
    	// Only BrowseDirectChildren and BrowseMetadata are accepted; any other flag fails with
    	// error 600 before the provider is touched.
    	String browserFlags = (String)args[1];
    	String[] filter = ((String)args[2]).split(",");
    	int startingIndex = (int)(Integer)args[3];
    	int maxResults = (int)(Integer)args[4];
    	if(maxResults == 0) maxResults = -1; // a requested count of 0 means all, as in search
    	String sortCriteria = (String)args[5];
    	String[] sorts = sortCriteria.split(",");
    	
    	Log.debug("browse: " + objectID + "/" + browserFlags + "/" + args[2].toString() + "/" + startingIndex + "/" + maxResults);

    	boolean includeChildren = true;

    	if(browserFlags.equals("BrowseDirectChildren")) {
    		// do nothing, everything is already true by default
    	} else if(browserFlags.equals("BrowseMetadata")) {
    		includeChildren = false;
    	} else {
    		throw new CodedUpnpException(600,"Invalid BrowserFlag");
    	}
		MediaItemList items;
    	LocalMediaItemProvider.MediaItemSelectors fieldSelectors = new LocalMediaItemProvider.MediaItemSelectors(filter);
    	LocalMediaItemProvider provider = new LocalMediaItemProvider();
    	String sortClause = null;
    	int totalMatches;
    	// the root container is looked up as "0http"
    	String searchID = objectID;
    	if(objectID.equals("0")) {
    		searchID = "0http";
    	} 
	    if(includeChildren) {
	    	items = new MediaItemList();
	    	// The provider applies startingIndex and maxResults itself, fills items with the page
	    	// and returns the full match count.
	    	totalMatches = provider.getMediaItemList(context, searchID, fieldSelectors, sortClause, startingIndex, maxResults, items);
	    } else {
	    	// Metadata mode returns the object's own entries unpaged, so totalMatches equals the
	    	// number returned.
	    	items = provider.getMetadataList(context, searchID, fieldSelectors);
		    totalMatches = items.size();
		    // Clearing objectID means entries written in metadata mode carry no parentID
		    // attribute.
		    objectID = null;
	    }
    	
		StringBuilder sb = new StringBuilder();
		sb.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
		for(int i = 0;i < items.size();i++) {
			MediaItem mediaItem = items.get(i);
		    appendMediaItem(sb,baseUri,mediaItem,objectID,fieldSelectors);
		}
		sb.append("</DIDL-Lite>");
		result.add(sb.toString());
	    result.add(Integer.valueOf(items.size())); // numberReturned
	    result.add(Integer.valueOf(totalMatches));
	    result.add(Integer.valueOf(1)); // SystemUpdateId
    }
    
    /**
     * Containers are written without a parentID; items get one only when parentID is non-null,
     * that is, for a direct-children Browse. Text fields go through appendElement or
     * appendConditionally, which skip null values.
     */
    private void appendMediaItem(StringBuilder sb,String baseUri,MediaItem item,String parentID,LocalMediaItemProvider.MediaItemSelectors filter) {
    	if(item.isContainer()) {
    		sb.append("<container id=");
    		XmlHelpers.encodeXmlAttribute(sb,item.getNodeID());
    		sb.append(" restricted=\"1\"");
    		if(item.getSearchable()) {
    			sb.append(" searchable=\"1\"");
    		}
    		sb.append(">");
    		appendElement(sb,"dc:title",item.getTitle(context));
    		appendElement(sb,"upnp:class",item.getContentType());
		    appendConditionally(sb,filter,"dc:creator",item.getAlbumArtist());
		    if(filter.isFieldIncluded("upnp:artist")) {
			    appendArtist(sb,filter,item.getAlbumArtist(),"AlbumArtist");
		    }
	    	if(filter.isFieldIncluded("upnp:author")) {
	    		appendAuthor(sb,filter,item.getComposer(),"Composer");
	    	}
	    	// An album container's art is addressed by the last path segment of its node ID, so a
	    	// node "albums/42" gives "42"; lastIndexOf returning -1 keeps the whole ID.
	    	if(item.isAudioAlbum() && filter.isFieldIncluded("upnp:albumArtURI")) {
	    		String albumId = item.getNodeID();
	    		int pos = albumId.lastIndexOf('/');
	    		albumId = albumId.substring(pos + 1);
	    	    // Three albumArtURI entries are written per artwork: JPEG_SM, JPEG_TN, and one
	    	    // with no profile attribute.
	    	    appendArtworkUrl(sb,baseUri,"albumArt",albumId,"JPEG_SM");
	    	    appendArtworkUrl(sb,baseUri,"albumArt",albumId,"JPEG_TN");
	    	    appendArtworkUrl(sb,baseUri,"albumArt",albumId,null);
	    	}
		    if(filter.isFieldIncluded("upnp:searchClass") && item.getSearchable()) {
		    	int searchFlags = item.getContentTypeFlags();
		    	// audio, video, image and album flags
		    	searchFlags &= 0x87;
		    	if(searchFlags != 0) {
				    // Each set bit yields one searchClass; flags 0x85 (128 + 4 + 1) give
				    // audioItem, imageItem and musicAlbum, while a cleared bit gives 0 and matches
				    // no case.
				    for(int i = 0;i < 8;i++) {
				    	int flag = (searchFlags & (1 << i));
				    	switch(flag) {
				    	case 1:
						    appendSearchClass(sb,"object.item.audioItem",false);
						    break;
				    	case 2:
						    appendSearchClass(sb,"object.item.videoItem",false);
						    break;
				    	case 4:
						    appendSearchClass(sb,"object.item.imageItem",false);
						    break;
				    	case 128:
						    appendSearchClass(sb,"object.container.album.musicAlbum",false);
						    break;
				    	}
				    }
		    	}
		    }
    		sb.append("</container>");
    	} else {
    		sb.append("<item id=");
    		XmlHelpers.encodeXmlAttribute(sb,item.getNodeID());
    		sb.append(" restricted=\"1\"");
    		// Set only by browse with BrowseDirectChildren; search and metadata browses pass null.
    		if(parentID != null) {
    			sb.append(" parentID=");
    			XmlHelpers.encodeXmlAttribute(sb,parentID);
    		}
    		sb.append(">");
    		appendElement(sb,"dc:title",item.getTitle(context));
    		appendElement(sb,"upnp:class",item.getContentType());
		    appendConditionally(sb,filter,"dc:creator",item.getAlbumArtist());
		    appendConditionally(sb,filter,"upnp:album",item.getAlbum());
		    // The date is written as String.valueOf of whatever getDate returns, with no
		    // formatting of its own.
		    if(filter.isFieldIncluded("dc:date") && item.getDate() != null) {
		    	appendElement(sb,"dc:date",String.valueOf(item.getDate()));
		    }
		    if(filter.isFieldIncluded("upnp:artist")) {
			    // Performer and album artist become separate upnp:artist elements, each omitted
			    // when null or empty.
			    appendArtist(sb,filter,item.getTrackArtist(),"Performer");
			    appendArtist(sb,filter,item.getAlbumArtist(),"AlbumArtist");
		    }
	    	if(filter.isFieldIncluded("upnp:author")) {
	    		appendAuthor(sb,filter,item.getComposer(),"Composer");
	    	}
	    	if(item.isAudioTrack()) {
		    	if(filter.isFieldIncluded("res")) {
			    	appendAudioRes(sb,baseUri,filter,item);
		    	}
		    	if(filter.isFieldIncluded("upnp:originalTrackNumber")) {
				    int trackNumber = item.getTrackNumber();
				    if(trackNumber > 0) {
		    			// Only the last three digits are kept: 2005 is written as "5" and 1012 as
		    			// "12"; zero or negative numbers write nothing.
		    			appendElement(sb,"upnp:originalTrackNumber",String.valueOf(trackNumber % 1000));
				    }
		    	}
		    	if(filter.isFieldIncluded("upnp:albumArtURI")) {
		    	    // The album node ID is used as is; appendArtworkUrl writes nothing when it is
		    	    // null.
		    	    appendArtworkUrl(sb,baseUri,"albumArt",item.getAlbumNodeID(),"JPEG_SM");
		    	    appendArtworkUrl(sb,baseUri,"albumArt",item.getAlbumNodeID(),"JPEG_TN");
		    	    appendArtworkUrl(sb,baseUri,"albumArt",item.getAlbumNodeID(),null);
		    	}
	    	} else if(item.isVideo()) {
	    		if(filter.isFieldIncluded("res")) {
			    	appendVideoRes(sb,baseUri,filter,item);
		    	}
		    	if(filter.isFieldIncluded("upnp:albumArtURI")) {
		    		// The thumbnail ID is the last path segment of the icon URL, as for album
		    		// containers above.
		    		String videoThumbnailId = item.getIconUrl();
		    		int pos = videoThumbnailId.lastIndexOf('/');
		    		videoThumbnailId = videoThumbnailId.substring(pos + 1);
		    	    appendArtworkUrl(sb,baseUri,"videoThumbnail",videoThumbnailId,"JPEG_TN");
		    	    appendArtworkUrl(sb,baseUri,"videoThumbnail",videoThumbnailId,"JPEG_SM");
		    	    appendArtworkUrl(sb,baseUri,"videoThumbnail",videoThumbnailId,null);
		    	}
	    	} else if(item.isImage()) {
	    		if(filter.isFieldIncluded("res")) {
			    	// A null format advertises the image in its own MIME type with no conversion.
			    	appendImageRes(sb,baseUri,filter,item,null);
		    	}
		    	if(filter.isFieldIncluded("upnp:albumArtURI")) {
		    		String imageThumbnailId = item.getIconUrl();
		    		int pos = imageThumbnailId.lastIndexOf('/');
		    		imageThumbnailId = imageThumbnailId.substring(pos + 1);
		    	    appendArtworkUrl(sb,baseUri,"imageThumbnail",imageThumbnailId,"JPEG_TN");
		    	    appendArtworkUrl(sb,baseUri,"imageThumbnail",imageThumbnailId,"JPEG_SM");
		    	    appendArtworkUrl(sb,baseUri,"imageThumbnail",imageThumbnailId,null);
		    	}
	    	}
    		sb.append("</item>");
    	}
    }
    
    /**
     * Every caller passes false, so includeDerived is always written as "0".
     */
    private void appendSearchClass(StringBuilder sb,String upnpClass,boolean includeSubclasses) {
    	sb.append("<upnp:searchClass includeDerived=\"");
    	sb.append(includeSubclasses ? "1" : "0");
    	sb.append("\">");
    	XmlHelpers.encodeXmlText(sb, upnpClass);
		sb.append("</upnp:searchClass>");
    }
    
    /**
     * duration is written only when selected and positive, size whenever selected, and
     * protocolInfo always; the URL uses the full node ID under "audio/", unlike images, which use
     * the last segment.
     */
    private void appendAudioRes(StringBuilder sb,String baseUri,LocalMediaItemProvider.MediaItemSelectors filter,MediaItem item) {
    	sb.append("<res");
    	if(filter.isAttributeIncluded("res@duration")) {
	    	long duration = item.getDuration();
	    	if(duration > 0) {
		    	sb.append(" ");
	    		appendAttribute(sb,"duration",Utility.millisecondsToDuration(duration));
	    	}
    	}
    	if(filter.isAttributeIncluded("res@size")) {
	    	sb.append(" ");
	    	appendAttribute(sb,"size",String.valueOf(item.getFileSize()));
    	}
    	String mimeType = item.getMimeType();
	    String protocolInfo = getProtocolInfo(mimeType);
    	sb.append(" ");
    	appendAttribute(sb,"protocolInfo",protocolInfo);
	    sb.append(">");
	    String url = baseUri + "audio/" + item.getNodeID();
	    XmlHelpers.encodeXmlText(sb,url);
	    sb.append("</res>");
    }
    
    /**
     * Same attribute rules as appendAudioRes, with the URL under "video/".
     */
    private void appendVideoRes(StringBuilder sb,String baseUri,LocalMediaItemProvider.MediaItemSelectors filter,MediaItem item) {
    	sb.append("<res");
    	if(filter.isAttributeIncluded("res@duration")) {
	    	long duration = item.getDuration();
	    	if(duration > 0) {
		    	sb.append(" ");
		    	appendAttribute(sb,"duration",Utility.millisecondsToDuration(duration));
	    	}
    	}
    	if(filter.isAttributeIncluded("res@size")) {
	    	sb.append(" ");
	    	appendAttribute(sb,"size",String.valueOf(item.getFileSize()));
    	}
    	String mimeType = item.getMimeType();
	    String protocolInfo = getProtocolInfo(mimeType);
    	sb.append(" ");
    	appendAttribute(sb,"protocolInfo",protocolInfo);
	    sb.append(">");
	    String url = baseUri + "video/" + item.getNodeID();
	    XmlHelpers.encodeXmlText(sb,url);
	    sb.append("</res>");
    }
    
    /**
     * For a PNG with format "JPEG_TN" this writes protocolInfo
     * "http-get:*:image/jpeg:DLNA.ORG_CI=1;DLNA.ORG_PN=JPEG_TN" and a URL ending
     * "?format=JPEG_TN"; with a null format the PNG keeps its own MIME type and DLNA.ORG_CI=0.
     * Images build protocolInfo here rather than through getProtocolInfo.
     */
    private void appendImageRes(StringBuilder sb,String baseUri,LocalMediaItemProvider.MediaItemSelectors filter,MediaItem item,String format) {
    	sb.append("<res");
    	if(filter.isAttributeIncluded("res@size")) {
	    	sb.append(" ");
	    	appendAttribute(sb,"size",String.valueOf(item.getFileSize()));
    	}
    	String moreInfo;
    	String mimeType = item.getMimeType();
    	if(mimeType.equals("image/jpeg")) {
    		if(format == null) {
        		moreInfo = "DLNA.ORG_CI=0";
    		} else {
    			moreInfo = "DLNA.ORG_CI=1;DLNA.ORG_PN=" + format;
    		}
    	} else {
    		if(format != null) {
    			moreInfo = "DLNA.ORG_CI=1;DLNA.ORG_PN=" + format;
    			mimeType = "image/jpeg"; // converted images are served as jpeg
    		} else {
    			moreInfo = "DLNA.ORG_CI=0";
    		}
    	}
    	String protocolInfo = "http-get:*:" + mimeType + ":" + moreInfo;
    	sb.append(" ");
    	appendAttribute(sb,"protocolInfo",protocolInfo);
	    sb.append(">");
	    // The image URL uses the last path segment of the node ID; an ID without '/' is used
	    // whole.
	    String id = item.getNodeID();
		int pos = id.lastIndexOf('/');
		id = id.substring(pos + 1);
	    String url = baseUri + "image/" + id;
	    if(format != null) {
	    	url = url + "?format=" + format;
	    }
	    XmlHelpers.encodeXmlText(sb,url);
	    sb.append("</res>");
    }
    
    /**
     * audio/L16 gets a fixed LPCM string; every other type gets an optional profile,
     * DLNA.ORG_OP=01 and flags, where images use their own flags value and video and everything
     * else share one.
     */
    public static String getDlnaFeatureInfo(String mimeType) {
    	String featureInfo;
		if(mimeType.startsWith("audio/L16")) {
			featureInfo = "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=11;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000";
		} else {
		  	String profile = getDlnaProfileFromMimeType(mimeType);
		  	String dlnaFlags;
		  	if(mimeType.startsWith("image")) {
		  		dlnaFlags = "DLNA.ORG_FLAGS=00d00000000000000000000000000000";
		  	} else if(mimeType.startsWith("video")) {
		  		dlnaFlags = "DLNA.ORG_FLAGS=01700000000000000000000000000000";
		  	} else {
		  		dlnaFlags = "DLNA.ORG_FLAGS=01700000000000000000000000000000";
		  	}
		  	// The identity test matches because the fallback and the flac map entries are the same
		  	// interned "*" literal; "audio/flac" gives "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=…", while
		  	// "audio/mpeg" gives "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=…".
		  	if(profile == "*") {
		  		featureInfo = "DLNA.ORG_OP=01;" + dlnaFlags;
		  	} else {
		  		featureInfo = profile + ";DLNA.ORG_OP=01;" + dlnaFlags;
		  	}
		  }
		  return featureInfo;
		}
    
    /**
     * For "audio/mpeg" the result starts "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;";
     * audio and video res elements use this, images do not.
     */
    public static String getProtocolInfo(String mimeType) {
    	return "http-get:*:" + mimeType + ":" + getDlnaFeatureInfo(mimeType);
	}
    
    /**
     * Unlisted MIME types fall back to "*", meaning no profile token.
     */
    private static String getDlnaProfileFromMimeType(String mimeType) {
    	String result = mimeTypeToDlnaProtocolInfo.get(mimeType);
    	if(result == null)
    		result = "*";
    	return result;
    }
	
	/**
	 * Callers supply the leading space; encodeXmlAttribute writes the quoted, escaped value, as
	 * the bare "id=" written before it in appendMediaItem relies on.
	 */
	private void appendAttribute(StringBuilder sb,String attribute, String value) {
		sb.append(attribute);
		sb.append("=");
		XmlHelpers.encodeXmlAttribute(sb,value);
	}
	
    /**
     * Nothing is written when the ID is null; with a profile, the dlna namespace is declared on
     * the element itself so the prefixed profileID attribute resolves inside the DIDL-Lite root,
     * which does not declare it.
     */
    private void appendArtworkUrl(StringBuilder sb,String baseUri,String providerTag,String albumID,String profileID) {
    	if(albumID != null) {
	        sb.append("<upnp:albumArtURI");
	        if(profileID != null) {
	        	sb.append(" dlna:profileID=\"").append(profileID).append("\"");
		        sb.append(" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"");
	        }
			sb.append(">");
		    // The query value is profileID concatenated as is, giving URLs of the form base +
		    // providerTag + "/" + ID + "?format=" + profile.
		    XmlHelpers.encodeXmlText(sb,baseUri + providerTag + "/" + albumID + "?format=" + profileID);
	        sb.append("</upnp:albumArtURI>");
    	}
    }
    
    /**
     * Null or empty artists write nothing; the role attribute appears only when the filter selects
     * upnp:artist@role.
     */
    private void appendArtist(StringBuilder sb,LocalMediaItemProvider.MediaItemSelectors filter,String artist,String role) {
    	if(!Utility.isNullOrEmpty(artist)) {
	        sb.append("<upnp:artist");
	        if(filter.isAttributeIncluded("upnp:artist@role")) {
		        sb.append(" role=");
				XmlHelpers.encodeXmlAttribute(sb,role);
	        }
	        sb.append(">");
	        XmlHelpers.encodeXmlText(sb, artist);
	        sb.append("</upnp:artist>");
    	}
    }
    
    /**
     * Same rules as appendArtist, keyed on upnp:author@role.
     */
    private void appendAuthor(StringBuilder sb,LocalMediaItemProvider.MediaItemSelectors filter,String author,String role) {
    	if(!Utility.isNullOrEmpty(author)) {
	        sb.append("<upnp:author");
	        if(filter.isAttributeIncluded("upnp:author@role")) {
		        sb.append(" role=");
				XmlHelpers.encodeXmlAttribute(sb,role);
	        }
	        sb.append(">");
	        XmlHelpers.encodeXmlText(sb, author);
	        sb.append("</upnp:author>");
    	}
    }
    
    /**
     * Writes the element only when the filter selects the tag and the value is neither null nor
     * empty.
     */
    private static void appendConditionally(StringBuilder sb,LocalMediaItemProvider.MediaItemSelectors filter,String tag,String value) {
    	if(filter.isFieldIncluded(tag)) {
    		if(!Utility.isNullOrEmpty(value)) {
    			appendElement(sb,tag,value);
    		}
    	}
    }
    
    /**
     * Only null is skipped here, so an empty string still produces an empty element.
     */
    private static void appendElement(StringBuilder sb,String tag,String value) {
    	if(value != null) {
	        sb.append("<").append(tag).append(">");
	        XmlHelpers.encodeXmlText(sb, value);
	        sb.append("</").append(tag).append(">");
    	}
    }

    int portNumber;
    
	/**
	 * Only the port is stored on this instance; the addresses argument is not kept.
	 */
	public void setWebServerAddreses(InetAddress[] addresses, int portNumber) {
		this.portNumber = portNumber;
	}
}
