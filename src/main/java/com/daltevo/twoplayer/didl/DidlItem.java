/*
 * Models one DIDL-Lite item and builds it from XML in either of two ways. The static parse pulls
 * child elements from a FastXmlReader in a loop, while the nested SaxParser is pushed per item and
 * receives each child's value through startChildElement/endChildElement; both paths fill the same
 * fields. Repeated elements accumulate: res and albumArtURI go into lists created with the item,
 * while the artist and author lists are created only on their first occurrence. The performer,
 * album artist and composer getters pick a name by role, falling back to the creator or the first
 * list entry.
 */
package com.daltevo.twoplayer.didl;

import com.daltevo.common.Utility;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxTextParser;
import com.daltevo.upnp.FastXmlReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Object representing a DIDL/DLNA item.
 * 
 */
public class DidlItem extends DidlObject
{
	private String title;
	private String creator;
	private String album;
	private String date;

	/**
	 * Zero unless an originalTrackNumber element is read; the SAX path also stores zero when the
	 * text is not a plain integer.
	 */
	private int originalTrackNumber;
	
	private String parentID;
	ArrayList<DidlResource> resources = new ArrayList<DidlResource>();
	ArrayList<DidlAlbumArtURI> albumArtURIs = new ArrayList<DidlAlbumArtURI>();

	private String sourceDeviceID;
	private String id;

	/**
	 * Null until the first artist (or author) element is parsed, so callers of
	 * getArtists/getAuthors must handle null as well as an empty list.
	 */
	ArrayList<DidlArtist> artists;
	ArrayList<DidlArtist> authors;
	String genre;
	String refID;

	public String getID()
    {
	    return id;
    }

	public void setID(String value)
    {
		this.id = value;
    }

	public String getTitle()
    {
	    return title;
    }

	public void setTitle(String value)
    {
		this.title = value;
    }

	public String getCreator()
    {
	    return creator;
    }

	public void setCreator(String value)
    {
		this.creator = value;
    }

	public String getAlbum()
    {
	    return album;
    }

	public int getOriginalTrackNumber()
	{
		return originalTrackNumber;
	}
	
	public String getDate()
	{
		return this.date;
	}

	public String getGenre()
	{
		return genre;
	}
	
	public List<DidlArtist> getArtists()
	{
		return artists;
	}
	
	public List<DidlArtist> getAuthors()
	{
		return authors;
	}
	
	/**
	 * Returns the name of the first author whose role equals role exactly, or null if nothing
	 * matches or there is no author list; role is the receiver of equals, so it must not be null,
	 * while authors with a null role simply never match.
	 */
	public String getAuthor(String role)
	{
		List<DidlArtist> authors = getAuthors();
		if (authors != null)
		{
			for(DidlArtist a : getAuthors())
				if (role.equals(a.getRole()))
					return a.getName();
		}
		
		return null;
	}

	/**
	 * Prefers an author with role "Composer", otherwise the first author's name; null only when
	 * there are no authors at all.
	 */
	public String getComposer()
	{
		String result = getAuthor("Composer");
		if (result == null && authors != null && authors.size() > 0)
		{
			result = authors.get(0).getName();
		}
		
		return result;
	}

	public String getArtist(String role)
	{
		List<DidlArtist> artists = getArtists();
		if (artists != null)
		{
			for(DidlArtist a : getArtists())
				if (role.equals(a.getRole()))
					return a.getName();
		}
		
		return null;
	}

	/**
	 * Returns the first "Performer" artist whose name is usable; failing that, the first artist's
	 * name whatever its role or content; the creator only when the artist list is null or empty.
	 * Example: artists [(AlbumArtist, "X"), (Performer, "[Unknown Author]")] yield "X".
	 */
	public String getPerformer()
	{
        List<DidlArtist> artists;
        String result;
		
        artists = getArtists();
        if (artists != null)
        {
            for(DidlArtist a : artists)
            {
                if (a.getRole() == null)
                    continue;

                if (a.getRole() == null)
                    continue;
                

                if (a.getRole().equals("Performer"))
                {
                    String name = a.getName();
                    if (!isUnknownArtist(name))
                        return a.getName();
                }
            }

            if(artists.size() != 0)
            return artists.get(0).getName();
            
        }

        // If we didn't find an artist with the right role, return the Creator
        // element.
        result = getCreator();
        return result;
	}

