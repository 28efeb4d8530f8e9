/*
 * Runs a second UPnP media server in the same process as the peer to download from and sync with.
 * The test then drives the main screen, the sync preference screens and the log screens by
 * tapping. Each step that completes later is awaited through the number of SyncLogFiles logs: one
 * after the download, two after the alarm-driven sync, three after sync now. The alarm that
 * enabling sync schedules is read from Robolectric's AlarmManager, and its broadcast is handed
 * directly to the receiver class named in its PendingIntent. The peer is disposed in finally, and
 * services are ended after each test.
 */
package com.daltevo.twoplayer2;

import static com.daltevo.twoplayer2.LibraryScreen.longPress;
import static com.daltevo.twoplayer2.LibraryScreen.tap;
import static com.daltevo.twoplayer2.LibraryScreen.tapInDialog;
import static com.daltevo.twoplayer2.LibraryScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.daltevo.host.ServiceHost;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.ServiceUtility;
import com.daltevo.twoplayerservice.NetworkWatcher;
import com.daltevo.twoplayerservice.SyncLogFiles;
import com.daltevo.upnp.UpnpBroadcastServer;
import com.daltevo.upnp.UpnpHostedContentDirectory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Calendar;

/**
 * Job 13: a track downloaded from a media server by the long-press command, the server's folders
 * synced by the daily alarm the sync settings set, and the logs of both on the result screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class SyncJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();

	/** A media server on another device of the network: the app's own server under a USN of its own. */
	private UpnpBroadcastServer peer() throws Exception {
		// Clearing the static deviceUSN and the stored MediaServerUSN makes the new server take a
		// fresh USN, so it shows up as a device apart from the app's own. The name "Sync Peer" is
		// what the test taps.
		Field usn = UpnpHostedContentDirectory.class.getDeclaredField("deviceUSN");
		usn.setAccessible(true);
		usn.set(null, null);
		ServiceUtility.getDefaultServicePreferences(app).edit().remove("MediaServerUSN").putString("MediaServerName", "Sync Peer").commit();
		UpnpBroadcastServer peer = new UpnpBroadcastServer(app);
		peer.setMediaServerEnabled(true, false);
		// The address comes from the NETNS_ADDRESS environment variable. The peer treats it as a
		// connected Wi-Fi network and serves on it.
		peer.onNetworkChanged("peer", NetworkWatcher.WIFI_CONNECTED, new InetAddress[] {InetAddress.getByName(System.getenv("NETNS_ADDRESS"))});
		// The observer's callbacks are empty; the watch call is made only for its side effect.
		peer.watch("urn:schemas-upnp-org:device:MediaRenderer:1", new UpnpBroadcastServer.UpnpBroadcastObserver() { // starts its SSDP
			public void onDeviceAdded(ClientDeviceInfo info) {
			}

			public void onDeviceRemoved(String id) {
			}
		});
		return peer;
	}

	@After
	public void tearDown() {
		ServiceHost.endServices();
	}

	@Test
	public void downloadSyncAndLogs() throws Exception {
		// Mounted storage lets the download write into the public Music directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LibraryScreen.library(folder.getRoot(), 1);
		TwoPlayer2Activity activity = Robolectric.buildActivity(TwoPlayer2Activity.class).setup().get();
		UpnpBroadcastServer peer = peer();
		try {
			tap(activity, "Sync Peer");
			tap(activity, activity.getString(R.string.music_node_name));
			tap(activity, activity.getString(R.string.albums_node_name));
			tap(activity, "Road");
			longPress(activity, "Song 1");
			tapInDialog(activity, "commandList", activity.getString(R.string.download_track_menu_item));
			// The download is expected under the public Music directory, in a folder named after
			// the album.
			File song = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Road/Song 1.mp3");
			until("downloaded", () -> new SyncLogFiles(app).getLogFiles().size() == 1);
			assertTrue(song.exists());
			assertEquals(activity.getString(R.string.download_complete_status_message), new SyncLogFiles(app).getLogFiles().get(0).getTitle());

			// The sync settings: the server's folders, today, any power state, on; then the alarm goes off.
			TwoPlayerPreferences entry = Robolectric.buildActivity(TwoPlayerPreferences.class, new Intent("com.daltevo.twoplayer2.SYNC_PREFS")).setup().get();
			// The SYNC_PREFS entry activity starts a further preferences screen, which is built
			// from the intent it started.
			TwoPlayerPreferences settings = Robolectric.buildActivity(TwoPlayerPreferences.class, shadowOf(entry).getNextStartedActivity()).setup().get();
			tap(settings, settings.getString(R.string.sync_locations_preference_title));
			View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			until("server listed", () -> LibraryScreen.find(picker, "Sync Peer") != null);
			// Ticks the peer's row in the locations picker, then confirms with OK.
			LibraryScreen.row(LibraryScreen.find(picker, "Sync Peer")).findViewById(R.id.selection).performClick();
			tap(picker, app.getString(android.R.string.ok), false);
			tap(settings, settings.getString(R.string.sync_only_when_plugged_in_preference_title));
			int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			tap(settings, settings.getString(R.string.sync_days_of_week_preference_title));
			View days = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			// Today is tapped in the days dialog unless it is Sunday, in which case the test taps
			// only OK.
			if (today != Calendar.SUNDAY)
				tap(days, DateUtils.getDayOfWeekString(today, DateUtils.LENGTH_LONG), false);
			tap(days, app.getString(android.R.string.ok), false);
			tap(settings, settings.getString(R.string.enable_syncing_preference_title));

			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			// The next alarm must fire at 03:00 local time (3 * 60 = 180 minutes after midnight)
			// and repeat every AlarmManager.INTERVAL_DAY.
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarm.getTriggerAtMs());
			assertEquals(3 * 60, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
			// Android delivers the alarm's broadcast to the receiver the manifest names (Robolectric only to filtered ones).
			Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
			((BroadcastReceiver) Class.forName(broadcast.getComponent().getClassName()).newInstance()).onReceive(app, broadcast);
			// The sync adds a second log. Logs are listed newest first, so get(0) is the sync's
			// log.
			until("synced", () -> new SyncLogFiles(app).getLogFiles().size() == 2);
			SyncLogFiles.LogFile log = new SyncLogFiles(app).getLogFiles().get(0);
			assertEquals(settings.getString(R.string.sync_complete_status_message), log.getTitle());
			assertTrue(log.getSummary(), log.getSummary().startsWith("0 copied, 0 failed")); // in place already

			// Sync now must add a third log without waiting for the alarm.
			tap(settings, settings.getString(R.string.sync_now_preference_title));
			until("synced now", () -> new SyncLogFiles(app).getLogFiles().size() == 3);

			// The logs, newest first, and the one tapped on the result screen.
			tap(settings, settings.getString(R.string.view_sync_log_files_preference_title));
			// The log list is built from the intent that the settings screen started.
			SyncLogFilesActivity logs = Robolectric.buildActivity(SyncLogFilesActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
			// Tapping the download's log opens the result screen. Its summary is the download
			// summary formatted with 1, 0 and 0, and its result text must name the downloaded
			// file's path.
			tap(logs, settings.getString(R.string.download_complete_status_message));
			DownloadResultsActivity result = Robolectric.buildActivity(DownloadResultsActivity.class, shadowOf(logs).getNextStartedActivity()).setup().get();
			String shown = ((TextView) result.findViewById(R.id.summaryText)).getText() + "\n" + ((TextView) result.findViewById(R.id.resultText)).getText();
			assertTrue(shown, shown.startsWith(settings.getString(R.string.download_complete_status_message) + "\n"
					+ settings.getString(R.string.download_summary_status_message, 1, 0, 0)) && shown.contains(song.getPath()));
		} finally {
			// Runs even when an assertion fails, so the peer's server does not outlive the test.
			peer.dispose();
		}
	}
}
