/*
 * Loads a whole Android raw resource into memory and passes the bytes to the HTTP library's
 * byte-array entity, so the resource can be served as a body of known length; the buffer grows as
 * needed and is trimmed to the bytes actually read.
 */
package com.daltevo.httpserver;

import android.content.Context;

import com.daltevo.common.Utility;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.ByteArrayEntity;

public class RawResourceEntity extends ByteArrayEntity
{
	public RawResourceEntity(Context context, int resourceID) throws IOException
	{
		super(makeArray(context, resourceID));
	}
	
	private static byte[] makeArray(Context context, int resourceID) throws IOException
	{
		int length=0;
		byte buffer[] = new byte[4096];
		InputStream is=context.getResources().openRawResource(resourceID);
		try
		{
			for(;;)
			{
				// Reads into the unfilled tail of the buffer; length counts the bytes filled so
				// far.
				int bytesRead = is.read(buffer, length, buffer.length-length);
				if(bytesRead==-1)
					break;
				length+=bytesRead;
				// Doubling when full keeps the next read's space above zero; a 4096-byte resource
				// fills the first buffer and forces one grow to 8192 before end of stream is seen.
				if(length==buffer.length)
				{
					// grow
					byte newBuffer[] = new byte[buffer.length *2];
					System.arraycopy(buffer, 0, newBuffer, 0, length);
					buffer=newBuffer;
				}
			}
			// Copies out exactly length bytes, so an empty resource yields a zero-length array.
			byte result[] = new byte[length]; 
			System.arraycopy(buffer, 0, result, 0, length);
			return result;
		}
		finally
		{
			Utility.safeClose(is);
		}
	}
}
