package com.daltevo.twoplayer2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Helper class for video position resume. Knows how to format and parse a line for the saved file.
 * Contains some convenience methods for loading and saving to the file.
 */
public class SavedVideoPosition implements Parcelable
{
	private String key;
	private int resumePosition;
	private static final String SAVE_FILE_NAME = "videoPositions.data";

	/**
	 * Default constructor. 
	 */
	public SavedVideoPosition()
	{
		
	}

	/**
	 * Constructor for getting position in client code
	 */
	public SavedVideoPosition(String key, int resumePosition)
	{
		this.key = key;
		this.resumePosition = resumePosition;
	}
	
	public SavedVideoPosition(Parcel parcel)
	{
		key = parcel.readString();
		resumePosition = parcel.readInt();
	}
	
	/**
	 * Constructor for parsing a line from the saved file in the load() method. 
	 * @param line A line from the file.
	 * @throws Exception If there is an error parsing the line.
	 */
	private SavedVideoPosition(String line) throws Exception
	{
		// Splits at the first ':', so the key may contain colons but not a line break. For
		// example, "125000:a:b" gives position 125000 and key "a:b". A non-numeric position throws
		// NumberFormatException.
		int pos = line.indexOf(':');
		if (pos == -1)
		{
			throw new Exception("Error parsing SavedVideoPosition.");
		}
		resumePosition = Integer.parseInt(line.substring(0, pos));
		key = line.substring(pos+1);
	}


	
	
	
	/**
	 * Generates a line suitable for saving to a text file. 
	 */
	@Override
	public String toString()
	{
		// Must stay the inverse of the line constructor: position, colon, key.
		return Integer.toString(resumePosition) + ":" + key;
	}

	
	public String getKey()
	{
		return key;
	}
	
	public int getResumePosition()
	{
		return resumePosition;
	}

	
	// Parcelable interface
	public static final Parcelable.Creator<SavedVideoPosition> CREATOR
    		= new Parcelable.Creator<SavedVideoPosition>() 
	{
		@Override
		public SavedVideoPosition createFromParcel(Parcel in) 
		{
			return new SavedVideoPosition(in);
		}
	
		@Override
		public SavedVideoPosition[] newArray(int size) 
		{
			return new SavedVideoPosition[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// Order must match the Parcel constructor: key, then position.
		parcel.writeString(key);
		parcel.writeInt(resumePosition);		
	}


	/**
	 * Loads the saved video positions from storage. 
	 * @param context Context to be passed to file routines.
	 * @return Returns an array containing the positions.
	 */
	public static SavedVideoPosition[] load(Context context)
	{
		SavedVideoPosition[] retVal = null;
		try
		{
        	FileInputStream f = context.openFileInput(SAVE_FILE_NAME);
        	try
        	{
	            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(f, Charset.defaultCharset()),
                    8192);
	            try
	            {
	            	String line;
	            	ArrayList<SavedVideoPosition> items = new ArrayList<SavedVideoPosition>();
	            	while ((line = reader.readLine()) != null)
	            	{
	            		if (line.length() != 0)
	            		{	// Non-blank line
	            			// One bad line aborts the whole read, so load returns an empty array
	            			// rather than the entries read before it.
	            			items.add(new SavedVideoPosition(line));
	            		}
	            	}
	            	retVal = new SavedVideoPosition[items.size()];
	            	items.toArray(retVal);
	            }
	            catch (Exception e)
	            {	
	            	Log.error("Can't read saved video positions.", e);
	            }
        	}
        	finally
        	{
        		Utility.safeClose(f);
        	}
            	
        }
        catch (FileNotFoundException e)
        {
        	// A missing file is not an error. Both this case and a parse failure yield an empty
        	// array, never null.
        	retVal = new SavedVideoPosition[0];
        }
		if (retVal == null)
		{
			retVal = new SavedVideoPosition[0];
		}
		return retVal;
	}
	
	/**
	 * Saves the provided positions to storage
	 * @param context A context to be passed to file routines.
	 * @param positions The positions to write.
	 */
	public static void save(Context context, SavedVideoPosition[] positions)
	{
		try
		{
        	File f = context.getFileStreamPath(SAVE_FILE_NAME);
        	f.delete();
        	// The whole file is rewritten, so positions left out of the array are lost.
        	FileOutputStream os = context.openFileOutput(SAVE_FILE_NAME, Context.MODE_PRIVATE);
        	try
        	{
	            // Uses the same default charset as load. Changing only one side would garble keys
	            // outside ASCII.
	            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, Charset.defaultCharset()),
                    8192);
	            for (int i=0; i<positions.length; i++)
	            {
	            	// Null entries are skipped rather than written.
	            	if (positions[i] == null) continue;
		            writer.write(positions[i].toString());
		            writer.write('\n');
	            }
	            // Flushed before os is closed, because the writer itself is never closed and would
	            // otherwise drop its buffer.
	            writer.flush();
        	}
        	finally
        	{
        		os.close();
        	}
            	
        }
        catch (Exception e)
        {
        	// Failures are only logged; the caller is not told that the save failed.
        	Log.error("Can't write video positions.", e);
        }
		
	}
}
