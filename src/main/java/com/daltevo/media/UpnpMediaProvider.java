/*
 * Turns a UPnP content directory's browse and search responses into MediaItem lists and
 * TrackMetadata. Browsing and searching page through results 50 entries at a time and convert each
 * DIDL object with makeMediaItem. Albums and images left with placeholder icons get an extra
 * request to find real artwork. Partial lists go to an optional listener at most once every 1.5
 * seconds, and track metadata can be fetched directly or on the thread pool with a callback.
 * cancel sets a flag that the paging loops and interim updates check; this class never clears it.
 */
package com.daltevo.media;

import android.content.Context;
import android.graphics.Point;

import com.daltevo.asyncio.AsyncOperation;
import com.daltevo.asyncio.ThreadPool;
import com.daltevo.common.Utility;
import com.daltevo.twoplayer.didl.DidlAlbumArtURI;
import com.daltevo.twoplayer.didl.DidlContainer;
import com.daltevo.twoplayer.didl.DidlItem;
import com.daltevo.twoplayer.didl.DidlObject;
import com.daltevo.twoplayer.didl.DidlResource;
import com.daltevo.twoplayer2.R;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.upnp.UpnpContentDirectoryService;
import com.daltevo.upnp.UpnpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class UpnpMediaProvider implements IMediaItemProvider
{
	/**
	 * Container IDs; "0" is the root container under the UPnP ContentDirectory convention.
	 * DEFAULT_DEVICE_NODE and AUDIO_DEVICE_NODE share the value "1".
	 */
	public static final String ROOT_DEVICE_NODE = "0";
	public static final String DEFAULT_DEVICE_NODE = "1";
	public static final String AUDIO_DEVICE_NODE = "1";	

	public static final String DEFAULT_GALAXY_SERVER_NODE = "2";

	/**
	 * DLNA image profiles in order of preference for full artwork; a lower index wins in
	 * getBestImage. The empty string matches art that has no profileID, so unprofiled art ranks
	 * after the medium sizes.
	 */
	private static String [] preferredAlbumProfiles = {"JPEG_SM","PNG_SM","JPEG_MED", "PNG_MED", "", "JPEG_TN", "PNG_TN", "JPEG_LRG_ICO", "PNG_LRG_ICO"};
	/**
	 * Icon preference order: large icons and thumbnails come first, then small sizes, then
	 * unprofiled art, with medium sizes last.
	 */
	private static String [] preferredIconProfiles = {"JPEG_LRG_ICO", "PNG_LRG_ICO", "JPEG_TN", "PNG_TN",  "JPEG_SM","PNG_SM", "", "JPEG_MED", "PNG_MED" };

	
	private final String browseFilter = "dc:creator,upnp:artist,upnp:artist@role,upnp:album,upnp:originalTrackNumber,upnp:albumArtURI,upnp:albumArtURI@dlna:profileID,dc:date,@searchable,upnp:searchClass";

	
	private UpnpContentDirectoryService contentDirectoryService;
	private Context							context;
	/**
	 * Server being browsed; its device ID is stamped on every MediaItem and feeds every cache ID.
	 */
	ClientDeviceInfo									device;
	
	InterimResultsListener								resultsListener;
	/**
	 * Time of the last interim delivery. It starts at 0, so the first fireInterimResult call
	 * always passes the throttle.
	 */
	long													lastUpdate;
	/**
	 * Set only by cancel and never reset, so a cancelled provider returns partial or empty results
	 * from then on.
	 */
	boolean													cancelled;
	
	/**
	 * Throws UpnpException if the content directory service cannot be created for the device.
	 */
	public UpnpMediaProvider(Context context, ClientDeviceInfo device) throws UpnpException 
	{
		this.context = context;
		this.device = device;
		this.contentDirectoryService = new UpnpContentDirectoryService(context, device);
	}
	
	public void setInterimResultsListener(InterimResultsListener listener)
	{
		resultsListener = listener;
	}
	
	/**
	 * Throttles deliveries to one per 1500 ms: after a delivery at t=0, a call at 1500 is skipped
	 * and one at 1600 fires. The listener gets a separate list holding the current items, so later
	 * adds to result are not made to the list it received.
	 */
	private void fireInterimResult(MediaItemList result)
	{
		if (resultsListener != null && !cancelled)
		{
			long now = System.currentTimeMillis();
			if (now - lastUpdate > 1500)
			{
				lastUpdate = now;
				MediaItemList tempResult = new MediaItemList(result.getMediaItem());
				tempResult.addAll(result);
				resultsListener.onInterimResults(tempResult);
			}
		}
	}

	/**
	 * Wraps a bare node ID in a placeholder container item with empty name and icon, then browses
	 * it.
	 */
	public MediaItemList getMediaItemList(Context context, String deviceID, String nodeID) throws UpnpException
	{
		MediaItem item = new MediaItem(deviceID, "", "", nodeID, "object.container");
		return getMediaItemList(context, item);
	}
	

	/**
	 * Browses a container's children page by page and converts each DIDL object to a MediaItem.
	 * Objects that are neither items nor containers are skipped. A UpnpException from any request,
	 * including the album-art lookup, propagates to the caller.
	 */
	public MediaItemList getMediaItemList(Context context, MediaItem item) throws UpnpException 
	{
		int start = 0;

		MediaItemList result = new MediaItemList(item);
		// When the browsed node is an audio album, each child records the album's node ID;
		// otherwise children get null.
		String albumNodeID = null;
		if (item.isAudioAlbum())
		{
			albumNodeID = item.getNodeID();
		}
		do
		{
			// Asks for up to 50 children from offset start, with no sort criteria.
			UpnpContentDirectoryService.BrowseResult browseResult = contentDirectoryService.browseChildren(item.getNodeID(), browseFilter, start, 50, "");
			
			// A cancel during the request returns whatever was collected from earlier pages.
			if (cancelled)
				return result;
			int maxItem = browseResult.totalMatches;
			ArrayList<DidlObject> itemResult = browseResult.didl.getItems();
			for (int i = 0; i < itemResult.size(); i++)
			{
				if (cancelled)
					break;
				DidlObject didlItem = itemResult.get(i);
				MediaItem mediaItem = makeMediaItem(didlItem);
				if (mediaItem != null)
				{
					if (mediaItem.isAudioAlbum())
					{
						// The placeholder string means no suitable art was found for the album, so
						// the first track's art is tried instead.
						if (mediaItem.getIconUrl().equals("res:" + R.drawable.generic_album))
						{
							getAlbumiconFromFirstTrack(contentDirectoryService, mediaItem);
						}
					}
					if (mediaItem.isImage())
					{
						if (mediaItem.getIconUrl().equals("res:" + R.drawable.generic_image))
						{
							// Image items with a placeholder icon get a metadata request that
							// picks a small resolution from their res elements.
							getImageIconFromResources(contentDirectoryService, mediaItem);
						}
					}
					mediaItem.setAlbumNodeID(albumNodeID);
					result.add(mediaItem);
				}
			}

			// Paging advances by the number of entries the server actually returned rather than by
			// the requested 50. The loop stops once start reaches totalMatches or a page comes back
			// empty; for example, 120 matches are fetched as pages at offsets 0, 50 and 100.
			start += browseResult.count;
			if (browseResult.count > 0 && start < maxItem)
			{
				// Interim results go out only between pages; the complete list is returned, not
				// delivered.
				fireInterimResult(result);
			}
			else
			{
				break;
			}
				
		} while (true);

		return result;
	}

	/**
	 * Any exception from the request or from reading its result is swallowed, leaving the generic
	 * image icon in place.
	 */
	private void getImageIconFromResources(UpnpContentDirectoryService contentDirectoryService, MediaItem mediaItem) 
	{
		try
		{
			DidlItem micro = contentDirectoryService.browseMetadata(mediaItem.getNodeID(), "res,res@resolution");
			String fileURL = getBestIconImageFromResources(micro.getResources());
			if (fileURL != null)
			{
				mediaItem.setIconUrl(fileURL);
			}
		}
		catch (Exception e) {}
		
	}

	/**
	 * Picks the smallest resource whose longer side is at least 120 and under 640 pixels. If none
	 * qualifies, it takes the smallest from 48 to 119. Example: 1024x768, 320x240, 160x120 and
	 * 64x64 give 160x120; with only 1024x768 and 64x64 it gives 64x64. Resources with unparsable
	 * resolutions or a side of 640 or more are ignored, and on ties the first one wins.
	 */
	private String getBestIconImageFromResources(ArrayList<DidlResource> resources) {
		DidlResource iconResource = null;
		DidlResource finalIconResource = null;
		int desiredSize = 640;
		int finalIconSize = desiredSize;
		int finalMinIconSize = 48;
		Point size = new Point();
		for (int i = 0; i < resources.size(); i++)
		{
			DidlResource resource = resources.get(i);
			String resolution = resource.getResolution();
			if (Utility.parseResolution(resolution, size))
			{
				// The longer side decides, so 90x160 counts as 160.
				int largestSize = Math.max(size.x, size.y);
				if (largestSize < 120)
				{
					if (largestSize >= finalMinIconSize && largestSize < finalIconSize)
					{
						finalIconSize = largestSize;
						finalIconResource = resource;
					}
				}
				else
				{
					if (largestSize < desiredSize)
					{
						// Lowering desiredSize makes later candidates beat this one only if they
						// are smaller.
						desiredSize = largestSize;
						iconResource = resource;
					}
				}
			}
		}
		// if no image of at least 120 pixels was found, fall back to the best smaller one.
		if (iconResource == null)
			iconResource = finalIconResource;
		return iconResource != null ? iconResource.getURL() : null;
	}

	/**
	 * Fetches just the first child (count 1), asking only for album-art properties, and ranks its
	 * art by the icon order. If that child is a container, or it has no ranked art, the album
	 * keeps its placeholder.
	 */
	private void getAlbumiconFromFirstTrack(UpnpContentDirectoryService contentDirectoryService, MediaItem mediaItem) throws UpnpException 
	{
		UpnpContentDirectoryService.BrowseResult result = contentDirectoryService.browseChildren(mediaItem.getNodeID(), "upnp:albumArtURI,upnp:albumArtURI@dlna:profileID", 0, 1, "");
		ArrayList<DidlObject> trackList = result.didl.getItems();
		if (trackList.size() > 0)
		{
			DidlObject track = trackList.get(0);
			if (track instanceof DidlItem)
			{
				DidlItem item = (DidlItem)track;
				String fileURL = getBestIconImage(item.getAlbumArtURIs());
				if (fileURL != null)
				{
					mediaItem.setIconUrl(fileURL);
				}
			}
		}
		return;
	}

	/**
	 * Builds a MediaItem from a DIDL item or container and returns null for any other object.
	 * Placeholder icons are encoded as "res:" plus a drawable ID, and callers compare icon URLs
	 * against exactly these strings.
	 */
	private MediaItem makeMediaItem(DidlObject didlObject) 
	{
		MediaItem mediaItem = null;
		if (didlObject instanceof DidlItem)
		{
			DidlItem item = (DidlItem)didlObject;
			String contentType = item.getDidlClass();
			String name = item.getTitle();
			String albumArtist = null;
			String trackArtist = null;
			String album = null;
			String date = item.getDate();
			int trackNumber = 0;
			String iconUrl = null;
			long cacheID = 0;
			// Created without an icon; the icon chosen by the branches below is set at the end.
			mediaItem = new MediaItem(device.getDeviceID(), name, iconUrl, item.getID(), contentType);
			if (contentType.startsWith("object.item.audioItem"))
			{
				albumArtist = item.getAlbumArtist();
				trackArtist = item.getPerformer();
				iconUrl = getBestIconImage(item.getAlbumArtURIs());
				mediaItem.setIconUrl(iconUrl);
				mediaItem.setAlbumArtist(albumArtist);
				mediaItem.setTrackArtist(trackArtist);
				// The generic album icon is used only when none of the album art matches a profile
				// in the icon list.
				if (iconUrl == null)
					iconUrl = "res:" + R.drawable.generic_album;
				
				album = item.getAlbum();
				mediaItem.setAlbum(album);
				trackNumber = item.getOriginalTrackNumber();
				cacheID = makeCacheID(device.getDeviceID(), albumArtist, album);
			}
			else if (contentType.startsWith("object.item.videoItem"))
			{
				iconUrl = getBestIconImage(item.getAlbumArtURIs());
				if (iconUrl != null)
				{
					cacheID = makeCacheID(device.getDeviceID(), item.getID(), name);
				}
				else
				{
					iconUrl = "res:" + R.drawable.generic_video;
					cacheID = R.drawable.generic_video;
				}
			}
			else if (contentType.startsWith("object.item.imageItem"))
			{
				iconUrl = getBestIconImage(item.getAlbumArtURIs());
				if (iconUrl != null)
				{
					cacheID = makeCacheID(device.getDeviceID(), item.getID(), name);
				}
				else
				{
					iconUrl = "res:" + R.drawable.generic_image;
					cacheID = R.drawable.generic_image;
				}
			}
			else if (contentType.startsWith("object.container"))
			{
				iconUrl = "res:" + R.drawable.generic_folder;
				cacheID = R.drawable.generic_folder;
				
			}
			else
			{
				iconUrl = "res:" + R.drawable.generic_file;
				cacheID = R.drawable.generic_file;
			}
			
			if (cacheID == 0)
			{
				makeCacheID(device.getDeviceID(), item.getID(), name);
			}
			
			// These setters run for every item class, so non-audio items end with a null album and
			// track artist and track number 0.
			mediaItem.setIconUrl(iconUrl);
			mediaItem.setAlbum(album);
			mediaItem.setTrackArtist(trackArtist);
			mediaItem.setTrackNumber(trackNumber);
			mediaItem.setDate(date);
		}
		else if (didlObject instanceof DidlContainer)
		{
			DidlContainer container = (DidlContainer)didlObject;
			String contentType = container.getDidlClass();
			String name = container.getTitle();
			// Containers take a JPEG_TN image if present, else the first art URI, rather than
			// using the profile ranking.
			String iconUrl = getBestIcon(container.getAlbumArtURIs());
			mediaItem = new MediaItem(device.getDeviceID(), name, iconUrl, container.getID(), contentType);
			if (contentType.startsWith("object.container.album.musicAlbum"))	{
				String albumArtist = container.getAlbumArtist();
				mediaItem.setAlbumArtist(albumArtist);
				if (iconUrl == null)
				{
					iconUrl = "res:" + R.drawable.generic_album;
				}
			}
			else
			{
				if (iconUrl == null)
				{
					iconUrl = "res:" + R.drawable.generic_folder;
				}
			}
			// The classes the container can be searched for become content-type bit flags.
			setMediaTypeFlags(mediaItem, container.getSearchClasses());
			mediaItem.setSearchable(container.getSearchable());
			mediaItem.setIconUrl(iconUrl);
		}
		return mediaItem;
	}

	/**
	 * No search classes gives -1, which has every bit set. Otherwise each class sets bit 1 << its
	 * type index; for example, type indices 0 and 2 give 5.
	 */
	private static void setMediaTypeFlags(MediaItem item, ArrayList<String> searchClasses) 
	{
		if (searchClasses == null || searchClasses.size() == 0)
		{
			item.setContentTypeFlags(-1);
		}
		else
		{
			int contentTypeFlags = 0;
			for (String type : searchClasses)
			{
				int index = MediaItem.getMediaItemTypeFromContentType(type);
				int flag = 1 << index;
				contentTypeFlags |= flag;
			}
			item.setContentTypeFlags(contentTypeFlags);
		}
		
	}

	/**
	 * Chains the hash over the device ID, then the artist, then the name, skipping nulls. A null
	 * artist with name "A" therefore hashes the same as artist "A" with a null name.
	 */
	private static long makeCacheID(String deviceID, String artist,	String name) 
	{
		long hash = FnVoHash.hash(deviceID);
		if (artist != null)
		{
			hash = FnVoHash.hash(hash, artist);
		}
		if (name != null)
		{
			hash = FnVoHash.hash(hash, name);
		}
		return hash;
	}

	/**
	 * Returns the first JPEG_TN URI. Otherwise it returns the first entry's URI whatever its
	 * profile, and null for a null or empty list.
	 */
	private String getBestIcon(List<DidlAlbumArtURI> albumArtURIs) 
	{
		String result = null;

		if (albumArtURIs != null)
		{
			for (int i = 0; i < albumArtURIs.size(); i++)
			{
				DidlAlbumArtURI albumArt = albumArtURIs.get(i);
				if (albumArt.getProfileID() == null)
					continue;
				if (albumArt.getProfileID().equals("JPEG_TN"))
				{
					result = albumArt.getURI();
					return result;
				}
			}
			
			if (result == null && albumArtURIs.size() > 0)
			{
				result = albumArtURIs.get(0).getURI();
			}
		}
		
		return result;
	}

	/**
	 * Fetches full metadata for one node, asking isTizzbird servers for every property ("*"). A
	 * null reply becomes an Exception with a localized "not found" message. Image resources are
	 * stripped from audio and video items before the item is returned.
	 */
	public DidlItem getDidlMetadata(Context context, ClientDeviceInfo device, String nodeID) throws Exception
	{
		String filter = "upnp:album,upnp:artist,upnp:author,upnp:author@role,dc:creator,dc:composer,upnp:genre,dc:date,upnp:originalTrackNumber,res,upnp:albumArtURI,upnp:artist@role,res@duration,res@nrAudioChannels,res@sampleFrequency,upnp:albumArtURI@dlna:profileID,res@resolution,dc:date" ;
		if (this.device.isTizzbird())
		{
			filter = "*";
		}
		DidlItem didl =	contentDirectoryService.browseMetadata(nodeID, filter);
		if (didl == null)
		{
			throw new Exception(context.getString(R.string.track_not_found_error)); 
		}

		removeImageResourcesFromAudioItems(didl);

		return didl;
	}
	
	public TrackMetadata getTrackMetadata(Context context, ClientDeviceInfo device, String nodeID) throws Exception
	{
		TrackMetadata result = null;
		String filter = "upnp:album,upnp:artist,upnp:author,upnp:author@role,dc:creator,dc:composer,upnp:genre,dc:date,upnp:originalTrackNumber,res,upnp:albumArtURI,upnp:artist@role,res@duration,res@nrAudioChannels,res@sampleFrequency,upnp:albumArtURI@dlna:profileID,res@resolution,dc:date" ;
		DidlItem didl = null;
		
		// A USER-AGENT header is sent only when the passed device has one; the "*" path for
		// isTizzbird servers sends no headers.
		Header [] headers = null;
		if (device != null)
		{
			if (device.getUserAgent() != null)
			{
				headers = new Header [] { new BasicHeader("USER-AGENT", device.getUserAgent()) };
			}
		}
		if (this.device.isTizzbird())
		{
			didl = contentDirectoryService.browseMetadata(nodeID, "*");
		}
		else
		{
			didl = contentDirectoryService.browseMetadata(headers, nodeID, filter);
		}
		if (didl != null)
		{
			removeImageResourcesFromAudioItems(didl);
			result = getTrackMetadata(this.device, didl);
		}
		else
		{
			throw new Exception(context.getString(R.string.track_not_found_error)); 
		}
		return result;
	}

	/**
	 * Removes image-typed res elements in place from audio and video items; other classes are left
	 * unchanged. Resources with no MIME type are kept.
	 */
	public static void removeImageResourcesFromAudioItems(DidlItem didl) 
	{
		// Audio and video items keep only their non-image res elements.
		if (didl.getDidlClass().startsWith("object.item.audioItem") || didl.getDidlClass().startsWith("object.item.videoItem"))
		{
			ArrayList<DidlResource> resources = didl.getResources();
			if (resources != null)
			{
				for (int i = 0; i < resources.size(); i++)
				{
					DidlResource res = resources.get(i);
					String mimeType = res.getMimeType();
					if (mimeType != null && mimeType.startsWith("image"))
					{
						resources.remove(i);
						// Steps back so the element that shifted into slot i is checked too;
						// [image, image, audio] ends as [audio].
						i--;
					}
				}
			}
		}
	}

	
	/**
	 * Copies DIDL fields into a new TrackMetadata. Without a target device, the device ID is ""
	 * and the artwork cache ID is 0. Only resources that MediaResource considers valid are added.
	 */
	public static TrackMetadata getTrackMetadata(ClientDeviceInfo targetInfo, DidlItem didl) 
	{
		TrackMetadata metadata = new TrackMetadata();
		if (targetInfo != null)
			metadata.setDeviceID(targetInfo.getDeviceID());
		else
			metadata.setDeviceID("");
		String title = didl.getTitle();
		metadata.setTitle(title);
		
		String album = didl.getAlbum();
		metadata.setAlbum(album);

		String trackArtist = didl.getPerformer();
		String albumArtist = didl.getAlbumArtist();
		String upnpClass = didl.getDidlClass();
		// A missing class defaults to "object.item", which takes the node-ID-and-title cache ID
		// below.
		if (upnpClass == null)
			upnpClass = "object.item";
		metadata.setAlbumArtist(albumArtist);
		metadata.setTrackArtist(trackArtist);
		
		ArrayList<DidlAlbumArtURI> uris = didl.getAlbumArtURIs();
		metadata.setIconURL(getBestIconImage(uris));
		metadata.setArtworkURL(getBestAlbumImage(uris));
		metadata.setUpnpClass(upnpClass);
		
		String date = didl.getDate();
		metadata.setDate(date);
		
		int trackNumber = didl.getOriginalTrackNumber();
		metadata.setOriginalTrackNumber(trackNumber);
		
		String composer = didl.getComposer();
		metadata.setComposer(composer);
		
		String genre = didl.getGenre();
		metadata.setGenre(genre);


		for (DidlAlbumArtURI albumArtURI : uris)
		{
			metadata.addArtworkResource(albumArtURI.getURI(), albumArtURI.getProfileID());
		}
		
		metadata.setNodeID(didl.getID());

		if (targetInfo == null)
		{
			metadata.setArtworkCacheID(0);
		}
		else
		{		
			// Audio tracks hash album artist and album, the same inputs makeMediaItem uses, so
			// tracks of one album share a cache ID. Other classes hash the node ID and title.
			if (upnpClass.startsWith("object.item.audioItem"))
			{
				metadata.setArtworkCacheID(makeCacheID(targetInfo.getDeviceID(), albumArtist, album));
			}
			else if (upnpClass.startsWith("object.container.album.musicAlbum"))
			{
				metadata.setArtworkCacheID(makeCacheID(targetInfo.getDeviceID(), albumArtist, title));
			}
			else
			{
				metadata.setArtworkCacheID(makeCacheID(targetInfo.getDeviceID(), didl.getID(), title));
			}
		}
		
		ArrayList<DidlResource> resources = didl.getResources();
		for (DidlResource resource : resources)
		{
			MediaResource mediaResource = new MediaResource(resource);
			if (mediaResource.isValid())
				metadata.addResource(mediaResource);
		}
		return metadata;
	}



	/**
	 * Runs the synchronous lookup on the thread pool. The callback receives run's exception and
	 * the metadata, which stays null when run threw.
	 */
	public void getTrackMetadata(final Context context, final ClientDeviceInfo device, final String nodeID, final TrackMetadataCallback callback)
	{
		AsyncOperation getTrackMetadataOperation = new AsyncOperation()
		{
			TrackMetadata metadata;
			
			public void run() throws Exception
			{
				metadata = UpnpMediaProvider.this.getTrackMetadata(context, device, nodeID);
			}

			public void onComplete(Exception e) 
			{
				callback.onGetTrackMetadata(e, metadata);
			}
		};
		ThreadPool.execute(getTrackMetadataOperation);
	}
	
	public static String getBestAlbumImage(ArrayList<DidlAlbumArtURI> albumArtURIs)
	{
		return getBestImage(albumArtURIs, preferredAlbumProfiles);
	}
	
	public static String getBestIconImage(ArrayList<DidlAlbumArtURI> albumArtURIs)
	{
		return getBestImage(albumArtURIs, preferredIconProfiles);
	}

	/**
	 * Returns the URI whose profile appears earliest in the preference list; profiles not in the
	 * list are ignored and the first entry wins ties. Example with the icon list: art with
	 * JPEG_MED (index 7) and art with no profile (index 6) yields the unprofiled one. A null list,
	 * or no listed profile, gives null.
	 */
	private static String getBestImage(ArrayList<DidlAlbumArtURI> albumArtURIs, String[] preferredImageTypes) 
	{
		String uri = null;
		if (albumArtURIs != null)
		{
			int profileIndex = Integer.MAX_VALUE;
			DidlAlbumArtURI bestProfileURI = null;
			for (DidlAlbumArtURI albumArtURI : albumArtURIs)
			{
				String profileID = albumArtURI.getProfileID();
				if (profileID == null)
					profileID = "";
				int index = -1;
				for (int i = 0; i < preferredImageTypes.length; i++)
				{
					if (preferredImageTypes[i].equals(profileID))
					{
						index = i;
						break;
					}
				}
				if (index != -1 && index < profileIndex)
				{
					profileIndex = index;
					bestProfileURI = albumArtURI;
				}
			}
			if (bestProfileURI != null)
			{
				uri = bestProfileURI.getURI();
			}
		}
		return uri;
	}
	
	/**
	 * Cancels the service's pending work and then sets the flag that the paging loops check after
	 * each request and before each item.
	 */
	public void cancel() 
	{
		if (contentDirectoryService != null)
			contentDirectoryService.cancel();
		cancelled = true;
	}

	private static String escapeString(String string)
	{
		StringBuilder sb = new StringBuilder();
		escapeString(sb, string);
		return sb.toString();
	}
	

	/**
	 * Wraps the text in double quotes, escaping backslashes and quotes, so a"b becomes "a\"b".
	 */
	private static void escapeString(StringBuilder sb, String string) 
	{
		sb.append('"');
		for (int i = 0; i < string.length(); i++)
		{
			char c = string.charAt(i);
			if (c == '\\')
			{
				sb.append("\\\\");
			}
			else if (c == '"')
			{
				sb.append("\\\"");
			}
			else
			{
				sb.append(c);
			}
		}
		sb.append('"');
	}

	/**
	 * Splits on runs of spaces, and each group requires every word in a single field: title, album
	 * or artist. Example: "blue moon" gives ((dc:title contains "blue" and dc:title contains
	 * "moon") or (...album...) or (...artist...)). A leading space would produce an empty first
	 * word, which search avoids by trimming first.
	 */
	public static String searchStringToUpnpSearchString(String searchString)
	{
		String [] split = searchString.split(" +");
		String [] strings = new String[split.length];
		for (int i = 0; i < split.length; i++)
		{
			strings[i] = escapeString(split[i]);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("((");
		for (int i = 0; i < strings.length; i++)
		{
			if (i != 0)
				sb.append(" and ");
			sb.append("dc:title contains ");
			sb.append(strings[i]);
		}
		sb.append(") or (");
		for (int i = 0; i < strings.length; i++)
		{
			if (i != 0)
				sb.append(" and ");
			sb.append("upnp:album contains ");
			sb.append(strings[i]);
		}
		sb.append(") or (");
		for (int i = 0; i < strings.length; i++)
		{
			if (i != 0)
				sb.append(" and ");
			sb.append("upnp:artist contains ");
			sb.append(strings[i]);
		}
		sb.append("))");
		return sb.toString();
	}
	
	/**
	 * Blank text returns an empty list without a request. On media-player devices node "1" is
	 * searched as "4", and a ".$search$" suffix is cut off so the search runs from the container
	 * ID before it.
	 */
	public MediaItemList search(Context context, MediaItem folder, String text) throws Exception 
	{
		MediaItemList result;
		text = text.trim();
		if (text.length() == 0)
		{
			result = new MediaItemList(folder);
		}
		else
		{
			String searchCriteria = searchStringToUpnpSearchString(text);
			result = new MediaItemList(folder);
			String nodeID = folder.getNodeID();
			if (device.IsMediaPlayerDevice())
			{
				if (nodeID.equals("1"))
				{
					nodeID = "4";
				}
			}
			int pos = nodeID.indexOf(".$search$");
			if (pos != -1)
				nodeID = nodeID.substring(0, pos);
			searchForContent(nodeID, searchCriteria, result);
			// One more interim delivery, still subject to the 1500 ms throttle.
			fireInterimResult(result);
		}
		return result;
	}

	/**
	 * Pages through search results exactly as getMediaItemList pages through browse results.
	 * Unlike browsing, image items get no icon lookup and no album node ID is set.
	 */
	private void searchForContent(String nodeID, String searchCriteria, MediaItemList result) throws UpnpException
	{
		int start = 0;
		do
		{
			UpnpContentDirectoryService.BrowseResult browseResult = contentDirectoryService.search(nodeID, searchCriteria, browseFilter, start, 50, "");
			if (cancelled)
				break;
			int maxItem = browseResult.totalMatches;
			ArrayList<DidlObject> itemResult = browseResult.didl.getItems();
			for (int i = 0; i < itemResult.size(); i++)
			{
				if (cancelled)
					break;
				DidlObject didlItem = itemResult.get(i);
				MediaItem mediaItem = makeMediaItem(didlItem);
				if (mediaItem != null)
				{
					if (mediaItem.isAudioAlbum())
					{
						if (mediaItem.getIconUrl().equals("res:" + R.drawable.generic_album))
						{
							getAlbumiconFromFirstTrack(contentDirectoryService, mediaItem);
						}
					}
					result.add(mediaItem);
				}
			}
			start += browseResult.count;
			if (browseResult.count > 0 && start < maxItem)
			{
				fireInterimResult(result);
			}
			else
			{
				break;
			}
		} while (true);
	}
		
	
	
}
