/*
 * Runs the launcher activity end to end, with its services hosted by the ServiceHost shadow. It
 * uses a library built in a temporary folder and real UPnP traffic on the address named by
 * NETNS_ADDRESS. rows joins the titles of the visible list or grid with '|', and tap clicks a row
 * by title. until pumps the main looper in step with real time while loaders and SSDP work
 * proceed. Another phone is simulated in the same process by a second UpnpBroadcastServer.
 * Services are ended after each test.
 */
package com.daltevo.twoplayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.TextView;

import com.daltevo.host.AppStart;
import com.daltevo.host.ServiceHost;
import com.daltevo.media.LocalLibraryRulesTest;
import com.daltevo.media.MediaItem;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.NetworkWatcher;
import com.daltevo.twoplayerservice.ServiceUtility;
import com.daltevo.upnp.UpnpBroadcastServer;
import com.daltevo.upnp.UpnpHostedContentDirectory;
import com.daltevo.upnp.UpnpHostedMediaRenderer;
import com.daltevo.xcontrols.BreadCrumbView;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Jobs 1, 2, 4 and 17 from the launcher activity, its services run as Android runs them, on the
 * phone's library and, for the network devices, another phone's UPnP server or renderer found by
 * SSDP in the test's network namespace.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ServiceHost.class)
