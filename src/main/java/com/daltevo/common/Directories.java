/*
 * Resolves directories and files for app storage: a per-package folder under the external storage
 * data directory when media is mounted, otherwise an app-private internal directory from
 * Context.getDir. It also provides a background image folder holding separate portrait and
 * landscape files.
 */
package com.daltevo.common;

import android.content.Context;
import android.os.Environment;

import com.daltevo.twoplayer2.TwoPlayer2Activity;

import java.io.File;

public class Directories
{
	public static File getExternalStorageDirectory(Context context, String dirName)
	{
		File result;
		String state = Environment.getExternalStorageState();
		if( state.equals(Environment.MEDIA_MOUNTED))
		{
		    File externalStorage = Environment.getExternalStorageDirectory();
		    File dataDir = new File(externalStorage, "data");
		    
		    // The folder name comes from the package of the activity class, not from the context
		    // passed in.
		    String name = TwoPlayer2Activity.class.getPackage().getName();
		    
		    File myDataDir = new File(dataDir, name);
		    result = new File(myDataDir, dirName);
		    result.mkdirs();
		    
		}
		else result = getInternalStorageDirectory(context, dirName);
    	return result;
	}
	
    public static File getInternalStorageDirectory(Context context, String name, int mode )
    {
    	return context.getDir(name,  mode);
    }
    
    public static File getInternalStorageDirectory(Context context, String name )
    {
    	// Mode 0 is the private default mode.
    	return context.getDir(name,  0);
    }

    
    public static File getBackgroundImageDirectory(Context context)
    {
    	File result = getInternalStorageDirectory(context, "backgroundImages");
    	result.mkdirs();
    	return result;
    }
    
    public static File getBackgroundImageFile(Context context, boolean landscape)
    {
    	File dir = getBackgroundImageDirectory(context);
    	// Landscape and portrait images use separate fixed names in the same folder.
    	if (landscape) return new File(dir, "l.jpg");
    	else return new File(dir, "p.jpg");
    }

}
