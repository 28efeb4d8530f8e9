/*
 * Builds a DidlContainer from a container element, either through FastXmlReader in parse or
 * through SaxParser under the SAX driver. Both fill the id, searchable flag, title, creator,
 * class, search classes, album art and artists. getAlbumArtist and makeCacheKey derive display and
 * cache values from those fields. The fast path matches child names alone; the SAX path also
 * requires the Dublin Core or UPnP namespace and pushes a text parser or nested parser for each
 * child it keeps.
 */
package com.daltevo.twoplayer.didl;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxTextParser;
import com.daltevo.upnp.FastXmlReader;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A DIDL-Lite container element.
 */
public class DidlContainer extends DidlObject
{
	/**
	 * Namespace of the title and creator children on the SAX path.
	 */
	private static final String DC_NAMESPACE = "http://purl.org/dc/elements/1.1/";
	/**
	 * Namespace of every other child the SAX path accepts.
	 */
	private static final String UPNP_NAMESPACE = "urn:schemas-upnp-org:metadata-1-0/upnp/";

	String id;
	String title;
	String creator;
	/**
	 * False unless the attribute is "1" or "true" in any case.
	 */
	boolean searchable;
	/**
	 * These lists keep repeated elements in document order.
	 */
	ArrayList<DidlAlbumArtURI> albumArtURIs = new ArrayList<DidlAlbumArtURI>();
	ArrayList<DidlArtist> artists = new ArrayList<DidlArtist>();
	ArrayList<String> searchClasses = new ArrayList<String>();

	public String getID()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public boolean getSearchable()
	{
		return searchable;
	}

	public ArrayList<DidlAlbumArtURI> getAlbumArtURIs()
	{
		return albumArtURIs;
	}

	public ArrayList<String> getSearchClasses()
	{
		return searchClasses;
	}

	/**
	 * The artist with role AlbumArtist, else the creator, else the first artist.
	 */
	public String getAlbumArtist()
	{
		// Example: artists (Bob, no role) and (Ann, AlbumArtist) give Ann. With no AlbumArtist and
		// creator Carl, the result is Carl. With no creator, it is Bob, the first artist. With no
		// creator and no artists, it is null.
		for (DidlArtist a : artists)
			if ("AlbumArtist".equals(a.getRole()))
				return a.getName();
		if (creator != null || artists.size() == 0)
			return creator;
		return artists.get(0).getName();
	}

	/**
	 * The key is the title and album artist, plus the album art profile of value if it has one.
	 */
	@Override
	public String makeCacheKey(String value)
	{
		// A missing title or artist shows as "null" through string concatenation. Example: title
		// Blue and artist Ann give "Blue#Ann", and "Blue#Ann#X" when value matches an art URI
		// whose profile is X.
		String key = title + "#" + getAlbumArtist();
		for (DidlAlbumArtURI art : albumArtURIs)
			if (art.uri.equals(value) && art.getProfileID() != null && art.getProfileID().length() != 0)
				return key + "#" + art.getProfileID();
		return key;
	}

	private static boolean isTrue(String value)
	{
		// Null or any other text is false.
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	/**
	 * The start tag has been read; children are read here, and the caller reads the end tag.
	 */
	public static DidlObject parse(FastXmlReader reader, FastXmlReader.ElementDescription element) throws IOException,
			FastXmlReader.FastXmlException
	{
		DidlContainer result = new DidlContainer();
		result.id = element.getStringAttributeValue("id");
		CharSequence searchable = element.getAttributeValue("searchable");
		// An absent attribute means not searchable.
		result.searchable = searchable != null && isTrue(searchable.toString());
		for (;;)
		{
			FastXmlReader.ElementDescription child = reader.readStartElement();
			if (child == null)
				break;
			String localName = child.getElementName();
			// Children are matched by name without namespace, and unknown ones are left unread.
			if (localName.equals("title"))
				result.title = reader.readTextString();
			else if (localName.equals("creator"))
				result.creator = reader.readInternedText();
			else if (localName.equals("class"))
				result.setDidlClass(reader.readInternedText());
			else if (localName.equals("searchClass"))
				result.searchClasses.add(reader.readInternedText());
			else if (localName.equals("albumArtURI"))
				result.albumArtURIs.add(DidlAlbumArtURI.parse(reader, child));
			else if (localName.equals("artist"))
				result.artists.add(DidlArtist.parse(reader, child));
			// Reads each child's end tag, parsed or not.
			reader.readEndElement();
		}
		return result;
	}

	public static class SaxParser extends StructuredSaxParser
	{
		DidlContainer myResult = new DidlContainer();

		public SaxParser(Attributes attributes)
		{
			setResult(myResult);
			myResult.id = getStringAttribute(attributes, "", "id");
			// An absent attribute gives null, which isTrue treats as false.
			myResult.searchable = isTrue(getStringAttribute(attributes, "", "searchable"));
		}

		@Override
		public boolean startChildElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			// Title and creator count only in the Dublin Core namespace. Everything else must be
			// in the UPnP namespace, and other elements are skipped.
			if (uri.equals(DC_NAMESPACE) && (localName.equals("title") || localName.equals("creator")))
				push(new StructuredSaxTextParser());
			else if (!uri.equals(UPNP_NAMESPACE))
				return false;
			else if (localName.equals("class") || localName.equals("searchClass"))
				push(new StructuredSaxTextParser());
			else if (localName.equals("albumArtURI"))
				push(new DidlAlbumArtURI.SaxParser(this, attributes));
			else if (localName.equals("artist"))
				push(new DidlArtist.SaxParser(this, attributes));
			else
				return false;
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String name, Object parsedObject) throws SAXException
		{
			// Dispatches by local name alone, because only the names accepted in startChildElement
			// arrive here.
			if (localName.equals("title"))
				myResult.title = (String) parsedObject;
			else if (localName.equals("creator"))
				myResult.creator = getAtom((String) parsedObject);
			else if (localName.equals("class"))
				myResult.setDidlClass(getAtom((String) parsedObject));
			else if (localName.equals("searchClass"))
				myResult.searchClasses.add(getAtom((String) parsedObject));
			else if (localName.equals("albumArtURI"))
				myResult.albumArtURIs.add((DidlAlbumArtURI) parsedObject);
			else if (localName.equals("artist"))
				myResult.artists.add((DidlArtist) parsedObject);
		}
	}
}
