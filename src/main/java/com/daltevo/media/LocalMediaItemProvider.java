/*
 * Serves the device's own media library, read through Android's MediaStore content provider, as a
 * browsable tree of UPnP-style containers and items. Fixed menu nodes have numeric IDs, and data
 * nodes are a prefix plus an ID or name, for example "album/42". The private getMediaItemList
 * dispatches on that ID to add* helpers, which query a ContentResolver, turn rows into MediaItem
 * objects, page them by startingIndex and requestedCount, and return the total match count. Search
 * parses a UPnP search string into a SQL selection through a field map chosen by the container,
 * and getTrackMetadata turns one audio, video, picture or gallery node into playable resource
 * URIs. All cursor loops share the cancelled flag, and the track, picture and video loops hand
 * snapshots to an optional interim listener every 50 items.
 */
package com.daltevo.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.daltevo.common.Log;
import com.daltevo.common.LongArrayList;
import com.daltevo.common.Utility;
import com.daltevo.twoplayer2.R;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.upnp.sql.AlbumArtistsFieldMap;
import com.daltevo.upnp.sql.AlbumComposerFieldMap;
import com.daltevo.upnp.sql.AlbumFieldMap;
import com.daltevo.upnp.sql.GenreFieldMap;
import com.daltevo.upnp.sql.ImageFieldMap;
import com.daltevo.upnp.sql.SqlSelectorWriter;
import com.daltevo.upnp.sql.TrackArtistsFieldMap;
import com.daltevo.upnp.sql.TrackFieldMap;
import com.daltevo.upnp.sql.UpnpSearchExpression;
import com.daltevo.upnp.sql.VideoFieldMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Instance state is limited to the cancelled flag and the interim results listener, which every
 * browse and search on this object shares; node IDs, icon URLs, the music selector and the minimal
 * field selection are static and shared by all instances.
 */
public class LocalMediaItemProvider implements IMediaItemProvider {
    /**
     * Stamped as the device ID on the device item, the menu containers, the browse results, the
     * error item and the metadata that this class builds, so all of them report the same origin.
     */
    public static final String LOCAL_DEVICE_ID = "$localDevice$";

    public static final String ROOT_DEVICE_ID = "$root$";

    public static final String BLANK_ICON_URL = "res:" + R.drawable.ic_blank;
    public static final String BLANK_VIDEO_ICON_URL = "res:" + R.drawable.ic_video;
    public static final String BLANK_ALBUM_ICON_URL = "res:" + R.drawable.ic_album;
    public static final String BLANK_IMAGE_ICON_URL = "res:" + R.drawable.ic_image;
    public static final String FILE_ICON_URL = "res:" + R.drawable.tv_document;
    public static final String FOLDER_ICON_URL = "res:" + R.drawable.tv_folder;

    /**
     * Browsing this ID lists only the Music, Videos and Pictures containers, while RootNodeID adds
     * the two playlist root nodes as well; addMenuMetadata also answers both IDs with the same
     * device-type item.
     */
    public static final String HttpRootNodeID = "0http";

    /**
     * Menu containers are found by exact string comparison in getMediaItemList and upnpSearch.
     * None of these IDs contains a '/', which is how getMetadataList tells them apart from item
     * IDs such as "audio/42".
     */
    public static final String RootNodeID = "0";
    public static final String AlbumsNodeID = "1";
    public static final String GenreNodeID = "2";
    public static final String ArtistsNodeID = "3";
    public static final String AlbumArtistsNodeID = "4";
    public static final String TrackArtistsNodeID = "5";

    public static final String ComposersNodeID = "6";
    public static final String AlbumComposersNodeID = "7";
    public static final String TrackComposersNodeID = "8";
    public static final String PodcastsNodeID = "9";
    public static final String TracksNodeID = "10";
    public static final String MusicNodeID = "13";
    public static final String RecentlyAddedNodeID = "14";
    public static final String RecentlyAddedAlbumsNodeID = "15";
    public static final String RecentlyAddedTracksNodeID = "16";

    public static final String PicturesNodeID = "12";

    public static final String VideosNodeID = "11";

    // node prefixes
    public static final String GalleryPrefix = "gallery/";
    /**
     * Every prefix ends in '/', and getMediaItemList splits a node ID at its first '/', keeping
     * the slash on the operation part, so "albumsByArtist/AC/DC" gives operation "albumsByArtist/"
     * and object "AC/DC". A name that itself contains slashes still reaches the helper whole.
     */
    public static final String AlbumPrefix = "album/";
    public static final String AlbumsByArtistPrefix = "albumsByArtist/";     // + name
    public static final String AlbumsByComposerPrefix = "albumByComposer/";
    public static final String GenrePrefix = "genre/";

    public static final String TracksByArtistPrefix = "tracksByArtist/";     // + artist id
    public static final String TracksByComposerPrefix = "tracksByComposer/";
    public static final String AudioPrefix = "audio/";  // + track id
    public static final String VideoPrefix = "video/";  // + video id

    public static final String PicturePrefix = "picture/"; // + picture id

    /**
     * The placeholder MediaStore stores for a missing tag. The artist, composer and genre listings
     * drop names equal to it, and album-by-composer listing drops albums with this name.
     */
    public static final String UNKNOWN_ITEM_TEXT = "<unknown>";

    public static final String LOCAL_SERVICE_URL = "local://./contentDirectory";

    /**
     * Used as the batch size for interim delivery: the track, picture and video loops call
     * deliverInterimResults each time their running result index reaches a multiple of 50.
     */
    private static final int NEWLY_ADDED_TRACKS_LIMIT = 50;

    /**
     * String forms of the external MediaStore content URIs, computed once at class load.
     */
    public static final String AUDIO_CONTENT_URI_STRING = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
    public static final String VIDEO_CONTENT_URI_STRING = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
    public static final String IMAGE_CONTENT_URI_STRING = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    public static final String IMAGE_THUMBNAIL_URI_STRING = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.toString();

    /**
     * Returns true if nodeID equals one of the four fixed IDs or starts with one of the four
     * prefixes, so "albumsByArtist/Queen" and "10" qualify while "2" and "album/7" do not. A null
     * nodeID gets past the equals loop and then throws NullPointerException at startsWith.
     */
    public static boolean isIndexableNode(String nodeID) {
        int i;
        for (i = 0; i < indexableNodes.length; ++i) {
            if (indexableNodes[i].equals(nodeID))
                return true;
        }
        for (i = 0; i < indexableNodePrefixes.length; ++i) {
            if (nodeID.startsWith(indexableNodePrefixes[i]))
                return true;
        }
        return false;
    }

    static private String[] indexableNodes = {
            // Should we include or exclude albumComposers and trackComposers (everything is unknown!)
            // What about GenreNodeID?

            AlbumsNodeID,
            TracksNodeID,
            AlbumArtistsNodeID,
            TrackArtistsNodeID
    };

    static private String[] indexableNodePrefixes = {
            AlbumsByArtistPrefix,
            TracksByArtistPrefix,
            AlbumsByComposerPrefix,
            TracksByComposerPrefix
    };

    /**
     * Created lazily by getLocalMediaDeviceItem and then returned on every later call.
     */
    public static MediaItem sLocalDeviceMediaItem;

    /**
     * Built once at class load, with ROOT_DEVICE_ID rather than the local device ID, the home
     * string resource as title, and an empty node ID.
     */
    public static MediaItem RootMediaItem = new MediaItem(ROOT_DEVICE_ID, R.string.home_node_name, "res:" + R.drawable.ic_menu_home, "",
            "object.container.root");

    /**
     * The icon is chosen at run time by asking Utility whether the context belongs to a Google TV
     * device.
     */
    public static int getLocalDeviceIconID(Context context) {
        return Utility.isGoogleTv(context) ? R.drawable.ic_gtv_device : R.drawable.ic_android_device;
    }

    /**
     * The first call creates the item and fixes its icon from that call's context; later calls
     * return the same object whatever context they pass. Its node ID "0" equals RootNodeID, so
     * browsing it lists the root containers.
     */
    public static MediaItem getLocalMediaDeviceItem(Context context) {
        if (sLocalDeviceMediaItem == null)
            sLocalDeviceMediaItem = new MediaItem(LOCAL_DEVICE_ID, R.string.local_device_display_name, "res:" + getLocalDeviceIconID(context), "0", "object.container.$device$");
        return sLocalDeviceMediaItem;
    }

    /**
     * Lists the container's children in full: null fields fall back to minimumFieldSelection,
     * there is no filter, and the paging values 0 and -1 mean everything from the first row. The
     * total-match count returned by the private overload is dropped.
     */
    @Override
    public MediaItemList getMediaItemList(Context context, MediaItem containerItem) {
        MediaItemList mediaItemList = new MediaItemList(containerItem);
        String nodeID = containerItem.getNodeID();
        getMediaItemList(context, nodeID, containerItem, null, null, 0, -1, mediaItemList);
        return mediaItemList;
    }


    @Override
    public MediaItemList getMediaItemList(Context context, String deviceID, String nodeID) {
        // A placeholder container with empty title and icon, used only to carry the node ID into
        // the overload above.
        MediaItem containerItem = new MediaItem(deviceID, "", "", nodeID, "object.container");
        return getMediaItemList(context, containerItem);
    }

    /**
     * Search by bare node ID: only the node ID is set on the container, so the result list is
     * headed by an item with no title or icon.
     */
    public MediaItemList upnpSearch(Context context, String nodeID, String upnpSearchString, MediaItemSelectors fields)
            throws Exception {
        MediaItem containerItem = new MediaItem();
        containerItem.setNodeID(nodeID);
        return upnpSearch(context, containerItem, upnpSearchString, fields);
    }

    /**
     * Free text is trimmed first, so input of only spaces counts as empty and yields an empty list
     * headed by the container. Anything else is converted to a UPnP search string by
     * UpnpMediaProvider and searched with the minimal field selection, so track results carry only
     * the fixed columns.
     */
    @Override
    public MediaItemList search(Context context, MediaItem containerItem, String searchString)
            throws Exception {
        searchString = searchString.trim();
        MediaItemList result;
        if (searchString.length() == 0) {
            result = new MediaItemList(new MediaItem(containerItem));
        } else {
            searchString = UpnpMediaProvider.searchStringToUpnpSearchString(searchString);
            result = upnpSearch(context, containerItem, searchString, minimumFieldSelection);
        }
        return result;
    }

