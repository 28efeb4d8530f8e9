/*
 * Serves audio playlists and slideshows as a browsable media tree from one lazily created shared
 * instance. Each list is stored under the app's files directory as an XML file named by its
 * escaped title plus the playlist extension. Audio lists are also read from and written to the
 * platform MediaStore playlist table. Root lists are built by scanning those sources, while each
 * open list goes through a PlaylistControlRecord, which caches it weakly, marks it dirty on change
 * and queues itself on the WriterThread. The writer waits about a second to batch requests and
 * then saves every dirty record; flushWrites pushes out pending writes.
 */
package com.daltevo.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.daltevo.common.Log;
import com.daltevo.common.ManualResetEvent;
import com.daltevo.common.Utility;
import com.daltevo.twoplayer2.R;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.xml.sax.SAXException;

public class PlaylistMediaProvider implements IMediaItemProvider
{
    /**
     * Return value of getPlaylistType when an item fits neither kind; getPlaylistDirectory and
     * makeNodeID treat every value other than AUDIO_PLAYLIST_TYPE as a slideshow.
     */
    public static final int INVALID_PLAYLIST_TYPE=-1;
    public static final int AUDIO_PLAYLIST_TYPE=0;
    public static final int SLIDESHOW_TYPE=1;
    /**
     * Icon URLs are the res: scheme followed by the numeric drawable id, used for the playlist and
     * slideshow entries of the root lists.
     */
    public static String PLAYLIST_ICON_URL="res:" + R.drawable.playlist_white;
    public static String SLIDESHOW_ICON_URL="res:" + R.drawable.slideshow_white;
    /**
     * Suffix that marks a stored list in the playlist and slideshow directories;
     * createRootPlaylistNodeList ignores other files and strips this suffix to recover the escaped
     * title.
     */
    public static final String PLAYLIST_FILE_EXTENSION=".2playlist";
    /**
     * Guards the lazily built root nodes and root lists; the per-list records are guarded
     * separately by synchronizing on playlistControlRecords.
     */
    Object syncLock=new Object();

    /**
     * Starts a four-hex-digit escape in stored file names.
     */
    public static char ESCAPE_CHARACTER='-';
    /**
     * The escape character is itself reserved, so encodeFilename escapes every literal '-' in a
     * title and decodeFilename can read each '-' as the start of an escape.
     */
    public static String RESERVED_CHARACTERS=PlaylistMediaProvider.ESCAPE_CHARACTER + "`'\"\\/&:!@#.|<>=[]{}";
    /**
     * Node IDs are one of these prefixes, a slash and the unescaped title, as in
     * "slideshow/Beach"; the bare prefix is the ID of the matching root node.
     */
    public static String SLIDESHOW_PREFIX="slideshow";
    public static String AUDIO_PLAYLIST_PREFIX="playlist";
    /**
     * Device ID given to every container entry this provider creates, and part of their container
     * class strings; the track items it builds use $localDevice$ instead.
     */
    public static String PLAYLIST_PROVIDER_DEVICE_ID="$playlist$";

