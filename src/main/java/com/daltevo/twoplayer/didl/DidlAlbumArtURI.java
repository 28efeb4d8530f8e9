/*
 * Holds an album art URI and its DLNA profile id, built either from a FastXmlReader or through the
 * SAX parser stack. Both paths pass the profile id through an interning call and leave it null
 * when the attribute is absent.
 */
package com.daltevo.twoplayer.didl;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.upnp.FastXmlReader;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A upnp:albumArtURI element: the URI, and the dlna:profileID attribute (null if absent).
 */
public class DidlAlbumArtURI
{
	/**
	 * The SAX path requires the attribute in this namespace; the fast path looks up profileID by
	 * name alone.
	 */
	static final String DLNA_NAMESPACE = "urn:schemas-dlna-org:metadata-1-0/";

	String uri;
	String profileID;

	public String getURI()
	{
		return uri;
	}

	public String getProfileID()
	{
		return profileID;
	}

	/**
	 * Reads the text only; the caller reads the end tag.
	 */
	public static DidlAlbumArtURI parse(FastXmlReader reader, FastXmlReader.ElementDescription element) throws IOException
	{
		DidlAlbumArtURI result = new DidlAlbumArtURI();
		CharSequence profileID = element.getAttributeValue("profileID");
		result.profileID = profileID == null ? null : reader.intern(profileID);
		result.uri = reader.readTextString();
		return result;
	}

	public static class SaxParser extends StructuredSaxParser
	{
		DidlAlbumArtURI myResult = new DidlAlbumArtURI();

		public SaxParser(StructuredSaxParser parent, Attributes attributes)
		{
			super(parent);
			setResult(myResult);
			// Read in the constructor because the attributes are only available at the start tag.
			myResult.profileID = getAtom(getStringAttribute(attributes, DLNA_NAMESPACE, "profileID"));
		}

		@Override
		public void endElement() throws SAXException
		{
			// The text is complete only at the end tag.
			myResult.uri = getText();
		}
	}
}