    /**
     * Treats null, the empty string and the literal "[Unknown Author]" as no usable name.
     */
    private static boolean isUnknownArtist(String name)
    {
        return name == null || name.length() == 0 || name.equals("[Unknown Author]");
    }

    /**
     * Get the "album artist" or "group" for this item.
     * 
     * @return The album artist for this item.
     */
    public String getAlbumArtist()
    {
        List<DidlArtist> artists = getArtists();
        String result = null;
        
        if (artists != null)
        {
            // Look first for an artist with a proper role.
            for (DidlArtist a : artists)
            {
                if (a.getRole() == null)
                    continue;

                if (a.getRole() == null)
                    continue;

                if (a.getRole().equals("AlbumArtist"))
                    return a.getName();
            }
        }

        // If we didn't find an artist with the right role, return the Creator
        // element.
        result = getCreator();
        // An unknown creator falls back to the first artist, if any.
        if(isUnknownArtist(result))
        {
            // Reached only when no artist has role AlbumArtist and the creator is unusable:
            // creator null with artists [(Performer, "Y")] returns "Y", and with no artists the
            // result is null rather than the placeholder.
            if (artists != null && artists.size() != 0) 
            {
                result = artists.get(0).getName();
            }
            
            else
                result = null;
        }
        return result;
    }

	public String getSourceDeviceID()
	{
		return sourceDeviceID;
	}

	public String getParentID()
	{
		return this.parentID;
	}

	public void setParentID(String value)
	{
		this.parentID = value;
	}

	public ArrayList<DidlResource> getResources()
	{
		return resources;
	}

	public ArrayList<DidlAlbumArtURI> getAlbumArtURIs()
	{
		return albumArtURIs;
	}

	/**
	 * Copies the item's attributes from element, then consumes child elements until
	 * readStartElement returns null; each recognised child is read by a text reader or by the
	 * child type's own parse.
	 */
	public static DidlObject parse(FastXmlReader reader, FastXmlReader.ElementDescription element) throws IOException,
			FastXmlReader.FastXmlException
	{
		DidlItem myResult = new DidlItem();

		myResult.setID(element.getStringAttributeValue("id"));
		myResult.setRefID(element.getStringAttributeValue("refID"));
		myResult.setParentID(element.getStringAttributeValue("parentID"));
		myResult.sourceDeviceID = element.getStringAttributeValue("X_sourceDeviceID");

		for (;;)
		{
			FastXmlReader.ElementDescription child = reader.readStartElement();
			if (child == null)
				break;

			String localName = child.getElementName();			

			if (localName.equals("title"))
				myResult.setTitle(reader.readTextString());
			else if (localName.equals("creator"))
				myResult.setCreator(reader.readInternedText());
			else if(localName.equals("date"))
				myResult.date = reader.readTextString();
			else if (localName.equals("res"))
				myResult.getResources().add(DidlResource.parse(reader, child));
			else if (localName.equals("class"))
				myResult.setDidlClass(reader.readInternedText());
			else if (localName.equals("album"))
				myResult.album = reader.readInternedText();
			else if (localName.equals("originalTrackNumber"))
				myResult.originalTrackNumber = reader.readTextInt();
			else if (localName.equals("genre"))
				myResult.genre = reader.readInternedText();
			else if (localName.equals("albumArtURI"))
				myResult.albumArtURIs.add(DidlAlbumArtURI.parse(reader, child));
			else if (localName.equals("artist"))
			{
				if (myResult.artists == null)
					myResult.artists = new ArrayList<DidlArtist>();
				myResult.artists.add(DidlArtist.parse(reader, child));
			}
			else if (localName.equals("author"))
			{
				if (myResult.authors == null)
					myResult.authors = new ArrayList<DidlArtist>();
				myResult.authors.add(DidlArtist.parse(reader, child));
			}

			// Runs after every child, matched or not, so each start element is paired with its end
			// before the next sibling is read.
			reader.readEndElement();
		}

		return myResult;
	}
	