    /**
     * Each branch follows the same steps: a field map chosen for the container's kind turns the
     * parsed expression into a SQL filter string with bound parameters, which the matching add*
     * helper uses as its selection, with paging 0 and -1 so every match is returned. An
     * unsupported node logs an error and returns an empty list; exceptions from parsing or
     * querying reach the caller, because nothing here catches them.
     */
    public MediaItemList upnpSearch(Context context, MediaItem containerItem, String upnpSearchString, MediaItemSelectors fields)
            throws Exception {

        String nodeID = containerItem.getNodeID();
        UpnpSearchExpression expression;
        SqlSelectorWriter selection;
        MediaItem mediaItem = new MediaItem(containerItem);
        // The result is headed by a copy of the container typed as a generic container, whatever
        // UPnP class the caller's item had.
        mediaItem.setContentType("object.container");
        MediaItemList result = new MediaItemList(mediaItem);

        String whereClause;
        String[] whereParams;
        String sortClause = null;

        // The string is parsed before the node is checked, so a malformed expression fails even
        // for a container that would match no branch.
        expression = UpnpSearchExpression.parse(upnpSearchString);
        if (nodeID.equals(GenreNodeID)) {
            selection = new SqlSelectorWriter(new GenreFieldMap());
            expression.writeSqlSelection(selection);
            whereClause = selection.getFilterString();
            whereParams = selection.getFilterParams();
            addGenreNodes(context, whereClause, whereParams, result, null, 0, -1);
            int nRet = result.size();
        } else if (nodeID.equals(AlbumComposersNodeID)) {
            selection = new SqlSelectorWriter(new AlbumComposerFieldMap());
            expression.writeSqlSelection(selection);
            whereClause = selection.getFilterString();
            whereParams = selection.getFilterParams();
            addAlbumComposerNodes(context, whereClause, whereParams, result, null, 0, -1);
            int nRet = result.size();
        } else if (nodeID.equals(ComposersNodeID)
                || nodeID.equals(TrackComposersNodeID)) {
            // same SQL definitions is OK for AlbumComposer & TrackComposer
            selection = new SqlSelectorWriter(new AlbumComposerFieldMap());
            expression.writeSqlSelection(selection);
            whereClause = selection.getFilterString();
            whereParams = selection.getFilterParams();
            // This helper takes the result list as its second argument, unlike the other composer
            // and album helpers, and receives no field selector or sort order here.
            addTrackComposerNodes(context, result, whereClause, whereParams, null, null, 0, -1);
            int nRet = result.size();
        } else if (nodeID.equals(AlbumArtistsNodeID)) {
            selection = new SqlSelectorWriter(new AlbumArtistsFieldMap());
            expression.writeSqlSelection(selection);
            whereClause = selection.getFilterString();
            whereParams = selection.getFilterParams();
            addAlbumArtistsNodes(context, whereClause, whereParams, result, null, 0, -1);
            int nRet = result.size();
        } else if (nodeID.equals(ArtistsNodeID) || nodeID.equals(TrackArtistsNodeID)) {
            selection = new SqlSelectorWriter(new TrackArtistsFieldMap());
            expression.writeSqlSelection(selection);
            whereClause = selection.getFilterString();
            whereParams = selection.getFilterParams();
            // The track artist listing has no paging arguments; it adds every distinct artist that
            // matches the filter.
            addTrackArtistsNodes(context, whereClause, whereParams, result);
            int nRet = result.size();
        } else if (nodeID.equals(AlbumsNodeID)) {
            selection = new SqlSelectorWriter(new AlbumFieldMap());
            expression.writeSqlSelection(selection);
            whereClause = selection.getFilterString();
            whereParams = selection.getFilterParams();
            // A null sort order lets addAlbumsNodes fall back to ordering by album key.
            int nRet = addAlbumsNodes(context, result, fields, whereClause, whereParams,
                    null, 0, -1);
        } else if (nodeID.equals(RecentlyAddedAlbumsNodeID)) {
            selection = new SqlSelectorWriter(new AlbumFieldMap());
            expression.writeSqlSelection(selection);
            whereClause = selection.getFilterString();
            whereParams = selection.getFilterParams();
            // The search filter is applied only when each recent album is looked up, so the set of
            // recent albums is fixed first and then narrowed by the search.
            int nRet = addRecentlyAddedAlbumsNodes(
                    context, result, fields, whereClause, whereParams, null, 0, -1);
        } else if (nodeID.equals(TracksNodeID) || nodeID.equals(MusicNodeID)) {
            selection = new SqlSelectorWriter(new TrackFieldMap());
            expression.writeSqlSelection(selection);
            whereClause = selection.getFilterString();
            whereParams = selection.getFilterParams();
            // Both IDs search the full track table; addTrackNodes adds the music-or-podcast
            // condition to the search filter itself.
            int nRet = addTrackNodes(context, fields, whereClause, whereParams, null,
                    result, 0, -1);
        } else if (nodeID.equals(RecentlyAddedTracksNodeID) || nodeID.equals(RecentlyAddedNodeID)) {
            selection = new SqlSelectorWriter(new TrackFieldMap());
            expression.writeSqlSelection(selection);
            whereClause = selection.getFilterString();
            whereParams = selection.getFilterParams();
            // The search filter limits both the recent cut-off query and the final track list,
            // because addRecentlyAddedTrackNodes uses it in both places.
            int nRet = addRecentlyAddedTrackNodes(
                    context, fields, whereClause, whereParams, null, result, 0, -1);
        } else if (nodeID.equals(VideosNodeID)) {
            selection = new SqlSelectorWriter(new VideoFieldMap());
            expression.writeSqlSelection(selection);
            whereClause = selection.getFilterString();
            whereParams = selection.getFilterParams();
            // A null sort order makes addVideoNodes sort by title.
            sortClause = null;
            int nRet = addVideoNodes(context, fields, whereClause, whereParams,
                    sortClause, result, 0, -1);
        } else if (nodeID.equals(PicturesNodeID)) {
            selection = new SqlSelectorWriter(new ImageFieldMap());
            expression.writeSqlSelection(selection);
            whereClause = selection.getFilterString();
            whereParams = selection.getFilterParams();
            // A null sort order makes addPictureNodes sort by date taken, oldest first.
            sortClause = null;
            addPictureNodes(context, fields, whereClause, whereParams, sortClause, result, 0, -1);
        } else {
            Log.error("Search failed for NodeID=" + nodeID);
        }

        return result;
    }

    /**
     * The title comes from a string resource ID. A container is searchable only if its
     * content-type flags are non-zero; the values used in this class are 1 for the music nodes, 2
     * for Videos and 4 for Pictures and its galleries.
     */
    private static MediaItem makeContainerItem(String deviceID, int resId, String iconURL, String nodeID, String upnpType, int contentTypeFlags) {
        MediaItem result = new MediaItem(deviceID, resId, iconURL, nodeID, upnpType);
        result.setContentTypeFlags(contentTypeFlags);
        result.setSearchable(contentTypeFlags != 0);
        return result;
    }

    /**
     * Same as makeContainerItem, but with a literal title for names taken from the media database.
     * Callers listing artists, composers, albums and galleries set searchable back to false
     * afterwards, while genre containers keep the value the flags give them.
     */
    private static MediaItem makeContainer(
            String deviceID, String title, String iconURL, String nodeID, String upnpType, int contentTypeFlags) {
        MediaItem result = new MediaItem(deviceID, title, iconURL, nodeID, upnpType);
        result.setContentTypeFlags(contentTypeFlags);
        result.setSearchable(contentTypeFlags != 0);
        return result;
    }

    /**
     * The two children of the Artists menu, both flagged as music containers.
     */
    private void addArtistNodes(MediaItemList result) {
        result.add(makeContainerItem(LOCAL_DEVICE_ID, R.string.albums_by_artist_node_name, FOLDER_ICON_URL, AlbumArtistsNodeID, "object.container", 1));
        result.add(makeContainerItem(LOCAL_DEVICE_ID, R.string.songs_by_artist_node_name, FOLDER_ICON_URL, TrackArtistsNodeID, "object.container", 1));
    }

    /**
     * The two children of the Composers menu, both flagged as music containers.
     */
    private void addComposerNodes(MediaItemList result) {
        result.add(makeContainerItem(LOCAL_DEVICE_ID, R.string.albums_by_composer_node_name, FOLDER_ICON_URL, AlbumComposersNodeID, "object.container", 1));
        result.add(makeContainerItem(LOCAL_DEVICE_ID, R.string.tracks_by_composer_node_name, FOLDER_ICON_URL, TrackComposersNodeID, "object.container", 1));
    }

    /**
     * For either root ID the answer is the device-type item with node ID "0". Any other ID is
     * looked up among the HTTP root, artist and composer menu items built fresh each call, and the
     * first match is returned. IDs not in that set, such as AlbumsNodeID "1" or TracksNodeID "10",
     * get the generic item titled "root" carrying the requested node ID.
     */
    private void addMenuMetadata(Context context, String nodeID, MediaItemList result) {
        if (nodeID.equals(RootNodeID) ||
                nodeID.equals(HttpRootNodeID)) {
            result.add(new MediaItem(LOCAL_DEVICE_ID, "root", null, "0", "object.container.$device$"));
        } else {
            MediaItemList mediaItems = new MediaItemList();
            addHttpRootNodes(context, mediaItems);
            addArtistNodes(mediaItems);
            addComposerNodes(mediaItems);
            for (int i = 0; i < mediaItems.size(); ++i) {
                if (mediaItems.get(i).getNodeID().equals(nodeID)) {
                    result.add(mediaItems.get(i));
                    return;
                }
            }
            // unknown menu node: answer with a generic container
            result.add(new MediaItem(LOCAL_DEVICE_ID, "root", null, nodeID, "object.container.$device$"));
        }
    }

    /**
     * The object ID is split at its last '/', so "audio/42" gives nodeID "audio" and number "42",
     * which then selects the row by "_id=?". An ID without a slash is answered as a menu node. A
     * prefix other than audio, video or picture, such as "album/7", returns an empty list.
     */
    public MediaItemList getMetadataList(Context context, String objectID, MediaItemSelectors fields) {
        MediaItemList mediaItemList = new MediaItemList();
        int pos = objectID.lastIndexOf("/");
        if (pos == -1) {
            addMenuMetadata(context, objectID, mediaItemList);
            return mediaItemList;
        } else {
            String nodeID = objectID.substring(0, pos);
            String numberString = objectID.substring(pos + 1);
            if (nodeID.equals("audio")) {
                // The track path adds the music-or-podcast condition, so an audio row that is
                // neither gives an empty list. With isAlbum false, a track number is read only if
                // the field selector asks for it.
                addTrackNodes(context, fields, "_id=?", new String[]{numberString}, null, false, mediaItemList);
            } else if (nodeID.equals("video")) {
                addVideoNodes(context, fields, "_id=?", new String[]{numberString}, null, mediaItemList, 0, -1);
            } else if (nodeID.equals("picture")) {
                addPictureNodes(context, fields, "_id=?", new String[]{numberString}, null, mediaItemList, 0, -1);
            }
            return mediaItemList;
        }
    }

    /**
     * The public entry point for paged browsing; it passes no container item to the private
     * overload.
     */
    public int getMediaItemList(Context context, String nodeID, MediaItemSelectors fields, String filter, int startingIndex, int requestedCount, MediaItemList result) {
        return getMediaItemList(context, nodeID, null, fields, filter, startingIndex, requestedCount, result);
    }

    /**
     * Pages a list that was built in full. It does nothing when requestedCount is at most 0 and
     * startingIndex is 0. Example: size 5, start 2, count -1 makes count 3, removes the first two
     * items and keeps three. Start 7 on size 5 clamps start to 5 and count to 0, which empties the
     * list.
     */
    private static void trimResult(MediaItemList result, int startingIndex, int requestedCount) {
        if (requestedCount > 0 || startingIndex != 0) {
            if (startingIndex < 0) startingIndex = 0;
            if (startingIndex > result.size()) startingIndex = result.size();
            if (requestedCount <= 0) requestedCount = result.size() - startingIndex;
            if (requestedCount < 0) requestedCount = 0;
            if (requestedCount + startingIndex > result.size())
                requestedCount = result.size() - startingIndex;
            for (int i = 0; i < startingIndex; ++i) {
                result.remove(0);
            }
            while (result.size() > requestedCount) {
                result.remove(requestedCount);
            }
        }
    }

