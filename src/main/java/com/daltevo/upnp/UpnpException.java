/*
 * A checked exception holding a message and an optional cause, both passed unchanged to Exception.
 */
package com.daltevo.upnp;

/**
 * Base UPnP error.
 */
public class UpnpException extends Exception
{
	private static final long serialVersionUID = 6529416436126155314L;

	public UpnpException(String message)
	{
		super(message);
	}

	public UpnpException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
