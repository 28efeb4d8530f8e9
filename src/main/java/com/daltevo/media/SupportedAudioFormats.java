/*
 * Keeps a bitmask recording which of four audio formats are supported, plus a valid bit, stored as
 * one int in the private "AudioSupport" shared preferences. The constructor and reload read the
 * stored int, which defaults to 0, so nothing counts as supported or valid before a first save.
 * The setters only change the in-memory mask, and saveResults must be called to persist it.
 */
package com.daltevo.media;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SupportedAudioFormats
{
	public static int M4A_FLAG = 0x1;
	public static int WMA_FLAG = 0x2;
	public static int FLAC_FLAG = 0x4;
	public static int VORBIS_FLAG = 0x8;
	public static int VALID_FLAG = 0x80;
	
	Context context;

	int flags;

	/**
	 * Sets or clears the given bits; for example, flags 0x5 with setBit(false, 0x4) becomes 0x1.
	 */
	public void setBit(boolean value, int flag)
	{
		if(value)
			flags |= flag;
		else
			flags &= ~flag;
	}
	
	public int getFlags()
	{
		return flags;
	}
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	private boolean getBit(int flag)
	{
		return (flags & flag) != 0;
	}
	public boolean isM4aSupported()
	{
		return getBit(M4A_FLAG);
	}
	public void setM4aSupported(boolean value)
	{
		setBit(value,M4A_FLAG);
	}
	
	public boolean isWmaSupported()
	{
		return getBit(WMA_FLAG);
	}
	public void setWmaSupported(boolean value)
	{
		setBit(value,WMA_FLAG);
	}
	
	public boolean isFlacSupported()
	{
		return getBit(FLAC_FLAG);
	}
	public void setFlacSupported(boolean value)
	{
		setBit(value,FLAC_FLAG);
	}
	
	public boolean isVorbisSupported()
	{
		return getBit(VORBIS_FLAG);
	}
	public void setVorisSupported(boolean value)
	{
		setBit(value,VORBIS_FLAG);
	}
	
	public void setDataValid(boolean value)
	{
		setBit(value,VALID_FLAG);
	}
	
	protected boolean m4aSupported; 
	public SupportedAudioFormats(Activity activity)
	{
		reload(activity);
	}
	
	public void reload(Context activity)
	{
		flags = getFlags(activity);
	}
	
	/**
	 * Reads the stored mask without needing an instance and returns 0 if nothing was saved.
	 */
	public static int getFlags(Context activity)
	{
		SharedPreferences prefs = activity.getSharedPreferences("AudioSupport", Context.MODE_PRIVATE);
		return prefs.getInt("audioSupportFlags", 0);		
	}
	
	public boolean isDataValid()
	{
		return getBit(VALID_FLAG);
	}
	public boolean saveResults(Context activity)
	{
		SharedPreferences prefs = activity.getSharedPreferences("AudioSupport", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("audioSupportFlags", flags);
		// commit writes synchronously and reports whether the write succeeded.
		return editor.commit();
	}

}