	/**
	 * We want the CacheKey to be unique within the item, but also to be the same for the same
	 * artData across items.  Therefore, we give it a key that contains contextual DIDL-specific
	 * information, like the Album, Creator and the album art profile.
	 * 
	 * @param value - the albumArtUri
	 */
	@Override
	public String makeCacheKey(String value)
	{
		// Builds "album#creator", plus "#profile" when an album-art entry whose uri equals value
		// has a non-empty profile; the loop does not break, so with duplicate URIs the last
		// entry's profile wins. Example: album "Blue", creator "Ann", profile "JPEG_TN" gives
		// "Blue#Ann#JPEG_TN"; StringBuilder appends a null album or creator as the text "null".
		StringBuilder sb = new StringBuilder();
		String album = getAlbum();
		String artist = getCreator();
		sb.append(album);
		sb.append("#");
		sb.append(artist);

		String profile = null;
		if (getAlbumArtURIs() != null)
		{
			for (DidlAlbumArtURI art : getAlbumArtURIs())
			{
				if (art.uri.equals(value))
				{
					profile = art.getProfileID();
				}
			}
		}
		if (profile != null && profile.length() != 0)
		{
			sb.append("#");
			sb.append(profile);
		}

		return sb.toString();
	}

	/**
	 * SAX handler for one item element: startChildElement pushes a child parser for each element
	 * it wants and returns true, and endChildElement later receives that parser's result. An
	 * element must be matched by the same namespace and name in both methods, or its value is
	 * never parsed or is dropped.
	 */
	public static class SaxParser extends StructuredSaxParser
	{
		DidlItem myResult = new DidlItem();

		public SaxParser(Attributes attributes)
		{
			setResult(myResult);

			myResult.setID(getStringAttribute(attributes, "", "id"));
			myResult.setRefID(getStringAttribute(attributes, "", "refID"));
			myResult.setParentID(getStringAttribute(attributes, "", "parentID"));
			// Unlike id, refID and parentID, which are looked up with an empty namespace, the
			// source device ID is read from the extension namespace.
			myResult.sourceDeviceID = getStringAttribute(attributes, "urn:com.two-play.twoplayer/DIDL-Extensions", "X_sourceDeviceID");
		}

		@Override
		public boolean startChildElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			boolean result = false;

			// Title, creator and date are taken from the Dublin Core namespace, res from any
			// namespace Didl.isDidlNamespace accepts, and the rest from the UPnP metadata
			// namespace; a known local name in another namespace is not handled.
			if (uri.equals("http://purl.org/dc/elements/1.1/"))
			{
				if ((localName.equals("title") || localName.equals("creator") || localName.equals("date")))
				{
					push(new StructuredSaxTextParser());
					result = true;
				}
			}
			else if (Didl.isDidlNamespace(uri))
			{
				if (localName.equals("res"))
				{
					push(new DidlResource.SaxParser(this, attributes));
					result = true;
				}
			}
			else if (uri.equals("urn:schemas-upnp-org:metadata-1-0/upnp/"))
			{
				if (localName.equals("class") || localName.equals("album"))
				{
					push(new StructuredSaxTextParser());
					result = true;
				}
				else if (localName.equals("genre"))
				{
					push(new StructuredSaxTextParser());
					result = true;
				}
				else if (localName.equals("originalTrackNumber"))
				{
					push(new StructuredSaxTextParser());
					result = true;
				}
				else if (localName.equals("albumArtURI"))
				{
					push(new DidlAlbumArtURI.SaxParser(this, attributes));
					result = true;
				}
				else if (localName.equals("artist") || localName.equals("author"))
				{
					push(new DidlArtist.SaxParser(this, attributes));
					result = true;
				}
			}

