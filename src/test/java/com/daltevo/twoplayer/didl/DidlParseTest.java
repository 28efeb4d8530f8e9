/*
 * Parses one DIDL-Lite document holding a music album container and a track item. It does this
 * through Didl.parse, which takes a string, and Didl.parseFast, which reads from a Reader, and
 * check holds both results to the same expectations. A second test gives parseFast numeric
 * character references, and then a reply that ends inside one, which must raise IOException.
 */
package com.daltevo.twoplayer.didl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class DidlParseTest
{
	/**
	 * The fixture covers an escaped ampersand, artists with roles, album art with and without a
	 * DLNA profile ID, and a search class. It also has an unknown upnp element whose nested
	 * dc:title must not replace the container's title, and two res elements with different
	 * protocolInfo.
	 */
	static final String DIDL = "<?xml version=\"1.0\"?>"
			+ "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
			+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">"
			+ "<container id=\"c1\" parentID=\"0\" searchable=\"1\"><dc:title>Blue &amp; Green</dc:title>"
			+ "<upnp:class>object.container.album.musicAlbum</upnp:class>"
			+ "<upnp:artist role=\"Performer\">Ann</upnp:artist><upnp:artist role=\"AlbumArtist\">Band</upnp:artist>"
			+ "<upnp:albumArtURI dlna:profileID=\"JPEG_TN\">http://h/a.jpg</upnp:albumArtURI>"
			+ "<upnp:searchClass includeDerived=\"1\">object.item.audioItem</upnp:searchClass>"
			+ "<upnp:unknown><dc:title>skipped</dc:title></upnp:unknown></container>"
			+ "<item id=\"i1\" parentID=\"c1\" refID=\"r1\"><dc:title>Song</dc:title><dc:creator>Ann</dc:creator>"
			+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class><upnp:album>Blue</upnp:album>"
			+ "<upnp:originalTrackNumber>7</upnp:originalTrackNumber><upnp:genre>Pop</upnp:genre>"
			+ "<upnp:artist role=\"Performer\">Ann</upnp:artist><upnp:author role=\"Composer\">Bob</upnp:author>"
			+ "<upnp:albumArtURI>http://h/b.png</upnp:albumArtURI>"
			+ "<res protocolInfo=\"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3\" size=\"1234\" duration=\"0:03:05.000\""
			+ " bitrate=\"16000\" sampleFrequency=\"44100\" bitsPerSample=\"16\" nrAudioChannels=\"2\">http://h/s.mp3</res>"
			+ "<res protocolInfo=\"http-get:*:audio/L16:DLNA.ORG_CI=1\">http://h/s.l16</res>"
			+ "</item></DIDL-Lite>";

	@Test
	public void parsesItemsAndContainersOnBothPaths() throws Exception
	{
		check(Didl.parse(DIDL));
		check(Didl.parseFast(new StringReader(DIDL)));
	}

	/** A server's reply on the fast path: character references, and a reply cut off inside one. */
	@Test(timeout = 10000)
	public void fastPathReadsCharacterReferencesAndEndsOnACutReply() throws Exception
	{
		// head is the text before the first container: the XML declaration and the DIDL-Lite start
		// tag with its namespaces, to which new bodies are appended.
		String head = DIDL.substring(0, DIDL.indexOf("<container"));
		Didl didl = Didl.parseFast(new StringReader(head + "<item id=\"i1\" parentID=\"c1\"><dc:title>&#233;t&#233;</dc:title>"
				+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class></item></DIDL-Lite>"));
		// The decimal reference &#233; is U+00E9, so the title reads "été".
		assertEquals("\u00e9t\u00e9", ((DidlItem) didl.getItems().get(0)).getTitle());
		try
		{
			// The input stops inside "&#23" with no ';' and no end tags; the test's timeout fails
			// a parser that waits for more input instead of throwing.
			Didl.parseFast(new StringReader(head + "<item id=\"i1\" parentID=\"c1\"><dc:title>Song &#23"));
			fail("a cut reply parsed");
		}
		catch (IOException expected)
		{
		}
	}

	private void check(Didl didl)
	{
		assertEquals(2, didl.getItems().size());
		DidlContainer container = (DidlContainer) didl.getItems().get(0);
		assertEquals("c1", container.getID());
		assertEquals("Blue & Green", container.getTitle());
		assertEquals("object.container.album.musicAlbum", container.getDidlClass());
		assertTrue(container.getSearchable());
		// Of the two upnp:artist elements, the one with role AlbumArtist supplies getAlbumArtist.
		assertEquals("Band", container.getAlbumArtist());
		assertEquals("http://h/a.jpg", container.getAlbumArtURIs().get(0).getURI());
		assertEquals("JPEG_TN", container.getAlbumArtURIs().get(0).getProfileID());
		// includeDerived is only an attribute; the list holds just the class text.
		assertEquals("[object.item.audioItem]", container.getSearchClasses().toString());

		DidlItem item = (DidlItem) didl.getItems().get(1);
		assertEquals("i1", item.getID());
		assertEquals("c1", item.getParentID());
		assertEquals("Song", item.getTitle());
		assertEquals("Blue", item.getAlbum());
		assertEquals(7, item.getOriginalTrackNumber());
		assertEquals("Pop", item.getGenre());
		// The item's dc:creator is also Ann, so this line alone does not show whether the
		// performer comes from the role attribute or from the creator.
		assertEquals("Ann", item.getPerformer());
		assertEquals("Bob", item.getComposer());
		assertEquals("object.item.audioItem.musicTrack", item.getDidlClass());
		assertEquals("http://h/b.png", item.getAlbumArtURIs().get(0).getURI());
		assertNull(item.getAlbumArtURIs().get(0).getProfileID());
		assertEquals(2, item.getResources().size());
		// The native resource is the MP3 res, not the audio/L16 one whose DLNA.ORG_CI=1 flag marks
		// converted content.
		DidlResource res = item.getNativeResource();
		assertEquals("http://h/s.mp3", res.getURL());
		assertEquals(1234, res.getSize());
		// The MIME type is the third colon-separated field of protocolInfo.
		assertEquals("audio/mpeg", res.getMimeType());
		// Duration is kept as the raw string from the attribute.
		assertEquals("0:03:05.000", res.getDuration());
		assertEquals(16, res.getBitsPerSample());
		assertEquals(44100, res.getSampleFrequency());
		assertEquals(2, res.getNumberOfAudioChannels());
	}
}
