/*
 * Keeps a SQLite table t_sync of records that pair a node key with a local file name and size, in
 * a database file under the app's internal "sync" directory. The constructor opens the database
 * through DatabaseOpenHelper, which on first creation or a version change runs a SQL script read
 * from a raw resource. Every read, insert and delete takes syncLock, checks through EnsureDB that
 * the database is still open, and runs in its own transaction, so close(), which takes the same
 * lock, cannot interleave with them. Node keys join a device ID and a node ID with "#", and
 * SyncRecord.getDeviceID splits them apart again.
 */
package com.daltevo.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daltevo.common.Directories;
import com.daltevo.twoplayer2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SyncDatabase {

	private static final String DATABASE_NAME = "syncDatabase";

    /**
     * Set to null by close(); every access method checks it through EnsureDB while holding
     * syncLock.
     */
    SQLiteDatabase db;
    private Object syncLock = new Object();
    /**
     * getDeviceID searches for the literal '#' rather than this field, so the two must stay the
     * same character.
     */
    private static String NODE_KEY_SEPARATOR = "#";

    public static File getStorageDirectory(Context context) {
        return Directories.getInternalStorageDirectory(context, "sync");
    }

    public static String getDatabaseName(Context context) throws IOException {
        File storageDirectory = getStorageDirectory(context);

        return new File(storageDirectory, DATABASE_NAME).getAbsolutePath();
    }

    /**
     * Create and open the sync database at the default location.
     * @param context The context to use.
     * @param writeable True to enable writing to the database.
     */
    public SyncDatabase(Context context, boolean writeable) throws IOException {
        this(context, getDatabaseName(context), writeable);
    }

    /**
     * The path is handed to SQLiteOpenHelper as the database name; getWritableDatabase or
     * getReadableDatabase is what triggers onCreate or onUpgrade, so the creation script runs here
     * on first open.
     */
    public SyncDatabase(Context context, String fileName, boolean writeable) throws IOException {
        DatabaseOpenHelper openHelper = new DatabaseOpenHelper(context, fileName);

        File f = new File(fileName);
        boolean exists = f.exists();

        if (writeable)
            db = openHelper.getWritableDatabase();
        else
            db = openHelper.getReadableDatabase();
    }

    /**
     * Safe to call twice: the second call finds db null and does nothing, while later reads or
     * writes fail in EnsureDB.
     */
    public void close() {
        synchronized (syncLock) {
            if (db != null) {
            db.close();
            db = null;
            }
        }
    }

    private void EnsureDB() throws MediaDbException {
        if (db == null)
            throw new MediaDbException("Invalid state: database not open.");
    }

	
	/**
	 * An id of -1 marks a record that has no stored row yet; deleteSyncRecord skips such records.
	 */
	public static class SyncRecord {
		private long id;
		private String nodeKey;
		private long fileSize;
		private String fileName;
		
		/**
		 * Reads the size from the file on disk at construction time; File.length gives 0 for a
		 * missing file.
		 */
		public SyncRecord(long id, String nodeKey, String fileName) {
			super();
			this.id = id;
			this.nodeKey = nodeKey;
			this.fileName = fileName;
            File f = new File(fileName);
            this.fileSize = f.length();
		}

        /**
         * Keeps the given size without touching the disk, which is how getSyncRecords builds
         * records from stored rows.
         */
        public SyncRecord(long id, String nodeKey, String fileName, long fileSize) {
            super();
            this.id = id;
            this.nodeKey = nodeKey;
            this.fileName = fileName;
            this.fileSize = fileSize;
        }
		
		public long getId() {
			return id;
		}

		public String getNodeKey() {
			return nodeKey;
		}		
		
		public String getFileName() {
			return fileName;
		}

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        /**
         * Returns the text before the first '#': "dev1#42" gives "dev1", "a#b#c" gives "a", and a
         * key with no '#' gives "".
         */
        public String getDeviceID() {
            int pos = nodeKey.indexOf('#');
            if (pos == -1)
                return "";
            return nodeKey.substring(0, pos);
        }
	}
	
	/**
	 * Returns every row with no filter, taking the file size from the FileSize column rather than
	 * from the file.
	 */
	public ArrayList<SyncRecord> getSyncRecords()
	{
		ArrayList<SyncRecord> result = new ArrayList<SyncRecord>();
		
		synchronized(syncLock)
		{
	        EnsureDB();
	        db.beginTransaction();
	        try
	        {
	        	String table = "t_sync";
	        	String[] columns = new String[] {"ID", "NodeKey", "FileName", "FileSize" };        	
	        	String selection = null;
	        	String[] selectionArgs = null;

	        	Cursor c = db.query(false, table, columns, selection, selectionArgs, null, null, null, null);
	        	try
	        	{
		        	while(c.moveToNext())
		        	{
		        		// Column indexes 0 to 3 follow the order of the columns array above, so
		        		// reordering that array means changing these reads.
		        		long id = c.getLong(0);
		        		String nodeID = c.getString(1);
		        		String filename = c.getString(2); 
                        long fileSize = c.getLong(3);
		        		SyncRecord record = new SyncRecord(id, nodeID, filename, fileSize);
		        		result.add(record);
		        	}	        		
	        	}
	        	finally
	        	{
	        		c.close();
	        	}
	            db.setTransactionSuccessful();
	        } 
	        finally
	        {
	            db.endTransaction();
	        }
		}
		
		return result;
	}
	
	/**
	 * All deletions share one transaction; if any delete throws, endTransaction runs without
	 * setTransactionSuccessful and every deletion in the batch is rolled back.
	 */
	public void deleteSyncRecords(List<SyncRecord> syncRecords)
	{
		synchronized(syncLock)
		{
	        EnsureDB();
	        db.beginTransaction();
	        try
	        {
	        	for(SyncRecord record : syncRecords)
	        	{		        		
	        		// The ID is a long, so the concatenated clause contains only digits and
	        		// possibly a minus sign.
	        		String where = "ID=" + record.getId();
	        		db.delete("t_sync", where, null);
	        	}	        		
	        	
	            db.setTransactionSuccessful();
	        } 
	        finally
	        {
	            db.endTransaction();
	        }
		}
	}
	
	/**
	 * The records' own ids are ignored, and the new row IDs that insert returns are not written
	 * back into the passed records.
	 */
	public void addSyncRecords(List<SyncRecord> syncRecords)
	{
		synchronized(syncLock)
		{
	        EnsureDB();
	        db.beginTransaction();
	        try
	        {
	        	// One ContentValues is reused; each iteration overwrites the same three keys, so
	        	// no value carries over from the previous record.
	        	ContentValues values = new ContentValues();
	        	for(SyncRecord record : syncRecords)
	        	{		        		
	        		values.put("NodeKey", record.getNodeKey());
	        		values.put("FileName", record.getFileName());
	        		values.put("FileSize", record.getFileSize());
	        		
	        		// SQLiteDatabase.insert returns -1 on failure instead of throwing, so one
	        		// failed row does not roll back the rest of the batch.
	        		db.insert("t_sync", null, values);	// returns record ID, if needed
	        	}	        		
	        	
	            db.setTransactionSuccessful();
	        } 
	        finally
	        {
	            db.endTransaction();
	        }
		}
	}

    public void addSyncRecord(SyncRecord record) {
        synchronized(syncLock) {
            EnsureDB();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("NodeKey", record.getNodeKey());
                values.put("FileName", record.getFileName());
                values.put("FileSize", record.getFileSize());

                db.insert("t_sync", null, values);	// returns record ID, if needed

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * For example, ("dev1", "42", "/x/y") stores node key "dev1#42" with the size of /x/y as it is
     * at this moment.
     */
    public void addSyncRecord(String deviceID, String nodeID, String fileName) {
        SyncRecord s = new SyncRecord(-1, deviceID + NODE_KEY_SEPARATOR + nodeID, fileName);
        addSyncRecord(s);
    }

    public void deleteSyncRecord(SyncRecord record) {
        // Records that were never stored (id -1) are skipped before taking the lock, so even a
        // closed database raises no error for them.
        if (record.getId() != -1) {
            synchronized (syncLock) {
            EnsureDB();
            db.beginTransaction();
            try {
                db.delete("t_sync", "ID=" + record.getId(), null);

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
     * DATABASE_VERSION is 1; onCreate and onUpgrade both run the same full creation script.
     */
    public static class DatabaseOpenHelper extends SQLiteOpenHelper {
        private Context context;
        private final static int DATABASE_VERSION = 1;

        public DatabaseOpenHelper(Context context, String path) throws IOException {
            super(context, path, null, DATABASE_VERSION);

            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            executeCreationScript(db);
        }

        /**
         * Any failure is wrapped in a RuntimeException, which surfaces from getWritableDatabase or
         * getReadableDatabase in the SyncDatabase constructor; the resource stream is closed
         * either way.
         */
        private void executeCreationScript(SQLiteDatabase db) {
            InputStream input = context.getResources().openRawResource(R.raw.dbsync);
            try {
                executeStream(db, input);
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to create database.", e);
            }
            finally {
                try { input.close(); }
                catch (Exception e) {}
            }
        }

        /**
         * Trims each line and joins lines with single spaces until a line ends with the current
         * delimiter, then strips the delimiter and executes the collected text. A line such as
         * "delimiter '$$'" switches the delimiter, so statements can contain semicolons. The whole
         * script runs in one transaction, so a failing statement undoes all earlier ones.
         */
        private void executeStream(SQLiteDatabase db, InputStream stream) throws IOException {
            db.beginTransaction();
            try {
                String delimiter = ";";
                BufferedReader r = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 8192);
                boolean eof = false;

                StringBuilder sb = new StringBuilder();
                while (!eof) {
                    boolean execute = false;
                    String line = r.readLine();

                    if (line == null) {
                        // Text left over after the last delimiter is still executed as a final
                        // statement.
                        eof = true;
                        //Last line
                        execute = sb.length() != 0;
                    }
                    else {
                        line = line.trim();

                        if (line.startsWith("delimiter")) {
                            int i = 0;
                            // The delimiter line must contain two single quotes; otherwise charAt
                            // runs past the end and throws, which executeCreationScript turns into
                            // a RuntimeException.
                            while (line.charAt(i) != '\'')
                                i++;
                            int start = ++i;
                            while (line.charAt(i) != '\'')
                                i++;
                            delimiter = line.substring(start, i);
                        }
                        else {
                            if (line.endsWith(delimiter)) {
                                execute = true;
                                line = line.substring(0, line.length() - delimiter.length());     //Remove delimiter
                            }

                            if (sb.length() != 0)
                                sb.append(' ');
                            sb.append(line);
                        }
                    }

                    //A complete SQL statement has been collected
                    if (execute) {
                        String statement = sb.toString();
                        // A line holding only the delimiter after a completed statement gives an
                        // empty statement, which is skipped.
                        if (statement.length() != 0)
                            db.execSQL(statement);
                        sb.setLength(0);
                    }
                }

                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            executeCreationScript(db);
        }
    }

}
