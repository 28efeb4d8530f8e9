/*
 * Holds one res element of a DIDL item: its URL, taken from the element's text, and the attributes
 * describing the stream. It is filled either by the static parse from a FastXmlReader or by the
 * nested SaxParser, which read the same attributes with the same defaults.
 */
package com.daltevo.twoplayer.didl;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.upnp.FastXmlReader;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DidlResource
{
	public long size;
	public String protocolInfo;
	String duration;
	String resolution;
	String url;

	/**
	 * These stay -1 when the attribute is missing, the default both parsers pass; size defaults to
	 * 0 instead.
	 */
	int bitRate = -1;
	int sampleFrequency = -1;
	int bitsPerSample = -1;
	int numberOfAudioChannels = -1;

	public long getSize()
	{
		return size;
	}

	public String getProtocolInfo()
	{
		return protocolInfo;
	}

	public String getDuration()
	{
		return duration;
	}

	public void setDuration(String value)
	{
		duration = value;
	}

	public String getResolution()
	{
		return resolution;
	}

	public void setResolution(String resolution)
	{
		this.resolution = resolution;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String value)
	{
		url = value;
	}

	public boolean isNativeFormat()
	{
		// False when protocolInfo is null; otherwise true unless it contains the converted-content
		// flag DLNA.ORG_CI=1.
		return protocolInfo == null ? false : !protocolInfo.contains("DLNA.ORG_CI=1");
	}

	public void setProtocolInfo(String value)
	{
		protocolInfo = value;
	}

	public static DidlResource parse(FastXmlReader reader, FastXmlReader.ElementDescription element) throws IOException
	{
		DidlResource myResult = new DidlResource();

		myResult.size = element.getLongAttribute("size", 0);
		myResult.protocolInfo = element.getInternedAttributeValue("protocolInfo");
		myResult.duration = element.getStringAttributeValue("duration");
		myResult.resolution = element.getStringAttributeValue("resolution"); 
		myResult.bitRate = element.getIntAttributeValue("bitrate", -1);
		myResult.sampleFrequency = element.getIntAttributeValue("sampleFrequency", -1);
		myResult.numberOfAudioChannels = element.getIntAttributeValue("nrAudioChannels", -1);
		myResult.bitsPerSample = element.getIntAttributeValue("bitsPerSample", -1);
		// Reads the element's text as the URL after the attributes are taken; DidlItem.parse then
		// closes the element with readEndElement.
		myResult.url = reader.readTextString();
		
		return myResult;
	}
	
	public static class SaxParser extends StructuredSaxParser
	{	
		DidlResource myResult = new DidlResource();

		
		public SaxParser(StructuredSaxParser parent, Attributes attributes)
		{
			// Every attribute is taken here, when the element starts; the URL exists only once the
			// text has been collected, in endElement.
			super(parent);
						
			setResult(this.myResult);
			this.myResult.size = getLongAttribute(attributes, "", "size", 0L);
			this.myResult.protocolInfo = getAtom(getStringAttribute(attributes, "", "protocolInfo"));
			this.myResult.duration = getStringAttribute(attributes, "", "duration");
			this.myResult.resolution = getStringAttribute(attributes, "", "resolution");
			
			this.myResult.bitRate = getIntAttribute(attributes, "", "bitrate", -1);
			this.myResult.sampleFrequency = getIntAttribute(attributes, "", "sampleFrequency", -1);
			this.myResult.numberOfAudioChannels = getIntAttribute(attributes, "", "nrAudioChannels", -1);
			this.myResult.bitsPerSample = getIntAttribute(attributes, "", "bitsPerSample", -1);
		}

		@Override
		public void endElement() throws SAXException
		{
			myResult.url = getText();
		}
		
		
		
		@Override
		public boolean startChildElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			// Accepts no child element, since a res element carries only text.
			return false;
		}
		
		
		
		@Override
		public void endChildElement(String uri, String localName, String name, Object parsedObject) throws SAXException
		{						
		}
	}

	public int getBitrate()
	{
		return bitRate;
	}

	public int getSampleFrequency()
	{
		return sampleFrequency;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public int getNumberOfAudioChannels()
	{
		return numberOfAudioChannels;
	}
	
	public String getMimeType()
	{
		// Returns the third colon-separated field of protocolInfo, e.g. "http-get:*:audio/mpeg:*"
		// gives "audio/mpeg"; null when protocolInfo is null or has fewer than three fields.
		String result = null;
		
		if (protocolInfo != null)
		{
			String[] items = protocolInfo.split(":");
			if (items.length > 2)
			{
				result = items[2];
			}
		}

		return result;
	}
}
