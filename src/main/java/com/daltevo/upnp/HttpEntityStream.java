/*
 * Wraps a base stream so readers see at most length bytes of it, such as one HTTP entity body.
 * Position counts the bytes consumed through every read and skip method. Close does not close the
 * base stream; it consumes the unread rest of the entity, leaving the base stream just past it.
 */
package com.daltevo.upnp;

import java.io.IOException;
import java.io.InputStream;

public class HttpEntityStream extends InputStream 
{
	public HttpEntityStream(long length, InputStream baseStream)
	{
		this.length = length;
		position = 0;
		this.baseStream = baseStream;
	}
	
	InputStream baseStream;
	long length;
	long position;
	
	public int read() throws IOException 
	{
		// Returns end-of-stream at the limit even when the base stream has more data, and advances
		// position only when a byte actually arrived.
		if(position >= length)
			return -1;
		int value = baseStream.read();
		if(value != -1)
			++position;
		return value;
	}

	public int available() throws IOException
	{
		int count = baseStream.available();
		if(count > length - position)
			count = (int)(length - position);
		return count;
	}    
	    
	public boolean markSupported()
	{
		return false;
	}
	
	public void close() throws IOException 
	{
		// When skip makes no progress, one byte is read instead; end of stream on the base stream
		// stops the draining early.
		while(position < length)
		{
			long skipped = baseStream.skip(length - position);
			if(skipped <= 0)
			{
				if(baseStream.read() == -1)
					break;
				skipped = 1;
			}
			position += skipped;
		}
	}

	public void mark(int readlimit)
	{
		throw new RuntimeException("Not implemented.");
	}
	
	public int read(byte[] buffer) throws IOException 
	{
		return read(buffer, 0, buffer.length);
	}

	public int read(byte[] buffer, int offset, int count) throws IOException
	{
		if(position >= length)
			return -1;
		
		// Clamps the request to what remains: with length 10, position 7 and count 8, only 3 bytes
		// are requested.
		if(count >= length - position)
			count = (int)(length - position);
		
		int result = baseStream.read(buffer, offset, count);
		if(result > 0)
			position += result;

		return result;
	}

	public void reset() throws IOException 
	{
		throw new IOException("Not implemented.");
	}

	public long skip(long n) throws IOException 
	{
		if(n > length - position)
			n = length - position;
		
		long result = baseStream.skip(n);
		position += result;
		
		return result;
	}

}