public class BrowseJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private InetAddress address;
	private TwoPlayer2Activity activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// NETNS_ADDRESS holds the test namespace's address, passed to AppStart.setWifi as this
		// phone's Wi-Fi address and reused by the peer.
		address = InetAddress.getByName(System.getenv("NETNS_ADDRESS"));
		AppStart.setWifi(app, address);
		// Builds the phone's library in the temporary folder; the browse and search tests list its
		// albums, songs, pictures and videos.
		LocalLibraryRulesTest.library(folder.getRoot());
	}

	@After
	public void tearDown() {
		ServiceHost.endServices();
	}

	/** Runs the main thread in step with real time until cond holds (loaders and SSDP run meanwhile). */
	private static boolean until(BooleanSupplier cond) throws InterruptedException {
		// Each pass idles the main looper for 20 ms of emulated time, then sleeps 20 ms of real
		// time, so delayed posts and background threads both move on. It gives up after 20 seconds
		// of uptime and returns the condition's last value rather than failing, so callers assert
		// on it.
		for (long end = SystemClock.uptimeMillis() + 20000; !cond.getAsBoolean() && SystemClock.uptimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return cond.getAsBoolean();
	}

	private void start() {
		activity = Robolectric.buildActivity(TwoPlayer2Activity.class).setup().get();
	}

	/** The list or grid on the screen. */
	private AdapterView<?> list() {
		View grid = activity.findViewById(R.id.mediaGridView);
		// The grid is used only when it exists and is shown; otherwise the list view is used,
		// which may be null, and rows then yields "".
		return (AdapterView<?>) (grid != null && grid.isShown() ? grid : activity.findViewById(R.id.mediaListView));
	}

	private String rows() {
		StringBuilder sb = new StringBuilder();
		AdapterView<?> list = list();
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
			sb.append(i == 0 ? "" : "|").append(((MediaItem) list.getAdapter().getItem(i)).getTitle(activity));
		return sb.toString();
	}

	private void rows(final String expected) throws InterruptedException {
		// Waits for the text, then asserts anyway, so a timeout fails with both strings shown.
		until(() -> expected.equals(rows()));
		assertEquals(expected, rows());
	}

	/** The user taps the row with this title. */
	private void tap(final String title) throws InterruptedException {
		assertTrue(title + " shown", until(() -> Arrays.asList(rows().split("\\|")).contains(title)));
		// The row index serves as both position and ID for the click.
		int i = Arrays.asList(rows().split("\\|")).indexOf(title);
		list().performItemClick(null, i, i);
	}

	/** Another phone on the network, running the app's own UPnP stack under a USN of its own. */
	private UpnpBroadcastServer otherPhone(Class<?> device, String name) throws Exception {
		// Clearing the static deviceUSN and both stored USN preferences makes the peer take a new
		// USN. The server name preference gives the name it is listed under, such as "Garage".
		Field usn = device.getDeclaredField("deviceUSN");
		usn.setAccessible(true);
		usn.set(null, null);
		ServiceUtility.getDefaultServicePreferences(app).edit().remove("MediaServerUSN").remove("MediaRendererUSN")
				.putString("MediaServerName", name).commit();
		UpnpBroadcastServer peer = new UpnpBroadcastServer(new ContextWrapper(app) {
			public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
				return false; // its player is not this phone's
			}
		});
		// Exactly one flag is true: the media server when device is the content directory class,
		// the renderer when it is the media renderer class.
		peer.setMediaServerEnabled(device == UpnpHostedContentDirectory.class, device == UpnpHostedMediaRenderer.class);
		// Reporting Wi-Fi connected on the same address brings the peer up, so it answers SSDP
		// next to this phone.
		peer.onNetworkChanged("peer", NetworkWatcher.WIFI_CONNECTED, new InetAddress[] {address});
		return peer;
	}

	@Test
	public void mainScreenListsThisDeviceServersFoundAndStatus() throws Exception {
		start();
		rows("This device|Searching for network devices…");
		UpnpBroadcastServer peer = otherPhone(UpnpHostedContentDirectory.class, "Garage");
		try {
			rows("This device|Garage");
			// With both disabled, the peer leaves and the status row changes to none found.
			peer.setMediaServerEnabled(false, false);
			rows("This device|No network devices found.");
		} finally {
			peer.dispose();
		}
		// The Wi-Fi roams off its network.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marking the Wi-Fi NetworkInfo as roaming and broadcasting it as CONNECTIVITY_ACTION
		// stops the device search, as the last row shows.
		cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).setRoaming(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)));
		rows("This device|The network is roaming: network devices are not searched for.");
	}

	private String[] crumbs() {
		// Reads the breadcrumb view's saved instance state and returns its "nodes" string array,
		// one label per crumb.
		SparseArray<Parcelable> state = new SparseArray<Parcelable>();
		activity.findViewById(R.id.breadCrumbView).saveHierarchyState(state);
		return ((Bundle) state.get(R.id.breadCrumbView)).getStringArray("nodes");
	}

	@Test
	public void browsesLibraryWithAlbumViewBreadcrumbAndBack() throws Exception {
		start();
		tap("This device");
		tap("Music");
		tap("Albums");
		rows("Alone|Road Album");
		// Albums are shown in the vertical grid, and going back to them must bring the grid again.
		assertTrue(list() instanceof MediaItemVerticalGridView);
		tap("Road Album");
		rows("Highway Song|Night Drive");
		assertEquals("Road Album", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
		assertEquals("[Home, This device, Music, Albums, Road Album]", Arrays.toString(crumbs()));

		activity.onBackPressed();
		rows("Alone|Road Album");
		assertTrue(list() instanceof MediaItemVerticalGridView);
		// The first crumb leads home.
		BreadCrumbView crumbs = (BreadCrumbView) activity.findViewById(R.id.breadCrumbView);
		// The view is drawn once into a bitmap before a down and up at (1, 1), a tap on its
		// top-left corner, where the first crumb is.
		crumbs.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(crumbs.getWidth(), crumbs.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			crumbs.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		rows("This device|No network devices found.");
		assertEquals("[Home]", Arrays.toString(crumbs()));

		tap("This device");
		tap("Pictures");
		// Picture folders are listed with their picture count in brackets.
		tap("Camera (2)");
		rows("a|b");
		activity.onBackPressed();
		// Two backs lead from the Camera folder to Pictures, then to the device's top level, where
		// Videos is listed.
		activity.onBackPressed();
		tap("Videos");
		rows("clip");
	}

	@Test
	public void searchesListFromMenu() throws Exception {
		start();
		tap("This device");
		tap("Music");
		rows("Albums|Songs|Genres|Artists|Composers|Podcasts|Recently added");
		shadowOf(activity).clickMenuItem(R.id.menu_search);
		// Its handler leaves the item, so the platform expands its search view.
		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
		item.expandActionView();
		SearchView view = (SearchView) item.getActionView();
		// With the search view open, the list stays empty until a search runs.
		rows("");

		view.setQuery("hig", false);
		// 900 ms of emulated time plus 300 ms of real time pass without a search; the later wait
		// lets the delay run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("searched only after a second without typing", "", rows());
		rows("Highway Song");
		// Under 3 characters searches only on Enter.
		view.setQuery("ni", false);
		rows("");
		// Submitting, as Enter does, searches even a two-letter query.
		view.setQuery("ni", true);
		rows("Night Drive");

		// Back first closes the search and brings the Music list back.
		activity.onBackPressed();
		rows("Albums|Songs|Genres|Artists|Composers|Podcasts|Recently added");
		assertFalse(item.isActionViewExpanded());
	}

	/**
	 * The phone leaves its Wi-Fi, losing its address, and joins the network behind this gateway of
	 * the namespace's (netns.sh), whose MAC address the network watcher reads.
	 */
	private void moveToNetwork(String gateway) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is marked disconnected. The /32 address is then removed from lo and added again,
		// and after each step the state is broadcast and the main looper idled; the re-add also
		// reports the new gateway. The ip command must exit with 0.
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setDetailedState(NetworkInfo.DetailedState.DISCONNECTED);
		for (String step : new String[] {"del", "add"}) {
			assertEquals(0, new ProcessBuilder("ip", "addr", step, address.getHostAddress() + "/32", "dev", "lo").inheritIO().start().waitFor());
			if (step.equals("add"))
				AppStart.setWifi(app, address, InetAddress.getByName(gateway));
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
					cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Depth-first search of a view tree for the first DeviceSelectSpinner, or null; a matching
	 * child is searched twice, once to test and once to return.
	 */
	public static DeviceSelectSpinner spinner(View v) {
		if (v instanceof DeviceSelectSpinner)
			return (DeviceSelectSpinner) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (spinner(((ViewGroup) v).getChildAt(i)) != null)
				return spinner(((ViewGroup) v).getChildAt(i));
		return null;
	}

	@Test
	public void outputDeviceIsKeptPerNetwork() throws Exception {
		// This phone's own renderer is off: the one found is the other phone's.
		ServiceUtility.getDefaultServicePreferences(app).edit().putBoolean("AllowRemoteUpnpControl", false).commit();
		start();
		final DataModelFragment dataModel = DataModelFragment.getInstance(activity, activity.getSupportFragmentManager());
		UpnpBroadcastServer peer = otherPhone(UpnpHostedMediaRenderer.class, "Den TV");
		try {
			shadowOf(activity).clickMenuItem(R.id.device_select_menu);
			Dialog dialog = ShadowDialog.getLatestDialog();
			final DeviceSelectSpinner spinner = spinner(dialog.getWindow().getDecorView());
			// Waits for a second entry that is a ClientDeviceInfo, the peer's renderer, since this
			// phone's own renderer is off.
			assertTrue("the renderer listed", until(() -> spinner.getCount() == 2 && spinner.getItemAtPosition(1) instanceof ClientDeviceInfo));
			final String tv = ((ClientDeviceInfo) spinner.getItemAtPosition(1)).getDeviceID();
			spinner.setSelection(1);
			// Selecting it must set the data model's outputDeviceID to the renderer's device ID.
			assertTrue("playing to the renderer", until(() -> tv.equals(dataModel.outputDeviceID)));
			dialog.dismiss();
			shadowOf(activity).clickMenuItem(R.id.device_select_menu);
			final DeviceSelectSpinner again = spinner(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			assertTrue("the choice shown again", until(() -> again.getSelectedItem() instanceof ClientDeviceInfo
					&& tv.equals(((ClientDeviceInfo) again.getSelectedItem()).getDeviceID()) && tv.equals(dataModel.outputDeviceID)));
			ShadowDialog.getLatestDialog().dismiss();
			// The choice is saved per network under this ID, and reloading that network's
			// configuration must return it.
			String home = dataModel.networkConfiguration.getNetworkID();
			assertEquals(tv, NetworkConfiguration.load(app, home).getSelectedDevice());

			// NETNS_GATEWAYS is a space-separated list; gateways[1] is a different network, and
			// gateways[0] is home, as the last check shows.
			String[] gateways = System.getenv("NETNS_GATEWAYS").split(" ");
			moveToNetwork(gateways[1]);
			// "$localDevice$" is the output ID on a network with no saved choice.
			assertTrue("this device on a network with no choice made", until(() -> !home.equals(dataModel.networkConfiguration.getNetworkID())
					&& "$localDevice$".equals(dataModel.outputDeviceID)));
			moveToNetwork(gateways[0]);
			assertTrue("the renderer again at home", until(() -> home.equals(dataModel.networkConfiguration.getNetworkID())
					&& tv.equals(dataModel.outputDeviceID)));
		} finally {
			peer.dispose();
		}
	}

	@Test
	public void networkConfigurationIsReadBackOnlyAsWritten() throws Exception {
		// A locally administered MAC address, the 02 first byte, used as the network ID.
		String mac = "02:00:5e:10:00:01";
		NetworkConfiguration home = NetworkConfiguration.load(app, mac);
		home.setSelectedDevice("uuid:tv");
		home.save(app);
		assertEquals("uuid:tv", NetworkConfiguration.load(app, mac).getSelectedDevice());
		// A file it did not write reads as no choice: this device.
		java.nio.file.Files.write(app.getDir("network_config", 0).listFiles()[0].toPath(), new byte[] {1, 2, 3});
		assertEquals("$localDevice$", NetworkConfiguration.load(app, mac).getSelectedDevice());
	}
}
