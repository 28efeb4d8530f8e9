package com.daltevo.upnp;

/**
 * An icon entry of a device description. The URL is as given, possibly relative.
 */
public class UpnpDeviceIcon
{
	String mimeType;
	int width;
	int height;
	String url;

	public String getMimeType()
	{
		return mimeType;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public String getURL()
	{
		return url;
	}
}
