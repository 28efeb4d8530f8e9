/*
 * Builds a small media tree of fake MP3 files in a temporary folder and scans it through a
 * Robolectric MediaStoreProvider. The tests then check what LocalMediaItemProvider lists for each
 * node ID, how it pages and reports interim results, and how its text and UPnP searches filter.
 * The browse, child and search helpers turn provider lists into one pipe-separated title string,
 * so each expectation is a single assertEquals. child resolves node IDs that depend on the scanned
 * data. Each test scans its files before querying the provider.
 */
package com.daltevo.media;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.daltevo.host.MediaStoreProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The rules the library browse and search rest on: LocalMediaItemProvider's node IDs, paging and UPnP search. */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryRulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * JUnit creates a fresh test instance per test method, so a listener set in one test does not
	 * carry over to another.
	 */
	private final LocalMediaItemProvider provider = new LocalMediaItemProvider();

	/** An MP3 file with ID3v2.3 text frames given as frame ID, text pairs. */
	public static void mp3(File file, long modified, String... frames) throws IOException {
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i += 2) {
			// Each text frame starts with encoding byte 0, which ID3v2.3 defines as ISO-8859-1,
			// followed by the text.
			byte[] text = ("\0" + frames[i + 1]).getBytes(StandardCharsets.ISO_8859_1);
			tag.write(frames[i].getBytes(StandardCharsets.ISO_8859_1));
			// Frame size as four big-endian bytes with only the lowest set, so the text plus its
			// encoding byte must fit in 255 bytes; then two zero flag bytes.
			tag.write(new byte[] {0, 0, 0, (byte) text.length, 0, 0});
			tag.write(text);
		}
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			int n = tag.size();
			// ID3v2.3 header giving the tag size as four synchsafe bytes of seven bits each. For
			// example, a 300-byte tag gives 0, 0, 2, 44, since 2 × 128 + 44 = 300.
			out.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)});
			tag.writeTo(out);
			out.write(new byte[200]);
		}
		// The library helper spaces the two albums a day apart through this time.
		file.setLastModified(modified);
	}

	/**
	 * Two albums (Road Album by The Drivers, composed by Bach, genre Rock, added first; Alone by Solo
	 * Act, Mozart, Jazz, added a day later), a video, and two pictures in the Camera gallery.
	 */
	public static MediaStoreProvider library(File dir) throws IOException {
		// Times of ten days and nine days before now give the two albums distinct, ordered dates.
		long day = 86400000L, added = System.currentTimeMillis() - 10 * day;
		mp3(new File(dir, "Music/Road/01.mp3"), added, "TIT2", "Highway Song", "TPE1", "The Drivers", "TALB", "Road Album", "TCOM", "Bach", "TCON", "Rock", "TRCK", "1");
		mp3(new File(dir, "Music/Road/02.mp3"), added, "TIT2", "Night Drive", "TPE1", "The Drivers", "TALB", "Road Album", "TCOM", "Bach", "TCON", "Rock", "TRCK", "2");
		mp3(new File(dir, "Music/other.mp3"), added + day, "TIT2", "Lonely", "TPE1", "Solo Act", "TALB", "Alone", "TCOM", "Mozart", "TCON", "Jazz");
		// These files get no ID3 frames; their paths alone place them under Movies and
		// Pictures/Camera and give the titles clip, a and b.
		for (String name : new String[] {"Movies/clip.mp4", "Pictures/Camera/a.png", "Pictures/Camera/b.png"})
			mp3(new File(dir, name), added);
		// Registers the provider under the "media" authority; scan then fills it from the folder.
		MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		media.scan(dir);
		return media;
	}

	private static String titles(Context context, List<MediaItem> list) {
		StringBuilder sb = new StringBuilder();
		for (MediaItem item : list)
			sb.append(sb.length() == 0 ? "" : "|").append(item.getTitle(context));
		return sb.toString();
	}

	private String browse(String nodeID) {
		return titles(context, provider.getMediaItemList(context, LocalMediaItemProvider.LOCAL_DEVICE_ID, nodeID));
	}

	/** The node ID of the child with this title. */
	private String child(String nodeID, String title) {
		for (MediaItem item : provider.getMediaItemList(context, LocalMediaItemProvider.LOCAL_DEVICE_ID, nodeID))
			if (item.getTitle(context).equals(title))
				return item.getNodeID();
		// The failure message lists the node's actual titles.
		throw new AssertionError(title + " not in " + browse(nodeID));
	}

	private String search(String nodeID, String text) throws Exception {
		// The search scope is a bare container item carrying only the device and node IDs.
		return titles(context, provider.search(context, new MediaItem(LocalMediaItemProvider.LOCAL_DEVICE_ID, "", null, nodeID, "object.container"), text));
	}

	@Test
	public void nodeIdsListTheLibrary() throws Exception {
		library(folder.getRoot());
		assertEquals("Music|Videos|Pictures|Playlists|Slideshows", browse("0"));
		// Node 13 holds the music views.
		assertEquals("Albums|Songs|Genres|Artists|Composers|Podcasts|Recently added", browse("13"));
		// Containers list alphabetically rather than in the order added.
		assertEquals("Alone|Road Album", browse("1"));
		assertEquals("Highway Song|Night Drive", browse(child("1", "Road Album")));
		assertEquals("Highway Song|Lonely|Night Drive", browse("10"));
		assertEquals("Jazz|Rock", browse("2"));
		assertEquals("Highway Song|Night Drive", browse(child("2", "Rock")));
		assertEquals("Albums by artist|Songs by artist", browse("3"));
		assertEquals("Solo Act|The Drivers", browse("4"));
		// Some nodes take a path-style ID built from the artist name instead of a number.
		assertEquals("Road Album", browse("albumsByArtist/The Drivers"));
		assertEquals("Lonely", browse(child("5", "Solo Act")));
		assertEquals("Albums by composer|Tracks by composer", browse("6"));
		assertEquals("Bach|Mozart", browse("7"));
		assertEquals("Road Album", browse(child("7", "Bach")));
		assertEquals("Lonely", browse(child("8", "Mozart")));
		assertEquals("Recently added albums|Recently added tracks", browse("14"));
		// The newest first; the oldest tracks, at the cut-off date, count too.
		assertEquals("Alone|Road Album", browse("15"));
		// Tracks come newest first; tracks sharing a date keep title order.
		assertEquals("Lonely|Highway Song|Night Drive", browse("16"));
		assertEquals("clip", browse("11"));
		assertEquals("Camera (2)", browse("12"));
		assertEquals("a|b", browse(child("12", "Camera (2)")));
	}

	@Test
	public void pagesCountTotalsAndDeliverInterimResults() throws Exception {
		// 120 untagged files with modification time 0; the titles come from the file names, as
		// "Song 100" shows.
		for (int i = 0; i < 120; i++)
			mp3(new File(folder.getRoot(), String.format("Many/Song %03d.mp3", i)), 0);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media").scan(folder.getRoot());

		MediaItemList page = new MediaItemList();
		// Start 100, count 50: the total 120 is returned, while the page holds only the remaining
		// 20, beginning at Song 100.
		assertEquals(120, provider.getMediaItemList(context, "10", null, null, 100, 50, page));
		assertEquals(20, page.size());
		assertEquals("Song 100", page.get(0).getTitle());
		page.clear();
		// Starting at child 5 of node 13's seven, a count of 0 returns the last two, so 0 means no
		// limit here.
		assertEquals(7, provider.getMediaItemList(context, "13", null, null, 5, 0, page));
		assertEquals("Podcasts|Recently added", titles(context, page));
		page.clear();
		// A start past the end gives an empty page but still reports the total of 1.
		assertEquals(1, provider.getMediaItemList(context, "1", null, null, 3, 10, page));
		assertEquals(0, page.size());

		// A long list shows at full length while it loads, filled in steps of 50.
		final List<Integer> interim = new ArrayList<Integer>();
		// The listener counts the non-null entries of each interim list, which already has the
		// full length.
		provider.setInterimResultsListener(list -> interim.add(list.size() - java.util.Collections.frequency(list, null)));
		assertEquals(120, provider.getMediaItemList(context, LocalMediaItemProvider.LOCAL_DEVICE_ID, "10").size());
		// Two interim calls, at 50 and 100; the last 20 arrive only in the final result.
		assertEquals("[50, 100]", interim.toString());
	}

	@Test
	public void searchBecomesSqlOnTheNodesFields() throws Exception {
		library(folder.getRoot());
		// Every word in one of title, album or artist.
		assertEquals("Night Drive", search("10", "drive night"));
		assertEquals("Highway Song|Night Drive", search("13", "road"));
		// Both words must match the same item: Lonely and The Drivers belong to different tracks.
		assertEquals("", search("10", "lonely drivers"));
		assertEquals("Road Album", search("1", "drivers"));
		assertEquals("Rock", search("2", "ROCK"));
		// In the composers node, "road" matches the album Road Album, whose composer Bach is
		// returned.
		assertEquals("Bach", search("7", "road"));
		// A single letter matches as a substring: both album titles contain "o".
		assertEquals("Alone|Road Album", search("15", "o"));
		assertEquals("clip", search("11", "cli"));
		assertEquals("a", search("12", "a"));
		// LIKE's wildcards and the search syntax's quotes are plain text.
		assertEquals("", search("10", "%"));
		assertEquals("", search("10", "_"));
		assertEquals("", search("10", "a\"b\\"));
		// A control point's search: doesNotContain leaves out a title that holds the word anywhere.
		assertEquals("Highway Song|Lonely", titles(context, provider.upnpSearch(context, LocalMediaItemProvider.TracksNodeID,
				"dc:title doesNotContain \"Drive\"", new LocalMediaItemProvider.MediaItemSelectors(new String[] {"*"}))));
	}
}
