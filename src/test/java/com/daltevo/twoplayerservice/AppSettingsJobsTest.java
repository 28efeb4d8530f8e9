/*
 * Drives settings screens, the main activity and the real TwoPlayerService and LocalPlayerService,
 * and checks that each setting or detected condition reaches the services and the code that reads
 * it. until is the shared wait: it idles the main looper and sleeps between checks, then asserts.
 * service binds a service and takes the Service object out of its binder. open launches
 * TwoPlayerPreferences on a single fragment, and change applies a value the way the preference
 * itself would. endServices runs after each test so that services started in one test do not carry
 * over to the next.
 */
package com.daltevo.twoplayerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.daltevo.common.Log;
import com.daltevo.host.MediaStoreProvider;
import com.daltevo.host.ServiceHost;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.SupportedAudioFormats;
import com.daltevo.twoplayer2.CheckSupportedFormatsActivity;
import com.daltevo.twoplayer2.R;
import com.daltevo.twoplayer2.TwoPlayer2Activity;
import com.daltevo.twoplayer2.TwoPlayerPreferences;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 14 (settings), 16 (audio format check), 19 (multicast warning) and 20 (log capture), with the
 * app's services run as Android runs them: from the screens to the services and the code that reads
 * the values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class AppSettingsJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void endServices() {
		ServiceHost.endServices();
	}

	static void until(String what, BooleanSupplier cond) throws InterruptedException {
		// At most 1000 rounds of 10 ms sleep, about ten seconds plus idle time, before the
		// assertion fails with the label what.
		for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
			// Idling runs the main-thread callbacks that background work posted; the sleep gives
			// that work time to run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(what, cond.getAsBoolean());
	}

	/** The running service, bound as a client binds it. */
	public static <T extends Service> T service(Class<T> cls) throws Exception {
		// A one-element array, because the anonymous connection can capture only a final local,
		// and onServiceConnected has to write the binder into it.
		final IBinder[] binder = new IBinder[1];
		RuntimeEnvironment.getApplication().bindService(new Intent(RuntimeEnvironment.getApplication(), cls), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder b) {
				binder[0] = b;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		until("bound", () -> binder[0] != null);
		// The binder is an inner-class instance whose synthetic this$0 field holds the enclosing
		// service, so reading that field reflectively returns the service itself; this needs the
		// binder to be a non-static inner class of cls.
		Field outer = binder[0].getClass().getDeclaredField("this$0");
		outer.setAccessible(true);
		return cls.cast(outer.get(binder[0]));
	}

	/** A settings screen as a header or the server notification opens it. */
	private PreferenceFragment open(Class<? extends Fragment> screen) throws Exception {
		// EXTRA_SHOW_FRAGMENT makes PreferenceActivity open straight on the named fragment instead
		// of the header list.
		Intent intent = new Intent(app, TwoPlayerPreferences.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, screen.getName());
		PreferenceActivity activity = Robolectric.buildActivity(TwoPlayerPreferences.class, intent).setup().get();
		// Waiting until exactly one fragment is present makes get(0) the requested screen.
		until("screen shown", () -> activity.getFragmentManager().getFragments().size() == 1);
		return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
	}

	/** The user's change, as the preference's own click or dialog applies it. */
	private static void change(Preference p, Object value) throws InterruptedException {
		// As in Android, a listener that returns false vetoes the change; with no listener the
		// value is always stored.
		if (p.getOnPreferenceChangeListener() == null || p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
			// Only checkbox, list and edit-text preferences are handled; any other type is cast to
			// EditTextPreference.
			if (p instanceof CheckBoxPreference)
				((CheckBoxPreference) p).setChecked((Boolean) value);
			else if (p instanceof ListPreference)
				((ListPreference) p).setValue((String) value);
			else
				((EditTextPreference) p).setText((String) value);
		}
		until("applied", () -> true);
	}

	@Test
	public void settingsReachServiceAndReaders() throws Exception {
		// Service-side values are checked in the service's own preference store, read through
		// ServiceUtility.
		SharedPreferences servicePrefs = ServiceUtility.getDefaultServicePreferences(app);
		TwoPlayerService upnp = service(TwoPlayerService.class);
		PreferenceFragment server = open(TwoPlayerPreferences.MediaServerSettingsFragment.class);
		CheckBoxPreference enable = (CheckBoxPreference) server.findPreference("EnableMediaServerIndicator");
		CheckBoxPreference whenConnected = (CheckBoxPreference) server.findPreference("EnableServerWhenConnected");
		// The server checkbox stays disabled until the service has reported a network and the
		// screen enables it.
		until("network seen", () -> enable.isEnabled());

		change(server.findPreference("AllowRemoteUpnpControl"), false);
		change(server.findPreference("MediaServerName"), "  Den  ");
		// The title shows the trimmed name: "  Den  " becomes "Den".
		assertEquals("Den", server.findPreference("MediaServerName").getTitle());
		change(whenConnected, true);
		// Turning on start-when-connected starts the server, and the screen ticks the enable box
		// to match.
		until("server auto-started", () -> upnp.mMediaServerStarted && enable.isChecked());
		assertEquals("Den", servicePrefs.getString("MediaServerName", null));
		assertFalse(servicePrefs.getBoolean("AllowRemoteUpnpControl", true));
		assertTrue(servicePrefs.getBoolean("EnableServerWhenConnected", false));

		// The two auto-starts exclude each other; not plugged in, the auto-started server stops.
		change(server.findPreference("EnableServerWhenPluggedIn"), true);
		// Turning on the plugged-in start clears the connected start, and because the device is
		// not plugged in, the server it had started stops.
		until("server auto-stopped", () -> !upnp.mMediaServerStarted && !enable.isChecked() && !whenConnected.isChecked());
		change(enable, true);
		until("server started by hand", () -> upnp.mMediaServerStarted);
		change(enable, false);
		until("server stopped by hand", () -> !upnp.mMediaServerStarted);

		// The player is built on a service that is not created, and it picks the delay up from the
		// settings: "5" seconds is read as 5000 ms.
		LocalImagePlayer slideshow = new LocalImagePlayer(Robolectric.buildService(LocalPlayerService.class).get());
		PreferenceFragment delay = open(TwoPlayerPreferences.SlideshowSettingsFragment.class);
		change(delay.findPreference("imagePlayerDelay"), "5");
		assertEquals("5 seconds", delay.findPreference("imagePlayerDelay").getSummary());
		until("slideshow delay read", () -> slideshow.imagePlayerDelay == 5000);

		// Albums shown as a list instead of covers.
		Files.write(new File(folder.newFolder("Road Album"), "01.mp3").toPath(), new byte[100]);
		// The scan puts "Road Album", with its 100-byte mp3, into the media store provider
		// registered under "media".
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media").scan(folder.getRoot());
		change(open(TwoPlayerPreferences.DisplayOptionsFragment.class).findPreference("albumViewStyle"), "1");
		TwoPlayer2Activity main = Robolectric.buildActivity(TwoPlayer2Activity.class).setup().get();
		MediaItem device = new MediaItem(LocalMediaItemProvider.LOCAL_DEVICE_ID, "Phone", null, "0", "object.container");
		// Selecting the local device's Albums node, under a path holding the device item, makes
		// the activity list the local albums.
		main.onMediaItemSelected(new MediaItemList(device), new MediaItem(LocalMediaItemProvider.LOCAL_DEVICE_ID, "Albums", null,
				LocalMediaItemProvider.AlbumsNodeID, "object.container"));
		until("albums listed", () -> find(main.findViewById(R.id.mediaListView), "Road Album"));
		// With the list style chosen, the grid view is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.mediaGridView).getVisibility());
	}

	/**
	 * Depth-first search for a TextView with exactly this text. A match counts only if it is
	 * shown, and a hidden match is passed over while the search goes on among the other children.
	 */
	private static boolean find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v.isShown();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (find(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void firstStartChecksAudioFormatsForServices() throws Exception {
		// Robolectric decodes nothing: its MediaPlayer plays the samples it is told it can play.
		for (String sample : new String[] {"test.mp4", "test.flac", "test.ogg"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(app.getFilesDir(), sample).getPath()), new MediaInfo(300, 10));
		// The wma sample throws when it is set as a data source, so the check counts it as
		// unsupported.
		ShadowMediaPlayer.addException(DataSource.toDataSource(new File(app.getFilesDir(), "test.wma").getPath()), new IOException("unsupported"));
		TwoPlayer2Activity main = Robolectric.buildActivity(TwoPlayer2Activity.class).setup().get();
		// On first start the main activity launches the format check for a result; the check
		// activity is built from that same intent.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		CheckSupportedFormatsActivity check = Robolectric.buildActivity(CheckSupportedFormatsActivity.class, request).setup().get();
		// At most 300 rounds, each advancing the main looper by 100 ms, until the check activity
		// finishes.
		for (int i = 0; i < 300 && !check.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(((CheckBox) check.findViewById(R.id.flacCheckbox)).isChecked());
		assertFalse(((CheckBox) check.findViewById(R.id.wmaCheckbox)).isChecked());
		int flags = SupportedAudioFormats.getFlags(app);
		// The expected flags are the valid bit plus the bits of the three samples that played; the
		// wma bit is absent.
		assertEquals(SupportedAudioFormats.VALID_FLAG | SupportedAudioFormats.M4A_FLAG | SupportedAudioFormats.FLAC_FLAG
				| SupportedAudioFormats.VORBIS_FLAG, flags);

		// Handing the check's result back to the main activity is the step after which the
		// services are expected to hold the flags.
		shadowOf(main).receiveResult(request, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
		TwoPlayerService upnp = service(TwoPlayerService.class);
		LocalPlayerService player = service(LocalPlayerService.class);
		until("formats handed to the services", () -> upnp.supportedAudioFormats == flags
				&& player.supportedMimeTypes.containsMimeType("audio/x-flac"));
		assertFalse(player.supportedMimeTypes.containsMimeType("audio/x-ms-wma"));
	}

	@Test
	public void serverNameTurnsOnLogCaptureAndSharesZip() throws Exception {
		// The settings screen's rename as it reaches the service's own process (here one process: see README).
		TwoPlayerService upnp = service(TwoPlayerService.class);
		// The binding gives the service interface the screen uses, and the port of the server it
		// starts.
		HostedMediaServerJobTest.Binding screen = HostedMediaServerJobTest.Binding.bind(app);
		File trace = Log.getTraceFileName(app), zip = Log.getTraceZipFileName(app);
		try {
			// Setting the server name to this value turns on log capture: the trace file starts to
			// fill and a toast confirms it.
			screen.service.updatePreferences(false, false, false, "19601112s", "30");
			until("capture on", () -> trace.length() > 0);
			assertEquals("Trace started.", ShadowToast.getTextOfLatestToast());
			screen.service.startMediaServer();
			until("server up", () -> upnp.mMediaServerStarted);
			long before = trace.length();
			// The host comes from the NETNS_ADDRESS environment variable; browsing object "0" must
			// add lines to the trace.
			HostedMediaServerJobTest.browse("http://" + System.getenv("NETNS_ADDRESS") + ":" + screen.port, "0");
			assertTrue("trace grows as a control point browses", trace.length() > before);

			// Setting an ordinary name ends capture: the trace is zipped, the trace file is
			// deleted and the zip is offered through a share chooser.
			screen.service.updatePreferences(false, false, false, "Den", "30");
			until("zipped", () -> zip.exists());
			assertFalse(trace.exists());
			try (ZipFile z = new ZipFile(zip)) {
				String text = new String(z.getInputStream(z.getEntry("2player.trace.text")).readAllBytes(), "UTF-8");
				// The "2player.trace.text" entry must contain the logged browse of object 0.
				assertTrue(text, text.contains("browse: 0/"));
			}
			Intent chooser = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("2Player Service Log Bundle", send.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals(Uri.fromFile(zip), send.getParcelableExtra(Intent.EXTRA_STREAM));
			assertFalse("capture off", Log.getIsLogWriterEnabled());
		} finally {
			screen.service.stopMediaServer();
			Log.stopTracing();
			Log.setLogLevel(Log.WARNING_LOG_LEVEL);
		}
	}

	@Test
	public void wifiWithoutMulticastWarnsOnMainScreen() throws Exception {
		TwoPlayer2Activity main = Robolectric.buildActivity(TwoPlayer2Activity.class).setup().get();
		TwoPlayerService upnp = service(TwoPlayerService.class);
		// What the watcher finds for a wlan0 that reports no multicast support.
		upnp._networkWatcher.networkFlags |= NetworkWatcher.MULTICAST_NOT_SUPPORTED;
		upnp._networkWatcher.fireNetworkChange();
		until("warning shown", () -> main.getSupportFragmentManager().findFragmentByTag("multicastWarning") != null);
		DialogFragment warning = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("multicastWarning");
		assertEquals(app.getString(R.string.multicast_warning_dialog_text),
				((TextView) warning.getDialog().findViewById(android.R.id.message)).getText().toString());
		((AlertDialog) warning.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Pressing the positive button dismisses the dialog and removes its fragment.
		until("closed", () -> main.getSupportFragmentManager().findFragmentByTag("multicastWarning") == null);
	}
}
