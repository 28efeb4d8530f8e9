/*
 * Holds one browsable media entry, such as a track, image, video, container, device, playlist or
 * status message. Each entry is keyed by device ID, node ID and a content-type string, and the
 * numeric item type is derived from that string when the item is built or loaded. The is*
 * predicates classify an item either by prefix-matching the content type or by comparing the
 * derived itemType. getArtworkCacheID folds device and content keys into one long for artwork
 * caching. Items cross process boundaries via Parcelable, whose write and read orders must stay in
 * step, and persist as a flat mediaItem XML element written by save and read back by load through
 * the nested SAX parser.
 */
package com.daltevo.media;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.common.Utility;
import com.daltevo.saxhelpers.StructuredSaxDocumentParser;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class MediaItem implements Parcelable, Serializable {

	
	/**
	 * Java serialization compares this value on read, so changing it makes previously serialized
	 * items unreadable.
	 */
	private static final long serialVersionUID = -4493091900431746406L;

	/**
	 * Every content-type constant beginning with object.container maps to CONTAINER_ITEM_TYPE in
	 * getMediaItemTypeFromContentType.
	 */
	public final static String DEVICE_CONTENT_TYPE = "object.container.$device$";
	
	/**
	 * The waiting and error types both start with MESSAGE_CONTENT_TYPE, so they also map to
	 * MESSAGE_ITEM_TYPE and satisfy isStatusMessage.
	 */
	public final static String WAITING_CONTENT_TYPE = ".message.waiting";
	public final static String ERROR_CONTENT_TYPE = ".message.error";
	public final static String MESSAGE_CONTENT_TYPE = ".message";
	
	/**
	 * The audio and image playlist types start with this prefix, so isPlaylist is true for them.
	 * The $playlists$ container types differ at the character after playlist (s versus $), so they
	 * do not match.
	 */
	public final static String PLAYLIST_CONTENT_TYPE = "object.container.$playlist$";
	public final static String PLAYLIST_CONTAINER_CONTENT_TYPE = "object.container.$playlists$";
	
	public final static String AUDIO_PLAYLIST_CONTENT_TYPE = "object.container.$playlist$.audio";

	public final static String IMAGE_PLAYLIST_CONTENT_TYPE = "object.container.$playlist$.image";
	public final static String IMAGE_PLAYLIST_CONTAINER_CONTENT_TYPE = "object.container.$playlists$.image";
	public final static String AUDIO_PLAYLIST_CONTAINER_CONTENT_TYPE = "object.container.$playlists$.audio";
	public final static String MUSIC_ALBUM_CONTENT_TYPE = "object.container.album.musicAlbum";
	
	/**
	 * Indices run 0 to 7, with MAX_ITEM_TYPE one past the last. getMediaItemTypeFromContentType
	 * never returns AUDIO_ALBUM_ITEM_TYPE or INCLUDE_NEW_ITEMS_ITEM_TYPE; albums are recognised by
	 * isAudioAlbum instead.
	 */
	public final static int AUDIO_ITEM_TYPE = 0;
	public final static int VIDEO_ITEM_TYPE = 1;
	public final static int IMAGE_ITEM_TYPE = 2;
	public final static int MESSAGE_ITEM_TYPE = 3;
	public final static int UNKNOWN_DOCUMENT_ITEM_TYPE = 4;
	public final static int CONTAINER_ITEM_TYPE = 5;
	public final static int INCLUDE_NEW_ITEMS_ITEM_TYPE = 6;
	public final static int AUDIO_ALBUM_ITEM_TYPE = 7;
	public final static int MAX_ITEM_TYPE = 8;
	
	/**
	 * One bit per item type index: audio 1, video 2, image 4, unknown document 16, container 32,
	 * album 128.
	 */
	public final static int AUDIO_ITEM_TYPE_FLAG = 1 << AUDIO_ITEM_TYPE;
	public final static int VIDEO_ITEM_TYPE_FLAG = 1 << VIDEO_ITEM_TYPE;
	public final static int IMAGE_ITEM_TYPE_FLAG = 1 << IMAGE_ITEM_TYPE;
	public final static int UNKNOWN_DOCUMENT_ITEM_TYPE_FLAG = 1 << UNKNOWN_DOCUMENT_ITEM_TYPE;
	public final static int CONTAINER_ITEM_TYPE_FLAG = 1 << CONTAINER_ITEM_TYPE;
	public final static int AUDIO_ALBUM_ITEM_TYPE_FLAG = 1 << AUDIO_ALBUM_ITEM_TYPE;
	/**
	 * 1 | 2 | 4 | 128 = 135.
	 */
	public final static int CONTENT_ITEM_TYPE_FLAG_MASK = AUDIO_ITEM_TYPE_FLAG | VIDEO_ITEM_TYPE_FLAG | IMAGE_ITEM_TYPE_FLAG | AUDIO_ALBUM_ITEM_TYPE_FLAG;
	/**
	 * In two's complement this has every bit set, so ANDing it with any flag above gives a
	 * non-zero result.
	 */
	public final static int UNKNOWN_CONTENT_TYPE_FLAG = -1;
	
	
	/**
	 * The public constructors assign this from nextID under syncObject; the protected constructor
	 * leaves it at 0.
	 */
	long id;
	/**
	 * The constructors shown read and increment this only inside synchronized(syncObject), so
	 * concurrent constructions never receive the same id.
	 */
	static long nextID = 0;
	static Object syncObject = new Object();
	private String deviceID;
	private String nodeID;
	private String title;
	private String iconUrl;
	private String album;
	private String albumArtist;
	private String trackArtist;
	private String composer;
	private String contentType;
	private String albumNodeID;
	private String mimeType;
	private String date;
	private int itemType;
	private long duration;
	private int trackNumber;
	/**
	 * Non-zero means the title comes from this string resource, resolved lazily by
	 * getTitle(Context). Parceling and saving both branch on this value.
	 */
	private int titleResourceID;
	/**
	 * Bits follow the *_ITEM_TYPE_FLAG layout; this class only stores and transports the value
	 * through parcel and XML.
	 */
	private int contentTypeFlags;
	private long fileSize;
	private boolean nowPlaying;
	private boolean searchable;
	
	/**
	 * Starting value for every artwork cache hash computed in this class.
	 */
	private static long cacheIDseed = 1099148825L;
	
	/**
	 * Hashes the seed, then the device ID, then the text album/ followed by the key. For key 42
	 * the second input is album/42. The result depends only on the arguments, not on any item.
	 */
	public static long getLocalAlbumArtworkCacheID(String deviceID, long contextKey)
	{
		long hashCode = cacheIDseed;
		hashCode = FnVoHash.hash(hashCode, deviceID);
		hashCode = FnVoHash.hash(hashCode, "album/" + contextKey);
		return hashCode;
	}
	
	/**
	 * Requires a non-null deviceID, since both checks call equals on it.
	 */
	public boolean isRemoteDevice()
	{
		// return true if the content is served from a remote device rather than the local device or the playlist provider.
		
		return !isLocalDevice() && !isPlaylistDevice();
	}

	/**
	 * @return The unique ID that is used for caching artwork.  Either being the icon or
	 * album art associated with the media.
	 */
	public long getArtworkCacheID() {
		long hashCode;
		hashCode = cacheIDseed;
		
		// A res: icon is hashed with the seed alone, without the device. Every item with the same
		// res: icon therefore gets one shared ID across devices.
		if (iconUrl != null && iconUrl.startsWith("res:"))
		{
			hashCode = FnVoHash.hash(hashCode, iconUrl);
		}
		else if (Utility.isNullOrEmpty(getDeviceID()))
		{
			// Without a device ID the result is 0, whatever the other fields hold.
			hashCode = 0;
		}
		else
		{
			// From here on the device ID is hashed first, so equal keys on different devices give
			// different IDs.
			hashCode = FnVoHash.hash(hashCode, getDeviceID());
		
			// For the local device, a known album node alone identifies the artwork.
			if (isLocalDevice() && albumNodeID != null)
			{
				hashCode = FnVoHash.hash(hashCode, getAlbumNodeID());
			}
			else
			{
				String query;
				
				// An album container hashes its title and an audio track hashes its album name.
				// Outside the local album-node case, a track on album X and an album container
				// titled X on the same device therefore get the same ID and share artwork.
				if (isAudioAlbum())
				{
					hashCode = FnVoHash.hash(hashCode, getTitle());
				}
				else if (getItemType() == AUDIO_ITEM_TYPE && getAlbum() != null)
				{
					hashCode = FnVoHash.hash(hashCode, getAlbum());
				}
				else
				{
					Uri uri = iconUrl == null ? null : Uri.parse(iconUrl);
					query = uri == null ? null : uri.getPath();
					
					if (query == null || query.length() == 0)
					{
						// No icon, or an icon URL without a path, falls back to the node ID.
						hashCode = FnVoHash.hash(hashCode, getNodeID());
					}
					else
					{
						hashCode = FnVoHash.hash(hashCode, query);
						query = uri.getQuery();
						if (query != null && query.length() != 0)
						{
							hashCode = FnVoHash.hash(FnVoHash.hash(hashCode, "?"), query);
						}
					}
				}
			}
		}
		return hashCode;
	}
	
	/**
	 * Resolves a resource title once and caches it in title, so later calls and getTitle() return
	 * the cached text. With no resource ID the title becomes the empty string rather than null.
	 */
	public String getTitle(Context context)
	{
		if (title != null)
		{
			return title;
		}
		
		if (titleResourceID == 0)
		{
			title = "";
		}
		else
		{
			title = context.getResources().getString(titleResourceID);
		}
		
		return title;
	}
	
	public void setTitle(String value)
	{
		title = value;
	}
	
	public int getTrackNumber()
	{
		return trackNumber;
	}
	
	public void setTrackNumber(int value)
	{
		trackNumber = value;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getIconUrl()
	{
		return iconUrl;
	}
	
	public void setIconUrl(String value)
	{
		iconUrl = value;
	}
	
	public long getID()
	{
		return id;
	}
	
	public String getNodeID()
	{
		return nodeID;
	}
	
	public void setNodeID(String value)
	{
		nodeID = value;
	}
	
	public String getContentType()
	{
		return contentType;
	}
	
	public void setContentType(String value)
	{
		contentType = value;
	}
	
	/**
	 * Like the other prefix checks below, this requires a non-null contentType.
	 */
	public boolean isContainer()
	{
		return getContentType().startsWith("object.container");
	}
	
	public boolean isAudioPlaylistContainer()
	{
		String contentType = getContentType();
		
		return contentType.startsWith(AUDIO_PLAYLIST_CONTAINER_CONTENT_TYPE);
		
	}
	
	public boolean isSlideshowContainer()
	{
		String contentType = getContentType();
		
		return contentType.startsWith(IMAGE_PLAYLIST_CONTAINER_CONTENT_TYPE);
	}
	
	public boolean isPlaylist()
	{
		String contentType = getContentType();
		return contentType.startsWith(MediaItem.PLAYLIST_CONTENT_TYPE);
	}
	
	public boolean isDevice()
	{
		String contentType = getContentType();
		return contentType.startsWith(MediaItem.DEVICE_CONTENT_TYPE);
	}
	
	public boolean isAudioPlaylist()
	{
		String contentType = getContentType();
		return contentType.startsWith(MediaItem.AUDIO_PLAYLIST_CONTENT_TYPE);
	}
	
	public boolean isSlideshow()
	{
		String contentType = getContentType();
		return contentType.startsWith(MediaItem.IMAGE_PLAYLIST_CONTENT_TYPE);
	}
	
	/**
	 * No file descriptors are written, so no special content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public String getAlbumNodeID() {
		return albumNodeID;
	}

	public void setAlbumNodeID(String albumNodeID) {
		this.albumNodeID = albumNodeID;
	}

	/**
	 * The write order here must match the read order in CREATOR exactly. title is written only
	 * when there is no resource ID. nowPlaying and itemType are not written; the constructor
	 * recomputes itemType from contentType on read.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(deviceID);
		dest.writeInt(titleResourceID);
		
		if (titleResourceID == 0)
		{
			dest.writeString(title);
		}
		
		dest.writeString(iconUrl);
		dest.writeString(nodeID);
		dest.writeString(contentType);
		dest.writeString(album);
		dest.writeString(albumArtist);
		dest.writeString(trackArtist);
		dest.writeString(composer);
		dest.writeInt(trackNumber);
		dest.writeString(albumNodeID);
		dest.writeLong(duration);
		dest.writeString(mimeType);
		dest.writeString(date);
		dest.writeLong(fileSize);
		dest.writeInt(contentTypeFlags);
		dest.writeInt(searchable ? 1 : 0);
	}
	
	/**
	 * Reads fields in writeToParcel's order, then picks a constructor by whether a resource ID was
	 * sent. That constructor assigns a fresh id, so the unparceled item's getID differs from the
	 * sender's.
	 */
	public static Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>()
	{
		@Override
		public MediaItem createFromParcel(Parcel source) {
			String deviceID = source.readString();
			int titleResourceID = source.readInt();
			String title = null;
			if (titleResourceID == 0)
			{
				title = source.readString();
			}
			String iconUrl = source.readString();
			String nodeID = source.readString();
			String contentType = source.readString();
			String album = source.readString();
			String albumArtist = source.readString();
			String trackArtist = source.readString();
			String composer = source.readString();
			int trackNumber = source.readInt();
			String albumNodeID = source.readString();
			long duration = source.readLong();
			String mimeType = source.readString();
			String date = source.readString();
			long fileSize = source.readLong();
			int contentTypeFlags = source.readInt();
			boolean searchable = source.readInt() != 0;
			
			MediaItem ret;
			if (titleResourceID != 0)
			{
				ret = new MediaItem(deviceID, titleResourceID, iconUrl, nodeID, contentType);
			}
			else
			{
				ret = new MediaItem(deviceID, title, iconUrl, nodeID, contentType);
			}
			ret.album = album;
			ret.albumArtist = albumArtist;
			ret.trackArtist = trackArtist;
			ret.composer = composer;
			ret.trackNumber = trackNumber;
			ret.albumNodeID = albumNodeID;
			ret.duration = duration;
			ret.mimeType = mimeType;
			ret.date = date;
			ret.fileSize = fileSize;
			ret.contentTypeFlags = contentTypeFlags;
			ret.searchable = searchable;
			
			return ret;
		}

		@Override
		public MediaItem[] newArray(int size) {
			return new MediaItem[size];
		}
		
	};
	
	
	/**
	 * Status messages have no device, icon or node. The node ID becomes the empty string and
	 * itemType becomes MESSAGE_ITEM_TYPE.
	 */
	public static MediaItem createStatusMessage(int resourceID)
	{
		return new MediaItem(null, resourceID, null, null, MESSAGE_CONTENT_TYPE);
	}
	
	public static MediaItem createStatusMessage(String title)
	{
		return new MediaItem(null, title, null, null, MESSAGE_CONTENT_TYPE);
	}
	
	/**
	 * Used by MediaItemSaxParser. It takes no id and sets no defaults, so every field stays null
	 * or zero until the XML fills it.
	 */
	protected MediaItem() { }
	
	/**
	 * Interns the device and node IDs, turning a null node ID into the empty string. itemType is
	 * derived from contentType here only; a later setContentType call leaves itemType unchanged.
	 */
	public MediaItem(String deviceID, String title, String iconUrl, String nodeID, String contentType)
	{
		synchronized(syncObject)
		{
			id = nextID++;
		}
		
		this.deviceID = internIfNotNull(deviceID);
		this.title = title;
		this.iconUrl = iconUrl;
		this.nodeID = nodeID == null ? "": nodeID.intern();
		this.contentType = contentType;
		itemType = getMediaItemTypeFromContentType(contentType);
	}
	
	/**
	 * Keeps the resource ID instead of a title, so title stays null until getTitle(Context)
	 * resolves it.
	 */
	public MediaItem(String deviceID, int titleResourceID, String iconUrl, String nodeID, String contentType)
	{
		synchronized(syncObject)
		{
			id = nextID++;
		}
		
		this.deviceID = internIfNotNull(deviceID);
		this.titleResourceID = titleResourceID;
		this.iconUrl = iconUrl;
		this.nodeID = nodeID == null ? "": nodeID;
		this.contentType = contentType;
		itemType = getMediaItemTypeFromContentType(contentType);
	}
	
	/**
	 * Copies every field except nowPlaying, and takes a new id rather than the source's.
	 */
	public MediaItem(MediaItem o)
	{
		synchronized(syncObject)
		{
			id = nextID++;
		}
		
		this.deviceID = o.deviceID;
		this.titleResourceID = o.titleResourceID;
		this.title = o.title;
		this.iconUrl = o.iconUrl;
		this.nodeID = o.nodeID;
		this.contentType = o.contentType;
		this.itemType = o.itemType;
		this.album = o.album;
		this.albumArtist = o.albumArtist;
		this.trackArtist = o.trackArtist;
		this.composer = o.composer;
		this.trackNumber = o.trackNumber;
		this.albumNodeID = o.albumNodeID;
		this.duration = o.duration;
		this.mimeType = o.mimeType;
		this.date = o.date;
		this.fileSize = o.fileSize;
		this.contentTypeFlags = o.contentTypeFlags;
		this.searchable = o.searchable;
	}
	
	/**
	 * Interning lets many items with the same album, artist or MIME type share one String
	 * instance.
	 */
	private static String internIfNotNull(String s)
	{
		return s == null ? null : s.intern();
	}
	
	public int getItemType()
	{
		return itemType;
	}
	
	/**
	 * The first matching prefix wins. Null or unmatched types give UNKNOWN_DOCUMENT_ITEM_TYPE,
	 * including any object.item type other than audio, image or video. For
	 * object.container.album.musicAlbum the result is CONTAINER_ITEM_TYPE.
	 */
	public static int getMediaItemTypeFromContentType(String contentType)
	{
		int itemType = UNKNOWN_DOCUMENT_ITEM_TYPE;
		if (contentType != null)
		{
			if (contentType.startsWith("object.item.audioItem"))
			{
				itemType = MediaItem.AUDIO_ITEM_TYPE;
			}
			else if (contentType.startsWith("object.item.imageItem"))
			{
				itemType = MediaItem.IMAGE_ITEM_TYPE;
			}
			else if (contentType.startsWith("object.item.videoItem"))
			{
				itemType = MediaItem.VIDEO_ITEM_TYPE;
			}
			else if (contentType.startsWith(".message"))
			{
				itemType = MESSAGE_ITEM_TYPE;
			}
			else if (contentType.startsWith("object.container"))
			{
				itemType = CONTAINER_ITEM_TYPE;
			}
		}
		return itemType;
	}
	
	public String getAlbum()
	{
		return album;
	}

	public void setAlbum(String album)
	{
		this.album = internIfNotNull(album);
	}

	public String getTrackArtist()
	{
		return trackArtist;
	}

	public void setTrackArtist(String trackArtist)
	{
		this.trackArtist = trackArtist;
	}

	public String getAlbumArtist()
	{
		return albumArtist;
	}

	public void setAlbumArtist(String artist)
	{
		this.albumArtist = internIfNotNull(artist);
	}

	public String getComposer()
	{
		return composer;
	}

	public void setComposer(String composer)
	{
		this.composer = internIfNotNull(composer);
	}
	
	public String getDeviceID()
	{
		return deviceID;
	}
	
	public boolean getNowPlaying()
	{
		return nowPlaying;
	}
	
	public void setNowPlaying(boolean nowPlaying)
	{
		this.nowPlaying = nowPlaying;
	}
	
	public boolean isStatusMessage()
	{
		return itemType == MESSAGE_ITEM_TYPE;
	}
	
	/**
	 * An album is a container whose type starts with MUSIC_ALBUM_CONTENT_TYPE; the itemType check
	 * rules out every other kind first.
	 */
	public boolean isAudioAlbum()
	{
		if (itemType != CONTAINER_ITEM_TYPE)
			return false;
		
		return contentType.startsWith(MUSIC_ALBUM_CONTENT_TYPE);
	}
	
	public boolean isAudioTrack()
	{
		return this.itemType == MediaItem.AUDIO_ITEM_TYPE;
	}
	
	/**
	 * True for every non-container type, including status messages and unknown documents.
	 */
	public boolean isItem()
	{
		return this.itemType != MediaItem.CONTAINER_ITEM_TYPE;
	}
	
	public boolean isVideo()
	{
		return itemType == VIDEO_ITEM_TYPE;
	}
	
	public boolean isImage()
	{
		return itemType == IMAGE_ITEM_TYPE;
	}
	
	/**
	 * deviceID must be non-null here.
	 */
	public boolean isLocalDevice()
	{
		return this.deviceID.equals("$localDevice$");
	}
	
	public boolean isPlaylistDevice()
	{
		return this.deviceID.equals(PlaylistMediaProvider.PLAYLIST_PROVIDER_DEVICE_ID);
	}
	
	/**
	 * Calls equals on the constant, so a null deviceID gives false rather than an exception.
	 */
	public boolean isRootContainer()
	{
		return "$root$".equals(deviceID);
	}
	
	/**
	 * Albums show the album artist. Tracks show the album with the track artist, falling back to
	 * the album artist when that is null or empty. Images show their date via
	 * Utility.upnpDateToLocaleDate. Any other type gets null.
	 */
	public CharSequence getSubTitle(Context context)
	{
		if (isAudioAlbum())
		{
			return getAlbumArtist();
		}
		else if (isAudioTrack())
		{
			String artist = trackArtist;
			
			if (Utility.isNullOrEmpty(artist))
			{
				artist = this.albumArtist;
			}
			
			return LocalMediaItemProvider.makeSubTitle(context, album, artist);
		}
		else if (isImage())
		{
			return Utility.upnpDateToLocaleDate(context, getDate());
		}
		
		return null;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = internIfNotNull(mimeType);
	}
	
	public String getMimeType()
	{
		return mimeType;
	}
	
	public String getDate()
	{
		return date;
	}
	
	public void setDate(String date)
	{
		this.date = date;
	}
	
	public long getFileSize()
	{
		return fileSize;
	}
	
	public void setFileSize(long fileSize)
	{
		this.fileSize = fileSize;
	}
	
	/**
	 * The stream is closed in finally whether parsing returns or throws, and the parser's result
	 * is cast to MediaItem.
	 */
	public static MediaItem load(File f) throws FileNotFoundException, SAXException
	{
		StructuredSaxParserDriver parser = new StructuredSaxParserDriver();
		FileInputStream in = new FileInputStream(f);
		try
		{
			return (MediaItem)parser.parse(in, new StructuredSaxDocumentParser(new MediaItemSaxParser()));
		}
		finally
		{
			Utility.safeClose(in);
		}
	}
	
	/**
	 * A null value omits the element entirely, so an absent field keeps its default when loaded
	 * back.
	 */
	private static void writeElement(XmlSerializer serializer, String namespace, String element, String value) throws IOException
	{
		if (value != null)
		{
			serializer.startTag(namespace, element);
			serializer.text(value);
			serializer.endTag(namespace, element);
		}
	}
	
	/**
	 * Always writes the element, so zero appears as 0; callers guard optional numeric fields
	 * themselves.
	 */
	private static void writeElement(XmlSerializer serializer, String namespace, String element, long value) throws IOException
	{
		writeElement(serializer, namespace, element, Long.toString(value));
	}
	
	
	/**
	 * Writes a flat mediaItem element whose child names match those MediaItemSaxParser reads. The
	 * title resource is resolved to text here, so a reloaded item holds a plain title and
	 * titleResourceID 0.
	 */
	private void save(Context context, XmlSerializer serializer, String namespace) throws IOException
	{
		serializer.startTag("", "mediaItem");
		
		if (namespace != null)
		{
			serializer.attribute("", "xmlns", namespace);
		}
		
		writeElement(serializer, "", "deviceID", deviceID);
		
		// A null or empty title falls back to the resource string when one is set. With title null
		// and titleResourceID 0, nothing is written, since writeElement skips null.
		if (Utility.isNullOrEmpty(title))
		{
			writeElement(serializer, "", "title", this.titleResourceID == 0 ? title : context.getString(this.titleResourceID));
		}
		else
		{
			writeElement(serializer, "", "title", title);
		}
		
		writeElement(serializer, "", "iconUrl", iconUrl);
		writeElement(serializer, "", "nodeID", nodeID);
		writeElement(serializer,  "",  "contentType", contentType);
		writeElement(serializer,  "",  "album", album);
		writeElement(serializer, "",  "albumArtist", albumArtist);
		writeElement(serializer, "",  "trackArtist", trackArtist);
		writeElement(serializer,  "",  "composer", composer);
		// trackNumber is always written, even when 0. duration, fileSize and contentTypeFlags are
		// written only when non-zero, and searchable only when true, as 1.
		writeElement(serializer, "", "trackNumber", trackNumber);
		writeElement(serializer, "", "albumNodeID", albumNodeID);
		if (duration != 0) writeElement(serializer, "", "duration", duration);
		writeElement(serializer,  "",  "mimeType", mimeType);
		writeElement(serializer, "", "date", date);
		if (fileSize != 0) writeElement(serializer, "", "fileSize", fileSize);
		if (contentTypeFlags != 0) writeElement(serializer, "", "contentTypeFlags", contentTypeFlags);
		if (searchable) writeElement(serializer, "", "searchable", 1);
		
		
		serializer.endTag("", "mediaItem");
	}
	
	/**
	 * Passes a null namespace, so no xmlns attribute is written.
	 */
	public void save(Context context, XmlSerializer serializer) throws IOException
	{
		save(context, serializer, null); 
	}
	
	public void setContentTypeFlags(int flags)
	{
		this.contentTypeFlags = flags;
	}

    public int getContentTypeFlags()
    {
    	return contentTypeFlags;
    }
    
    public boolean getSearchable()
    {
    	return searchable;
    }
    
    public void setSearchable(boolean searchable)
    {
    	this.searchable = searchable;
    }
    
	/**
	 * Only local-device items qualify. Containers count when their type starts with album., genre,
	 * person or storageFolder.; other items count when their type contains no $. For example,
	 * object.item.audioItem.musicTrack is local content, while object.container.$playlist$.audio
	 * is not.
	 */
	public boolean isLocalContent()
	{
		boolean ret = false;
		
		if (isLocalDevice())
		{
			if (isContainer())
			{
				if (contentType.startsWith("object.container.album."))
				{
					ret = true;
				}
				else if (contentType.startsWith("object.container.genre"))
				{
					ret = true;
				}
				else if (contentType.startsWith("object.container.person"))
				{
					ret = true;
				}
				else if (contentType.startsWith("object.container.storageFolder."))
				{
					ret = true;
				}
			}
			else if (contentType.indexOf('$') == -1)
			{
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Fills the MediaItem it creates, which is also registered as the parse result, from each
	 * child element's text.
	 */
	static class MediaItemSaxParser extends StructuredSaxParser 
	{
		MediaItem result;
		
		public MediaItemSaxParser()
		{
			result = new MediaItem();
			setResult(result);
		}
		
		@Override
		public boolean startChildElement(String uri, String localName,
				String name, Attributes attributes) throws SAXException {
			
			// Every child element, whatever its name, gets a text parser, and its value arrives in
			// endChildElement.
			push(new StructuredSaxTextParser());
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String name,
				Object o) throws SAXException 
		{
			String s; 
			// Non-string results and unknown element names are ignored. Values are interned before
			// assignment.
			if (o instanceof String)
			{
				s = ((String)o).intern();
				if (localName.equals("deviceID"))
				{
					result.deviceID = s;
				}
				else if (localName.equals("title"))
				{
					result.title = s;
				}
				else if (localName.equals("iconUrl"))
				{
					result.iconUrl = s;
				}
				else if (localName.equals("nodeID"))
				{
					result.nodeID = s;
				}
				else if (localName.equals("contentType"))
				{
					result.contentType = s;
					// itemType is recomputed here because the protected constructor never set it.
					result.itemType = getMediaItemTypeFromContentType(s);
				}
				else if (localName.equals("album"))
				{
					result.album = s;
				}
				else if (localName.equals("albumArtist"))
				{
					result.albumArtist = s;
				}
				else if (localName.equals("trackArtist"))
				{
					result.trackArtist = s;
				}
				else if (localName.equals("composer"))
				{
					result.composer = s;
				}
				else if (localName.equals("trackNumber")) 
				{ 
					// Numeric fields reject non-numeric text with a SAXException, which aborts
					// load.
					try { result.trackNumber = Integer.parseInt(s); } 
					catch (NumberFormatException e)
					{
						throw new SAXException("Expecting an integer value.");
					}
				}
				else if (localName.equals("albumNodeID"))
				{
					result.albumNodeID = s;
				}
				else if (localName.equals("duration"))
				{
					try { result.duration = Long.parseLong(s); } 
					catch (Exception e)
					{
						throw new SAXException("Expecting a numeric value.");
					}
				}
				else if (localName.equals("mimeType"))
				{
					result.mimeType = s;
				}
				else if (localName.equals("date"))
				{
					result.date = s;
				}
				else if (localName.equals("fileSize"))
				{
					try {
						result.fileSize = Long.parseLong(s);
					} 
					catch (Exception e)
					{
						throw new SAXException("Expecting a numeric value");
					}
				}
				else if (localName.equals("contentTypeFlags"))
				{
					try 
					{
						result.contentTypeFlags = Integer.parseInt(s);
					}
					catch (Exception e)
					{
						throw new SAXException("Expecting a numeric value");
					}
				}
				else if (localName.equals("searchable"))
				{
					try 
					{
						// Any non-zero integer counts as true, while save writes 1.
						result.searchable = Integer.parseInt(s) != 0;
					}
					catch (Exception e)
					{
						throw new SAXException("Expecting a numeric value");
					}
					
				}
				
			}
		}
	}
}