			return result;
		}

		@Override
		public void endChildElement(String uri, String localName, String name, Object parsedObject) throws SAXException
		{
			// parsedObject is a String from the text parser, or the DidlResource, DidlAlbumArtURI
			// or DidlArtist built by the parser pushed for the same element. Creator, class, album
			// and genre pass through getAtom, while title and date keep the raw text.
			if (uri.equals("http://purl.org/dc/elements/1.1/"))
			{
				if (localName.equals("title"))
					myResult.setTitle((String) parsedObject);
				else if (localName.equals("creator"))
					myResult.setCreator(getAtom((String) parsedObject));
				else if (localName.equals("date"))
					myResult.date = ((String) parsedObject);
			}
			else if (Didl.isDidlNamespace(uri))
			{
				if (localName.equals("res"))
					myResult.getResources().add((DidlResource) parsedObject);
			}
			else if (uri.equals("urn:schemas-upnp-org:metadata-1-0/upnp/"))
			{
				if (localName.equals("class"))
					myResult.setDidlClass(getAtom((String) parsedObject));
				else if (localName.equals("album"))
					myResult.album = (getAtom((String) parsedObject));
				else if (localName.equals("originalTrackNumber"))
				{
					try
					{
						// A value such as "3/12" throws NumberFormatException, leaving the track
						// number at zero.
						myResult.originalTrackNumber = Integer.parseInt((String) parsedObject);
					}
					catch (Exception ex)
					{
						myResult.originalTrackNumber = 0;
					}
				}
				else if (localName.equals("genre"))
					myResult.genre = getAtom((String) parsedObject);
				else if (localName.equals("albumArtURI"))
					myResult.albumArtURIs.add((DidlAlbumArtURI) parsedObject);
				else if (localName.equals("artist"))
				{
					// Artist and author share DidlArtist.SaxParser when started; only here are
					// they sent to separate lists by local name.
					if (myResult.artists == null)
						myResult.artists = new ArrayList<DidlArtist>();
					myResult.artists.add((DidlArtist) parsedObject);
				}
				else if (localName.equals("author"))
				{
					if (myResult.authors == null)
						myResult.authors = new ArrayList<DidlArtist>();
					myResult.authors.add((DidlArtist) parsedObject);
				}
			}
		}
	}

	public String getRefID()
	{
		return refID;
	}

	public void setRefID(String value)
	{
		refID = value;
	}

	public String getBestAlbumArtURI(int maxSize)
	{
		return null;
	}

	/**
	 * @param url The URL. 
	 * @return true if this item has a resource with the given URI, false if not.
	 */
	public boolean hasResourceForUri(String url)
    {
		// Stops at the first non-null resource whose URL Utility.compareStrings reports equal to
		// url.
		if (resources != null)
		{
			for(DidlResource resource : resources)
				if (resource != null && Utility.compareStrings(url, resource.getURL()))
					return true;
		}
		
		return false;
    }
	
	/**
	 * Returns the first resource whose protocol info does not mark it as converted
	 * (DLNA.ORG_CI=1), or the only resource if there is exactly one.
	 */
	public DidlResource getNativeResource()
    {
	    // Example: protocol infos "...:audio/x-ms-wma:DLNA.ORG_CI=1" then "...:audio/mpeg:*"
	    // return the second; a single resource is returned even when marked converted or lacking
	    // protocol info, while two converted resources give null.
	    DidlResource result = null;
	    
	    // Look for a resource with CI == 0
	    for(DidlResource r : resources)
	    {
	    	String p = r.getProtocolInfo();
	    	if (p != null && !p.contains("DLNA.ORG_CI=1"))
	    	{
	    		result = r;
	    		break;
	    	}
	    }
	    
	    // If we didn't find a resource with CI == 0, and only one resource exists, 
	    // assume it's the right one.
	    if (result == null && resources.size() == 1)
	    {
	    	result = resources.get(0);
	    }
	    
	    return result;
    }
}
