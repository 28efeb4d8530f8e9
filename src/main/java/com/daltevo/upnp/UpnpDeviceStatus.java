/*
 * Marks whether a UPnP device is Offline or Online.
 */
package com.daltevo.upnp;

public enum UpnpDeviceStatus
{
	Offline,
	Online,
}
