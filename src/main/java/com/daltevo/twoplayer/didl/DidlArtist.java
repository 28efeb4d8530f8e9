package com.daltevo.twoplayer.didl;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.upnp.FastXmlReader;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A upnp:artist or upnp:author element: the name, and the role attribute (null if absent).
 */
public class DidlArtist
{
	String name;
	String role;

	public String getName()
	{
		return name;
	}

	public String getRole()
	{
		return role;
	}

	/**
	 * Reads the text only; the caller reads the end tag.
	 */
	public static DidlArtist parse(FastXmlReader reader, FastXmlReader.ElementDescription element) throws IOException
	{
		DidlArtist result = new DidlArtist();
		CharSequence role = element.getAttributeValue("role");
		result.role = role == null ? null : reader.intern(role);
		result.name = reader.readTextString();
		return result;
	}

	public static class SaxParser extends StructuredSaxParser
	{
		DidlArtist myResult = new DidlArtist();

		public SaxParser(StructuredSaxParser parent, Attributes attributes)
		{
			super(parent);
			setResult(myResult);
			myResult.role = getAtom(getStringAttribute(attributes, "", "role"));
		}

		@Override
		public void endElement() throws SAXException
		{
			myResult.name = getText();
		}
	}
}
