/*
 * Collects numbers and strings as text in a StringBuilder, then build() encodes that text as UTF-8
 * into a byte-array entity. Only bytes up to the buffer limit are copied, so the entity holds
 * exactly the encoded text and nothing appended after build.
 */
package com.daltevo.httpserver;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public class HttpEntityBuilder 
{
	StringBuilder sb = new StringBuilder();
	
	public HttpEntityBuilder() 
	{
	}

	public HttpEntity build()
	{
		String s = sb.toString();
		Charset cs = Charset.forName("UTF-8");
		ByteBuffer buff = cs.encode(s);
		byte [] bytes = new byte[buff.limit()];
		buff.get(bytes,  0,  buff.limit());
		return new ByteArrayEntity(bytes);
	}

	public void append(long value) 
	{
		sb.append(value);
	}

	public void append(double value) 
	{
		sb.append(value);
	}

	public void append(String string) 
	{
		sb.append(string);
	}
}
