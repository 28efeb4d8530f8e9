/*
 * Identity values of a hosted device: its USN, SSDP qualifiers and boot ID.
 */
package com.daltevo.upnp;

public interface IHostedDeviceDescription {

	public String getDeviceUSN();
    public String[] getSsdpQualifiers();
    public String getBootID();

}
