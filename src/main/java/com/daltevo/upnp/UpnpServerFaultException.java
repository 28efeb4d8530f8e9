package com.daltevo.upnp;

/**
 * A SOAP fault returned by a device, with its UPnP error code and description.
 */
public class UpnpServerFaultException extends CodedUpnpException
{
	private static final long serialVersionUID = -7730125866049813517L;

	public UpnpServerFaultException(int errorCode, String description)
	{
		super(errorCode, description);
	}
}