    /**
     * Menu nodes and the gallery and track-artist lists are built in full and then cut with
     * trimResult, so totalMatches is their size before trimming. The database-backed helpers page
     * themselves and return their own total. Any exception inside the try replaces the whole
     * result with one error item.
     */
    private int getMediaItemList(Context context, String nodeID, MediaItem mediaItem, MediaItemSelectors fields, String filter, int startingIndex, int requestedCount, MediaItemList result) {
        int totalMatches = 0;
        // Null fields mean the minimal selection, so every helper below gets a non-null selector.
        if (fields == null) fields = minimumFieldSelection;
        // This check sits outside the try, so a null node ID reaches the caller as an exception
        // instead of becoming an error item in the list.
        if (nodeID == null) throw new NullPointerException();

        try {
            if (nodeID.equals(RootNodeID)) {
                addRootNodes(context, result);
                totalMatches = result.size();
                trimResult(result, startingIndex, requestedCount);
            } else if (nodeID.equals(HttpRootNodeID)) {
                addHttpRootNodes(context, result);
                totalMatches = result.size();
                trimResult(result, startingIndex, requestedCount);
            } else if (nodeID.equals(AlbumsNodeID)) {
                // The filter string is handed on as the sort order; toOrderByClause keeps it only
                // if it is a plain list of column names, otherwise album-key order is used.
                totalMatches = addAlbumsNodes(context, result, fields, filter, startingIndex, requestedCount);
            } else if (nodeID.equals(RecentlyAddedAlbumsNodeID)) {
                totalMatches = addRecentlyAddedAlbumsNodes(
                        context, result, fields, null, null, filter, startingIndex, requestedCount);
            } else if (nodeID.equals(ArtistsNodeID)) {
                addArtistNodes(result);
                totalMatches = result.size();
                trimResult(result, startingIndex, requestedCount);
            } else if (nodeID.equals(ComposersNodeID)) {
                addComposerNodes(result);
                totalMatches = result.size();
                trimResult(result, startingIndex, requestedCount);
            } else if (nodeID.equals(AlbumArtistsNodeID)) {
                totalMatches = addAlbumArtistsNodes(context, null, null, result, filter, startingIndex, requestedCount);
            } else if (nodeID.equals(TrackArtistsNodeID)) {
                // Track artists are collected without paging and then cut with trimResult.
                addTrackArtistsNodes(context, null, null, result);
                totalMatches = result.size();
                trimResult(result, startingIndex, requestedCount);
            } else if (nodeID.equals(AlbumComposersNodeID)) {
                totalMatches = addAlbumComposerNodes(context, null, null, result, fields, startingIndex, requestedCount);
            } else if (nodeID.equals(TrackComposersNodeID)) {
                totalMatches = addTrackComposerNodes(context, result, null, null, fields, filter, startingIndex, requestedCount);
            } else if (nodeID.equals(GenreNodeID)) {
                totalMatches = addGenreNodes(context, null, null, result, filter, startingIndex, requestedCount);
            } else if (nodeID.equals(TracksNodeID)) {
                totalMatches = addTrackNodes(context, result, fields, startingIndex, requestedCount);
            } else if (nodeID.equals(PodcastsNodeID)) {
                // Podcasts reuse the track listing with the podcast flag as selection, which
                // addTrackNodes then combines with the music-or-podcast condition; the filter
                // again serves as the sort order.
                totalMatches = addTrackNodes(context, fields, MediaStore.Audio.Media.IS_PODCAST + " <> 0", null, filter, result, startingIndex, requestedCount);
            } else if (nodeID.equals(RecentlyAddedTracksNodeID)) {
                totalMatches = addRecentlyAddedTrackNodes(
                        context, fields, null, null, null, result, startingIndex, requestedCount);
            } else if (nodeID.equals(PicturesNodeID)) {
                // Galleries are collected in full, sorted by name and then cut with trimResult.
                addPictureGalleryNodes(context, result, fields);
                totalMatches = result.size();
                trimResult(result, startingIndex, requestedCount);
            } else if (nodeID.equals(VideosNodeID)) {
                totalMatches = addVideoNodes(context, result, fields, filter, startingIndex, requestedCount);
            } else if (nodeID.equals(MusicNodeID)) {
                totalMatches = addMusicNodes(context, result, filter, fields, startingIndex, requestedCount);
            } else if (nodeID.equals(RecentlyAddedNodeID)) {
                totalMatches = addRecentlyAddedNodeID(
                        context, null, null, result, fields, startingIndex, requestedCount);
            } else {
                // Node IDs with a prefix are split at the first '/', keeping the slash on the
                // operation, so "genre/12" gives "genre/" and object "12". An unknown prefix, or
                // an ID with no slash, leaves the result empty and returns 0.
                int pos = nodeID.indexOf('/');
                if (pos != -1) {
                    String objectID = nodeID.substring(pos + 1);
                    String operationName = nodeID.substring(0, pos + 1);
                    if (operationName.equals(GalleryPrefix)) {
                        totalMatches = addGalleryPictureNodes(
                                context, objectID, result, fields, filter, startingIndex, requestedCount);
                    } else if (operationName.equals(AlbumPrefix)) {
                        totalMatches = addAlbumTrackNodes(
                                context, objectID, result, fields, filter, startingIndex, requestedCount);
                    } else if (operationName.equals(AlbumsByArtistPrefix)) {
                        totalMatches = addAlbumsByArtistNodes(
                                context, objectID, result, fields, filter, startingIndex, requestedCount);
                    } else if (operationName.equals(AlbumsByComposerPrefix)) {
                        totalMatches = addAlbumsByComposerNodes(
                                context, objectID, result, fields, filter, startingIndex, requestedCount);
                    } else if (operationName.equals(TracksByArtistPrefix)) {
                        totalMatches = addTracksByArtistNodes(
                                context, objectID, result, fields, filter, startingIndex, requestedCount);
                    } else if (operationName.equals(TracksByComposerPrefix)) {
                        totalMatches = addTracksByComposerNodes(
                                context, objectID, result, fields, filter, startingIndex, requestedCount);
                    } else if (operationName.equals(GenrePrefix)) {
                        // With six arguments this calls the genre member listing, which parses the
                        // object as an integer; "genre/abc" throws NumberFormatException, which
                        // the catch below turns into an error item.
                        totalMatches = addGenreNodes(
                                context, objectID, result, filter, startingIndex, requestedCount);
                    }
                }
            }
        } catch (Exception ex) {
            result.clear();
            result.add(makeErrorMediaItem(context, ex));
        }
        // A zero total falls back to the list size, so a run that ended in the error item reports
        // 1.
        if (totalMatches == 0)
            totalMatches = result.size();
        return totalMatches;
    }

    /**
     * With isAlbum set, the track number column is fetched even under the minimal selector. The
     * default order is still by title key unless the filter is a valid column list.
     */
    private int addAlbumTrackNodes(Context context, String albumID, MediaItemList result, MediaItemSelectors fields, String filter, int startingIndex, int requestedCount) {
        return addTrackNodes(context, fields, "album_id = ?", new String[]{albumID}, filter, true, result, startingIndex, requestedCount);
    }

    /**
     * Lists the images of one gallery, matched by bucket_id, in date-taken order unless the filter
     * is a valid column list.
     */
    private int addGalleryPictureNodes(Context context, String bucketID, MediaItemList result, MediaItemSelectors fields, String filter, int startingIndex, int requestedCount) {
        return addPictureNodes(context, fields, "bucket_id = ?", new String[]{bucketID}, filter, result, startingIndex, requestedCount);
    }

    /**
     * Set by cancel() and tested by the cursor loops, which stop reading rows when it is true and
     * leave whatever was gathered so far.
     */
    boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    private static String[] albumsArtistsProjection =
            new String[]{
                    MediaStore.Audio.Media.ARTIST, // 0
            };

    /**
     * Reads the artist of every album row that matches the filter and gathers names in a TreeSet
     * ordered by compareToIgnoreCase, so "Queen" and "queen" merge into whichever came first,
     * sorted without regard to case. Null, empty and "<unknown>" names are dropped. The page is
     * cut from the sorted array, and the return value is the number of distinct names, not the
     * number added.
     */
    private int addAlbumArtistsNodes(Context context, String filter, String[] filterParams, MediaItemList result, String sortOrder, int startingIndex, int requestedCount) {

        ContentResolver cr = context.getContentResolver();
        Cursor albumsCursor = cr.query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                albumsArtistsProjection,
                filter,
                filterParams,
                null);

