/*
 * Parses an HTTP start line and header block from either a Reader or an InputStream; both
 * constructors follow the same steps. A first token beginning with "HTTP" marks a status line that
 * fills result and resultMessage; otherwise the line must be a three-token request line that fills
 * verb, request and protocol. Header names are uppercased into dictionary, so getHeader lookups
 * ignore case, and OPT headers feed extensionNamespaceDictionary for getExtensionHeader. Any parse
 * failure surfaces as UpnpException.
 */
package com.daltevo.upnp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class HttpHeaders
{
	public HttpHeaders(Reader reader) throws UpnpException
	{
		try
		{
			// Reading stops at CRLF or end of input, so an empty or truncated stream gives short
			// parts. An index or number-format error there is caught below and rewrapped.
			String response = ReadLine(reader);
			
			String[] responseParts = response.split(" ");
			
			verb = responseParts[0];
			
			if(verb.startsWith("HTTP"))
			{
				// A status code of "*" is stored as -1. Because the line is split on single
				// spaces, "HTTP/1.1 404 Not Found" keeps only "Not" as resultMessage.
				if(responseParts[1].contentEquals("*"))
					result = (-1);
				else
					result = Integer.parseInt(responseParts[1]);
				resultMessage = responseParts.length > 2 ? responseParts[2] : "";
			}
			else
			{
				// Exactly three tokens are required, so a request URI containing a space is
				// rejected.
				if(responseParts.length != 3)
					throw new UpnpException("Invalid HTTP Request line: " + response);
						
				request = responseParts[1];
				protocol = responseParts[2];
			}
		}
		catch(Exception x)
		{
			throw new UpnpException("Invalid HTTP request received. " + x.getMessage());
		}
        
        try
        {
            while(true)
            {
            	String line = ReadLine(reader);
            	
            	// An empty line, whether from the blank CRLF line or from end of input, ends the
            	// header block.
            	if(line.length() == 0)
            		break;
            	
            	int nPos = line.indexOf(':');
            	if(nPos == -1)
            		throw new UpnpException("No ':' found on header line.");
            	
            	// The name is the text before the first colon, so a value may itself contain
            	// colons. A repeated header overwrites the earlier value.
            	final String headerName = line.substring(0, nPos).toUpperCase();
            	String upperHeaderName = headerName.toUpperCase();
            	final String value = line.substring(nPos+1).trim();
            	// For a value such as "\"X\"; ns=01", the first and last characters of the first
            	// part are dropped to give X, and "01" is stored as X's prefix. An OPT line never
            	// enters dictionary, and one without an "ns=" part is dropped.
            	if(upperHeaderName.equals("OPT"))
            	{
                	String[] values = value.split(";");
                	if(values != null && values.length >= 2)
                	{
                		String ns = values[0].trim();
           		if(ns.length() >= 2)
           			ns = ns.substring(1,  ns.length() - 1);
                		String prefix = values[1].trim();
                		if(prefix.startsWith("ns="))
                		{
                			prefix = prefix.substring(3);
                			extensionNamespaceDictionary.put(ns, prefix);
                		}
                	}
                	continue;
            	}
            	
            	dictionary.put(upperHeaderName, value);
            }
        }
        catch(Exception x)
        {
        	throw new UpnpException("Invalid HTTP header.", x);
        }
        
	}

	/**
	 * Same parsing over raw bytes; each line is decoded as UTF-8, and a first-line failure is kept
	 * as the cause of the UpnpException.
	 */
	public HttpHeaders(InputStream inputStream) throws UpnpException
	{
		try
		{
    		String response = readLine(inputStream);
    		
    		String[] responseParts = response.split(" ");
    		
    		verb = responseParts[0];
    		
    		if(verb.startsWith("HTTP"))
    		{
    			if(responseParts[1].contentEquals("*"))
    				result = (-1);
    			else
    				result = Integer.parseInt(responseParts[1]);
        		resultMessage = responseParts.length > 2 ? responseParts[2] : "";
    		}
    		else
    		{
    			if(responseParts.length != 3)
    				throw new UpnpException("Invalid HTTP Request header: " + response);
    			
    			request = responseParts[1];
    			protocol = responseParts[2];
    		}
		}
		catch(Exception x)
		{
			throw new UpnpException("Invalid SSDP response HTTP header received.", x);
		}
        
        try
        {
            while(true)
            {
            	String line = readLine(inputStream);
            	
            	if(line.length() == 0)
            		break;
            	
            	int nPos = line.indexOf(':');
            	if(nPos == -1)
            		throw new UpnpException("No ':' found on header line.");
            	
            	final String headerName = line.substring(0, nPos).toUpperCase();
            	String upperHeaderName = headerName.toUpperCase();
            	final String value = line.substring(nPos+1).trim();
                if(upperHeaderName.equals("OPT"))
            	{
                	String[] values = value.split(";");
                	if(values != null && values.length >= 2)
                	{
                		String ns = values[0].trim();
                		if(ns.length() >= 2)
                			ns = ns.substring(1,  ns.length() - 1);
                		String prefix = values[1].trim();
                		if(prefix.startsWith("ns="))
                		{
                			prefix = prefix.substring(3);
                			extensionNamespaceDictionary.put(ns, prefix);
                		}
                	}
                	continue;
            	}
                
        		dictionary.put(upperHeaderName, value);
            }
        }
        catch(Exception x)
        {
        	throw new UpnpException("Invalid HTTP header.", x);
        }
        
	}
	
	/**
	 * Collects bytes up to CRLF. End of input returns what was read so far, and a lone LF stays
	 * inside the line.
	 */
	private String readLine(InputStream inputStream) throws Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		while(true)
		{
			int c = inputStream.read();
			if(c == -1)
				break;
			else if(c == '\r')
			{
				int d = inputStream.read();
				// A CR not followed by LF aborts the whole parse; the exception is wrapped by the
				// calling constructor.
				if(d != '\n')  
					throw new Exception("Invalid cr/lf sequence in HTTP request.");
				break;
			}
			os.write((byte)c);
		}
		
		os.close();

		byte[] data = os.toByteArray();
		
		String result = new String(data, 0, data.length, "UTF-8");
		
		return result;
	}

	public String getVerb() { return verb; }
	public int getResult() { return result; }
	public String getResultMessage() { return resultMessage; }
	
	/**
	 * Char-based twin of readLine, with the same CRLF and end-of-input rules.
	 */
	private String ReadLine(Reader reader) throws IOException, UpnpException
	{
		StringBuilder sb = new StringBuilder();
		while(true)
		{
			int c = reader.read();
			if(c == -1)
				break;
			if(c == '\r')
			{
				int d = reader.read();
				if(d != '\n')
					throw new UpnpException("Invalid CR/LF sequence in HTTP header."); 
				break;
			}
			sb.append((char)c);
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns null when the header is absent; the name may be in any case.
	 */
	public String getHeader(final String headerName)
	{
		final String key = headerName.toUpperCase();
		return !dictionary.containsKey(key) ? null : dictionary.get(key);
	}
	
	/**
	 * Builds the header name from the namespace's prefix: with prefix "01", asking for "NLS" looks
	 * up "01-NLS". The namespace must match exactly as sent, without quotes.
	 */
	public String getExtensionHeader(final String namespace, final String extensionHeader)
	{
		final String prefix = extensionNamespaceDictionary.get(namespace);
		if(prefix == null)
			return null;
		final String header = prefix + "-" + extensionHeader;
		return getHeader(header);
	}
	
	/**
	 * Protocol is set only for request lines, so this is always false after parsing a status line.
	 */
	public boolean isHttp11()
	{
		return protocol != null && protocol.equals("HTTP/1.1");
	}
	
	public String getRequest()
	{
		return request;
	}
	
	public String getProtocol()
	{
		return protocol;
	}
	
	String verb;
	int result;
	String resultMessage;
	String request;
	String protocol;
	Map<String, String> extensionNamespaceDictionary = new HashMap<String, String>();
	Map<String,String> dictionary = new HashMap<String, String>();
}
