/*
 * Checks the playlist layer. Playlist names are encoded into file names and decoded back, and a
 * slideshow is saved through the provider singleton and read back with MediaItemList.load. A
 * playlist file written straight to disk is renamed, and moving or removing list items must keep
 * the now-playing index on the same track. The tests that touch disk call flushWrites before they
 * look at files.
 */
package com.daltevo.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** The rules playlists rest on: file names, the saved file, and moving and removing items. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
	/**
	 * Builds a track on one server whose node ID is the given id, so ids() can spell a list's
	 * order as a string such as "12034".
	 */
	private static MediaItem track(String id) {
		return new MediaItem("uuid:server", "Track " + id, null, id, "object.item.audioItem.musicTrack");
	}

	private static String ids(MediaItemList list) {
		StringBuilder s = new StringBuilder();
		for (MediaItem item : list)
			s.append(item.getNodeID());
		return s.toString();
	}

	@Test
	public void namesAreEncodedForFilesAndBack() {
		// Each escape is a dash and four hex digits of the character code: '/' is 0x2F, so
		// "Road/Trip" becomes "Road-002FTrip".
		assertEquals("Road-002FTrip", PlaylistMediaProvider.encodeFilename("Road/Trip"));
		// The dash is escaped too, as "-002D", so a literal dash in a name is never read back as
		// the start of an escape; ':' becomes "-003A" and tab "-0009".
		assertEquals("a-002Db-003A-0009", PlaylistMediaProvider.encodeFilename("a-b:\t"));
		// The round trip must hold for non-ASCII letters, angle brackets, ampersands, quotes and a
		// name that is a lone dash.
		for (String name : new String[] {"Road/Trip", "a-b:\t", "Über <1> & \"2\"", "-"})
			assertEquals(name, PlaylistMediaProvider.decodeFilename(PlaylistMediaProvider.encodeFilename(name)));
		// A bad or short escape: a zero code is dropped, a short escape loses its mark.
		assertEquals("ab", PlaylistMediaProvider.decodeFilename("a-0000b"));
		assertEquals("a00", PlaylistMediaProvider.decodeFilename("a-00"));
	}

	@Test
	public void slideshowIsSavedToItsFileAndReadBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PlaylistMediaProvider provider = PlaylistMediaProvider.getInstance(app);
		MediaItem picture = new MediaItem("uuid:server", "Sea", "http://127.0.0.1/sea.jpg", "21", "object.item.imageItem.photo");
		provider.addToPlaylist(PlaylistMediaProvider.SLIDESHOW_TYPE, "Beach: 1", picture);
		provider.flushWrites();
		// The colon in "Beach: 1" is written as "-003A" in the file name, which takes the
		// ".2playlist" extension in the slideshow directory.
		File file = new File(provider.getSlideshowDirectory(), "Beach-003A 1.2playlist");
		assertTrue(file.exists());
		MediaItemList read = MediaItemList.load(file);
		assertEquals(1, read.size());
		// Device ID, node ID and title each survive the save and load.
		assertEquals("uuid:server/21/Sea", read.get(0).getDeviceID() + "/" + read.get(0).getNodeID() + "/" + read.get(0).getTitle());
		assertTrue(Arrays.asList(provider.getCurrentPlaylistNames(PlaylistMediaProvider.SLIDESHOW_TYPE)).contains("Beach: 1"));
		MediaItemList root = provider.createRootPlaylistNodeList(PlaylistMediaProvider.SLIDESHOW_TYPE);
		// Root nodes of the slideshow list take "slideshow/" plus the decoded name, not the file
		// name, as their node ID.
		assertEquals("slideshow/Beach: 1", root.get(0).getNodeID());

		provider.deletePlaylist(PlaylistMediaProvider.SLIDESHOW_TYPE, "Beach: 1");
		assertTrue(!file.exists());
	}

	/** A slideshow saved in an earlier run, not opened in this one, is renamed. */
	@Test
	public void renameOfASlideshowNotYetReadKeepsItsItems() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PlaylistMediaProvider provider = PlaylistMediaProvider.getInstance(app);
		// The list is saved directly to the slideshow directory without going through the
		// provider, so the rename acts on a file the provider has not loaded; the item "31" must
		// still be in the renamed file.
		MediaItemList list = new MediaItemList(new MediaItem(PlaylistMediaProvider.PLAYLIST_PROVIDER_DEVICE_ID, "Dunes", null, "slideshow/Dunes", "object.container"));
		list.add(new MediaItem("uuid:server", "Sand", "http://127.0.0.1/sand.jpg", "31", "object.item.imageItem.photo"));
		list.save(app, new File(provider.getSlideshowDirectory(), "Dunes.2playlist"));
		provider.renamePlayList(PlaylistMediaProvider.SLIDESHOW_TYPE, "Dunes", "Hills");
		provider.flushWrites();
		assertEquals("31", ids(MediaItemList.load(new File(provider.getSlideshowDirectory(), "Hills.2playlist"))));
		assertTrue(!new File(provider.getSlideshowDirectory(), "Dunes.2playlist").exists());
	}

	@Test
	public void moveAndRemoveKeepTheNowPlayingItem() {
		// Five tracks "0" to "4" with "3" playing; after each move below, getNowPlaying must still
		// point at node "3".
		MediaItemList list = new MediaItemList(new MediaItem("uuid:server", "Album", null, "a", "object.container"));
		for (String id : new String[] {"0", "1", "2", "3", "4"})
			list.add(track(id));
		list.setNowPlaying(3);
		final int[] changes = new int[1];
		list.addObserver((o, arg) -> changes[0]++);

		// moveItem takes the destination first and the source second: the "0" at index 0 goes to
		// index 2, giving "12034", and "3" stays at index 3.
		list.moveItem(2, 0); // down, to just before the playing item
		assertEquals("12034", ids(list));
		assertEquals("3", list.get(list.getNowPlaying()).getNodeID());
		// The "4" at index 4 goes to index 3, the playing item's place, which pushes "3" to index
		// 4.
		list.moveItem(3, 4); // up, onto the playing item's place
		assertEquals("12043", ids(list));
		assertEquals("3", list.get(list.getNowPlaying()).getNodeID());
		// Moving the playing item from index 4 to 0 carries the now-playing index with it.
		list.moveItem(0, 4); // the playing item itself
		assertEquals("31204", ids(list));
		assertEquals(0, list.getNowPlaying());
		list.moveItem(4, 1); // elsewhere
		assertEquals("32041", ids(list));
		assertEquals(0, list.getNowPlaying());

		// Removal matches on device ID and node ID together.
		list.remove("uuid:server", "2");
		list.remove("uuid:other", "4"); // another server's item of the same id stays
		assertEquals("3041", ids(list));
		// Four moves and two removes, one of which matched nothing, give five observer calls in
		// all.
		assertEquals(5, changes[0]);
	}
}
