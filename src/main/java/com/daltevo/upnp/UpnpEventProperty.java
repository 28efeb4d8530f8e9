package com.daltevo.upnp;

/**
 * One evented state variable value from a GENA property set.
 */
public class UpnpEventProperty
{
	public String name;
	public String value;
}
