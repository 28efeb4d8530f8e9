/*
 * Unchecked exception for media cache database failures, so callers need not declare it; it can
 * wrap a cause.
 */
package com.daltevo.media;

public class MediaDbException extends RuntimeException
{
	private static final long serialVersionUID = -8348141478645634554L;

	public MediaDbException(String reason, Throwable innerException)
	{
		super(reason,innerException);
	}
	
	public MediaDbException(String reason)
	{
		super(reason);
	}
}
