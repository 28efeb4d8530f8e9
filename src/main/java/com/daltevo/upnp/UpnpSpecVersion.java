/*
 * Holds the major and minor numbers of a description's specVersion. They are filled by a SAX
 * handler that reads each of those two children as text and parses it as a decimal int. A number
 * that never appears stays 0.
 */
package com.daltevo.upnp;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The specVersion element of a UPnP description.
 */
public class UpnpSpecVersion
{
	public int major;
	public int minor;

	static class SaxParser extends StructuredSaxParser
	{
		UpnpSpecVersion myResult = new UpnpSpecVersion();

		public SaxParser()
		{
			setResult(myResult);
		}

		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			if (!localName.equals("major") && !localName.equals("minor"))
				return false;
			push(new StructuredSaxTextParser());
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException
		{
			try
			{
				// Surrounding whitespace is trimmed; anything still non-numeric, such as "1.0",
				// fails the whole parse with a SAXException.
				int value = Integer.parseInt(((String) result).trim());
				if (localName.equals("major"))
					myResult.major = value;
				else
					myResult.minor = value;
			}
			catch (NumberFormatException e)
			{
				throw new SAXException("Invalid specVersion.", e);
			}
		}
	}
}