    Context context;
    /**
     * Created once by getRootPlaylistNode; each heads the root list of its kind.
     */
    MediaItem rootPlaylistNode;
    MediaItem rootSlideshowNode;
    /**
     * Cached root lists, built on first use and either replaced or refilled in place when storage
     * is rescanned; read and written under syncLock.
     */
    MediaItemList mRootAudioNodeList;
    MediaItemList mRootSlideshowNodeList;
    HashSet<MediaItemList>dirtyPlaylists=new HashSet<MediaItemList>();
    /**
     * One record per opened list, found by node ID; every lookup, insertion and removal is done
     * while synchronized on this list.
     */
    ArrayList<PlaylistControlRecord> playlistControlRecords=new ArrayList<PlaylistMediaProvider.PlaylistControlRecord>();
    /**
     * Constructing the writer starts its background thread, so the thread exists from the moment
     * the shared instance is created.
     */
    WriterThread writerThread=new WriterThread();
    /**
     * Name most recently used to edit or rename a list of each kind; kept only in memory and
     * cleared when that list is deleted.
     */
    String lastAudioPlaylistName;
    String lastImagePlaylistName;
    //======================================================================
    public static PlaylistMediaProvider getInstance(Context context)
    {
        // Lazily creates the single instance on the first call; later calls ignore their context
        // argument.
        if(instance==null)
            instance=new PlaylistMediaProvider(context.getApplicationContext());
        return instance;
    }
    //======================================================================
    private PlaylistMediaProvider(Context context)
    {
        this.context=context;
    }
    //======================================================================
    public Context getContext()
    {
        return context;
    }
    //======================================================================
    public static File getOldExternalDataDirectory() throws IOException
    {
        File f=null;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // Returns null while external storage is not mounted; otherwise the 2Player folder at
            // the storage root, created if missing.
            f=new File(Environment.getExternalStorageDirectory(),"2Player");
            f.mkdirs();
        }
        return f;
    }
    //======================================================================
    private File getOldPlaylistDirectory() throws IOException
    {
        File f=getOldExternalDataDirectory();
        // Stays null when external storage is unavailable, so any caller has to check before use.
        f=f==null?null:new File(f, "playlists");
        if(f != null)
            f.mkdirs();
        return f;
    }
    //======================================================================
    public File getAudioPlaylistDirectory()
    {
        // Audio lists live in a playlists folder inside the app's private files directory, created
        // on demand; the result is null only when the files directory is.
        File f=getContext().getFilesDir();
        f=f==null?null:new File(f,"playlists");
        if(f != null)
            f.mkdirs();
        return f;
    }
    //======================================================================
    public File getSlideshowDirectory()
    {
        // Slideshows use their own slideshows folder, so an audio playlist and a slideshow can
        // share a title without sharing a file.
        File f=getContext().getFilesDir();
        f=f==null?null:new File(f,"slideshows");
        if(f != null)
            f.mkdirs();
        return f;
    }
    //======================================================================
    public File getPlaylistDirectory(int itemType)
    {
        // Any type other than audio, including INVALID_PLAYLIST_TYPE, resolves to the slideshow
        // directory.
        return (itemType==AUDIO_PLAYLIST_TYPE)?getAudioPlaylistDirectory():getSlideshowDirectory();
    }
    //======================================================================
    public static String decodeFilename(String fileName)
    {
        // Reverses encodeFilename: each escape character followed by at least four characters is
        // read as a four-digit uppercase hex code, so "a-002Fb" decodes to "a/b".
        int ix,ix1;
        StringBuilder sb=new StringBuilder();
        ix=0;
        while(ix < fileName.length())
        {
            ix1=ix+1;
            char c=fileName.charAt(ix);
            if(c==ESCAPE_CHARACTER)
            {
                if(ix1<=fileName.length()-4)
                {
                    int result=0,n;
                    for(int i=0;i<4;i++)
                    {
                        char t=fileName.charAt(ix1++);
                        // Characters outside uppercase hex count as zero, so lowercase digits give
                        // a different character instead of failing.
                        n="0123456789ABCDEF".indexOf(t);
                        if(n==-1)
                            n=0;
                        result=result*16+n;
                    }
                    // A zero code emits nothing, and because ix1 has already moved past the
                    // digits, "-0000" disappears entirely.
                    if(result != 0)
                    {
                        sb.append((char)result);
                        ix=ix1;
                        continue;
                    }
                }
            }
            else
                sb.append(c);
            // Reached for a plain character and for an escape with fewer than four characters
            // after it; in that case only the escape is dropped and the rest is decoded normally.
            ix=ix1;
        }
        return sb.toString();
    }
    //======================================================================
    public static String encodeFilename(String fileName)
    {
        // Escapes control characters and every reserved character as the escape plus four
        // uppercase hex digits; other characters pass through unchanged, so "Rock/Pop" becomes
        // "Rock-002FPop".
        StringBuilder sb=new StringBuilder();
        for(int i = 0 ; i < fileName.length() ; i++)
        {
            int c = (int) fileName.charAt(i);
            if(c < 32 || RESERVED_CHARACTERS.indexOf(c) != -1) // control and reserved characters become an escape plus four hex digits
            {
               sb.append(ESCAPE_CHARACTER);
               for(int j = 0 ; j < 4 ; j++)
               {
                   // Shifts by 12, 8, 4 and 0 bits in turn, high nibble first: '/' is 47, which
                   // gives the digits 0, 0, 2 and F.
                   int r = ((c >> (4 * (3 - j))) & 0xf);
                   sb.append("0123456789ABCDEF".charAt(r));
               }
           }
            else
                sb.append((char)c);
        }
        return sb.toString();
    }
    //======================================================================
    //======================================================================
    private MediaItemList getRootPlaylistNodeList(int itemType)
    {
        // Builds each root list once and then returns the same object, so later additions by
        // onPlaylistAdded and removals by onPlaylistRemoved show up in it.
        synchronized(syncLock)
        {
            if(itemType==AUDIO_PLAYLIST_TYPE)
            {
                if(mRootAudioNodeList==null)
                    mRootAudioNodeList=createRootPlaylistNodeList(itemType);
                return mRootAudioNodeList;
            }
            else
            {
                if(mRootSlideshowNodeList==null)
                    mRootSlideshowNodeList=createRootPlaylistNodeList(itemType);
                return mRootSlideshowNodeList;
            }
        }
    }
    //======================================================================
    private MediaItemList getUpdatedRootPlaylistNodeList(int itemType)
    {
        // Always rescans storage and replaces the cached list; a list object obtained earlier and
        // held elsewhere keeps its old contents.
        synchronized(syncLock)
        {
            if(itemType==AUDIO_PLAYLIST_TYPE)
            {
                mRootAudioNodeList=createRootPlaylistNodeList(itemType);
                return mRootAudioNodeList;
            }
            else
            {
                mRootSlideshowNodeList=createRootPlaylistNodeList(itemType);
                return mRootSlideshowNodeList;
            }
        }
    }
    //======================================================================
    public void updateRootPlaylistNodeList(MediaItemList list)
    {
        // Refreshes only when the given list is one of the two cached root lists, compared by
        // identity; any other list is left as it is.
        synchronized(syncLock)
        {
            if ( list == mRootAudioNodeList )
                updateRootPlaylistNodeList( AUDIO_PLAYLIST_TYPE,list);//AUDIO_PLAYLIST_TYPE
            else if ( list == mRootSlideshowNodeList )
                updateRootPlaylistNodeList( SLIDESHOW_TYPE,list);//SLIDESHOW_TYPE
        }
   }
    
    private void updateRootPlaylistNodeList(int type, MediaItemList list)
    {
        {
            // Refills the caller's list in place rather than replacing the cached field, so every
            // holder of that object sees the rescanned entries.
            MediaItemList rootPlaylistNodeList = createRootPlaylistNodeList(type);
               list.clear();
            list.addAll(rootPlaylistNodeList);
        }
    }
    //======================================================================
    private MediaItem createPlaylistMediaItem(int itemType,String listTitle)
    {
        // Entry for one stored list, carrying the node ID from makeNodeID and a container class
        // that ends in .audio or .image by type.
        return itemType==AUDIO_PLAYLIST_TYPE?new MediaItem(PLAYLIST_PROVIDER_DEVICE_ID,listTitle,PLAYLIST_ICON_URL,makeNodeID(itemType,listTitle),"object.container." + PLAYLIST_PROVIDER_DEVICE_ID+".audio"):new MediaItem(PLAYLIST_PROVIDER_DEVICE_ID,listTitle,SLIDESHOW_ICON_URL,makeNodeID(itemType,listTitle),"object.container." + PLAYLIST_PROVIDER_DEVICE_ID+".image");
    }
    //======================================================================
    public MediaItemList createRootPlaylistNodeList(int itemType)
    {
        File f=getPlaylistDirectory(itemType);
        // The result is headed by the root node; entries are gathered in a separate list so they
        // can be sorted before being appended.
        MediaItemList result = new MediaItemList(getRootPlaylistNode(itemType));
        MediaItemList items=new MediaItemList();
        try
        {
            if(f != null)
            {
                String files[] = f.list();
                if(files != null)
                {
                    for(String file : files)
                    {
                        // Only names with the playlist extension count; the extension is cut off
                        // and the remainder unescaped to give the title.
                        if(file.endsWith(PlaylistMediaProvider.PLAYLIST_FILE_EXTENSION))
                        {
                            String listTitle=file.substring(0,file.length() - PlaylistMediaProvider.PLAYLIST_FILE_EXTENSION.length());
                            listTitle=PlaylistMediaProvider.decodeFilename(listTitle);
                            MediaItem item=createPlaylistMediaItem(itemType, listTitle);
                            items.add(item);
                        }
                    }
                }
            }
            // Audio roots also show MediaStore playlists; a name already found as a file is not
            // added again, so a list stored both ways appears once.
            if(itemType==AUDIO_PLAYLIST_TYPE)
            {   
                HashSet<String> existingPlaylists = new HashSet<String>();
                for(int i = 0 ; i < items.size() ; i++)
                    existingPlaylists.add(items.get(i).getTitle());
                
                ContentResolver cr=getContext().getContentResolver();
                Cursor c = null;
                try
                {
                    c=cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Playlists._ID,MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.DATA }, null, null, null);
                    // A null cursor or a failed query ends up in the catch below, which logs it
                    // and keeps the entries already found on disk.
                    while(c.moveToNext())
                    {
                        String val=c.getString(1);
                        if(!existingPlaylists.contains(val))
                        {
                            MediaItem item=createPlaylistMediaItem(AUDIO_PLAYLIST_TYPE, val);
                            items.add(item);
                        }
                    }
                }
                catch(Exception x)
                {
                    Log.error("Failed to enumerate playlists.",x);
                }
                finally
                {
                    Utility.safeClose(c);
                }
            }
        }
        catch(Exception e)
        {
            // Directory errors are logged as well, and whatever entries were gathered before the
            // failure are still sorted and returned.
            Log.error("Failed to load playlists.",e);
        }
        items.sortByTitle(getContext());
        result.addAll(items);
        return result;
    }
    //======================================================================
    public static int getPlaylistType(MediaItem item)
    {
        // Checks kinds in a fixed order: tracks and albums map to audio, images to slideshows,
        // then existing playlists and slideshows by kind, then containers by their content flags;
        // anything else stays invalid.
        int result=INVALID_PLAYLIST_TYPE;
        if(item.isAudioTrack() || item.isAudioAlbum())
            result=AUDIO_PLAYLIST_TYPE;
        else
            if(item.isImage())
                result=SLIDESHOW_TYPE;
            else
                if(item.isAudioPlaylist())
                    result=AUDIO_PLAYLIST_TYPE;
                else if(item.isSlideshow())
                    result=SLIDESHOW_TYPE;
                else
                    if(item.isContainer())
                    {
                        // A flag value of -1 has every bit set, so it is tested first; otherwise
                        // bit 1 picks audio before bit 4 picks slideshow, so flags of 5 give
                        // audio.
                        if(item.getContentTypeFlags()==-1)
                            result=INVALID_PLAYLIST_TYPE;
                        else if((item.getContentTypeFlags() & 1) != 0)
                            result=AUDIO_PLAYLIST_TYPE;
                        else if((item.getContentTypeFlags() & 4) != 0)
                            result=SLIDESHOW_TYPE;
                    }
        return result;
    }
    //======================================================================
    private File getPlaylistFile(int itemType,String listTitle)
    {
        // Builds directory plus escaped title plus extension, so the audio list "Rock/Pop" maps to
        // playlists/Rock-002FPop.2playlist; null when the directory is unavailable.
        File f=getPlaylistDirectory(itemType);
        if(f==null)
            return null;
        String name=new StringBuilder(encodeFilename(listTitle)).append(PLAYLIST_FILE_EXTENSION).toString();
        f=new File(f, name);
        return f;
    }
    //======================================================================
    private File getPlaylistOrSlideshowFile(String nodeID)
    {
        int itemType;
        // Splits at the first slash only, so everything after it, further slashes included, is the
        // title; an unrecognised prefix is read as audio.
        int pos=nodeID.indexOf('/');
        if(pos==-1)
            return null;//invalid name
        String prefix=nodeID.substring(0,pos);
        String rest=nodeID.substring(pos + 1);
        if(prefix.equals(AUDIO_PLAYLIST_PREFIX))
            itemType=AUDIO_PLAYLIST_TYPE;
        else if(prefix.equals(SLIDESHOW_PREFIX))
            itemType=SLIDESHOW_TYPE;
        else
            itemType=AUDIO_PLAYLIST_TYPE;
        return getPlaylistFile(itemType,rest);
    }
    //======================================================================
    private static String getPlaylistNameFromNodeID(String nodeID)
    {
        // Returns null for an ID without a slash, where getNameFromNodeID throws instead.
        int pos=nodeID.indexOf('/');
        if(pos==-1)
            return null;//invalid name
        return nodeID.substring(pos+1);
    }
    //======================================================================
    public static int getNodeType(String nodeID) throws PlaylistException
    {
        // Uses a prefix test, so both the bare root IDs and full list IDs match; a null or
        // unrecognised ID throws PlaylistException.
        if ( nodeID == null )
            throw makeInvalidPlaylistException();
        if ( nodeID.startsWith(AUDIO_PLAYLIST_PREFIX) )
            return AUDIO_PLAYLIST_TYPE;
        else if ( nodeID.startsWith(SLIDESHOW_PREFIX) )
            return SLIDESHOW_TYPE;
        else
            throw makeInvalidPlaylistException();
    }
    //======================================================================
    public static String getNameFromNodeID(String nodeID) throws PlaylistException
    {
        int pos=nodeID.indexOf('/');
        if(pos==-1)
            throw makeInvalidPlaylistException();
        return nodeID.substring(pos+1);
    }
    //======================================================================
    private static PlaylistException makeInvalidPlaylistException()
    {
        return new PlaylistException("Invalid node id.");
    }
    //======================================================================
    public void flushWrites()
    {
        // Blocks until the writer has drained its queue or five seconds pass; the next queued
        // write then starts a new writer thread.
        writerThread.flush();
    }
    //======================================================================
    private static String makeNodeID(int itemType,String listTitle)
    {
    // The title goes into the ID unescaped; escaping happens only when getPlaylistFile turns the
    // title into a file name.
    return new StringBuilder(itemType==AUDIO_PLAYLIST_TYPE?AUDIO_PLAYLIST_PREFIX:SLIDESHOW_PREFIX).append("/").append(listTitle).toString();
    }
    //======================================================================
    private String getPlaylistName(ContentResolver cr,long playlistID)
    {
        // Returns the name of the MediaStore playlist with this ID, or the literal "#invalid" when
        // no row matches.
        Cursor c = cr.query(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistID), new String[]
        {
            MediaStore.Audio.Playlists.NAME
        } , null , null , null);
        try
        {
            if ( c.moveToNext() )
                return c.getString(0);
            else
                return "#invalid";
         }
        finally
        {
            Utility.safeClose(c);
        }
    }
    //======================================================================
    private static boolean deleteNativePlaylist(Context context,String listName)
    {
        ContentResolver cr = context.getContentResolver();
        // Looks the playlist up by name and deletes only the first row found; returns false when
        // no playlist has that name.
        long mediaID=getNativePlaylistID(context,listName);
        boolean result;
        if ( mediaID == -1 )
            result = false;
        else
        {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mediaID);
            cr.delete(uri, null, null);
            result = true;
        }
        return result;
    }
    //======================================================================
    private static long getNativePlaylistID(Context context,String listName)
    {
        ContentResolver cr = context.getContentResolver();
        // Matches the name exactly and returns the first row's ID, or -1 when nothing matches.
        Cursor c = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]
        {
            MediaStore.Audio.Playlists._ID
        } , "name = ?", new String[]
                                   {
            listName
                                   } , null);
        try
        {
            if ( c.moveToNext() )
                return c.getLong(0);
            else
                return -1;
         }
        finally
        {
            Utility.safeClose(c);
        }
    }
    //======================================================================
    private static MediaItemList getNativePlaylist(Context context, String listName)
    {
        // Null when MediaStore has no playlist of that name, which load reports as a not-found
        // error.
        long mediaID = getNativePlaylistID(context, listName);
        if ( mediaID == -1 )
            return null;
        else
            return getNativePlaylist(context, mediaID, listName);
    }
    //======================================================================
    private static MediaItemList getNativePlaylist(Context context,long playlistID,String listName)
    {
        ContentResolver cr=context.getContentResolver();
        // The header's node ID carries the numeric MediaStore ID after the audio prefix rather
        // than the name, unlike the IDs built by makeNodeID.
        MediaItem item = new MediaItem(PLAYLIST_PROVIDER_DEVICE_ID,listName,null,new StringBuilder(AUDIO_PLAYLIST_PREFIX).append("/").append(playlistID).toString(), "object.container." + PLAYLIST_PROVIDER_DEVICE_ID);
        MediaItemList result=new MediaItemList(item);
        Uri queryUri=MediaStore.Audio.Playlists.Members.getContentUri("external",playlistID);
        String queryColumns[] =
        {   
            MediaStore.Audio.Playlists.Members.AUDIO_ID,
            MediaStore.Audio.Playlists.Members.TITLE,
            MediaStore.Audio.Playlists.Members.ARTIST,
            MediaStore.Audio.Playlists.Members.ALBUM,
            MediaStore.Audio.Playlists.Members.ALBUM_ID
        };
        // Members are read in stored play order, so the result keeps the playlist's sequence.
        Cursor c=cr.query(queryUri,queryColumns,null,null,MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
        try
        {
            // Caches album artists by album ID so each album is queried once; an empty string from
            // a failed lookup is cached too, because only a missing entry triggers a query.
            HashMap<Long, String> map=new HashMap<Long, String>();
            while(c.moveToNext())
            {
                long trackID=c.getLong(0);
                String trackTitle=c.getString(1);
                String trackArtist=c.getString(2);
                String album=c.getString(3);
                long albumID=c.getLong(4);
                String albumArtist=map.get(albumID);
                if(albumArtist==null)
                {
                   albumArtist=getAlbumArtist(context,albumID);
                   map.put(albumID, albumArtist);
                }
               MediaItem mi=createTrackMediaItem(context,trackID,trackTitle,albumArtist,trackArtist,album,albumID);
               result.add(mi);
            }
        }
        finally
        {
            Utility.safeClose(c);
        }
        return result;
    }
    //======================================================================
    private static MediaItem createTrackMediaItem(Context context,long trackID,String trackTitle,String albumArtist,String trackArtist,String album,long albumID)
    {
        String iconUrl;
        // Uses the blank album icon when the album ID is -1 or the album is unknown; otherwise
        // points at the MediaStore album art for that album.
        if(albumID==-1 || LocalMediaItemProvider.isUnknown(album))
            iconUrl=LocalMediaItemProvider.BLANK_ALBUM_ICON_URL;
        else
        {
            iconUrl="content://media/external/audio/albumart/" + albumID;
        }
        // Tracks get the $localDevice$ device ID, node ID audio/ plus the track ID and album node
        // ID album/ plus the album ID; writeNativePlaylist later parses the number back out of the
        // node ID.
        MediaItem mi = new MediaItem("$localDevice$", trackTitle, iconUrl,"audio/" + trackID, "object.item.audioItem");
        mi.setAlbumArtist(albumArtist);
        mi.setTrackArtist(trackArtist);
        mi.setAlbum(album);
        mi.setAlbumNodeID("album/" + albumID);
        return mi;
    }
    //======================================================================
    private static String getAlbumArtist(Context context,long albumID)
    {
        // Returns an empty string when the album has no row or when any step throws, so callers
        // get no exception from it.
        try
        {
            ContentResolver cr=context.getContentResolver();
            Uri uri=ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumID);
            String columns[] ={ MediaStore.Audio.Albums.ARTIST };
            Cursor c=cr.query(uri, columns, null, null, null);
            try
            {
                if(c.moveToNext())
                    return c.getString(0);
            }
            finally
            {
                c.close();
            }
        }
        catch(Exception x)
        {
        }
        return "";
    }
    //======================================================================
    private static PlaylistMediaProvider instance;

    //======================================================================
    //======================================================================
    //======================================================================
    private  PlaylistControlRecord getPlaylistRecord(int itemType,String name,boolean createIfNotExists) throws Exception
    {
        // Looks for an open record by node ID first; otherwise a record is made only when the list
        // exists as a file or, for audio, as a MediaStore playlist, or when createIfNotExists is
        // set.
        String nodeID=makeNodeID(itemType,name);
        PlaylistControlRecord result;
        synchronized(playlistControlRecords)
        {
            for(PlaylistControlRecord item:playlistControlRecords)
                if(item.nodeID.equals(nodeID))
                    return item;
            File f=getPlaylistFile(itemType, name);
            // A missing file alone does not mean the list is absent: audio lists also count as
            // existing when MediaStore has one of that name.
            boolean fExists=f.exists();
            if(!fExists)
                if ( itemType == AUDIO_PLAYLIST_TYPE )
                {
                    if ( getNativePlaylistID(getContext(), name) == -1 )
                    {
                        if ( !createIfNotExists )
                            return null;
                    }
                }
                else
                {
                    if ( !createIfNotExists )
                        return null;
                }
             // The constructor either loads the stored content or starts an empty dirty list; if
             // it throws, nothing is added to the records.
             result=new PlaylistControlRecord(getContext(),itemType,name);
            playlistControlRecords.add(result);
        }
        // Runs after the lock is released and adds the title to the cached root list unless it is
        // already present.
        onPlaylistAdded(itemType,name);
        return result;
    }
    //======================================================================
    //======================================================================
    //======================================================================
    private void onPlaylistAdded(int itemType,String listName)
    {
        // Skips titles already present, so reopening an existing list does not duplicate its root
        // entry.
        MediaItemList list=getRootPlaylistNodeList(itemType);
        for(int i=0;i<list.size();i++)
        {
            MediaItem item=list.get(i);
            if(item.getTitle().equals(listName))
                return;
        }
        list.add(createPlaylistMediaItem(itemType,listName));
    }
    //======================================================================
    public String[] getCurrentPlaylistNames(int ItemType)
    {
        // Reads the cached root list, building it on first use, so names added or removed through
        // this provider appear without a rescan.
        MediaItemList list=getRootPlaylistNodeList(ItemType);
        String result[]=new String[list.size()];
        for(int i=0;i<result.length;i++)
            result[i]=list.get(i).getTitle();
        return result;
    }
    //======================================================================
    private void onPlaylistRemoved(int itemType,String listName)
    {
        // Removes only the first entry whose title matches.
        MediaItemList list=getRootPlaylistNodeList(itemType);
        for(int i=0;i<list.size();i++)
        {
            MediaItem item=list.get(i);
            if(item.getTitle().equals(listName))
            {
                list.remove(i);
                break;
            }
        }
    }
    //======================================================================
    //======================================================================
    //======================================================================
    public void removeFromPlaylist(int itemType,String listName,MediaItem item)throws Exception
    {
        // The record is created when none exists, so removing from an unknown name yields a new
        // empty list that gets written out.
        setLastPlaylistName(itemType,listName);
         PlaylistControlRecord pcr=null;
            pcr=getPlaylistRecord(itemType,listName,true);

        pcr.remove(item);
    }
    //======================================================================
    //======================================================================
    //======================================================================
    public void addToPlaylist(int itemType,String listName,MediaItemList mediaList)throws Exception
    {
        // Records the name as most recent, then opens or creates the list and appends copies of
        // the given items.
        setLastPlaylistName(itemType,listName);
         PlaylistControlRecord pcr=null;
            pcr=getPlaylistRecord(itemType,listName,true);
        pcr.add(mediaList);
    }
    //======================================================================
    //======================================================================
    //======================================================================
    public void setPlaylist(int itemType,String listName,MediaItemList mediaList)throws Exception
    {
        // Replaces the contents with copies of the given items; unlike the other edits, this
        // leaves the most recent name unchanged.
        PlaylistControlRecord pcr=null;
            pcr=getPlaylistRecord(itemType,listName,true);
        pcr.set(mediaList);
    }
  //======================================================================
    //======================================================================
  //======================================================================
    public void addToPlaylist(int itemType,String listName,int position,MediaItem item)throws Exception
  {
      // A position of -1 appends; any other position goes straight to the list's insert.
      setLastPlaylistName(itemType,listName);
      PlaylistControlRecord pcr=null;
          pcr=getPlaylistRecord(itemType,listName,true);
      pcr.add(position,item);
  }
    //======================================================================
    //======================================================================
    //======================================================================
    public void addToPlaylist(int itemType,String listName,MediaItem item)throws Exception
    {
        // Passes -1, which appends at the end.
        addToPlaylist(itemType, listName, -1, item);
    }
    //======================================================================
    //======================================================================
    //======================================================================
    public MediaItemList getPlaylist(int itemType,String title)throws Exception
    {
        // Opens without creating, so a name with no file and no MediaStore playlist throws
        // not-found.
        PlaylistControlRecord pcr=getPlaylistRecord(itemType,title,false);
        if ( pcr == null )
            throw new PlaylistException(getContext(),R.string.error_playlist_not_found);
        return pcr.getPlaylist();
    }
    //======================================================================
    //======================================================================
    //======================================================================
    public void deletePlaylist(int itemType,String listName)
    {
        // Clears the most recent name when it is the list being deleted.
        String lastPL = getLastPlaylistName( itemType );
        if ( Utility.compareStrings(lastPL, listName) )
            setLastPlaylistName( itemType, null );
        PlaylistControlRecord pcr=null;
        String nodeID=makeNodeID(itemType,listName);
        synchronized(playlistControlRecords)
        {
            File f=getPlaylistFile(itemType,listName);
            for(PlaylistControlRecord item:playlistControlRecords)
                if(item.nodeID.equals(nodeID))
                { 
                    // Scans every record without stopping, so the last one with this node ID is
                    // the one removed.
                    pcr=item;
                }
            if(pcr!=null)
            {
                playlistControlRecords.remove(pcr);
                // Marking the record clean drops its strong reference, so a write still queued for
                // it finds it clean and skips it rather than recreating the file.
                pcr.setIsDirty(false);
            }
            // The file and, for audio, the MediaStore playlist are removed while the records lock
            // is held, so a concurrent getPlaylistRecord waits instead of seeing the record gone
            // but the storage still present.
            if(f.exists())
                f.delete();
            if ( itemType == AUDIO_PLAYLIST_TYPE )
                deleteNativePlaylist(getContext(),listName);
        }
        // The root list entry is removed last, outside the lock.
        onPlaylistRemoved(itemType,listName);
    }
    //======================================================================
    //======================================================================
    //======================================================================
    public void renamePlayList(int itemType,String oldname, String newname) throws PlaylistException 
    {
        // Renaming to the same name does nothing; otherwise the new name must not already be a
        // title in the root list.
        if ( oldname.equals(newname) )
            return;
        PlaylistControlRecord pcr=null;
        MediaItemList list;
        // Duplicates are checked against the cached root list, which is built on first use.
        list=getRootPlaylistNodeList(itemType);
        for ( int i = 0; i < list.size();i++)
        {
               MediaItem item=list.get(i);
               if(item.getTitle().equals(newname))
                throw new PlaylistException(getContext(), itemType == AUDIO_PLAYLIST_TYPE ? R.string.error_playlist_already_exists : R.string.error_slideshow_already_exists);
        }
        String nodeID=makeNodeID(itemType,oldname);
        synchronized(playlistControlRecords)
        {
            for(PlaylistControlRecord item:playlistControlRecords)
                if(item.nodeID.equals(nodeID))
                {
                    pcr=item;
                    break;
                }
             File f=getPlaylistFile(itemType,oldname);
            // An unopened list that exists on disk or in MediaStore is opened now, so its content
            // is loaded under the old name before that storage is deleted below.
            if(pcr==null && (f.exists() || (itemType==AUDIO_PLAYLIST_TYPE && getNativePlaylistID(getContext(),oldname)!=-1)))
            {
                pcr=new PlaylistControlRecord(getContext(),itemType,oldname);
                playlistControlRecords.add(pcr);
            }
            if(pcr!=null)
            {
                // Afterwards the record holds the list strongly and is dirty, so the writer saves
                // it under the new name.
                pcr.rename(itemType,newname);
            }

            // Old storage is removed at once; for a list that was neither open nor stored, no
            // record is made and only the root entries change.
            if(f.exists())//delete the old file
                f.delete();
            if ( itemType == AUDIO_PLAYLIST_TYPE )
                deleteNativePlaylist(getContext(),oldname);
            
            onPlaylistRemoved(itemType,oldname);
            onPlaylistAdded(itemType,newname);
            // The renamed list becomes the most recent of its kind.
            setLastPlaylistName(itemType,newname);
        }
    }
    //======================================================================
    //======================================================================
    //======================================================================
    public String getLastPlaylistName(int listType)
    {
        // Any type other than audio reads the slideshow name.
        return listType==AUDIO_PLAYLIST_TYPE?lastAudioPlaylistName:lastImagePlaylistName;
    }
    //======================================================================
    //======================================================================
    //======================================================================
    public void setLastPlaylistName(int listType,String nm)
    {
        if(listType==AUDIO_PLAYLIST_TYPE)
            lastAudioPlaylistName=nm;
        else
          lastImagePlaylistName=nm;
    }
    //======================================================================
    //======================================================================
    //======================================================================
    @Override
    public void setInterimResultsListener(InterimResultsListener listener)
    {
    }
    //======================================================================
    //======================================================================
    //======================================================================
    @Override
    public MediaItemList getMediaItemList(Context context,String deviceID,String nodeID)throws Exception
    {
        // Wraps the node ID in a placeholder container so the lookup below decides by the ID
        // alone.
        MediaItem item=new MediaItem(deviceID,"","",nodeID,"object.container");
        return getMediaItemList(context,item);
    }
    //======================================================================
    //======================================================================
    //======================================================================
    @Override
    public MediaItemList getMediaItemList(Context context,MediaItem parentNode)throws Exception
    {
        String nodeID=parentNode.getNodeID();
        // An ID without a slash is a root; anything after the first slash is the list name, so
        // "playlist/" asks for a list with an empty name rather than the root.
        int pos=nodeID.indexOf('/');
        String listName;
        MediaItemList result;
        if(pos==-1)
            listName=null;
        else
            listName=nodeID.substring(pos+1);
        // Throws for IDs that start with neither prefix, before any lookup.
        int itemType=getNodeType(nodeID);
        // Roots are rescanned on every request, picking up files and MediaStore playlists changed
        // elsewhere.
        if(listName==null)
            result=getUpdatedRootPlaylistNodeList(itemType);//root list
        else
        {
            // Opens without creating, so browsing never makes a new list.
            PlaylistControlRecord pcr=getPlaylistRecord(itemType, listName, false);
            if ( pcr == null )
                throw new PlaylistException(getContext(),R.string.error_playlist_not_found);
            result=pcr.getPlaylist();
        }
        return result;
    }
    //======================================================================
    //======================================================================
    //======================================================================
    @Override
    public TrackMetadata getTrackMetadata(Context context, ClientDeviceInfo device, String nodeID) throws Exception
    {
        // No track metadata is provided here; the callback variant below returns without calling
        // its callback.
        return null;
    }
    //======================================================================
    //======================================================================
    //======================================================================
    @Override
    public void getTrackMetadata(Context context, ClientDeviceInfo device, String nodeID, TrackMetadataCallback callback)
    {
    }
    //======================================================================
    //======================================================================
    //======================================================================
    @Override
    public MediaItemList search(Context context, MediaItem top, String query) throws Exception
    {
        // Search finds nothing: the result holds only the top item.
        return new MediaItemList(top);
    }
    //======================================================================
    //======================================================================
    //======================================================================
    @Override
    public void cancel()
    {
    }
    //======================================================================
    //======================================================================
    //======================================================================
    MediaItem getRootPlaylistNode(int itemType)
    {
        // Root nodes are made once; their node IDs are the bare prefixes, which getMediaItemList
        // treats as roots because they contain no slash, and their content flags start at zero.
        synchronized (syncLock)
        {
            if ( itemType == AUDIO_PLAYLIST_TYPE )
            {
                if ( rootPlaylistNode == null )
                {
                    rootPlaylistNode = new MediaItem(PLAYLIST_PROVIDER_DEVICE_ID, R.string.playlists_node_name, "res:" + R.drawable.playlists_icon, AUDIO_PLAYLIST_PREFIX, "object.container.$playlists$.audio");
                    rootPlaylistNode.setContentTypeFlags(0);
                }
                return rootPlaylistNode;
            }
            else
            {
                if ( rootSlideshowNode == null )
                {
                    rootSlideshowNode = new MediaItem(PLAYLIST_PROVIDER_DEVICE_ID, R.string.slideshows_node_name, "res:" + R.drawable.playlists_icon, SLIDESHOW_PREFIX, "object.container.$playlists$.image");
                    rootSlideshowNode.setContentTypeFlags(0);
                }
                return rootSlideshowNode;
            }
        }
    }
  
    //======================================================================
    //======================================================================
    //======================================================================
    public class PlaylistControlRecord
    {
        private int nodeType;
        /**
         * Full node ID such as "playlist/Mix"; load and writeFile derive the file and the
         * MediaStore name from it, so changing it redirects later reads and writes.
         */
        private String nodeID;
        /**
         * Set while the list has unsaved changes; the writer saves only records that are still
         * dirty when it reaches them.
         */
        boolean isDirty;
        long flushTime;
        /**
         * The loaded list is held weakly so it can be collected while clean and reloaded on
         * demand; strongRefPlaylist pins it while dirty so pending changes survive until written.
         */
        WeakReference<MediaItemList> refPlaylist;
        MediaItemList strongRefPlaylist;
        //======================================================================
        //======================================================================
        //======================================================================
        public PlaylistControlRecord(Context context, int processingType,String name) throws PlaylistException
        {
            // Checks storage the same way as getPlaylistRecord: a file, or for audio a MediaStore
            // playlist of that name.
            this.nodeID=PlaylistMediaProvider.makeNodeID(processingType,name);
            this.nodeType = processingType;
            boolean fExists = false;
            File filename = getPlaylistFile(processingType, name);
            if (filename != null && filename.exists())
                fExists = true;
            else if (processingType == AUDIO_PLAYLIST_TYPE)
            {
                if (getNativePlaylistID(getContext(), name) != -1)
                    fExists = true;
            }
            if(fExists)
            {
                // Loads and observes the stored list, then marks it clean, which drops the strong
                // reference and queues nothing.
                getPlaylist(); // load the playlist.
                setIsDirty(false);
            }
            else
            {
                synchronized(this)
                {
                    // A new list is an empty container headed by an item carrying the name and
                    // node ID.
                    MediaItemList list = new MediaItemList(
                    new MediaItem(PlaylistMediaProvider.PLAYLIST_PROVIDER_DEVICE_ID,name,null,nodeID, "object.container." + PLAYLIST_PROVIDER_DEVICE_ID));
                    // setPlaylist has to run before marking dirty, because marking dirty reads the
                    // weak reference to pin the list; while the local variable is in scope that
                    // reference cannot be cleared.
                    setPlaylist(list);
                    // Queues a write so the new, empty list is created in storage.
                    setIsDirty(true);
               }
            }
        }
        //======================================================================
        //======================================================================
        //======================================================================
        private void flush() throws Exception
        {
            // Writes on the caller's thread, under the same dirty check as queued writes.
            writeFile();
        }
        //======================================================================
        //======================================================================
        //======================================================================
        private MediaItemList load() throws PlaylistException
        {
            MediaItemList list;
            // The type comes from the node ID prefix, so it follows any rename.
            int nodeType = getNodeType(nodeID);
            File f = getPlaylistOrSlideshowFile(nodeID);
            // A null file means the lists directory could not be resolved, which is reported as a
            // missing SD card.
            if ( f == null )
                throw new PlaylistException(getContext(), R.string.error_no_sdcard);
            try
            {
                if ( f.exists() )
                {
                    try
                    {
                        // Stored lists are parsed as XML, and the header title is then set from
                        // the node ID so it matches the current name.
                        list = MediaItemList.load(f);
                        list.setTitle(PlaylistMediaProvider.getNameFromNodeID(nodeID));
                        setIsDirty(false);
                    }
                    catch(SAXException e)
                    {
                        throw new PlaylistException(getContext(), R.string.error_bad_file_format, e);
                    }
                }
                else
                {
                    // Without a file, only audio can fall back to a MediaStore playlist of the
                    // same name; slideshows report not-found.
                    if (nodeType == AUDIO_PLAYLIST_TYPE )
                    {
                        String listName = getPlaylistNameFromNodeID(nodeID);
                        list = getNativePlaylist(getContext(),listName);
                        if ( list == null )
                            throw new PlaylistException(getContext(), R.string.error_file_not_found);
                        else
                        {
                            setIsDirty(false);
                        }
                    }
                    else
                        throw new PlaylistException(getContext(), R.string.error_file_not_found);
                }
            }
            catch(FileNotFoundException e)
            {
                throw new PlaylistException(getContext(),R.string.error_file_not_found);
            }
            return list;
        }
        //======================================================================
        //======================================================================
        //======================================================================
        private void writeFile() throws Exception
        {
            // Holding the record's lock keeps edits out while the list is being saved.
            synchronized(this)
            {
                if(!getIsDirty()) // may already have been flushed
                    return;
                try
                {
                    File f = getPlaylistOrSlideshowFile(nodeID);
                    if ( f == null )
                        throw new Exception("No SDCard found.");
                    boolean saveToSdCard = false;
                    boolean saveInternally=false;
                    boolean removeSdCard = false;
                    
                    int nodeType = getNodeType( nodeID );
                    // audio: local tracks go to the native playlist, other items to the file
                    if ( nodeType == AUDIO_PLAYLIST_TYPE )
                    {
                       // Examples: two local tracks and no file yet go only to MediaStore; one
                       // local and one remote track go to both; an all-remote list goes to the
                       // file and its MediaStore playlist is deleted.
                       MediaItemList pl= getPlaylist();
                        for(int i = 0;i < pl.size();i++)
                        {
                            MediaItem item=pl.get(i);
                            if(item.isLocalContent())
                                saveInternally=true;
                            else
                                saveToSdCard = true;
                        }
                        if(!saveInternally)
                            removeSdCard=true;
                        // An empty list, or one whose file already exists, writes the file
                        // whatever its items, so an emptied list overwrites its previous contents.
                        if(pl.size()==0 || f.exists())
                            saveToSdCard=true;
                    }
                    else
                        saveToSdCard=true;
                    if ( saveToSdCard )
                    {
                        // Saves to a sibling file ending in .$$$ first and deletes it on failure,
                        // so a failed save leaves the previous file untouched.
                        File file = new File( f + ".$$$" );
                        try
                        {
                            getPlaylist().save(getContext(), new File( file.toString() ));
                         }
                        catch(Exception e)
                        {
                            try
                            {
                                if ( file.exists() )
                                    file.delete();
                            }
                            catch(Exception x)
                            {}
                            throw e;
                        }
                        // Only after a complete save is the old file replaced by the temporary
                        // one.
                        if ( f.exists() )
                            f.delete();
                        file.renameTo(f);
                    }
                    // MediaStore is rewritten when any local item is present; an audio list with
                    // no local items has its MediaStore playlist removed instead.
                    if ( saveInternally )
                        writeNativePlaylist();
                    else if ( removeSdCard )
                        deleteNativePlaylist();
                }
                finally
                {
                   // Cleared even after a failure, which also releases the pinned list; a failed
                   // write is attempted again only after the next change marks the record dirty.
                   setIsDirty(false);
                }
            }
        }
        //======================================================================
        //======================================================================
        //======================================================================
        private void writeNativePlaylist() throws PlaylistException
        {
            // Rebuilds from scratch: the old MediaStore playlist of this name is deleted and a new
            // one created.
            deleteNativePlaylist();
                String listName = getPlaylistNameFromNodeID(nodeID);
                ContentResolver cr = getContext().getContentResolver();
                Uri u = createPlaylist(cr, listName);

                long ix = 0;
                ContentValues cv = null;
                MediaItemList pl = getPlaylist();
                cv = new ContentValues();

                // Only local audio tracks are inserted; the part after the node ID's first slash
                // is the MediaStore audio ID, so "audio/42" inserts track 42.
                for(int i = 0;i < pl.size();i++)
                {
                    MediaItem item=pl.get(i);
                    if(!item.isLocalContent() || !item.isAudioTrack())
                        continue;
                    String nodeID=item.getNodeID();
                    int pos=nodeID.indexOf('/');
                    try
                    {
                        cv.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Long.parseLong(nodeID.substring(pos + 1)));
                        // Play order counts only inserted tracks, because a failed parse throws
                        // before the counter moves; such items are skipped silently.
                        cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, ix++);
                        cr.insert(u, cv);
                     }
                    catch ( Exception x )
                    {
                    }

                }
        }
        /**
         * Inserts a MediaStore playlist row with the given name and returns the Uri the resolver
         * gives back for it.
         */
        public Uri createPlaylist(ContentResolver cr, String pName)
        {
            Uri contentUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            ContentValues cv = new ContentValues();
            cv.put(android.provider.MediaStore.Audio.PlaylistsColumns.NAME, pName);
            return cr.insert(contentUri, cv);
        }
        //======================================================================
        //======================================================================
        //======================================================================
        private void deleteNativePlaylist()
        {
            // Uses the title part of the current node ID, so after a rename it targets the new
            // name.
            String listName = getPlaylistNameFromNodeID(nodeID);
            PlaylistMediaProvider.deleteNativePlaylist(getContext(),listName);
        }
        //======================================================================
        //======================================================================
        //======================================================================
        public boolean getIsDirty()
        {
            return isDirty;
        }
        //======================================================================
        //======================================================================
        //======================================================================
        public void setIsDirty(boolean value)
        {
            synchronized(this)
            {
                if(isDirty != value)
                    isDirty = value;
                // Every call with true sets flushTime three seconds ahead, pins the current list
                // and queues the record again even if it was already dirty; writeFile's dirty
                // check turns the extra queue entries into no-ops.
                if(isDirty)
                {
                    flushTime = SystemClock.uptimeMillis() + 3000;
                    strongRefPlaylist = refPlaylist.get();//<- hold the playlist till it can be written
                    writerThread.put(this);
                }
                else
                    strongRefPlaylist = null;//<- release 
            }
        }
        //======================================================================
        //======================================================================
        //======================================================================
        public String getName()
        {
            // Returns the full node ID, prefix included, not the bare title.
            return nodeID;
        }
        //======================================================================
        //======================================================================
        //======================================================================
        public void setName(String value)
        {
            // Expects a full node ID; a value equal to the current one changes nothing, anything
            // else is marked dirty and later written under the new ID.
            if(Utility.compareStrings(value,nodeID))
                return;
            synchronized(this)
            {
                nodeID=value;
                setIsDirty(true);
            }
        }
        //======================================================================
        //======================================================================
        //======================================================================
        public MediaItemList getPlaylist()throws PlaylistException
        {
            synchronized(this)
            {

                MediaItemList list = null;
                // Prefers the pinned list, then the weakly held one; if neither still holds a
                // list, it is reloaded from storage under the current node ID.
                if(strongRefPlaylist != null)
                    list = strongRefPlaylist;
                else if(refPlaylist != null)
                    list = refPlaylist.get();
                if(list == null)
                {
                    list = load();
                    setPlaylist(list);//<-observe it all the time.
               }
                return list;
            }
        }
        //======================================================================
        //======================================================================
        //======================================================================
        private void setPlaylist(MediaItemList list)
        {
            synchronized(this)
            {
                refPlaylist = new WeakReference<MediaItemList>(list);
                // Each change reported by the list marks the record dirty, which queues a write;
                // getPlaylist attaches this only to lists it has just loaded.
                list.addObserver(new Observer(){

                    @Override
                    public void update(Observable observable, Object data)
                    {
                        setIsDirty(true);
                    }});
            }
        }
        //======================================================================
        //======================================================================
        //======================================================================
        public void add(int pos,MediaItem item)throws PlaylistException
        {
            // Copies outside the lock; the list stores copies, never the caller's objects.
            MediaItem item2=copyMediaItem(item);
            synchronized(this)
            {
                MediaItemList list=getPlaylist();
                list.add(pos == -1 ? list.size():pos, item2);// -1 appends at the end
                setIsDirty(true);
            }
        }
        //======================================================================
        //======================================================================
        //======================================================================
        private MediaItem copyMediaItem(MediaItem item)
        {
            // Items not on the local device get the blank album icon when they are audio and the
            // blank image icon otherwise, replacing their own icon URL in the copy.
            MediaItem result=new MediaItem(item);
            if(!result.isLocalDevice())
            {
                int itemType=result.getItemType();
                if(itemType==MediaItem.AUDIO_ITEM_TYPE)
                    result.setIconUrl(LocalMediaItemProvider.BLANK_ALBUM_ICON_URL);
                else
                    result.setIconUrl(LocalMediaItemProvider.BLANK_IMAGE_ICON_URL);
            }
            return result;
        }
        //======================================================================
        //======================================================================
        //======================================================================
        public void add(MediaItem item)throws PlaylistException
        {
        	MediaItem item2=copyMediaItem( item );
            synchronized(this)
            {
                MediaItemList list = getPlaylist();
                list.add(item2);
                setIsDirty(true);
            }
        }
        //======================================================================
        //======================================================================
        //======================================================================
        public void add(MediaItemList mediaList)throws PlaylistException
        {
            synchronized(this)
            {
                // An empty batch returns without marking the list dirty.
                if(mediaList.size() == 0)
                    return;
                MediaItemList myList = getPlaylist();
                // Copies are added between lockUpdates and unlockUpdates, and the record is marked
                // dirty once afterwards.
                myList.lockUpdates();
                for(MediaItem item:mediaList)
                    myList.add(copyMediaItem(item));
                myList.unlockUpdates();
                setIsDirty(true);
            }
        }
        //======================================================================
        //======================================================================
        //======================================================================
        public void set(MediaItemList mediaList)throws PlaylistException
        {
            synchronized( this )
            {
                MediaItemList myList = getPlaylist();
                // Passing the record's own list skips the copy, because clearing it would also
                // empty the source; the list is still marked dirty and rewritten.
                if ( mediaList != myList )
                {
                    myList.lockUpdates();
                    myList.clear();
                    for(MediaItem item:mediaList)
                        myList.add(copyMediaItem(item));
                    myList.unlockUpdates();
                }
                setIsDirty(true);
            }
        }
        //======================================================================
        //======================================================================
        //======================================================================
        public void rename(int itemType,String value)throws PlaylistException
        {
            synchronized(this)
            {
                // The list must be fetched before the node ID changes, because a reload uses the
                // node ID to find the old storage.
                MediaItemList list=getPlaylist();
                nodeID=makeNodeID(itemType,value);
                MediaItem item=list.getMediaItem();
                item.setTitle(value);
                item.setNodeID(makeNodeID(itemType,value));
                setIsDirty(true);//<- written under the new name on the next flush
            }
        }
        //======================================================================
        //======================================================================
        //======================================================================
        public MediaItem remove(MediaItem item)throws PlaylistException
        {
            MediaItem result=null;
            synchronized(this)
            {
                MediaItemList list=getPlaylist();
                int ix=0;
                for(int i=0;i<list.size();i++)
                {
                    MediaItem ti=list.get(i);
                    // Matches on device ID and node ID and removes only the first match; returns
                    // null and leaves the list clean when nothing matches.
                    if(ti.getDeviceID().equals(item.getDeviceID()) && ti.getNodeID().equals(item.getNodeID()))
                    {
                        result=ti;
                        ix=i;
                        break;
                    }
                }
                if(result!=null)
                {
                    list.remove(ix);
                    setIsDirty(true);
                }
            }
            return result;
        }
    }
    //======================================================================
    //======================================================================
    //======================================================================
    private class WriterThread implements Runnable
    {
        /**
         * Null once flushed; put restarts it through startThread.
         */
        Thread thread;
        /**
         * Carries records to write and the END_OF_QUEUE marker; the same record can appear more
         * than once.
         */
        BlockingQueue<Object> writeQueue=new LinkedBlockingQueue<Object>();
        /**
         * Set by flush to cut the batching wait short.
         */
        ManualResetEvent delayEvent=new ManualResetEvent(false);
        //======================================================================
        //======================================================================
        //======================================================================
        private Object END_OF_QUEUE=new Object();
        private final int WRITE_DELAY=1000; // in milliseconds

        public WriterThread()
        {
            startThread();
        }

        private void startThread()
        {
            // Starts only when no thread is recorded; a fresh queue and an unset event are made
            // each time, since flush leaves the old event set.
            if(thread == null)
            {
                writeQueue=new LinkedBlockingQueue<Object>();
                delayEvent=new ManualResetEvent(false);
                thread=new Thread(this);
                // Priority 3 is below Thread.NORM_PRIORITY of 5.
                thread.setPriority(3);
                thread.setName("PlaylistProvider Worker Thread");
                thread.start();
            }
        }

        //======================================================================
        //======================================================================
        //======================================================================
        @Override
        public void run()
        {
            Object value;
            PlaylistControlRecord pcr;
            try // catch for interrupted exception
            {
                boolean done = false;
                while(!done)
                {
                    value=writeQueue.take();//blocks
                    delayEvent.waitOne(WRITE_DELAY); // let further requests accumulate before writing
                    while(value != null)//process the queue till it's empty.
                    {
                        // The marker ends the outer loop but not this one, so records queued after
                        // it are still written before the thread exits.
                        if(value==END_OF_QUEUE)
                        {
                            done = true;//exit once the queue is drained.
                        }
                        else
                        {
                            pcr=(PlaylistControlRecord)value;

                            try
                            {
                                // Each record's failure is logged on its own, so the rest of the
                                // batch is still written.
                                pcr.writeFile();
                            }
                            catch(Exception ee)
                            {
                                Log.error("Can't write playlist.", ee);
                            }
                        }
                        // Polling returns null once the queue is empty, which ends the batch and
                        // returns to the blocking take.
                        value = writeQueue.poll();
                    }
                }
            }
            catch(InterruptedException e)
            {
            }
        }
        public void put(PlaylistControlRecord pcr) // writes directly if queuing is interrupted
       {
           // Restarts the writer if flush stopped it.
           startThread();
           try
           {
               writeQueue.put(pcr);
           }
           catch(InterruptedException e)
           {
               try
               {
                   pcr.writeFile();
               }
               catch(Exception x)
               {
                   Log.error("Can't write playlist.", x);
               }
           }
       }
        //======================================================================
        //======================================================================
        //======================================================================
        public void flush()
        {
            if(thread != null)
            {
                // Setting the event first lets a writer that is waiting out its batching delay
                // proceed at once.
                delayEvent.set();
                try
                {
                    // The marker makes the writer exit after writing everything queued before it
                    // and any records added alongside it.
                    writeQueue.put(END_OF_QUEUE);
                }
                catch(InterruptedException e)
                {
                }
                try
                {
                    thread.join(5000); //  return after 5 seconds or thread exit.
                }
                catch(InterruptedException e)
                {}
                // Cleared even if the join timed out, so the next put starts a fresh thread and
                // queue.
                thread=null;
            }
        }
    }

}
