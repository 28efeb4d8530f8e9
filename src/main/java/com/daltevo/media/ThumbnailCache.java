/*
 * Loads thumbnail bitmaps for media items and caches them in a 60-slot in-memory ring backed by a
 * MediaCacheDatabase. requestBitmap answers "res:" URLs and memory-cache hits on the caller's
 * thread; other requests become a BackgroundRequest queued on ThreadPool and tracked in
 * outstandingRequests by callback identity, so cancelRequest can find them. A background request
 * checks memory, then the database, then chooses a loader by URL prefix (album art, image
 * thumbnail, image content, local path or HTTP download), stores the result in both caches, and
 * onComplete hands it to the callback. One instance per process is shared through getInstance.
 */
package com.daltevo.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.daltevo.asyncio.AsyncOperation;
import com.daltevo.asyncio.ThreadPool;
import com.daltevo.common.Log;
import com.daltevo.common.TwoPlayerHttpClient;
import com.daltevo.common.Utility;
import com.daltevo.twoplayer2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ThumbnailCache {
    public interface RequestCompleteCallback {
        void onRequestComplete(Bitmap bitmap);
    }

    private static ThumbnailCache instance;
    /**
     * Synchronized so that two threads making the first call cannot build two instances; the
     * application context keeps the singleton from holding an Activity.
     */
    public static synchronized ThumbnailCache getInstance(Context context) throws IOException {
        if (instance == null) {
            instance = new ThumbnailCache(context.getApplicationContext());
        }

        return instance;
    }

    private MediaCacheDatabase db;

    private Bitmap defaultAudioBitmap;
    Context context;
    private Bitmap defaultVideoBitmap;
    private Bitmap defaultImageBitmap;
    private Bitmap defaultDocumentBitmap;
    /**
     * Opens the cache database writable and decodes the default icons as ARGB_8888 before handing
     * them to it; the document default is null.
     */
    private ThumbnailCache(Context context) throws IOException {
        super();

        this.context = context.getApplicationContext();

        db = new MediaCacheDatabase(context, true);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        //TODO: How do I get these from an XML?
        defaultAudioBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_album, options);
        defaultVideoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_video, options);
        defaultImageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_image, options);
        defaultDocumentBitmap = null;
        db.setDefaultBitmaps(defaultImageBitmap, defaultVideoBitmap, defaultAudioBitmap, defaultDocumentBitmap);
    }

    private void invalidateMemoryCache(MediaItem mediaItem) {
        invalidateMemoryCache(mediaItem.getDeviceID(), getMemoryCacheID(mediaItem));
    }

    /**
     * Clears every slot matching the device and media ID regardless of width and height, so all
     * cached sizes of the item are dropped; putMemoryCacheItem allocates a fresh entry when the
     * ring next reaches a cleared slot.
     */
    private void invalidateMemoryCache(String deviceID, long mediaID) {
        synchronized(cacheEntries) {
            for(int i=0;i<MEMORY_CACHE_SIZE;i++) {
                MemoryCacheEntry e = cacheEntries[i];
                if (e != null && e.cacheID == mediaID && e.deviceID.equals(deviceID)) {
                    cacheEntries[i] = null;
                }
            }
        }
    }

    /**
     * The database and memory invalidation happen under the cacheEntries lock;
     * invalidateMemoryCache takes the same monitor again, which Java allows because monitors are
     * reentrant.
     */
    public void invaldateCache(MediaItem mediaItem) {
        synchronized(cacheEntries) {
            db.invalidateCacheItem(mediaItem);
            invalidateMemoryCache(mediaItem);
        }
    }

    public void invalidateCache(String deviceID, long mediaID) {
        synchronized(cacheEntries) {
            db.invalidateCacheItem(deviceID, mediaID);
            invalidateMemoryCache(deviceID, mediaID);
        }
    }

    /**
     * Keyed by reference identity, so callbacks equal by equals() still get separate entries; a
     * new request with the same callback replaces the map entry without cancelling the earlier
     * request.
     */
    Map<RequestCompleteCallback, BackgroundRequest> outstandingRequests = new IdentityHashMap<RequestCompleteCallback, BackgroundRequest>();

    private final Object albumArtSync = new Object();

    private static final int MEMORY_CACHE_SIZE = 60;

    private static class MemoryCacheEntry {
        public String deviceID;
        public long cacheID;
        int idHash;
        public int width;
        public int height;
        public Bitmap bitmap;
    }

    MemoryCacheEntry[] cacheEntries = new MemoryCacheEntry[MEMORY_CACHE_SIZE];
    /**
     * Index of the next slot to overwrite; it wraps from 59 back to 0.
     */
    int memoryCachePosition;

    /**
     * A linear scan of all 60 slots; a hit needs the same cache ID, device ID and exact width and
     * height, so the same artwork at another size misses.
     */
    private Bitmap getMemoryCacheItem(MediaItem mediaItem, int width, int height) {
        synchronized(cacheEntries) {
            long cacheID = getMemoryCacheID(mediaItem);
            for(int i=0;i<MEMORY_CACHE_SIZE;i++) {
                MemoryCacheEntry e = cacheEntries[i];
                if (e != null) {
                    if (e.cacheID == cacheID && e.deviceID.equals(mediaItem.getDeviceID()) && e.width == width && e.height == height) {
                        return e.bitmap;
                    }
                }
            }
        }

        return null;
    }

    /**
     * An artwork cache ID of 0 falls back to FnVoHash.hash of the icon URL with a fixed seed, so
     * items with the same URL on the same device share entries.
     */
    private static long getMemoryCacheID(MediaItem mediaItem) {
        long cacheID = mediaItem.getArtworkCacheID();
        if (cacheID == 0) {
            final long songsHash = 3849938l;
            cacheID = FnVoHash.hash(songsHash, mediaItem.getIconUrl());
        }
        return cacheID;
    }

    /**
     * Overwrites slots in round-robin order without looking for an existing entry, so putting the
     * same item twice takes two slots; writing at position 59 moves the position back to 0.
     */
    private void putMemoryCacheItem(MediaItem mediaItem, int width, int height, Bitmap bitmap) {
        synchronized(cacheEntries) {
            MemoryCacheEntry e = null;
            e = cacheEntries[memoryCachePosition];
            if (e == null) {
                e = new MemoryCacheEntry();
                cacheEntries[memoryCachePosition] = e;
            }

            memoryCachePosition = (memoryCachePosition + 1);
            if (memoryCachePosition >= cacheEntries.length)
                memoryCachePosition = 0;

            e.deviceID = mediaItem.getDeviceID();
            e.cacheID = getMemoryCacheID(mediaItem);
            e.width = width;
            e.height = height;
            e.bitmap = bitmap;
        }
    }

    /**
     * Errors from closing the database are logged, not thrown.
     */
    public void dispose() {
        if (db != null) {
            try {
                db.close();
            }
            catch(Exception ex) {
                Log.error("Error closing cache database.", ex);
            }
        }
    }

    public void requestBitmap(String artPath, int width, int height, RequestCompleteCallback callback)
    {
        MediaItem mediaItem = new MediaItem(null, null, artPath, null, "object.container.album");
        // Caching is disabled here, so the result is neither read from nor stored in either cache.
        requestBitmap(mediaItem, width, height, false, callback);
    }

    public void requestBitmap(MediaItem mediaItem, int width, int height, boolean enableCache, RequestCompleteCallback callback)
    {
        String url = mediaItem.getIconUrl();
        Bitmap bitmap = null;
        // "res:17" decodes resource 17; a non-numeric ID or a failed decode passes null to the
        // callback, which runs synchronously before requestBitmap returns.
        if (url.startsWith("res:")) {
            String strID = url.substring(4);
            int id;
            try {
                id = Integer.parseInt(strID);
                bitmap = BitmapFactory.decodeResource(context.getResources(), id);
            }
            catch (Exception ex) { bitmap = null; }
            callback.onRequestComplete(bitmap);
        }
        else {
            if (enableCache) {
                bitmap = getMemoryCacheItem(mediaItem, width, height);
                if (bitmap != null) {
                    callback.onRequestComplete(bitmap);
                    return;
                }
            }

            // The request is registered before it is queued, so cancelRequest can find it even
            // before it starts running.
            BackgroundRequest request = new BackgroundRequest(context, mediaItem, width, height, enableCache, callback);
            synchronized(outstandingRequests) {
                outstandingRequests.put(callback, request);
            }
            ThreadPool.execute(request);
        }
    }

    /**
     * Returns false when no request is registered for this callback; otherwise the entry is
     * removed first and the result of cancel(false) is returned.
     */
    public boolean cancelRequest(RequestCompleteCallback callback) {
        synchronized(outstandingRequests) {
            BackgroundRequest request = outstandingRequests.remove(callback);
            if (request != null) {
                return request.cancel(false);
            }
        }

        return false;
    }

    public class BackgroundRequest extends AsyncOperation {
        Context context;
        private MediaItem mediaItem;
        private int width;
        private int height;
        Bitmap result;
        private RequestCompleteCallback callback;
        private boolean enableCache;
        /**
         * Every request shares albumArtSync, so only one album-art lookup runs at a time across
         * all requests; the image branches are not serialized.
         */
        private Object contentResolverSync = albumArtSync;

        public BackgroundRequest(Context context, MediaItem mediaItem, int width, int height, boolean enableCache, RequestCompleteCallback callback)
        {
            super();
            this.context = context.getApplicationContext();
            this.enableCache = enableCache;
            this.mediaItem = mediaItem;
            this.width = width;
            this.height = height;
            this.callback = callback;
        }

        @Override
        public void run() throws Exception {
            if (!wasCanceled()) {
                if (enableCache) {
                    // Checked again because another request may have filled the slot while this
                    // one waited in the pool.
                    result = getMemoryCacheItem(mediaItem, width, height);
                    if (result != null)
                        return;

                    result = db.getCacheItem(mediaItem, width, height);
                    if (result != null) {
                        putMemoryCacheItem(mediaItem, width, height, result);
                        return;
                    }
                }

                String iconUrl = mediaItem.getIconUrl();
                // A null or empty URL leaves result null, and the default-bitmap fallback below is
                // never reached.
                if (!Utility.isNullOrEmpty(iconUrl)) {
                    if (iconUrl.startsWith("content://media/external/audio/albumart")) {
                        // The album ID is the last path segment, e.g. ".../albumart/12" gives 12;
                        // a non-numeric segment passes -1.
                        int pos = iconUrl.lastIndexOf('/');
                        String albumIDString = iconUrl.substring(pos + 1);
                        int albumID = -1;
                        try {
                            albumID = Integer.parseInt(albumIDString);
                        } catch (Exception ex) {
                            albumID = -1;
                        }
                        synchronized (contentResolverSync) {
                            result = MusicUtils.getThumbnailArtwork(context, albumID, width, height);
                        }
                    } else if (iconUrl.startsWith(LocalMediaItemProvider.IMAGE_THUMBNAIL_URI_STRING)) {
                        int pos = iconUrl.lastIndexOf('/');
                        String idString = iconUrl.substring(pos + 1);
                        int imageID = -1;
                        try {
                            imageID = Integer.parseInt(idString);
                        } catch (Exception ex) {
                            imageID = -1;
                        }
                        // Always asks for MICRO_KIND, so width and height do not affect this
                        // branch.
                        result = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                    } else if (iconUrl.startsWith(LocalMediaItemProvider.IMAGE_CONTENT_URI_STRING)) {
                        Uri imageUri = Uri.parse(iconUrl);
                        // The DATA column gives the image's file path; a null cursor or no rows
                        // leaves result null.
                        Cursor c = context.getContentResolver().query(imageUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                        result = null;
                        if (c != null) {
                            try {
                                if (c.moveToNext()) {
                                    String filename = c.getString(0);
                                    result = loadScaledBitmapFromFile(filename, width, height);
                                }
                            } finally {
                                c.close();
                            }
                        }
                    } else if (iconUrl.startsWith("/")) {
                        // Local paths are decoded at full size, without the scaling the other file
                        // branches use.
                        FileInputStream input = new FileInputStream(iconUrl);
                        try {
                            result = BitmapFactory.decodeStream(input);
                        } finally {
                            input.close();
                        }
                    } else {
                        result = loadBitmapFromUrl(iconUrl, width, height);
                    }

                    // Only cached requests fall back to the default audio bitmap, and that default
                    // is then stored in both caches, so later requests for the item get it until
                    // the entry is invalidated.
                    if (result == null && enableCache) {
                        result = defaultAudioBitmap;
                    }

                    if (result != null && enableCache) {
                        putMemoryCacheItem(mediaItem, width, height, result);
                        db.putCacheItem(mediaItem, result, width, height);
                    }
                }
            }
        }

        /**
         * Exceptions from loading are logged and turned into null.
         */
        private Bitmap loadScaledBitmapFromFile(String filename, int width, int height) {
            Bitmap bitmap;
            try {
                bitmap = MusicUtils.loadBitmap(filename, width, height);
            }
            catch (Exception ex) {
                Log.error("Invalid icon data from file " + filename, ex);
                bitmap = null;
            }
            return bitmap;
        }

        /**
         * Downloads into a temp file on external storage, named by the current time in
         * milliseconds and the thread ID, then decodes it scaled. A non-200 status or any
         * exception gives null.
         */
        private Bitmap loadBitmapFromUrl(String imageUrl, int width, int height) {
            Bitmap bitmap = null;

            File tmpDirectory = new File(Environment.getExternalStorageDirectory(), "tmp");
            tmpDirectory.mkdirs();
            // The temp file is deleted after decoding, or right away if copying fails.
            File dest = new File(tmpDirectory, Long.toString(System.currentTimeMillis()) + "-" + Thread.currentThread().getId());
            HttpClient httpClient = TwoPlayerHttpClient.create(15000, 10000);

            HttpGet get;
            HttpResponse response;

            try {
                get = new HttpGet(imageUrl);
                response = httpClient.execute(get);
                // The body is closed to release the connection before returning null.
                if (response.getStatusLine().getStatusCode() != 200) {
                    try {
                        response.getEntity().getContent().close();
                    } catch (Exception e) {
                    }
                    return bitmap;
                }
                else {
                    InputStream content = response.getEntity().getContent();
                    try {
                        OutputStream output = new FileOutputStream(dest);
                        try {
                            // Copies in 64 KiB chunks.
                            byte[] buffer = new byte[0x10000];
                            int read;
                            while ((read = content.read(buffer, 0, buffer.length)) != -1) {
                                output.write(buffer, 0, read);
                            }
                        } catch (Exception e) {
                            Log.error("Failed to read icon URL", e);
                            try {
                                output.close();
                            } //Don't double-close, just in case...
                            finally {
                                // Nulling output keeps the finally block from closing it a second
                                // time, and nulling dest skips the decode step below.
                                output = null;
                            }
                            dest.delete();
                            dest = null;
                        } finally {
                            if (output != null)
                                output.close();
                        }
                    } finally {
                        content.close();
                    }
                }
            } catch (Exception ex) {
                // Any exception from the request or stream handling returns null without decoding.
                return null;
            }

            if (dest != null) {
                try {
                    bitmap = MusicUtils.loadBitmap(dest.getAbsolutePath(), width, height);
                } catch (Exception e) {
                    Log.error("Invalid icon data from url " + imageUrl, e);
                } finally {
                    dest.delete();
                }
            }

            return bitmap;
        }

        /**
         * Removes the map entry only if it still points to this request, so a newer request
         * registered under the same callback stays cancellable; the callback receives the result
         * even when it is null.
         */
        @Override
        public void onComplete(Exception e) {
            synchronized(outstandingRequests) {
                if (outstandingRequests.get(callback) == this)
                    outstandingRequests.remove(callback);
            }
            callback.onRequestComplete(result);
        }
    }
}
