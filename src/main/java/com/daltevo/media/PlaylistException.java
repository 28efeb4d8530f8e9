/*
 * Checked exception for playlist failures, with its message given directly or looked up from an
 * Android string resource through the supplied Context.
 */
package com.daltevo.media;

import android.content.Context;

public class PlaylistException extends Exception
{

	private static final long serialVersionUID = 6477298855917567943L;

	public PlaylistException(Context context, int resID)
	{
		super(context.getString(resID));
	}

	public PlaylistException(Context context, int resID, Throwable t)
	{
		super(context.getString(resID), t);
	}

	public PlaylistException(String detailMessage)
	{
		super(detailMessage);
	}

	public PlaylistException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

}
