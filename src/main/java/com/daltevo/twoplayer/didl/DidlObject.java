/*
 * Base of parsed DIDL objects, holding the UPnP class string and requiring a cache-key builder.
 */
package com.daltevo.twoplayer.didl;

public abstract class DidlObject
{
	String didlClass;

	protected void setDidlClass(String value)
	{
		didlClass = value;
	}

	public String getDidlClass()
	{
		return didlClass;
	}
	
	public abstract String makeCacheKey(String value);
}
