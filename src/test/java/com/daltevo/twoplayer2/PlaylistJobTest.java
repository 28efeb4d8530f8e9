/*
 * Takes a three-track album through the playlist commands by tapping the main screen's library
 * list, and checks each result in the MediaStore playlist tables rather than only on screen. The
 * LibraryScreen helpers tap rows, open long-press command lists, press dialog items, and poll with
 * until() for writes that land later. The edit phase reaches the action mode's menu through
 * reflection and passes the activity through pause, stop, start and resume. The play phase checks
 * the data model's queue, then rebuilds the current-playlist screen's list dialog from parcelled
 * arguments. Services are ended after the test.
 */
package com.daltevo.twoplayer2;

import static com.daltevo.twoplayer2.LibraryScreen.longPress;
import static com.daltevo.twoplayer2.LibraryScreen.tap;
import static com.daltevo.twoplayer2.LibraryScreen.tapInDialog;
import static com.daltevo.twoplayer2.LibraryScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.ActionMode;

import com.daltevo.actionbarcompat.ActionBarHelperHoneycomb;
import com.daltevo.media.MediaItem;
import com.daltevo.media.PlaylistMediaProvider;

import com.daltevo.host.ServiceHost;
import com.daltevo.xcontrols.DropdownView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 11: a playlist made, edited, played and deleted from the main screen's long-press commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class PlaylistJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();

	/** The titles of the MediaStore playlist's members, in play order, or null when it is gone. */
	private List<String> nativePlaylist(String name) {
		// Finds the playlist's id by exact name. When no row matches it returns null, so callers
		// can tell a deleted playlist from an empty one.
		try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "name=?", new String[] {name}, null)) {
			if (!c.moveToFirst())
				return null;
			List<String> titles = new ArrayList<>();
			// Members are sorted by play_order, so the list reflects moves. Callers compare its
			// String.valueOf form, e.g. "[Song 3, Song 1]", or "null" once the playlist is gone.
			try (Cursor m = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", c.getLong(0)),
					new String[] {"title"}, null, null, "play_order")) {
				while (m.moveToNext())
					titles.add(m.getString(0));
			}
			return titles;
		}
	}

	/**
	 * Reads the private mActionMode of the Honeycomb action bar helper and performs one of its
	 * menu items as if tapped. A row must already be selected so that an action mode exists.
	 */
	private static void actionItem(TwoPlayer2Activity activity, int id) throws Exception {
		Field mode = ActionBarHelperHoneycomb.class.getDeclaredField("mActionMode");
		mode.setAccessible(true);
		((ActionMode) mode.get(activity.getActionBarHelper())).getMenu().performIdentifierAction(id, 0);
	}

	@After
	public void tearDown() {
		ServiceHost.endServices();
	}

	@Test
	public void addEditPlayAndDeletePlaylist() throws Exception {
		// The taps below expect album Road to hold Song 1, Song 2 and Song 3.
		LibraryScreen.library(folder.getRoot(), 3);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0)); // the tracks play
		ActivityController<TwoPlayer2Activity> controller = Robolectric.buildActivity(TwoPlayer2Activity.class).setup();
		TwoPlayer2Activity activity = controller.get();
		// The name contains a slash and is used verbatim, both in the MediaStore name= query and
		// in the on-screen lookups.
		final String name = "Road/Trip";

		tap(activity, activity.getString(R.string.local_device_display_name));
		tap(activity, activity.getString(R.string.music_node_name));
		tap(activity, activity.getString(R.string.albums_node_name));
		tap(activity, "Road");
		longPress(activity, "Song 1");
		// A long press on one track, then "add all", saves the whole album in album order.
		tapInDialog(activity, "commandList", activity.getString(R.string.add_all_to_playlist_menu_item));
		until("prompt", () -> LibraryScreen.dialog(activity, "promptForPlaylist") != null);
		((DropdownView) LibraryScreen.dialog(activity, "promptForPlaylist").findViewById(R.id.playlistName)).setText(name);
		tapInDialog(activity, "promptForPlaylist", activity.getString(R.string.save_button_text));
		until("saved", () -> "[Song 1, Song 2, Song 3]".equals(String.valueOf(nativePlaylist(name))));

		// Edit: Song 3 to the start, then the user leaves the app and comes back; Song 2 removed.
		for (int i = 0; i < 3; i++)
			activity.onBackPressed();
		// Three backs from the album's track list return to the list that holds the playlists
		// node.
		tap(activity, activity.getString(R.string.playlists_node_name));
		longPress(activity, name);
		tapInDialog(activity, "commandList", activity.getString(R.string.edit_playlist_menu_item));
		tap(activity, "Song 3");
		// Moves the selected Song 3 to the start. The lifecycle round trip comes before the check,
		// so the new order must still reach the MediaStore across it.
		actionItem(activity, R.id.content_move_to_start);
		controller.pause().stop().start().resume();
		until("moved", () -> "[Song 3, Song 1, Song 2]".equals(String.valueOf(nativePlaylist(name))));
		tap(activity, "Song 2");
		actionItem(activity, R.id.content_discard);
		// Confirms the discard in the alert that the discard action raises.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("removed", () -> "[Song 3, Song 1]".equals(String.valueOf(nativePlaylist(name))));
		// The audio playlist must not be listed among slideshow-type playlists.
		assertFalse(Arrays.asList(PlaylistMediaProvider.getInstance(app).getCurrentPlaylistNames(PlaylistMediaProvider.SLIDESHOW_TYPE)).contains(name));

		// Play it, and pick its second track on the current-playlist screen.
		activity.onBackPressed();
		// One back returns from the edit screen to the playlists list.
		longPress(activity, name);
		tapInDialog(activity, "commandList", activity.getString(R.string.play_playlist_now_menu_item));
		DataModelFragment dataModel = DataModelFragment.getInstance(activity, activity.getSupportFragmentManager());
		until("queued", () -> "[Song 3, Song 1]".equals(titles(dataModel.getCurrentPlaylist())));
		// Playback starts at index 0 of the queue, and the command also starts the player screen.
		assertEquals(0, dataModel.getCurrentPlaylist().getNowPlaying());
		assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		CurrentPlaylistActivity current = Robolectric.buildActivity(CurrentPlaylistActivity.class).setup().get();
		// Song 1 is second in the queue [Song 3, Song 1], so playing it now must set nowPlaying to
		// 1.
		tap(current, "Song 1");
		until("menu", () -> LibraryScreen.dialog(current, "currentActivityDlg") != null);
		// Writes the dialog's arguments to a Parcel and reads them back with this class's loader,
		// as the system does when restoring. The rebuilt dialog must still list the same three
		// commands.
		Parcel saved = Parcel.obtain(); // the menu as restored after the process has ended
		saved.writeBundle(current.getSupportFragmentManager().findFragmentByTag("currentActivityDlg").getArguments());
		saved.setDataPosition(0);
		CurrentPlaylistActivity.ListDialogFragment restored = new CurrentPlaylistActivity.ListDialogFragment();
		restored.setArguments(saved.readBundle(getClass().getClassLoader()));
		restored.show(current.getSupportFragmentManager(), "restored");
		until("menu restored", () -> LibraryScreen.dialog(current, "restored") != null);
		assertEquals(3, ((AlertDialog) restored.getDialog()).getListView().getCount());
		restored.dismiss();
		tapInDialog(current, "currentActivityDlg", activity.getString(R.string.play_track_now_menu_item));
		until("second track", () -> dataModel.getCurrentPlaylist().getNowPlaying() == 1);
		// Add-all from the current-playlist menu saves the whole queue, in queue order, under the
		// name "Again".
		tap(current, "Song 3"); // the current playlist kept as a playlist of its own
		tapInDialog(current, "currentActivityDlg", activity.getString(R.string.add_all_to_playlist_menu_item));
		until("prompt here", () -> LibraryScreen.dialog(current, "promptForPlaylist") != null);
		((DropdownView) LibraryScreen.dialog(current, "promptForPlaylist").findViewById(R.id.playlistName)).setText("Again");
		tapInDialog(current, "promptForPlaylist", activity.getString(R.string.save_button_text));
		until("kept", () -> "[Song 3, Song 1]".equals(String.valueOf(nativePlaylist("Again"))));
		// Closes the current-playlist screen; the remaining steps work on the main activity's
		// playlists list again.
		current.finish();

		// Delete it.
		longPress(activity, name);
		tapInDialog(activity, "commandList", activity.getString(R.string.delete_playlist_menu_item));
		tapInDialog(activity, "confirmDeletePlaylist", activity.getString(R.string.delete_dialog_ok_button_text));
		// Deletion counts as done only once the MediaStore lookup returns null and no view in the
		// window shows the name.
		until("deleted", () -> nativePlaylist(name) == null && LibraryScreen.find(activity.getWindow().getDecorView(), name) == null);
	}

	/**
	 * Uses List.toString so the result has the same "[a, b]" form as the playlist comparisons.
	 */
	private static String titles(List<MediaItem> list) {
		List<String> titles = new ArrayList<>();
		for (MediaItem item : list)
			titles.add(item.getTitle());
		return titles.toString();
	}
}
