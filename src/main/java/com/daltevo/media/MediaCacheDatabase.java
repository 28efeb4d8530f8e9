/*
 * Caches artwork images per device in SQLite table t_cache, keyed by a t_device row id, a hash
 * key, a width and a height. The nested helper builds the schema by running an SQL script from a
 * raw resource. The MediaItem overloads turn a device string into a row id through getDeviceID,
 * which inserts unknown devices and refreshes their date at most once a day. An empty stored blob
 * marks an item with no artwork and is answered with a per-type default bitmap set through
 * setDefaultBitmaps. Database access is guarded by one lock object, and after close any method
 * that calls EnsureDB throws MediaDbException.
 */
package com.daltevo.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.daltevo.common.Directories;
import com.daltevo.twoplayer2.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MediaCacheDatabase
{
	private static final String DATABASE_NAME="mediacache";

	public static class MediaCacheDatabaseOpenHelper extends SQLiteOpenHelper
	{
		private static final int DATABASE_VERSION=5;
		private Context context;
		
		/**
		 * The database name goes straight to SQLiteOpenHelper, so an absolute path from
		 * getDatabaseName places the file in the storage directory.
		 */
		public MediaCacheDatabaseOpenHelper(Context context, String databaseName) throws IOException
		{
			super(context, databaseName, null, DATABASE_VERSION);
			this.context=context;
		}

		@Override public void onCreate(SQLiteDatabase db)
		{
			executeCreationScript(db);
		}

		/**
		 * SQLiteOpenHelper callbacks cannot throw checked exceptions, so script failures are
		 * rethrown as RuntimeException.
		 */
		private void executeCreationScript(SQLiteDatabase db)
		{
			InputStream is=context.getResources().openRawResource(R.raw.dbcreate);
			try
			{
				executeStream(db,is);
			}
			catch(Exception e)
			{
				throw new RuntimeException("Failed to create database.", e);
			}
			finally
			{
				try { is.close(); }catch(Exception e) { }
			}
		}

		/**
		 * Statements may span lines: lines are trimmed and joined with single spaces until one
		 * ends in the current delimiter. A line starting with "delimiter" sets the terminator to
		 * the text between its first two single quotes; with no quotes it throws. The whole script
		 * runs in one transaction, so a failing statement rolls back all earlier ones.
		 */
		private void executeStream(SQLiteDatabase db, InputStream is) throws IOException
		{
			db.beginTransaction();
			try
			{
				String delimiter=";";
				BufferedReader br=new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);
				boolean done=false;
				StringBuilder sb=new StringBuilder();
				while(!done)
				{
					boolean isReady=false;
					String line=br.readLine();
					if(line==null)
					{
						done=true;
						// A final statement with no delimiter still runs at end of file.
						isReady = sb.length()!=0;
					}
					else
					{
						line=line.trim();
						if(line.startsWith("delimiter"))
						{
							int ix;
							for(ix=0;line.charAt(ix)!='\'';ix++) {}
							ix++;
							int start=ix;
							for(;line.charAt(ix)!='\'';ix++) {}
							int end=ix;
							delimiter=line.substring(start, end);
						}
						else
						{
							if(line.endsWith(delimiter))
							{
								isReady=true;
								line = line.substring(0,line.length()-delimiter.length());
							}

							if(sb.length()!=0)
								sb.append(' ');
							sb.append(line);
						}
					}
					
					if(isReady)
					{
						String sql=sb.toString();
						// Skips empty statements, such as a line holding only the delimiter.
						if(sql.length()!=0)
						{
							db.execSQL(sql);
						}
						sb.setLength(0);
					}
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}

		/**
		 * The creation script runs again on every upgrade, so its statements must succeed against
		 * an existing schema or the upgrade aborts; files older than version 4 also gain
		 * lock_count.
		 */
		@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			executeCreationScript(db);
			
			if(oldVersion<4)
			{
				db.beginTransaction();
				try
				{
					db.execSQL("ALTER TABLE t_cache ADD COLUMN lock_count INTEGER NOT NULL default 0", new Object[0]);
					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
				}
			}
		}
		
	}
	
	/**
	 * Serialises all use of db across threads.
	 */
	private Object syncLock=new Object();
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private final long MILLISECONDS_PER_DAY=86400000;

    Bitmap defaultAudioBitmap;
    Bitmap defaultVideoBitmap;
    Bitmap defaultImageBitmap;
    Bitmap defaultDocumentBitmap;
    
    SQLiteDatabase db;
    
    /**
     * Opening the database here triggers onCreate or onUpgrade; writeable chooses between a
     * writable and a readable handle.
     */
    public MediaCacheDatabase(Context context, String databaseName, boolean writeable) throws IOException
    {
    	MediaCacheDatabaseOpenHelper helper=new MediaCacheDatabaseOpenHelper(context, databaseName);
    	File f=new File(databaseName);
    	f.exists();
    	if(writeable)
    		db=helper.getWritableDatabase();
    	else
    		db=helper.getReadableDatabase();
    }
    
    public MediaCacheDatabase(Context context, boolean writeable) throws IOException
    {
    	this(context, getDatabaseName(context),writeable);
    }
    
    public void flushCache()
    {
    	synchronized(syncLock)
    	{
    		db.delete("t_cache", null, null);
    	}
    }

    /**
     * Removes cached images only; the matching t_device rows stay.
     */
    public void flushCache(String deviceName)
    {
    	synchronized(syncLock)
    	{
    		db.delete("t_cache", "idDevice IN (SELECT id FROM t_device WHERE deviceID=?)", new String[] { deviceName });
    	}
    }
    
    /**
     * Uses external storage when it is mounted, otherwise the app-private "mediaCache" directory,
     * which is created if absent.
     */
    public static File getStorageDirectory(Context context)
    {
		File result;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
	    	// external
	    	result= Directories.getExternalStorageDirectory(context, "mediaCache");
		}
		else
    	{
			// Internal
	    	result = context.getDir("mediaCache", Context.MODE_PRIVATE);
	    	result.mkdirs();
    	}
		    	
		return result;
    }
    

    public static String getDatabaseName(Context context) throws IOException
    {
    	File cacheDirectory = getStorageDirectory(context);
    	
    	return new File(cacheDirectory,"mediacache").getAbsolutePath();
    }
    
    /**
     * Safe to call twice; db is set to null, so later calls that check EnsureDB throw instead of
     * touching a closed handle.
     */
    public void close()
    {
    	synchronized(syncLock)
    	{
	    	if(db!=null)
	    	{
	    		db.close();
	    		db=null;
	    	}
    	}
    }
    
    private static long getCurrentTimeInMilliseconds()
    {
        GregorianCalendar c=new GregorianCalendar();
        return c.getTimeInMillis();
    }
    
    
    /**
     * Returns the new t_device row id; a failed insert reports -1, which becomes MediaDbException.
     */
    public long addDevice(String deviceID)
    {
    	synchronized(syncLock)
    	{
	    	EnsureDB();
	    	ContentValues cv=new ContentValues();
	    	cv.put("deviceID", deviceID);
	    	cv.put("date", getCurrentTimeInMilliseconds());
	    	
	    	long result=db.insert("t_device", null, cv);
	    	if(result==-1)
	    	{
	    		throw new MediaDbException("Insert into t_device table failed.");
	    	}
	    	
	    	return result;
    	}
    }
    
    /**
     * Returns the t_device row id for a device string, inserting a row when none exists. The
     * recursive call into addDevice re-enters syncLock, which Java locks allow.
     */
    public long getDeviceID(String deviceID)
    {
    	synchronized(syncLock)
    	{
	    	SQLiteQueryBuilder builder=new SQLiteQueryBuilder();
	    	builder.setTables("t_device");
	    	
	    	Cursor result=builder.query(db, 
					new String[] { "id", "date" },
					"deviceID=?", 
					new String[] { deviceID  }, 
					null, 
					null, 
					null);
	    	
	    	try
	    	{
		    	if(result.getCount()==0)
		    	{
		    		// Not yet in the database
		    		return addDevice(deviceID);
		    	}
		    	else
		    	{
		    		int ixId=result.getColumnIndex("id");
		    		int ixDate=result.getColumnIndex("date");
		    		
		    		result.moveToFirst();
		    		
		    		long id=result.getLong(ixId);
		    		long date=result.getLong(ixDate);
		    		
		    		long now=getCurrentTimeInMilliseconds();
		    		// Refreshes the date only when it is more than a day old; a stored 1000 with
		    		// now at 86401001 gives 86401000 < 86401001, so the row is updated.
		    		if(date+MILLISECONDS_PER_DAY < now)
		    		{
		    			updateDeviceTime(id, now);
		    		}
		    		
		    		return id;
		    	}
	    	}
	    	finally
	    	{
	    		result.close();
	    	}
    	}
    }
    
    private void updateDeviceTime(long id, long date)
    {
    	synchronized(syncLock)
    	{
        	ContentValues cv=new ContentValues();
        	cv.put("date", date);
        	// Locale.US keeps the id digits ASCII in the SQL text.
        	int rows = db.update("t_device", cv,String.format(Locale.US, "id=%d",id),null);
        	if(rows!=1)
        	{
        		throw new MediaDbException("updateDeviceTime failed.");
        	}
    	}
    }
    
    private void EnsureDB() throws MediaDbException
	{
    	if (db==null)
    	{
    		throw new MediaDbException("Invalid state: database not open.");
    	}
	}

    /**
     * Does nothing when the artwork cache ID is 0. A null bitmap is stored as an empty blob, which
     * getCacheItem later maps to a default bitmap. PNG is lossless, so the quality argument of 0
     * is ignored.
     */
    public void putCacheItem(MediaItem mediaItem, Bitmap bitmap, int width, int height)
    {
    	if(mediaItem.getArtworkCacheID()!=0)
    	{
	    	synchronized(syncLock)
	    	{
	    		byte data[];
	    		if(bitmap!=null)
	    		{
		    		ByteArrayOutputStream os=new ByteArrayOutputStream();
		    		bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
		    		data=os.toByteArray();
	    		}
	    		else
	    			data=new byte[0];
	    		putCacheItem(
	    				getDeviceID(mediaItem.getDeviceID()), 
	    				mediaItem.getArtworkCacheID(), 
	    				data,
	    				width,
	    				height);
	    	}
    	}
    }
    
    
    /**
     * Inserts a row for the four keys; when the insert reports -1, the existing row matching all
     * four is updated with the new data and expiryDate. If that update touches no row, the
     * exception leaves the transaction unmarked and it rolls back.
     */
    public void putCacheItem(
    		long deviceID,
    		long hashKey,
    		byte data[],
    		int width,
    		int height)
    {
    	synchronized(syncLock)
    	{
        	EnsureDB();
    		db.beginTransaction();
    		try
    		{
	        	ContentValues cv=new ContentValues();
	        	cv.put("idDevice", deviceID);
	        	cv.put("hashKey", hashKey);
	            cv.put("width", width);
	            cv.put("height", height);
	            cv.put("lastAccessDate", getCurrentTimeInMilliseconds());
	        	cv.put("data", data);
	    		
	        	long result=db.insert("t_cache", null, cv);
	        	if(result==-1)
	        	{
	        		// Item is already in the cache. we should update it
	        		
	        		ContentValues cvUpdate=new ContentValues();
	        		cvUpdate.put("expiryDate", getCurrentTimeInMilliseconds());
	        		cvUpdate.put("data", data);
	        		result=db.update("t_cache", 
	        				cvUpdate,
	        				"idDevice=? AND hashKey=? AND width=? AND height=?", 
	        				new String[] {
	        					Long.toString(deviceID),
	        					Long.toString(hashKey),
	        					Integer.toString(width),
	        					Integer.toString(height) });
	        		if(result<=0)
	        		{
	        			throw new MediaDbException("Failed to insert into t_cache");
	        		}
	        	}
	        	db.setTransactionSuccessful();
    		}
    		finally
    		{
    			db.endTransaction();
    		}
    	}
    }
    	
    public void setDefaultBitmaps(
    		Bitmap defaultImageBitmap,
    		Bitmap defaultVideoBitmap,
    		Bitmap defaultAudioBitmap,
    		Bitmap defaultDocumentBitmap)
    {
    	this.defaultImageBitmap = defaultImageBitmap;
    	this.defaultVideoBitmap = defaultVideoBitmap;
    	this.defaultAudioBitmap = defaultAudioBitmap;
    	this.defaultDocumentBitmap = defaultDocumentBitmap;
    }

    public Bitmap getDefaultAudioBitmap()
    {
    	return defaultAudioBitmap;
    }
    
    public Bitmap getDefaultVideoBitmap()
    {
    	return defaultVideoBitmap;
    }

    public Bitmap getDefaultImageBitmap()
    {
    	return defaultImageBitmap;
    }
    
    
    /**
     * Returns null for a cache ID of 0 or a missing row. An empty blob returns the default bitmap
     * for audio, video, image or document items; any other type falls through to decoding zero
     * bytes, which yields null. Resolving the device can insert a t_device row even on this read.
     */
    public Bitmap getCacheItem(MediaItem mediaItem, int width, int height)
    {
    	if(mediaItem.getArtworkCacheID()==0)
    	{
    		return null;
    	}
    	
    	synchronized(syncLock)
    	{
    		byte bytes[]=getCacheItem(getDeviceID(mediaItem.getDeviceID()), mediaItem.getArtworkCacheID(), width, height);
    		if(bytes==null)
    		{
    			return null;
    		}
    		if(bytes.length==0)
    		{
    			int itemType=mediaItem.getItemType();
    			
    			// 0: audio, 1: video, 2: image, 4: document
    			switch(itemType)
    			{
    			case MediaItem.AUDIO_ITEM_TYPE:
    				return defaultAudioBitmap;
    			case MediaItem.VIDEO_ITEM_TYPE:
    				return defaultVideoBitmap;
    			case MediaItem.IMAGE_ITEM_TYPE:
    				return defaultImageBitmap;
    			case MediaItem.UNKNOWN_DOCUMENT_ITEM_TYPE:
    				return defaultDocumentBitmap;
    			}
    		}
    		
    		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    	}
    }
    
    /**
     * Returns the blob of the first matching row, or null when no row matches.
     */
    public byte[] getCacheItem(long deviceID, long hashKey, int width, int height)
    {
    	synchronized(syncLock)
    	{
        	EnsureDB();
	    	SQLiteQueryBuilder builder=new SQLiteQueryBuilder();
	    	builder.setTables("t_cache");
	    	
	    	Cursor result=db.query("t_cache",
					new String[] { "data" },
					"idDevice=? AND hashKey=? AND width=? AND height=?",
					new String[] { 
						Long.toString(deviceID),
						Long.toString(hashKey),
						Integer.toString(width),
						Integer.toString(height) },
					null,
					null,
					null);
	    	
	    	if(result.getCount()==0)
	    	{
	    		result.close();
	    		return null;
	    	}
	    	else
	    	{
	    		byte bytes[]=null;
	    		if(result.moveToNext())
	    		{
			    	bytes=result.getBlob(0);
	    		}
		    	result.close();
		    	
		    	return bytes;
	    	}
    	}
    }
    
    /**
     * Deletes the entry at every width and height; the numeric ids are written straight into the
     * SQL text.
     */
    public void invalidateCacheItem(long deviceID, long hashKey)
    {
    	synchronized(syncLock)
    	{
        	EnsureDB();
        	SQLiteQueryBuilder builder=new SQLiteQueryBuilder();
        	builder.setTables("t_cache");
        	
        	db.delete("t_cache",
        			"idDevice="+deviceID+" AND hashKey="+hashKey,
        			null);
    	}
    }
    
    /**
     * Resolving the string through getDeviceID inserts the device if it is not yet known.
     */
    public void invalidateCacheItem(String deviceID, long hashKey)
    {
    	long lDeviceID = getDeviceID(deviceID);
    	invalidateCacheItem(lDeviceID, hashKey);
    }
    
    public void invalidateCacheItem(MediaItem item)
    {
    	invalidateCacheItem(item.getDeviceID(),item.getArtworkCacheID());
    }
}
