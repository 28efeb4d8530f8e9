package com.daltevo.upnp;

/**
 * A service entry of a device description. The URLs are as given, possibly relative.
 */
public class UpnpServiceDescription
{
	String serviceType;
	String serviceId;
	String scpdURL;
	String controlURL;
	String eventSubURL;

	public String getServiceType()
	{
		return serviceType;
	}

	public String getServiceId()
	{
		return serviceId;
	}

	public String getScpdURL()
	{
		return scpdURL;
	}

	public String getControlURL()
	{
		return controlURL;
	}

	public String getEventSubURL()
	{
		return eventSubURL;
	}
}
