/*
 * Starts the main activity under Robolectric with both player services declared unbindable, then
 * checks what the screen shows without them. startWithoutServices builds and sets up the activity,
 * then idles the main looper so that posted fragment transactions and dialogs are in place before
 * any assertion. start keeps that activity and its support FragmentManager in fields that each
 * test reads afterwards. The tests check the attached fragments and the licence dialog that comes
 * back after Retry, the layout chosen when the TV feature is declared, and a long-press command
 * that adds a track to the DataModelFragment queue.
 */
package com.daltevo.twoplayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.LocalPlayerService;
import com.daltevo.twoplayerservice.TwoPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/** The main screen: its fragments and layouts, the refused licence check, and a long-press command. */
@RunWith(RobolectricTestRunner.class)
public class TwoPlayer2ActivityTest {
	private TwoPlayer2Activity activity;
	private FragmentManager fm;

	/** The main screen, started without its services: the activity works without them. */
	static TwoPlayer2Activity startWithoutServices() {
		// Declaring each service unbindable makes bindService fail in Robolectric, so the activity
		// takes its path for running without a service connection.
		for (Class<?> c : new Class<?>[] {TwoPlayerService.class, LocalPlayerService.class})
			shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), c));
		TwoPlayer2Activity activity = Robolectric.buildActivity(TwoPlayer2Activity.class).setup().get();
		// Idling runs the work that setup posted to the main looper, such as showing the licence
		// dialog; without it, the tag lookups in the tests could find no fragment yet.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void start() {
		activity = startWithoutServices();
		fm = activity.getSupportFragmentManager();
	}

	@Test
	public void startAttachesFragmentsAndShowsRefusedLicence() {
		start();
		// The default touch layout has no TV menu button; googleTvGetsTvLayout checks for the
		// opposite.
		assertTrue(activity.findViewById(R.id.tv_menu_button) == null);
		assertTrue(fm.findFragmentById(R.id.listViewPager) instanceof RootListViewFragment);
		assertTrue(fm.findFragmentById(R.id.playerControlFragment) instanceof PlayerControlFragment);
		assertTrue(fm.findFragmentByTag(DataModelFragment.class.getName()) instanceof DataModelFragment);
		DialogFragment license = (DialogFragment) fm.findFragmentByTag("licenseDialog");
		assertTrue(license instanceof TwoPlayer2Activity.LicenseDialogFragment);
		assertTrue(license.getDialog().isShowing());

		// Retry checks again, and the check refuses again.
		((AlertDialog) license.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment again = (DialogFragment) fm.findFragmentByTag("licenseDialog");
		// A different fragment instance under the same tag shows that the refused second check
		// built a new dialog rather than leaving the first one open.
		assertNotSame(license, again);
		assertTrue(again.getDialog().isShowing());
	}

	@Test
	public void googleTvGetsTvLayout() {
		// The feature is set before start so that it is already present while the activity builds
		// its views.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.google.android.tv", true);
		// Driven by a D-pad, a TV is not in touch mode.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		start();
		assertTrue(activity.findViewById(R.id.tv_menu_button) != null);

		// A media server turns up and is listed in the grid.
		Parcel parcel = Parcel.obtain();
		// The values are written in the order ClientDeviceInfo.CREATOR reads them: the device id,
		// then ten strings of which only the first ("Server") is set, then the int -1.
		parcel.writeString("uuid:server");
		for (int i = 0; i < 10; i++)
			parcel.writeString(i == 0 ? "Server" : null);
		parcel.writeInt(-1);
		// Rewinding to position 0 makes createFromParcel read from the first value written, not
		// from the end of the data.
		parcel.setDataPosition(0);
		((DataModelFragment) fm.findFragmentByTag(DataModelFragment.class.getName())).addContentDirectoryDevice(ClientDeviceInfo.CREATOR.createFromParcel(parcel));
		AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.mediaListView);
		// The added device becomes the first grid entry, and its MediaItem title is the name read
		// from the parcel.
		assertEquals("Server", ((MediaItem) grid.getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void longPressAddToQueueReachesDataModel() {
		start();
		MediaItemList album = new MediaItemList(new MediaItem("uuid:server", "Album", null, "a1", "object.container.storageFolder"));
		MediaItem track = new MediaItem("uuid:server", "Song", null, "t1", "object.item.audioItem.musicTrack");
		album.add(track);
		DataModelFragment dataModel = (DataModelFragment) fm.findFragmentByTag(DataModelFragment.class.getName());
		// The size is read before the command, so the checks below are relative to whatever the
		// data model already queued.
		int queued = dataModel.getQueueSize();

		// A true result means the long press was handled, which here shows the "commandList"
		// dialog.
		assertTrue(activity.onMediaItemLongClicked(album, track));
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment commands = (DialogFragment) fm.findFragmentByTag("commandList");
		// The command list is the first child of the dialog's custom view container.
		ListView list = (ListView) ((ViewGroup) commands.getDialog().findViewById(android.R.id.custom)).getChildAt(0);
		String text = activity.getString(R.string.add_track_to_queue_menu_item);
		int position = 0;
		// Looking the command up by its label keeps the test independent of where the command sits
		// in the list.
		while (!text.equals(list.getAdapter().getItem(position)))
			position++;
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(queued + 1, dataModel.getQueueSize());
		// The new track sits at index queued, the old queue size, so it was appended to the end of
		// the current playlist.
		assertEquals("t1", dataModel.getCurrentPlaylist().get(queued).getNodeID());
		// After the command runs, the dialog fragment is removed.
		assertTrue(fm.findFragmentByTag("commandList") == null);
	}
}