        try {
            SortedSet<String> artistSet =
                    new TreeSet<String>(new Comparator<String>() {
                        public int compare(String arg0, String arg1) {
                            return arg0.compareToIgnoreCase(arg1);
                        }
                    });
            while (albumsCursor.moveToNext() && !cancelled) {

                String artistName = albumsCursor.getString(0);
                if (artistName != null &&
                        artistName.length() != 0 &&
                        !UNKNOWN_ITEM_TEXT.equals(artistName))
                    artistSet.add(artistName);
            }
            String[] strings = new String[artistSet.size()];
            strings = artistSet.toArray(strings);
            int nRet = strings.length;
            // ncnt is clamped at 0, so a start past the end adds nothing but still reports the
            // full count. For 10 names, start 8 and count -1 give two items.
            int ncnt = nRet - startingIndex;
            if (ncnt < 0) ncnt = 0;

            if (requestedCount == -1) requestedCount = ncnt;
            if (requestedCount > ncnt) requestedCount = ncnt;

            int i;
            for (i = 0; i < requestedCount; ++i) {
                String artistName = strings[startingIndex + i];
                // The node ID carries the artist name itself, and addAlbumsByArtistNodes later
                // selects albums whose artist equals that exact string.
                MediaItem artistMediaItem =
                        makeContainer(
                                LOCAL_DEVICE_ID,
                                artistName,
                                FOLDER_ICON_URL,
                                AlbumsByArtistPrefix + artistName,
                                "object.container.person",
                                1);
                artistMediaItem.setSearchable(false);
                result.add(artistMediaItem);
            }
            return nRet;
        } finally {
            albumsCursor.close();
        }
    }

    /**
     * Reads the composer of every track row that matches the filter, not of album rows, and
     * collects distinct names case-insensitively in sorted order. Null and "<unknown>" names are
     * dropped, while an empty name is kept. Paging and the returned count work the same way as for
     * album artists.
     */
    private int addAlbumComposerNodes(Context context, String filter, String[] filterParams, MediaItemList result, MediaItemSelectors fields, int startingIndex, int requestedCount) {
        final String[] albumsComposerProjection =
                new String[]{
                        MediaStore.Audio.Media.COMPOSER, // 0
                };

        ContentResolver cr = context.getContentResolver();
        Cursor albumsCursor = cr.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                albumsComposerProjection,
                filter,
                filterParams,
                null);

        try {
            SortedSet<String> composerSet =
                    new TreeSet<String>(new Comparator<String>() {
                        public int compare(String arg0, String arg1) {
                            return arg0.compareToIgnoreCase(arg1);
                        }
                    });
            while (albumsCursor.moveToNext() && !cancelled) {

                String composerName = albumsCursor.getString(0);
                if (composerName != null && !UNKNOWN_ITEM_TEXT.equals(composerName))
                    composerSet.add(composerName);
            }
            String[] strings = new String[composerSet.size()];
            strings = composerSet.toArray(strings);
            int nRet = strings.length;
            int ncnt = nRet - startingIndex;
            if (ncnt < 0) ncnt = 0;


            if (requestedCount == -1) requestedCount = ncnt;
            if (requestedCount > ncnt) requestedCount = ncnt;

            for (int i = 0; i < requestedCount; ++i) {
                String composerName = strings[startingIndex + i];

                MediaItem artistMediaItem =
                        makeContainer(
                                LOCAL_DEVICE_ID,
                                composerName,
                                FOLDER_ICON_URL,
                                AlbumsByComposerPrefix + composerName,
                                "object.container.person",
                                1);
                artistMediaItem.setSearchable(false);
                result.add(artistMediaItem);
            }
            return nRet;
        } finally {
            albumsCursor.close();
        }
    }

    /**
     * The first query fetches the album ID of every track by this composer, and paging applies to
     * those track rows. Within the page, repeated IDs are kept once, in first-seen order. Example:
     * three tracks on album 7 and two on album 9 give count 5, IDs [7, 9], and a return value of
     * 5. Each ID is then looked up on its own, and albums named "<unknown>" are skipped.
     */
    private int addAlbumsByComposerNodes(Context context, String composer, MediaItemList result, MediaItemSelectors fields, String filter, int startingIndex, int requestedCount) {
        final String[] albumsComposerProjection =
                new String[]{MediaStore.Audio.Media.ALBUM_ID // 0
                };

        ArrayList<Integer> albumIDs = new ArrayList<Integer>();

        int nRet = 0;
        ContentResolver cr = context.getContentResolver();
        Cursor albumsCursor;
        // The filter is used as the sort order only if it is a valid column list; otherwise tracks
        // come in album-key order, which also sets the order of the albums.
        String sortOrder = toOrderByClause(filter);
        if (sortOrder == null)
            sortOrder = MediaStore.Audio.Media.ALBUM_KEY + " ASC";

        // build a dictionary of all albums for the given composer
        albumsCursor = cr.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                albumsComposerProjection,
                MediaStore.Audio.Media.COMPOSER + " = ?",
                new String[]{composer},
                sortOrder);


        int ncnt = 0;
        nRet = albumsCursor.getCount();
        HashSet<Integer> tmpSet = new HashSet<Integer>();
        ncnt = nRet - startingIndex;
        // If startingIndex is past the end, ncnt is negative and the loop below never runs;
        // moveToPosition also fails in that case.
        if (requestedCount == -1) requestedCount = ncnt;
        if (requestedCount > ncnt) requestedCount = ncnt;
        try {
            if (albumsCursor.moveToPosition(startingIndex)) {
                for (int i = 0; i < requestedCount && !cancelled; ++i) {
                    int id = albumsCursor.getInt(0); // albums ID
                    if (!tmpSet.contains(id)) {
                        albumIDs.add(id);
                        tmpSet.add(id);
                    }
                    if (!albumsCursor.moveToNext()) break;
                }
            }
        } finally {
            albumsCursor.close();
        }

        // convert album ID's to album names
        final String[] albumsProjection =
                new String[]{
                        MediaStore.Audio.Albums.ALBUM, // 0
                        MediaStore.Audio.Albums.ARTIST, // 1
                        MediaStore.Audio.Albums.ALBUM_ART, // 2
                };

        // One album query for each distinct ID, run after the track cursor has been closed.
        for (int i = 0; i < albumIDs.size(); ++i) {
            int albumID = albumIDs.get(i);

            albumsCursor = cr.query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    albumsProjection,
                    MediaStore.Audio.Albums._ID + " = ?",
                    new String[]{Integer.toString(albumID)},
                    null);

            try {
                if (albumsCursor.moveToNext()) {
                    String albumName = albumsCursor.getString(0);
                    String artistName = albumsCursor.getString(1);
                    String iconURN = albumsCursor.getString(2);
                    if (!UNKNOWN_ITEM_TEXT.equals(albumName)) {
                        MediaItem mediaItem = createAlbumMediaItem(albumID, albumName, artistName);
                        result.add(mediaItem);
                    }
                }
            } finally {
                albumsCursor.close();
            }
        }


        return nRet;
    }

    private int addTrackNodes(Context context, MediaItemList result, MediaItemSelectors fields, int startingIndex, int requestedCount) {
        return addTrackNodes(context, fields, null, null, null, result, startingIndex, requestedCount);
    }


    /**
     * The field selector plays no part in gallery listing; every image bucket is included.
     */
    private void addPictureGalleryNodes(Context context, MediaItemList mediaItemList, MediaItemSelectors fields) {
        addPictureGalleryNodes(context, null, null, mediaItemList);
        return;
    }

    /**
     * Counts images per bucket in a map keyed by bucket ID; the first row seen for a bucket, which
     * is its newest image given the date-taken-descending order, provides the bucket name. The
     * buckets are then sorted by name ignoring case and become containers titled with their count,
     * e.g. a bucket "Camera" holding 12 images becomes "Camera (12)" with node ID "gallery/" plus
     * the bucket ID.
     */
    private void addPictureGalleryNodes(Context context, String filter, String[] filterParams, MediaItemList mediaItemList) {
        final String[] tracksProjection =
                new String[]{
                        MediaStore.Images.ImageColumns.BUCKET_ID, // 0 
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, // 1
                };

        ContentResolver cr = context.getContentResolver();
        Cursor tracksCursor;

        HashMap<Long, GalleryNode> galleryNodes = new HashMap<Long, GalleryNode>();
        tracksCursor = cr.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                tracksProjection,
                filter,
                filterParams,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");

        try {
            while (tracksCursor.moveToNext() && !cancelled) {
                long bucketID = tracksCursor.getLong(0);
                String bucketName = tracksCursor.getString(1);
                GalleryNode node = galleryNodes.get(bucketID);
                if (node == null) {
                    node = new GalleryNode();
                    node.id = bucketID;
                    node.name = bucketName;
                    node.count = 1;
                    galleryNodes.put(bucketID, node);
                } else {
                    node.count++;
                }
            }

            Collection<GalleryNode> values = galleryNodes.values();
            GalleryNode[] galleryNodesArray = new GalleryNode[values.size()];

            galleryNodesArray = values.toArray(galleryNodesArray);

            Arrays.sort(galleryNodesArray, new Comparator<GalleryNode>() {
                public int compare(GalleryNode galleryNode, GalleryNode galleryNode1) {
                    return galleryNode.name.compareToIgnoreCase(galleryNode1.name);
                }
            });

            for (GalleryNode galleryNode : galleryNodesArray) {
                MediaItem galleryItem = makeContainer(LOCAL_DEVICE_ID,
                        galleryNode.name + " (" + galleryNode.count + ")",
                        FOLDER_ICON_URL,
                        GalleryPrefix + galleryNode.id,
                        "object.container.album.photoAlbum",
                        4);
                galleryItem.setSearchable(false);
                mediaItemList.add(galleryItem);
            }
        } finally {
            tracksCursor.close();
        }
        return;
    }

    /**
     * True for null, "", the exact "<unknown>" placeholder, or "unknown" in any case, so "Unknown"
     * and "UNKNOWN" match while "<UNKNOWN>" does not.
     */
    static boolean isUnknown(String s) {
        if (s == null || s.length() == 0 ||
                s.equals(UNKNOWN_ITEM_TEXT) ||
                s.compareToIgnoreCase("unknown") == 0)
            return true;
        return false;
    }

    /**
     * Public form without the album flag, so track numbers are fetched only when the selector asks
     * for them.
     */
    public int addTrackNodes(Context context, MediaItemSelectors fields, String filter, String[] filterParams, String sortOrder, MediaItemList result, int startingIndex, int maxReturned) {
        return addTrackNodes(context, fields, filter, filterParams, sortOrder, false, result, startingIndex, maxReturned);
    }

    /**
     * Used for single-item lookups: no paging, so every matching row is added.
     */
    private void addTrackNodes(Context context, MediaItemSelectors fields, String filter, String[] filterParams, String sortOrder, boolean isAlbum, MediaItemList result) {
        addTrackNodes(context, fields, filter, filterParams, sortOrder, isAlbum, result, 0, -1);
    }

    /**
     * The projection always starts with id, title, artist, album, album id and duration, and
     * optional columns are appended with their positions recorded. The filter is ANDed with
     * musicSelector, the sort order is checked, and the cursor is moved to startingIndex. The
     * result is sized ahead and filled slot by slot, then shrunk to what was actually filled. The
     * return value is the total number of matching rows, not the number added.
     */
    private int addTrackNodes(
            Context context,
            MediaItemSelectors fields,
            String filter,
            String[] filterParams,
            String sortOrder,
            boolean isAlbum,
            MediaItemList result,
            int startingIndex,
            int requestedCount) {
        int trackIndex = -1;
        int composerIndex = -1;
        int yearIndex = -1;
        int mimeTypeIndex = -1;
        int sizeIndex = -1;
        ArrayList<String> colList = new ArrayList<String>(9);
        colList.add(MediaStore.Audio.Media._ID);//0
        colList.add(MediaStore.Audio.Media.TITLE);//1
        colList.add(MediaStore.Audio.Media.ARTIST);//2
        colList.add(MediaStore.Audio.Media.ALBUM);//3
        colList.add(MediaStore.Audio.Media.ALBUM_ID);//4

        int durIndex = colList.size();
        colList.add(MediaStore.Audio.Media.DURATION);

        // A non-empty selector decides the optional columns, and "*" turns all of them on. With
        // {"upnp:originalTrackNumber", "dc:date"}, track lands at index 6 and year at index 7. An
        // empty selector adds only the track column, and only for album listings.
        if (!fields.isEmpty()) {
            if (fields.isFieldIncluded("upnp:originalTrackNumber")) {
                trackIndex = colList.size();
                colList.add(MediaStore.Audio.Media.TRACK);
            }
            if (fields.isFieldIncluded("upnp:composer")) {
                composerIndex = colList.size();
                colList.add(MediaStore.Audio.Media.COMPOSER);
            }
            if (fields.isFieldIncluded("dc:date")) {
                yearIndex = colList.size();
                colList.add(MediaStore.Audio.Media.YEAR);
            }
            if (fields.isFieldIncluded("res")) {
                mimeTypeIndex = colList.size();
                colList.add(MediaStore.Audio.Media.MIME_TYPE);
            }
            if (fields.isFieldIncluded("res@size")) {
                sizeIndex = colList.size();
                colList.add(MediaStore.Audio.Media.SIZE);
            }
        } else if (isAlbum) {
            trackIndex = colList.size();
            colList.add(MediaStore.Audio.Media.TRACK);
        }

        String[] tracksProjection = new String[colList.size()];

        tracksProjection = colList.toArray(tracksProjection);

        ContentResolver cr = context.getContentResolver();
        Cursor tracksCursor;
        sortOrder = toOrderByClause(sortOrder);
        if (sortOrder == null)
            sortOrder = MediaStore.Audio.Media.TITLE_KEY + " ASC";
        // The caller's filter is wrapped in parentheses before the music condition is added, so
        // "album_id = ?" becomes "(album_id = ?) AND ((is_music <> 0) OR (is_podcast <>0))", and
        // an OR in the caller's filter cannot widen the match.
        filter = Utility.isNullOrEmpty(filter) ? musicSelector :
                "(" + filter + ") AND " + musicSelector;
        tracksCursor = cr.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                tracksProjection,
                filter,
                filterParams,
                sortOrder);

        // The count is taken before positioning, so even a start past the end returns the full
        // number of matches.
        int numTracks = tracksCursor.getCount();
        HashMap<Long, String> albumIDToAlbumArtist = new HashMap<Long, String>();

        try {
            // moveToPosition fails when startingIndex is at or past the count, or negative; the
            // method then adds nothing.
            if (!tracksCursor.moveToPosition(startingIndex))
                return numTracks;

            // ncnt = the number of results available after startingIndex
            int ncnt = numTracks - startingIndex;

            // if they specified how many results that want, use it instead of all the available results.
            if (requestedCount == -1) requestedCount = ncnt;
            // if they specified more than the number of results available, reduce to the number of results.
            if (requestedCount > ncnt) requestedCount = ncnt;

            // lock in sizes of result object
            int i = result.size();
            // Slots are reserved first and then filled with set(i++) in cursor order; i starts at
            // the list's current size, so items already in the list are kept.
            result.setSize(result.size() + requestedCount);

            // we are counting down but 'i' counts up
            while (--requestedCount >= 0 && !cancelled) {
                long trackID = tracksCursor.getLong(0); //_id
                String title = tracksCursor.getString(1); // title
                String artistName = tracksCursor.getString(2); // artist
                String album = tracksCursor.getString(3); //album
                long albumID = tracksCursor.getLong(4); //album_id
                // Album artists are cached for this call only, keyed by album ID, so tracks from
                // the same album share one lookup in getAlbumArtist.
                String albumArtist = albumIDToAlbumArtist.get(albumID);
                if (albumArtist == null) {
                    albumArtist = getAlbumArtist(context, albumID);
                    albumIDToAlbumArtist.put(albumID, albumArtist);
                }

                MediaItem mediaItem =
                        createTrackMediaItem(context,
                                trackID, title, albumArtist, artistName, album, albumID);

                if (trackIndex != -1) {
                    int trackNumber = tracksCursor.getInt(trackIndex);
                    mediaItem.setTrackNumber(trackNumber);
                }

                if (composerIndex != -1) {
                    String composer = tracksCursor.getString(composerIndex);
                    mediaItem.setComposer(composer);
                }

                // durIndex is always set, so every track gets its duration.
                if (durIndex != -1) {
                    long duration = tracksCursor.getLong(durIndex);
                    mediaItem.setDuration(duration);
                }

                // The year text is parsed as an integer, so "1999" becomes "1999" and "07" becomes
                // "7". Text that does not parse, such as " 1999" with a leading space, leaves the
                // date unset without an error.
                if (yearIndex != -1) {
                    String strYear = tracksCursor.getString(yearIndex);
                    if (!Utility.isNullOrEmpty(strYear)) {
                        try {
                            mediaItem.setDate(Integer.toString(Integer.parseInt(strYear)));
                        } catch (NumberFormatException e) {
                        }
                    }
                }

                if (mimeTypeIndex != -1) {
                    String mimeType = tracksCursor.getString(mimeTypeIndex);
                    mimeType = Utility.fixMimeType(mimeType);
                    mediaItem.setMimeType(mimeType);
                }

                if (sizeIndex != -1) {
                    mediaItem.setFileSize(tracksCursor.getLong(sizeIndex));
                }

                // i counts positions in the whole list, so if the list already held 10 items, the
                // first interim delivery comes after 40 new tracks, at i = 50.
                result.set(i++, mediaItem);
                if (i % NEWLY_ADDED_TRACKS_LIMIT == 0)
                    deliverInterimResults(result);
                // Stops once the cursor runs out, even if requestedCount has not reached zero.
                if (!tracksCursor.moveToNext())
                    break;
            }
            // Shrinks the list to the slots actually filled, which matters when cancel() or the
            // end of the cursor cut the loop short.
            result.setSize(i);
        } finally {
            tracksCursor.close();
        }

        return numTracks;
    }


    /**
     * Two steps: first find the date-added value of the 100th newest matching track, or of the
     * oldest if there are fewer; then list every matching track added at or after that time,
     * newest first and by title within the same time. Ties at the cut-off can make the list longer
     * than 100. With no matching tracks the cut-off stays Long.MAX_VALUE and nothing is listed.
     */
    private int addRecentlyAddedTrackNodes(Context context, MediaItemSelectors fields, String filter, String[] filterParams, String sortOrder, MediaItemList result, int startingIndex, int requestedCount) {

        ContentResolver cr = context.getContentResolver();
        Cursor tracksCursor;
        Uri queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("limit", "100").build();
        tracksCursor = cr.query(
                queryUri,
                new String[]{MediaStore.Audio.Media.DATE_ADDED},
                filter,
                filterParams,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
        long oldestAddTime = Long.MAX_VALUE;
        try {
            // The count is capped at 100 here as well, in case the provider ignores the limit
            // parameter.
            int count = Math.min(tracksCursor.getCount(), 100);
            if (count > 0) {
                // Moving count times from before the first row leaves the cursor on row count-1,
                // the oldest of the recent set.
                for (int i = 0; i < count; ++i)
                    tracksCursor.moveToNext();
                oldestAddTime = tracksCursor.getLong(0);
            }
        } finally {
            Utility.safeClose(tracksCursor);
        }

        // The cut-off is written into the SQL as a number, so the caller's filterParams still line
        // up with the placeholders in the caller's filter.
        if (filter == null) {
            filter = MediaStore.Audio.Media.DATE_ADDED + " >= " + oldestAddTime;
        } else {
            filter = MediaStore.Audio.Media.DATE_ADDED + " >= " + oldestAddTime + " AND (" + filter + ")";
        }

        int num = addTrackNodes(
                context,
                fields,
                filter,
                filterParams,
                MediaStore.Audio.Media.DATE_ADDED + " DESC, " + MediaStore.Audio.Media.TITLE_KEY + " ASC",
                false,
                result,
                startingIndex,
                requestedCount);

        return num;
    }


    /**
     * Always fetches id, title, thumbnail magic and date taken, and adds MIME type and size when
     * the selector asks for them. No music condition applies. Paging, early return on a bad start,
     * sizing ahead, interim delivery and the final shrink follow the same pattern as
     * addTrackNodes, and the return value is the total number of matching images.
     */
    public int addPictureNodes(Context context, MediaItemSelectors fields, String filter, String[] filterParams, String sortOrder, MediaItemList result, int startingIndex, int requestedCount) {

        int mimeTypeIndex = -1;
        int sizeIndex = -1;
        ArrayList<String> colList = new ArrayList<String>(9);
        colList.add(MediaStore.Images.Media._ID);//0
        colList.add(MediaStore.Images.Media.TITLE);//1

        int thumbIdIndex = colList.size();
        colList.add(MediaStore.Images.Media.MINI_THUMB_MAGIC);

        int durIndex = colList.size();
        colList.add(MediaStore.Images.Media.DATE_TAKEN);

        if (!fields.isEmpty()) {
            if (fields.isFieldIncluded("res")) {
                mimeTypeIndex = colList.size();
                colList.add(MediaStore.Images.Media.MIME_TYPE);
            }
            if (fields.isFieldIncluded("res@size")) {
                sizeIndex = colList.size();
                colList.add(MediaStore.Images.Media.SIZE);
            }
        }

        String[] projection = new String[colList.size()];

        projection = colList.toArray(projection);

        ContentResolver cr = context.getContentResolver();
        Cursor picturesCursor;
        sortOrder = toOrderByClause(sortOrder);
        if (sortOrder == null)
            sortOrder = MediaStore.Images.Media.DATE_TAKEN + " ASC";
        picturesCursor = cr.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                filter,
                filterParams,
                sortOrder);

        int numFiles = picturesCursor.getCount();

        try {
            if (!picturesCursor.moveToPosition(startingIndex))
                return numFiles;

            // ncnt = the number of results available after startingIndex
            int ncnt = numFiles - startingIndex;

            // if they specified how many results that want, use it instead of all the available results.
            if (requestedCount == -1) requestedCount = ncnt;
            // if they specified more than the number of results available, reduce to the number of results.
            if (requestedCount > ncnt) requestedCount = ncnt;

            // lock in sizes of result object
            int i = result.size();
            result.setSize(result.size() + requestedCount);

            // we are counting down but 'i' counts up
            while (--requestedCount >= 0 && !cancelled) {
                long fileID = picturesCursor.getLong(0);
                String title = picturesCursor.getString(1);

                MediaItem mediaItem = new MediaItem(LOCAL_DEVICE_ID,
                        title,
                        null,
                        PicturePrefix + fileID,
                        "object.item.imageItem.photo");

                if (durIndex != -1) {
                    long date = picturesCursor.getLong(durIndex);
                    // A date of 0 is treated as no date, and a conversion that throws
                    // NumberFormatException also leaves the date unset.
                    if (date != 0) {
                        try {
                            mediaItem.setDate(Utility.timeToUpnpDate(date));
                        } catch (NumberFormatException e) {
                        }
                    }
                }

                if (mimeTypeIndex != -1) {
                    String mimeType = picturesCursor.getString(mimeTypeIndex);
                    mediaItem.setMimeType(mimeType);
                }

                if (thumbIdIndex != -1) {
                    long thumbID = picturesCursor.getLong(thumbIdIndex);
                    // The icon URL appends the image's own _id to the thumbnails content URI, so
                    // image 42 gets the thumbnails URI followed by "/42".
                    Uri thumbsUri = ContentUris.withAppendedId(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, fileID);
                    mediaItem.setIconUrl(thumbsUri.toString());
                }

                if (sizeIndex != -1) {
                    mediaItem.setFileSize(picturesCursor.getLong(sizeIndex));
                }
                result.set(i++, mediaItem);
                if (i % NEWLY_ADDED_TRACKS_LIMIT == 0)
                    deliverInterimResults(result);

                if (!picturesCursor.moveToNext())
                    break;
            }
            result.setSize(i);
        } finally {
            picturesCursor.close();
        }

        return numFiles;
    }

    /**
     * Looks up one album row by ID and returns its artist. If the row is missing, or any exception
     * is thrown, the result is the empty string.
     */
    private String getAlbumArtist(Context context, long albumID) {

        try {

            // lookup the album artist
            ContentResolver cr = context.getContentResolver();
            Uri albumUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    albumID);
            final String[] projection =
                    new String[]{
                            MediaStore.Audio.Albums.ARTIST, // 0
                    };

            Cursor cursor =
                    cr.query(
                            albumUri,
                            projection,
                            null,
                            null,
                            null);
            try {
                if (cursor.moveToNext()) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * The caller's filter string arrives here as sortOrder and is used only if it is a valid
     * column list.
     */
    private int addVideoNodes(Context context, MediaItemList result, MediaItemSelectors fields, String sortOrder, int startingIndex, int requestedCount) {
        return addVideoNodes(context, fields, null, null, sortOrder, result, startingIndex, requestedCount);
    }

    /**
     * Always fetches id, title and thumbnail magic. A null selector is allowed and adds nothing
     * more. Duration depends on the attribute set, so the selector "res@duration" (which also puts
     * "res" in the field set) yields MIME type at index 3 and duration at index 4. Paging and the
     * return value follow addTrackNodes; the default sort is by title.
     */
    public int addVideoNodes(Context context, MediaItemSelectors fields, String filter, String[] filterParams, String sortOrder, MediaItemList result, int startingIndex, int requestedCount) {

        ArrayList<String> colList = new ArrayList<String>();
        colList.add(MediaStore.Video.Media._ID);//0
        colList.add(MediaStore.Video.Media.TITLE);//1
        colList.add(MediaStore.Video.Media.MINI_THUMB_MAGIC);//2

        int durationIndex = -1;
        int mimeTypeIndex = -1;
        int sizeIndex = -1;
        int albumArtURIIndex = -1;

        // add additional fields demanded by fields selector
        if (fields != null) {
            if (fields.isFieldIncluded("res")) {
                mimeTypeIndex = colList.size();
                colList.add(MediaStore.Video.Media.MIME_TYPE);
            }
            if (fields.isAttributeIncluded("res@duration")) {
                durationIndex = colList.size();
                colList.add(MediaStore.Video.Media.DURATION);
            }
            if (fields.isFieldIncluded("res@size")) {
                sizeIndex = colList.size();
                colList.add(MediaStore.Video.Media.SIZE);
            }
            if (fields.isFieldIncluded("upnp:albumArtURI")) {
                albumArtURIIndex = colList.size();
                colList.add(MediaStore.Video.Media.MINI_THUMB_MAGIC);
            }
        }

        String[] projection = new String[colList.size()];
        projection = colList.toArray(projection);

        sortOrder = toOrderByClause(sortOrder);
        if (sortOrder == null)
            sortOrder = MediaStore.Video.Media.TITLE + " ASC";

        ContentResolver cr = context.getContentResolver();
        Cursor videosCursor;
        videosCursor = cr.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                filter,
                filterParams,
                sortOrder);

        int numFiles = videosCursor.getCount();

        try {
            if (!videosCursor.moveToPosition(startingIndex)) {
                return numFiles;
            }
            // ncnt = the number of results available after startingIndex
            int ncnt = numFiles - startingIndex;

            // if they specified how many results that want, use it instead of all the available results.
            if (requestedCount == -1) requestedCount = ncnt;
            // if they specified more than the number of results available, reduce to the number of results.
            if (requestedCount > ncnt) requestedCount = ncnt;

            // lock in sizes of result object
            int i = result.size();
            result.setSize(result.size() + requestedCount);

            // we are counting down but 'i' counts up
            while (--requestedCount >= 0 && !cancelled) {
                long fileID = videosCursor.getLong(0);
                String title = videosCursor.getString(1);

                MediaItem mediaItem = createVideoMediaItem(context, fileID, title);

                if (durationIndex != -1)
                    mediaItem.setDuration(videosCursor.getLong(durationIndex));

                if (mimeTypeIndex != -1)
                    mediaItem.setMimeType(videosCursor.getString(mimeTypeIndex));

                if (sizeIndex != -1)
                    mediaItem.setFileSize(videosCursor.getLong(sizeIndex));

                // When album art is requested, the blank video icon is replaced by the video
                // thumbnails content URI with the video's ID appended.
                if (albumArtURIIndex != -1) {
                    Uri uri = ContentUris.withAppendedId(
                            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, fileID);
                    mediaItem.setIconUrl(uri.toString());
                }

                result.set(i++, mediaItem);
                if (i % NEWLY_ADDED_TRACKS_LIMIT == 0)
                    deliverInterimResults(result);

                if (!videosCursor.moveToNext())
                    break;
            }
            result.setSize(i);
        } finally {
            videosCursor.close();
        }

        return numFiles;
    }

    /**
     * Every video item starts with the blank video icon and the node ID "video/" plus its
     * MediaStore ID.
     */
    private MediaItem createVideoMediaItem(Context context, long fileID, String title) {
        MediaItem mediaItem = new MediaItem(LOCAL_DEVICE_ID,
                title,
                BLANK_VIDEO_ICON_URL,
                VideoPrefix + fileID,
                "object.item.videoItem");
        return mediaItem;
    }


    /**
     * Set through setInterimResultsListener; while it is null, deliverInterimResults does nothing.
     */
    private InterimResultsListener interimResultsListener;

    @Override
    public void setInterimResultsListener(InterimResultsListener listener) {
        interimResultsListener = listener;
    }

    /**
     * The listener receives a new list headed by the same container and holding the items gathered
     * so far, not the list that is still being filled.
     */
    private void deliverInterimResults(MediaItemList result) {
        if (interimResultsListener != null) {
            MediaItemList interimResult = new MediaItemList(result.getMediaItem());
            interimResult.addAll(result);
            interimResultsListener.onInterimResults(interimResult);
        }
    }

    private MediaItem createTrackMediaItem(Context context, long trackID, String title, String albumArtist, String trackArtist, String album, long albumID) {
        String albumArtURN = "content://media/external/audio/albumart/" + albumID;
        String artworkUrl = albumID == -1 || isUnknown(album) ? BLANK_ALBUM_ICON_URL : albumArtURN;
        MediaItem mediaItem = new MediaItem(LOCAL_DEVICE_ID,
                title,
                artworkUrl,
                AudioPrefix + trackID,
                "object.item.audioItem");
        mediaItem.setAlbumArtist(albumArtist);
        mediaItem.setTrackArtist(trackArtist);
        mediaItem.setAlbum(album);
        mediaItem.setAlbumNodeID("album/" + albumID);
        return mediaItem;
    }

    /**
     * An unknown artist is replaced by the localized label. An unknown album leaves just the
     * artist, so (null, "X") gives "X", while ("Abbey Road", null) gives "Abbey Road / " followed
     * by that label.
     */
    public static String makeSubTitle(Context context, String album, String artist) {
        if (isUnknown(artist))
            artist = context.getString(R.string.unknown_artist_label);
        if (isUnknown(album))
            return artist;
        else
            return album + " / " + artist;
    }

    /**
     * Rows come sorted by artist key, and a container is made only when the artist ID differs from
     * the previous row's, so rows with artist IDs 3, 3, 5 give two containers. The node ID carries
     * the numeric artist ID, which addTracksByArtistNodes matches against ARTIST_ID. All matching
     * artists are added, with no paging.
     */
    private void addTrackArtistsNodes(Context context, String filter, String[] filterParams, MediaItemList result) {
        final String[] trackArtistsProjection =
                new String[]{
                        MediaStore.Audio.Media.ARTIST_ID, // 0 
                        MediaStore.Audio.Media.ARTIST, // 1
                };

        ContentResolver cr = context.getContentResolver();
        Cursor tracksCursor;

        tracksCursor = cr.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                trackArtistsProjection,
                filter,
                filterParams,
                MediaStore.Audio.Media.ARTIST_KEY + " ASC");

        long prevArtistID = -1;
        try {
            while (tracksCursor.moveToNext() && !cancelled) {
                long artistID = tracksCursor.getLong(0);
                String artistName = tracksCursor.getString(1);
                if (artistID != prevArtistID) {
                    prevArtistID = artistID;
                    if (artistName != null &&
                            artistName.length() != 0 &&
                            !UNKNOWN_ITEM_TEXT.equals(artistName)) {
                        MediaItem artistMediaItem = makeContainer(LOCAL_DEVICE_ID,
                                artistName,
                                FOLDER_ICON_URL,
                                TracksByArtistPrefix + artistID,
                                "object.container.person",
                                1);
                        artistMediaItem.setSearchable(false);
                        result.add(artistMediaItem);
                    }
                }
            }
        } finally {
            tracksCursor.close();
        }

        return;
    }

    /**
     * With six arguments this overload lists the tracks of one genre through the genre's members
     * URI, ordered by title. The ID is parsed as an int before the URI is built, so a non-numeric
     * ID throws NumberFormatException. Album artists are cached per album ID as in addTrackNodes,
     * and the return value is the genre's member count.
     */
    private int addGenreNodes(Context context, String genreID, MediaItemList result, String sortOrder, int startingIndex, int requestedCount) {
        ContentResolver cr = context.getContentResolver();

        Uri GenreUriMemberUri = Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString() + "/" + Integer.parseInt(genreID) + "/members");
        Cursor genresCursor = cr.query(GenreUriMemberUri,
                new String[]{
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ALBUM_ID,
                },
                null,
                null,
                MediaStore.Audio.Media.TITLE_KEY + " ASC");

        int nRet = genresCursor.getCount();
        int ncnt = nRet - startingIndex;

        // -1 means all rows from startingIndex on; a start past the end makes ncnt negative, and
        // the loop then does not run.
        if (requestedCount == -1) requestedCount = ncnt;

        try {
            if (requestedCount > ncnt) requestedCount = ncnt;

            genresCursor.moveToPosition(startingIndex);
            HashMap<Long, String> albumIDToAlbumArtist = new HashMap<Long, String>();
            // This loop does not check cancelled, so a cancel takes effect only in the other
            // listings.
            while (requestedCount-- > 0) {
                String title = genresCursor.getString(0);
                String album = genresCursor.getString(1);
                String artistName = genresCursor.getString(2);
                int trackID = genresCursor.getInt(3);
                long albumID = genresCursor.getLong(4);
                String albumArtist = albumIDToAlbumArtist.get(albumID);
                if (albumArtist == null) {
                    albumArtist = getAlbumArtist(context, albumID);
                    albumIDToAlbumArtist.put(albumID, albumArtist);
                }

                MediaItem mediaItem =
                        createTrackMediaItem(context, trackID, title, albumArtist, artistName, album, albumID);

                result.add(mediaItem);

                genresCursor.moveToNext();
            }

        } finally {
            genresCursor.close();
        }

        return nRet;
    }

    /**
     * With seven arguments this overload lists genres. It collects every album name first, then
     * scans the genres in name order and, for each one with a usable name, runs a members query
     * and keeps only genres with at least one member. Paging happens during the scan: with
     * qualifying genres A, B, C and D, start 1 and count 2 add B and C, and 4 is returned.
     */
    private int addGenreNodes(Context context, String selection, String[] selectionArgs, MediaItemList result, String sortOrder, int startingIndex, int requestedCount) {
        ContentResolver cr = context.getContentResolver();

        //remember album names. If ID3 tag contains an album name instead of a genre name, don't return that genre item / node.
        Set<String> albumNamesSet = new HashSet<String>();
        Cursor albumsCursor = null;
        try {
            albumsCursor = cr.query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Albums.ALBUM},
                    null,
                    null,
                    null);

            while (albumsCursor.moveToNext() && !cancelled) {
                String album = albumsCursor.getString(0);
                albumNamesSet.add(album);
            }
        } finally {
            if (albumsCursor != null)
                albumsCursor.close();
        }

        // A cancel during the album scan returns 0 before the genre query runs.
        if (cancelled)
            return 0;
        else {
            int totalMatches = 0;
            Uri GenreUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
            Cursor genresCursor = cr.query(GenreUri,
                    new String[]{
                            MediaStore.Audio.Genres._ID, //0
                            MediaStore.Audio.Genres.NAME //1
                    },
                    selection, selectionArgs, MediaStore.Audio.Genres.NAME + " ASC");

            try {
                while (genresCursor.moveToNext() && !cancelled) {

                    String genreID = genresCursor.getString(0);
                    String genreName = genresCursor.getString(1);

                    // -1 becomes Integer.MAX_VALUE on the first row; later rows see it already
                    // changed, so the step has no further effect.
                    if (requestedCount == -1) requestedCount = Integer.MAX_VALUE;

                    if (genreName != null && genreName.length() != 0 &&
                            !UNKNOWN_ITEM_TEXT.equals(genreName) &&
                            !albumNamesSet.contains(genreName)) {

                        boolean genreWithContentsExists = false;
                        // Runs one extra query per candidate genre; the cursor is closed after the
                        // catch, whether or not the query threw.
                        Cursor genreMembersCursor = null;
                        try {
                            // only list genres that have at least one member
                            Uri GenreUriMemberUri = Uri.parse(GenreUri.toString() + "/" + genreID + "/members");
                            genreMembersCursor = cr.query(GenreUriMemberUri, new String[]{"_id"}, null, null, null);

                            if (genreMembersCursor.moveToNext()) {
                                genreWithContentsExists = true;
                            }
                        } catch (Exception e) {
                            // a failed member query counts as an empty genre
                        }

                        if (genreMembersCursor != null)
                            genreMembersCursor.close();


                        if (genreWithContentsExists) {
                            // Only qualifying genres advance totalMatches, so startingIndex counts
                            // genres that have members, not raw genre rows.
                            if (totalMatches >= startingIndex && requestedCount > 0) {
                                MediaItem genreMediaItem =
                                        makeContainer(
                                                LOCAL_DEVICE_ID,
                                                genreName,
                                                FOLDER_ICON_URL,
                                                GenrePrefix + genreID,
                                                "object.container.genre",
                                                1);
                                result.add(genreMediaItem);
                                requestedCount--;
                            }
                            totalMatches++;
                        }
                    }
                }
            } finally {
                if (genresCursor != null)
                    genresCursor.close();
            }

            return totalMatches;
        }
    }


    /**
     * Collects distinct composer names from every track row that matches the filter, ignoring case
     * and sorted. Null, empty and "<unknown>" names are dropped before insertion, and the
     * comparator's null handling covers any that remain. Each page entry becomes a container whose
     * node ID carries the name, which addTracksByComposerNodes later matches with COMPOSER = ?.
     * The return value is the number of distinct names.
     */
    private int addTrackComposerNodes(Context context, MediaItemList mediaItemList, String filter, String[] filterParams, MediaItemSelectors fields, String sortOrder, int startingIndex, int requestedCount) {
        final String[] trackComposerProjection =
                new String[]{
                        MediaStore.Audio.Media.COMPOSER, // 0
                };

        ContentResolver cr = context.getContentResolver();
        Cursor tracksCursor;
        tracksCursor = cr.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                trackComposerProjection,
                filter,
                filterParams,
                null);

        try {
            // use a SortedSet to sort the composers and eliminate duplicate values.
            SortedSet<String> composerSet =
                    new TreeSet<String>(new Comparator<String>() {
                        public int compare(String arg0, String arg1) {
                            if (arg0 == null) arg0 = "";
                            if (arg1 == null) arg1 = "";
                            return arg0.compareToIgnoreCase(arg1);
                        }
                    });
            while (tracksCursor.moveToNext() && !cancelled) {

                String composerName = tracksCursor.getString(0);
                // filter out nulls, empty strings & <unknown>
                if (composerName != null &&
                        composerName.length() != 0 &&
                        !UNKNOWN_ITEM_TEXT.equals(composerName))
                    composerSet.add(composerName);
            }

            // build the return set.

            String[] strings = new String[composerSet.size()];
            strings = composerSet.toArray(strings);
            int nRet = strings.length;
            int ncnt = nRet - startingIndex;
            if (ncnt < 0) ncnt = 0;

            if (requestedCount == -1) requestedCount = ncnt;
            if (requestedCount > ncnt) requestedCount = ncnt;

            for (int i = 0; i < requestedCount; ++i) {
                String composerName = strings[startingIndex + i];

                MediaItem composerMediaItem =
                        makeContainer(
                                LOCAL_DEVICE_ID,
                                composerName,
                                FOLDER_ICON_URL,
                                TracksByComposerPrefix + composerName,
                                "object.container.person",
                                1);
                composerMediaItem.setSearchable(false);
                mediaItemList.add(composerMediaItem);
            }
            return nRet;

        } finally {
            tracksCursor.close();
        }
    }


    /**
     * The error item's title is the exception's message as extracted by Utility. Its fixed node ID
     * "$error$" and type ".message.error" set it apart from real containers and items.
     */
    public static MediaItem makeErrorMediaItem(Context context, Exception ex) {
        MediaItem errorMediaItem =
                new MediaItem(LOCAL_DEVICE_ID,
                        Utility.getExceptionMessage(ex),
                        "res:" + R.drawable.ic_dialog_alert_holo_light,
                        "$error$",
                        ".message.error");

        return errorMediaItem;
    }


    private int addAlbumsNodes(Context context, MediaItemList result, MediaItemSelectors fields, String sortOrder, int startingIndex, int requestedCount) {
        return addAlbumsNodes(context, result, fields, null, null, sortOrder, startingIndex, requestedCount);
    }

    /**
     * Pages album rows directly on the cursor, in album-key order unless the sort order is a valid
     * column list. Each row becomes an album container. A start past the end makes ncnt negative,
     * so nothing is added, while the full album count is still returned.
     */
    private int addAlbumsNodes(Context context, MediaItemList result, MediaItemSelectors fields, String selection, String[] selectionArgs, String sortOrder, int startingIndex, int requestedCount) {
        final String[] albumsProjection =
                new String[]{
                        MediaStore.Audio.Albums._ID, // 0
                        MediaStore.Audio.Albums.ALBUM, // 1
                        MediaStore.Audio.Albums.ARTIST, // 2
                        MediaStore.Audio.Albums.ALBUM_ART, // 3
                };

        ContentResolver cr = context.getContentResolver();
        Cursor albumsCursor;
        sortOrder = toOrderByClause(sortOrder);
        if (sortOrder == null)
            sortOrder = MediaStore.Audio.Albums.ALBUM_KEY + " ASC";
        albumsCursor = cr.query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                albumsProjection,
                selection,
                selectionArgs,
                sortOrder);

        int nRet = albumsCursor.getCount();
        int ncnt = nRet - startingIndex;
        if (requestedCount == -1) requestedCount = ncnt;
        try {
            if (requestedCount > ncnt) requestedCount = ncnt;

            albumsCursor.moveToPosition(startingIndex);
            while (requestedCount-- > 0 && !cancelled) {

                long albumID = albumsCursor.getLong(0);

                String albumName = albumsCursor.getString(1);

                String theArtistName = albumsCursor.getString(2);

                String iconURN = albumsCursor.getString(3);

                MediaItem albumMediaItem = createAlbumMediaItem(albumID, albumName, theArtistName);

                result.add(albumMediaItem);

                if (!albumsCursor.moveToNext())
                    break;
            }
        } finally {
            albumsCursor.close();
        }

        return nRet;
    }

    /**
     * Three steps: take the date-added of the 100th newest track as the cut-off, read album IDs
     * from up to 500 tracks added at or after it (newest first), keeping the first occurrence of
     * each, then look up each album, applying the caller's selection. Example: recent tracks from
     * albums 9, 9, 4, 9, 2 give the order [9, 4, 2]. Paging comes last, over the albums that were
     * found.
     */
    private int addRecentlyAddedAlbumsNodes(Context context, MediaItemList result, MediaItemSelectors fields, String selection, String[] selectionArgs, String sortOrder, int startingIndex, int requestedCount) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor;
        long oldestAddTime = Long.MAX_VALUE;

        // find the oldest date-added from most recent 100 results of tracks
        Uri queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("limit", "100").build();
        cursor = cr.query(
                queryUri,
                new String[]{MediaStore.Audio.Media.DATE_ADDED},
                null,
                null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
        try {
            // The cap of 100 also applies here, and moving count times leaves the cursor on the
            // oldest row of that set.
            int count = Math.min(cursor.getCount(), 100);
            if (count > 0) {
                for (int i = 0; i < count; ++i)
                    cursor.moveToNext();
                oldestAddTime = cursor.getLong(0);
            }
        } finally {
            Utility.safeClose(cursor);
        }
        // collect the album IDs of up to 500 tracks added after that date, most recent first
        MediaItemList newAlbumsList = new MediaItemList();
        queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("limit", "500").build();
        // ">=" as in the track list, so tracks added at the cut-off time count too. This query
        // takes no selection, so it binds no args.
        cursor = cr.query(
                queryUri,
                new String[]{MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media.DATE_ADDED + " >= " + oldestAddTime,
                null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
        LongArrayList albumIDServerFIFO = new LongArrayList();
        try {
            while (cursor.moveToNext()) {
                long albumID = cursor.getLong(0);
                if (!albumIDServerFIFO.contains(albumID))
                    albumIDServerFIFO.add(albumID);
            }
        } finally {
            Utility.safeClose(cursor);
        }


        // read the album items in order so the albums with the most recent track will appear first.
        final String[] albumsProjection =
                new String[]{
                        MediaStore.Audio.Albums._ID, // 0
                        MediaStore.Audio.Albums.ALBUM, // 1
                        MediaStore.Audio.Albums.ARTIST, // 2
                        MediaStore.Audio.Albums.ALBUM_ART, // 3
                };

        for (int i = 0; i < albumIDServerFIFO.size(); ++i) {
            long albumID = albumIDServerFIFO.get(i);
            String sel;
            // The album ID is written into the SQL as a number, so selectionArgs still bind only
            // to the placeholders in the caller's selection.
            if (selection == null) {
                sel = MediaStore.Audio.Albums._ID + " = " + albumID;
            } else {
                sel = MediaStore.Audio.Albums._ID + " = " + albumID + " AND (" + selection + ")";
            }
            cursor = cr.query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    albumsProjection,
                    sel,
                    selectionArgs,
                    null);
            try {
                while (cursor.moveToNext()) {
                    long newAlbumID = cursor.getLong(0);
                    String albumName = cursor.getString(1);
                    String theArtistName = cursor.getString(2);
                    String iconURN = cursor.getString(3);
                    MediaItem albumMediaItem = createAlbumMediaItem(newAlbumID, albumName, theArtistName);
                    newAlbumsList.add(albumMediaItem);
                }
            } finally {
                Utility.safeClose(cursor);
            }
        }

        // copy the items from startingIndex into result, at most requestedCount of them.
        return copyPartialList(newAlbumsList, result, startingIndex, requestedCount);
    }


    /**
     * Album containers use the MediaStore album-art URI as their icon and "album/" plus the ID as
     * their node, which getMediaItemList lists through addAlbumTrackNodes. They carry the album
     * artist and are marked not searchable.
     */
    private MediaItem createAlbumMediaItem(long albumID, String albumName, String theArtistName) {
        MediaItem albumMediaItem =
                makeContainer(
                        LOCAL_DEVICE_ID,
                        albumName,
                        "content://media/external/audio/albumart/" + albumID,
                        "album/" + albumID,
                        "object.container.album.musicAlbum",
                        1);
        albumMediaItem.setAlbumArtist(theArtistName);
        albumMediaItem.setSearchable(false);
        return albumMediaItem;
    }

    /**
     * The name taken from an album-artist node is matched exactly against the album's artist
     * column, and the filter is used as the sort order.
     */
    private int addAlbumsByArtistNodes(Context context, String artid, MediaItemList result, MediaItemSelectors fields, String sortOrder, int startingIndex, int requestedCount) {
        return addAlbumsNodes(context, result, fields, MediaStore.Audio.Media.ARTIST + " = ?", new String[]{artid}, sortOrder, startingIndex, requestedCount);
    }

    /**
     * artistID is the numeric ID from a track-artist node, bound as a string and compared with
     * ARTIST_ID.
     */
    private int addTracksByArtistNodes(Context context, String artistID, MediaItemList result, MediaItemSelectors fields, String sortOrder, int startingIndex, int requestedCount) {
        return addTrackNodes(context, fields, MediaStore.Audio.Media.ARTIST_ID + " = ?", new String[]{artistID}, sortOrder, result, startingIndex, requestedCount);
    }

    /**
     * The composer name taken from the node ID is matched exactly, with the music condition added
     * by addTrackNodes.
     */
    private int addTracksByComposerNodes(Context context, String composer, MediaItemList result, MediaItemSelectors fields, String sortOrder, int startingIndex, int requestedCount) {
        return addTrackNodes(context, fields, MediaStore.Audio.Media.COMPOSER + " = ?", new String[]{composer}, sortOrder, result, startingIndex, requestedCount);
    }

    /**
     * Builds the two fixed children of the recently-added menu and pages them with
     * copyPartialList.
     */
    private int addRecentlyAddedNodeID(Context context, String selection, String[] strings, MediaItemList result, MediaItemSelectors fields, int startingIndex, int requestedCount) {
        MediaItemList list = new MediaItemList();
        String iconUrl = FOLDER_ICON_URL;
        list.add(makeContainerItem(
                LOCAL_DEVICE_ID, R.string.recently_added_albums_node_name, iconUrl, RecentlyAddedAlbumsNodeID, "object.container.albums", 1));
        list.add(makeContainerItem(
                LOCAL_DEVICE_ID, R.string.recently_added_tracks_node_name, iconUrl, RecentlyAddedTracksNodeID, "object.container.albums", 1));
        return copyPartialList(list, result, startingIndex, requestedCount);
    }

    /**
     * Builds the seven fixed children of the Music menu, all flagged as music containers, and
     * pages them with copyPartialList.
     */
    private int addMusicNodes(Context context, MediaItemList result, String sortOrder, MediaItemSelectors fields, int startingIndex, int requestedCount) {
        MediaItemList list = new MediaItemList();
        String iconUrl = FOLDER_ICON_URL;
        list.add(makeContainerItem(LOCAL_DEVICE_ID, R.string.albums_node_name, iconUrl, AlbumsNodeID, "object.container.albums", 1));
        list.add(makeContainerItem(LOCAL_DEVICE_ID, R.string.songs_node_name, iconUrl, TracksNodeID, "object.container", 1));
        list.add(makeContainerItem(LOCAL_DEVICE_ID, R.string.genres_node_name, iconUrl, GenreNodeID, "object.container", 1));
        list.add(makeContainerItem(LOCAL_DEVICE_ID, R.string.artists_node_name, iconUrl, ArtistsNodeID, "object.container", 1));
        list.add(makeContainerItem(LOCAL_DEVICE_ID, R.string.composers_node_name, iconUrl, ComposersNodeID, "object.container", 1));
        list.add(makeContainerItem(LOCAL_DEVICE_ID, R.string.podcasts_node_name, iconUrl, PodcastsNodeID, "object.container", 1));
        list.add(makeContainerItem(LOCAL_DEVICE_ID, R.string.recently_added_audio_node_name, iconUrl, RecentlyAddedNodeID, "object.container", 1));
        return copyPartialList(list, result, startingIndex, requestedCount);
    }

    /**
     * Example: with 7 source items, start 5 and count 4 give ncnt 2; since 5 + 4 exceeds 7, count
     * drops to 2 and items 5 and 6 are copied, and 7 is returned. Start 9 makes count -2, which is
     * then clamped to 0, so nothing is copied.
     */
    private static int copyPartialList(MediaItemList srcList, MediaItemList destList, int startingIndex, int requestedCount) {
        // srcList = the entire list
        // destList = the list we are going to return. It gets items from startingIndex to startingIndex + requestedCount.
        // returns the size of srcList.
        int nRet = srcList.size();
        int ncnt = srcList.size() - startingIndex;

        // no requested count means everything from startingIndex on
        if (requestedCount <= 0) requestedCount = ncnt;
        if (startingIndex + requestedCount > srcList.size())
            requestedCount = srcList.size() - startingIndex;

        // ensure requested count is 0 or positive.
        if (requestedCount < 0) requestedCount = 0;

        // copy
        for (int i = 0; i < requestedCount; ++i)
            destList.add(srcList.get(startingIndex + i));

        return nRet;
    }

    /**
     * Besides the three media containers, the home root lists the audio playlist and slideshow
     * root nodes supplied by the PlaylistMediaProvider singleton for this context.
     */
    private void addRootNodes(Context context, MediaItemList list) {
        list.add(makeContainerItem(
                LOCAL_DEVICE_ID, R.string.music_node_name, FOLDER_ICON_URL, MusicNodeID, "object.container", 1));
        list.add(makeContainerItem(
                LOCAL_DEVICE_ID, R.string.videos_node_name, FOLDER_ICON_URL, VideosNodeID, "object.container", 2));
        list.add(makeContainerItem(
                LOCAL_DEVICE_ID, R.string.picture_gallery_node_name, FOLDER_ICON_URL, PicturesNodeID, "object.container", 4));

        list.add(PlaylistMediaProvider.getInstance(context).getRootPlaylistNode(PlaylistMediaProvider.AUDIO_PLAYLIST_TYPE));
        list.add(PlaylistMediaProvider.getInstance(context).getRootPlaylistNode(PlaylistMediaProvider.SLIDESHOW_TYPE));
    }

    /**
     * The three media containers only. addMenuMetadata also calls this to build its lookup table
     * of menu items.
     */
    public void addHttpRootNodes(Context context, MediaItemList list) {
        list.add(makeContainerItem(
                LOCAL_DEVICE_ID, R.string.music_node_name, FOLDER_ICON_URL, MusicNodeID, "object.container", 1));
        list.add(makeContainerItem(
                LOCAL_DEVICE_ID, R.string.videos_node_name, FOLDER_ICON_URL, VideosNodeID, "object.container", 2));
        list.add(makeContainerItem(
                LOCAL_DEVICE_ID, R.string.picture_gallery_node_name, FOLDER_ICON_URL, PicturesNodeID, "object.container", 4));
    }

    /**
     * Holds one image bucket while addPictureGalleryNodes counts its members: bucket ID, the
     * display name from its first row, and the number of images seen.
     */
    private static class GalleryNode {
        public long id;
        public String name;
        public int count;
    }

    /**
     * The bucket ID is the text after the first '/', parsed as a long, so a non-numeric ID throws.
     * The one resource is the images content URI with a bucketId query parameter, e.g.
     * "?bucketId=123", under the fixed title "Gallery".
     */
    private TrackMetadata getGalleryMetadata(Context context, String nodeID) throws Exception {
        int pos = nodeID.indexOf('/');
        long bucketID = Long.parseLong(nodeID.substring(pos + 1));
        Uri targetUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        targetUri = targetUri.buildUpon().appendQueryParameter("bucketId", Long.toString(bucketID)).build();
        TrackMetadata trackMetadata = new TrackMetadata();
        trackMetadata.setDeviceID(LOCAL_DEVICE_ID);
        trackMetadata.setTitle("Gallery");
        trackMetadata.setNodeID(nodeID);
        trackMetadata.addResource(new MediaResource(targetUri.toString(), null, 0L));
        return trackMetadata;
    }

    /**
     * Looks up one video by ID. If no row is found, only the UPnP class is set on the returned
     * metadata. Otherwise the resource is the video's own content URI with its MIME type (passed
     * through Utility's MIME helper) and duration, along with the blank video icon and a larger
     * video drawable as artwork.
     */
    private TrackMetadata getVideoMetadata(Context context, long trackID) throws Exception {
        ContentResolver cr = context.getContentResolver();
        Uri targetUri = ContentUris.withAppendedId(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, trackID);

        final String[] projection =
                new String[]{
                        MediaStore.Video.Media.TITLE, // 0
                        MediaStore.Video.Media.ARTIST, // 1
                        MediaStore.Video.Media.DURATION, // 2
                        MediaStore.Video.Media.MIME_TYPE, // 3
                };

        TrackMetadata metadata = new TrackMetadata();
        metadata.setUpnpClass("object.item.videoItem");

        Cursor cursor = cr.query(
                targetUri,
                projection,
                null,
                null,
                null);
        try {
            if (cursor.moveToNext()) {
                metadata.setTitle(cursor.getString(0));
                long duration = cursor.getLong(2);
                String mimeType = cursor.getString(3);
                mimeType = Utility.fixMimeType(mimeType);

                String iconURL = BLANK_VIDEO_ICON_URL;
                metadata.setIconURL(iconURL);
                String pictureURL = "res:" + R.drawable.ic_video_large;
                metadata.setArtworkURL(pictureURL);
                metadata.setDeviceID(LOCAL_DEVICE_ID);
                metadata.setNodeID(VideoPrefix + trackID);
                metadata.addResource(new MediaResource(targetUri.toString(), mimeType, duration));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return metadata;
    }

    /**
     * Looks up one image by ID. The icon is the thumbnails URI for that ID, while the artwork and
     * the single resource are the image's own content URI with its MIME type and a zero duration.
     */
    private TrackMetadata getImageMetadata(Context context, long trackID) throws Exception {
        ContentResolver cr = context.getContentResolver();
        Uri targetUri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, trackID);

        final String[] projection =
                new String[]{
                        MediaStore.Images.ImageColumns.TITLE, // 0
                        MediaStore.Images.Media.MIME_TYPE, // 1
                        MediaStore.Images.Media.DATE_TAKEN, // 2
                };

        TrackMetadata metadata = new TrackMetadata();
        metadata.setUpnpClass("object.item.imageItem.photo");

        Cursor cursor = cr.query(
                targetUri,
                projection,
                null,
                null,
                null);
        try {
            if (cursor.moveToNext()) {
                String title = cursor.getString(0);
                String mimeType = cursor.getString(1);
                long date = cursor.getLong(2);

                metadata.setTitle(title);
                metadata.setDate(Utility.timeToUpnpDate(date));

                Uri iconUrl = ContentUris.withAppendedId(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, trackID);
                metadata.setIconURL(iconUrl.toString());
                Uri artworkUrl = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, trackID);
                metadata.setArtworkURL(artworkUrl.toString());
                metadata.setDeviceID(LOCAL_DEVICE_ID);
                metadata.setNodeID(PicturePrefix + trackID);
                metadata.addResource(new MediaResource(artworkUrl.toString(), mimeType, 0L));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return metadata;
    }

    /**
     * Gallery IDs are handled first, since their number is a bucket ID. Any other ID is parsed
     * from the text after its first '/', or whole when there is no slash, so "42" is read as audio
     * track 42. Video and picture prefixes branch off, and every remaining ID goes to the audio
     * lookup below.
     */
    @Override
    public TrackMetadata getTrackMetadata(Context context, ClientDeviceInfo clientSettings, String nodeID) throws Exception {

        if (nodeID.startsWith(GalleryPrefix)) {
            return getGalleryMetadata(context, nodeID);
        }

        int pos = nodeID.indexOf('/');
        long trackID = Long.parseLong(nodeID.substring(pos + 1));
        if (nodeID.startsWith(VideoPrefix)) {
            return getVideoMetadata(context, trackID);
        }

        if (nodeID.startsWith(PicturePrefix)) {
            return getImageMetadata(context, trackID);
        }

        ContentResolver cr = context.getContentResolver();
        Uri targetUri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackID);

        final String[] projection =
                new String[]{
                        MediaStore.Audio.Media.TITLE, // 0
                        MediaStore.Audio.Media.ALBUM, // 1
                        MediaStore.Audio.Media.ARTIST, // 2
                        MediaStore.Audio.Media.ALBUM_ID, // 3
                        MediaStore.Audio.Media.DURATION, // 4
                        MediaStore.Audio.Media.MIME_TYPE, // 5
                };

        TrackMetadata metadata = new TrackMetadata();
        metadata.setUpnpClass("object.item.audioItem");

        Cursor cursor = cr.query(
                targetUri,
                projection,
                null,
                null,
                null);
        try {
            if (cursor.moveToNext()) {
                metadata.setTitle(cursor.getString(0));
                String album = cursor.getString(1);
                String trackArtist = cursor.getString(2);
                long albumID = cursor.getLong(3);
                long duration = cursor.getLong(4);
                String mimeType = cursor.getString(5);
                mimeType = Utility.fixMimeType(mimeType);
                // Every metadata lookup calls getAlbumArtist, which gives "" when the album is
                // missing or the query fails.
                String albumArtist = getAlbumArtist(context, albumID);
                metadata.setAlbumArtist(albumArtist);
                metadata.setTrackArtist(trackArtist);
                String prefix = "content://media/external/audio/albumart/" + albumID;
                String iconURL = prefix;
                String pictureURL = prefix;
                metadata.setIconURL(iconURL);
                metadata.setArtworkURL(pictureURL);
                // The album-art URI is registered with "/JPEG_SM" and "/JPEG_TN" suffixes under
                // those profile names, and the small variant is added once more with no profile
                // name.
                metadata.addArtworkResource(pictureURL + "/JPEG_SM", "JPEG_SM");
                metadata.addArtworkResource(pictureURL + "/JPEG_TN", "JPEG_TN");
                metadata.addArtworkResource(pictureURL + "/JPEG_SM", null);

                metadata.setAlbum(album);
                metadata.setDeviceID(LOCAL_DEVICE_ID);
                metadata.setNodeID(nodeID);
                metadata.addResource(new MediaResource(targetUri.toString(), mimeType, duration));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return metadata;
    }

    /**
     * Runs synchronously on the caller's thread; the callback gets either the metadata with a null
     * exception, or the exception with null metadata.
     */
    @Override
    public void getTrackMetadata(Context context, ClientDeviceInfo clientSettings, String nodeID, final TrackMetadataCallback callback) {
        try {
            TrackMetadata mediaItem = getTrackMetadata(context, clientSettings, nodeID);
            callback.onGetTrackMetadata(null, mediaItem);
        } catch (Exception ex) {
            callback.onGetTrackMetadata(ex, null);
        }
    }

    public static class MediaItemSelectors {

        HashSet<String> fields;
        HashSet<String> attributes;
        boolean m_isEmpty;
        boolean includeAll;

        public MediaItemSelectors(String[] productionsStrings) {
            fields = new HashSet<String>();
            attributes = new HashSet<String>();
            m_isEmpty = productionsStrings.length == 0;

            for (String prod : productionsStrings) {
                int pos = prod.indexOf("@");
                if (pos == -1) {
                    if ("*".equals(prod)) {
                        includeAll = true;
                    } else {
                        fields.add(prod.intern());
                    }
                } else {
                    attributes.add(prod);
                    prod = prod.substring(0, pos);
                    if (prod.length() != 0) {
                        fields.add(prod.intern());
                    }
                }
            }
        }

        public boolean isEmpty() {
            return m_isEmpty;
        }

        public boolean isFieldIncluded(String field) {
            // Field names containing '@' are never stored in the field set, so such a name is
            // reported as included only when "*" was given.
            return includeAll | fields.contains(field);
        }

        public boolean isAttributeIncluded(String attribute) {
            return includeAll | attributes.contains(attribute);
        }
    }

    /**
     * Raw column names, combined with every track query in addTrackNodes; the condition matches
     * rows flagged as music or as podcasts.
     */
    public static String musicSelector = "((is_music <> 0) OR (is_podcast <>0))";

    /**
     * Accepts one or more comma-separated identifiers, each with an optional ASC or DESC in any
     * case, so "title_key ASC, _id desc" passes. Anything else, such as "title COLLATE NOCASE" or
     * text with quotes or semicolons, fails the match.
     */
    private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
            "\\s*[A-Za-z_][A-Za-z0-9_]*(\\s+(?i:ASC|DESC))?\\s*(,\\s*[A-Za-z_][A-Za-z0-9_]*(\\s+(?i:ASC|DESC))?\\s*)*");

    // returns the sort order if it is a list of column names with optional ASC/DESC, otherwise null.
    private static String toOrderByClause(String sortOrder) {
        // A null or non-matching value becomes null, which makes each caller use its own default
        // order.
        if (sortOrder == null || !ORDER_BY_PATTERN.matcher(sortOrder).matches())
            return null;
        return sortOrder;
    }

    /**
     * Computed once at class load by hashing LOCAL_DEVICE_ID with FnVoHash.
     */
    static private final long cacheIDseed = FnVoHash.hash(LOCAL_DEVICE_ID);

    /**
     * An empty selector, so isEmpty is true: track listings fetch only the fixed columns, plus the
     * track number for albums, and video and picture listings fetch none of their optional
     * columns.
     */
    static private MediaItemSelectors minimumFieldSelection = new MediaItemSelectors(new String[]{});
}
