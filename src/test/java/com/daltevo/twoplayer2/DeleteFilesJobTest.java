/*
 * Deletes media through the library screen as a user would. A long press opens the command list, a
 * delete command opens the confirm dialog, and after the tap on confirm the test waits for the row
 * to vanish. It then checks the files in the temporary folder and the MediaStore row counts. It
 * covers one track, an album whose remaining song file was removed beforehand, and a picture
 * folder.
 */
package com.daltevo.twoplayer2;

import static com.daltevo.twoplayer2.LibraryScreen.find;
import static com.daltevo.twoplayer2.LibraryScreen.longPress;
import static com.daltevo.twoplayer2.LibraryScreen.tap;
import static com.daltevo.twoplayer2.LibraryScreen.tapInDialog;
import static com.daltevo.twoplayer2.LibraryScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.daltevo.host.ServiceHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Job 12: a track, an album (one of its files already gone) and a picture folder deleted from the phone after the confirm dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class DeleteFilesJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Counts the rows the content resolver returns for the URI; try-with-resources closes the
	 * cursor.
	 */
	private int rows(Uri uri) {
		try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	@After
	public void tearDown() {
		ServiceHost.endServices();
	}

	@Test
	public void deleteTrackAlbumAndFolder() throws Exception {
		// A Beach folder with one 10-byte Sea.jpg, listed later as "Beach (1)".
		File beach = new File(folder.getRoot(), "Beach");
		beach.mkdirs();
		Files.write(new File(beach, "Sea.jpg").toPath(), new byte[10]);
		// The audio table starts with three rows: one track deleted leaves two, and the album
		// deletion leaves none.
		LibraryScreen.library(folder.getRoot(), 3);
		TwoPlayer2Activity activity = Robolectric.buildActivity(TwoPlayer2Activity.class).setup().get();
		View screen = activity.getWindow().getDecorView();

		tap(activity, activity.getString(R.string.local_device_display_name));
		tap(activity, activity.getString(R.string.music_node_name));
		tap(activity, activity.getString(R.string.albums_node_name));
		tap(activity, "Road");
		longPress(activity, "Song 1");
		tapInDialog(activity, "commandList", activity.getString(R.string.delete_track_menu_item));
		tapInDialog(activity, "confirmDeleteFiles", activity.getString(R.string.alert_dialog_delete_single_file_button));
		until("track gone", () -> find(screen, "Song 1") == null);
		// Only Song 1's file is gone; Song 2 in the same album stays until removed by hand.
		assertTrue(!new File(folder.getRoot(), "Road/Song 1.mp3").exists() && new File(folder.getRoot(), "Road/Song 2.mp3").exists());
		assertEquals(2, rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));

		// Song 2's file is already gone from the card: its row goes with the album all the same.
		assertTrue(new File(folder.getRoot(), "Road/Song 2.mp3").delete());
		activity.onBackPressed();
		longPress(activity, "Road");
		tapInDialog(activity, "commandList", activity.getString(R.string.delete_album_menu_item));
		tapInDialog(activity, "confirmDeleteFiles", activity.getString(R.string.alert_dialog_delete_album_button));
		// Waits until the album row has left the screen and no audio rows remain, including the
		// one for the file already deleted.
		until("album gone", () -> find(screen, "Road") == null && rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) == 0);
		// The Road folder itself stays, empty.
		assertEquals(0, new File(folder.getRoot(), "Road").list().length);

		// Two backs lead from the album list to the device's top level, where the picture gallery
		// node is.
		activity.onBackPressed();
		activity.onBackPressed();
		tap(activity, activity.getString(R.string.picture_gallery_node_name));
		longPress(activity, "Beach (1)");
		tapInDialog(activity, "commandList", activity.getString(R.string.delete_container_contents_menu_item));
		tapInDialog(activity, "confirmDeleteFiles", activity.getString(R.string.alert_dialog_delete_container_button));
		// The folder deletion is done when the images table is empty and no files are left in
		// Beach.
		until("pictures gone", () -> rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 0 && beach.list().length == 0);
	}
}
