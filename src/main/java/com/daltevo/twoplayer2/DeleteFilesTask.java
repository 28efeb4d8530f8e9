/*
 * Deletes a copied list of media items on a background thread, removing each from MediaStore and
 * from disk, then reports albums that have disappeared. start() runs threadHandler on a new
 * thread; it calls deleteFile for each item, which collects the album IDs of deleted audio tracks
 * in albumIDs, and then checkForDeletedAlbums queries each of those IDs. The listener hears about
 * each deleted item and each vanished album, then gets one completion or error call. It is read on
 * the worker thread, so set it before start().
 */
package com.daltevo.twoplayer2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.daltevo.common.Utility;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.MediaResource;
import com.daltevo.media.TrackMetadata;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class DeleteFilesTask
{
    MediaItemList list;
    LocalMediaItemProvider localMediaItemProvider;
    Context context;
    ContentResolver contentResolver;
    Thread thread;
    /**
     * Album IDs of deleted audio tracks; a set, so an album shared by several tracks is checked
     * only once.
     */
    HashSet<Long> albumIDs;
    int itemsDeleted;
    public interface MediaItemDeletedListener
    {
        void onMediaItemDeleted(MediaItem deletedItem);
        void onDeleteFilesError(Context context, Exception error);
        void onDeleteFilesComplete(int itemsDeleted);
    }       
    MediaItemDeletedListener mediaItemDeletedListener;
    
    private static String[] dataSelection = {"_data"};
    /**
     * Read by index in deleteFile: column 0 is the file path, column 1 the album ID.
     */
    private static String[] albumIDSelection = {"_data", "album_id"};
    
    public DeleteFilesTask(Context context, MediaItemList list)
    {
        this.context = context.getApplicationContext();
        this.localMediaItemProvider = new LocalMediaItemProvider();
        this.contentResolver = context.getContentResolver();
        this.list = new MediaItemList(list);  // Copy the list.
    }
    
    public void setOnMediaItemDeletedListener(MediaItemDeletedListener listener)
    {
        this.mediaItemDeletedListener = listener;
    }
       
    public void start()
    {
        thread = new Thread(new Runnable()
        {
            public void run()
            {
                threadHandler();
            }
        });
        // Runs just below normal priority, so the deletion work yields to normal-priority threads
        // such as the UI thread.
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.setName("DeleteFilesTask");
        thread.start();
    } 
    
    private void threadHandler()
    {
        try
        {
            albumIDs = new HashSet<Long>();
            itemsDeleted = 0;
            for(MediaItem item : list)
                deleteFile(item);
            // Must follow all deletions so that MediaStore already reflects every removed track.
            checkForDeletedAlbums();
            
            if(mediaItemDeletedListener != null)
                mediaItemDeletedListener.onDeleteFilesComplete(itemsDeleted);
        }
        catch(Exception error)
        {
            // The first exception aborts the remaining items and skips onDeleteFilesComplete;
            // items deleted before it have already been reported.
            if(mediaItemDeletedListener != null)
                mediaItemDeletedListener.onDeleteFilesError(context, error);
        }
        
    }
    private void checkForDeletedAlbums()
    {
        // Now that the files have been deleted, go through the set of album IDs seen for
        // the deleted audio tracks and check whether each album still exists in MediaStore.
        // If it does not, notify the listener that the album has been deleted.
        for(long albumID : albumIDs)
        {
            // See if the album is deleted.
            boolean deleted = true;
            // For example, album ID 42 becomes the albums content URI ending in /42.
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumID);
            String [] colNames = new String [] {MediaStore.Audio.Albums._ID};
            Cursor cursor = contentResolver.query(uri, colNames, null, null, null);
            try
            {
                // An empty cursor means MediaStore has no row for this ID, so the album counts as
                // deleted.
                if(cursor.moveToNext())
                    deleted = false;
            }
            finally
            {
                Utility.safeClose(cursor);
            }
            
            // The reported item's node ID is "album/" plus the ID, e.g. "album/42".
            if(deleted)
            {
                // Notify the listener that the album has been deleted.
                MediaItem item = new MediaItem("$localDevice$", 
                        "", "", "album/" + albumID, "object.container.album.musicAlbum");
                if(mediaItemDeletedListener != null)
                    mediaItemDeletedListener.onMediaItemDeleted(item);
            }
        }
    }
    
    private void deleteFile(MediaItem item) throws Exception
    {
        Uri mediaProviderUri = null;
        // Only local-device items resolve to a content URI; other items keep a null URI and are
        // silently skipped, without being counted.
        if(item.isLocalDevice())
        {
            TrackMetadata tm = localMediaItemProvider.getTrackMetadata(
                    context, null, item.getNodeID());
            List<MediaResource> resources = tm.getResources();
            // The first resource's URL is taken as the item's MediaStore content URI.
            if(resources.size() != 0)
            {
                MediaResource mediaResource = resources.get(0);
                String surl = mediaResource.getUrl();
                mediaProviderUri = Uri.parse(surl);
            }
        }
        
        String filename = null;
        if(mediaProviderUri != null)
        {
            if(item.isAudioTrack())
            {
                Cursor cursor = contentResolver.query(mediaProviderUri, albumIDSelection, 
                        null, null, null);
                try
                {
                    if(cursor.moveToNext())
                    {
                        filename = cursor.getString(0);
                        long albumID = cursor.getLong(1);
                        // getLong yields 0 for a missing album ID, so 0 is not collected.
                        if(albumID != 0)
                            albumIDs.add(albumID);
                    }
                }
                finally
                {
                    Utility.safeClose(cursor);
                }                
            }
            else
            {
                Cursor cursor = contentResolver.query(mediaProviderUri, dataSelection, 
                        null, null, null);
                try
                {
                    if(cursor.moveToNext())
                        filename = cursor.getString(0);
                }
                finally
                {
                    Utility.safeClose(cursor);
                }
            }
        }
        // A null filename means no MediaStore row was found, so nothing is deleted, counted or
        // reported.
        if(filename != null)
        {
            File fToDelete = new File( filename );
            // The MediaStore row is removed first; the direct file delete below only runs if the
            // file is still on disk.
            contentResolver.delete(mediaProviderUri, null, null);
            
            if(fToDelete.exists() )
            {
                // If the file is still there, try to delete it directly.
                fToDelete.delete();
                // A file that survives both attempts aborts the whole run through threadHandler's
                // catch.
                if(fToDelete.exists())
                    throw new Exception(context.getString(R.string.cant_delete_file_error));
            }
            // Counted once the file is gone, including when it was already absent before deletion.
            itemsDeleted++;
    
            // Notify the listener that the item has been deleted.
            if(mediaItemDeletedListener != null)
                mediaItemDeletedListener.onMediaItemDeleted(item);
        }
    }
}
