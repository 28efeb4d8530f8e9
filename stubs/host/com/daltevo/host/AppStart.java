package com.daltevo.host;

// Stands in for the phone that runs the app: Android's launcher starting the app's launcher
// activity, its main thread running for a while, its services (ServiceHost), its media library
// (MediaStoreProvider) and its MediaPlayer playing the library's files, a connected Wi-Fi network
// and the settings a user made. Run on request only, through stubs/host/start.sh (the class name
// matches none of surefire's test patterns):
//   -Dstart.seconds=30            how long the app runs
//   -Dstart.media=DIR             the folder the media library is filled from (default: none)
//   -Dstart.prefs=KEY=VALUE,...   settings; true/false are check boxes, other values text
//   -Dstart.address=IP            the device's Wi-Fi address (default: the loopback address)
//   -Dstart.screenshot=FILE       the PNG of the screen (default target/screen.png)
//   -Dstart.tap=TEXT,...          the user taps these texts (or buttons' descriptions) one after
//                                 another, the run time shared out before, between and after the taps
// Activities the app starts come to the front. It prints the text on the front screen, the app's
// listening TCP ports and the answer of each to a GET of the media server's description.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ServiceHost.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			if (ni.isUp() && !ni.isLoopback())
				throw new IllegalStateException("Network interface " + ni.getName() + " is up: the app's SSDP would leave"
						+ " this machine. Run stubs/host/start.sh, which gives the run a network namespace of its own.");
		// The window is drawn as on a device, so that view animations run and end.
		ShadowView.setUseRealDrawTraversals(true);
		ShadowView.setUseRealViewAnimations(true);
		Application app = RuntimeEnvironment.getApplication();
		InetAddress address = InetAddress.getByName(System.getProperty("start.address",
				InetAddress.getLoopbackAddress().getHostAddress()));
		setPreferences(app, System.getProperty("start.prefs", ""));
		setWifi(app, address);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		File mediaDir = System.getProperty("start.media") == null ? null : new File(System.getProperty("start.media"));
		System.out.println("[host] media library: " + (mediaDir == null ? "empty (no -Dstart.media)"
				: media.scan(mediaDir) + " files from " + mediaDir.getAbsolutePath()));
		openMediaFiles(app);

		// Robolectric's native runtime looks up its JNI classes on first use, and aborts ("JniConstants:
		// Class not found") when two app threads get there at once: have that done here first.
		File empty = File.createTempFile("start", ".png");
		try (FileInputStream in = new FileInputStream(empty)) {
			BitmapFactory.decodeFileDescriptor(in.getFD());
		}
		empty.delete();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("[host] launching " + launch.getComponent().getClassName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		activities.add(Robolectric.buildActivity(cls, launch).setup());

		long seconds = Long.parseLong(System.getProperty("start.seconds", "30"));
		String[] taps = System.getProperty("start.tap", "").isEmpty() ? new String[0] : System.getProperty("start.tap").split(",");
		for (String tap : taps) {
			run(seconds * 1000 / (taps.length + 1), null);
			printScreen(screen());
			// A user waits up to 10 s for the text to show (the first start checks the audio formats first).
			boolean tapped = tapOnTop(screen(), tap.trim());
			for (int i = 0; !tapped && i < 20; i++) {
				run(500, null);
				tapped = tapOnTop(screen(), tap.trim());
			}
			System.out.println("[host] tap: " + tap + (tapped ? "" : " (not on the screen)"));
		}
		run(seconds * 1000 / (taps.length + 1), null);
		final List<String> answers = Collections.synchronizedList(new ArrayList<>());
		Thread probe = new Thread(() -> answers.addAll(probeServers(address)));
		probe.start();
		run(15000, probe);

		printScreen(screen());
		File png = new File(System.getProperty("start.screenshot", "target/screen.png"));
		screenshot(screen(), png);
		System.out.println("[host] screenshot: " + png.getAbsolutePath());
		for (String a : answers)
			System.out.println("[host] " + a);
	}

	/**
	 * Android's MediaPlayer opens the library's music and video files: each plays for its length in
	 * the library (60 s where the library has none), and one whose file is gone fails to open. Other
	 * files (the app's one-second samples) play for 1 s.
	 */
	private static void openMediaFiles(Context context) {
		Map<DataSource, Integer> lengths = new HashMap<>();
		for (Uri table : new Uri[] {MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
			try (Cursor c = context.getContentResolver().query(table, new String[] {"_id", "_data", "duration"}, null, null, null)) {
				while (c.moveToNext()) {
					DataSource source = DataSource.toDataSource(ContentUris.withAppendedId(table, c.getLong(0)).toString());
					if (new File(c.getString(1)).exists())
						lengths.put(source, c.isNull(2) ? 60000 : c.getInt(2));
					else
						ShadowMediaPlayer.addException(source, new FileNotFoundException(c.getString(1)));
				}
			}
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(lengths.getOrDefault(source, 1000), 0));
	}

	/** The app's activities, front last, each with the request code it was started for (-1: none). */
	private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private static final List<Integer> requests = new ArrayList<>(List.of(-1));

	private static View screen() {
		return activities.get(activities.size() - 1).get().getWindow().getDecorView();
	}

	/**
	 * Android's part in the app's activity stack: a finished front activity goes and hands its result
	 * to the one below, and an activity that the app starts comes to the front.
	 */
	private static void follow() throws Exception {
		Activity top = activities.get(activities.size() - 1).get();
		if (top.isFinishing() && activities.size() > 1) {
			activities.remove(activities.size() - 1).pause().stop().destroy();
			int request = requests.remove(requests.size() - 1);
			ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
			below.restart();
			if (request >= 0)
				shadowOf(below.get()).callOnActivityResult(request, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
			below.resume();
			System.out.println("[host] back to " + below.get().getClass().getName());
		}
		ShadowActivity.IntentForResult next = shadowOf(activities.get(activities.size() - 1).get()).getNextStartedActivityForResult();
		if (next != null && next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(top.getPackageName())) {
			System.out.println("[host] starting " + next.intent.getComponent().getClassName());
			activities.get(activities.size() - 1).pause().stop();
			requests.add(next.requestCode);
			activities.add(Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent).setup());
		}
	}

	/** Runs the main thread in step with real time, for ms or until the thread ends. */
	private static void run(long ms, Thread until) throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long start = System.nanoTime(), last = start;
		while (System.nanoTime() - start < ms * 1000000L && (until == null || until.isAlive())) {
			Thread.sleep(20);
			long now = System.nanoTime();
			main.idleFor(Duration.ofNanos(now - last));
			last = now;
			follow();
		}
	}

	/** As the settings screens store them: the app's default preferences, and the service's copy of its keys. */
	private static void setPreferences(Context context, String prefs) {
		String pkg = context.getPackageName();
		SharedPreferences.Editor ui = context.getSharedPreferences(pkg + "_preferences", Context.MODE_PRIVATE).edit();
		SharedPreferences.Editor service = context.getSharedPreferences(pkg + "_servicePreferences", Context.MODE_PRIVATE).edit();
		List<String> serviceKeys = java.util.Arrays.asList("AllowRemoteUpnpControl", "EnableServerWhenConnected",
				"EnableServerWhenPluggedIn", "MediaServerName", "imagePlayerDelay");
		for (String kv : prefs.split(",")) {
			int eq = kv.indexOf('=');
			if (eq < 0)
				continue;
			String key = kv.substring(0, eq).trim(), value = kv.substring(eq + 1).trim();
			for (SharedPreferences.Editor e : serviceKeys.contains(key) ? List.of(ui, service) : List.of(ui)) {
				if (value.equals("true") || value.equals("false"))
					e.putBoolean(key, Boolean.parseBoolean(value));
				else
					e.putString(key, value);
			}
			System.out.println("[host] setting " + key + " = " + value);
		}
		ui.commit();
		service.commit();
	}

	/** Wi-Fi on and connected, with the given address as the device's, on the first gateway's network. */
	public static void setWifi(Context context, InetAddress address) throws UnknownHostException {
		String gateways = System.getenv("NETNS_GATEWAYS");
		setWifi(context, address, gateways == null ? null : InetAddress.getByName(gateways.split(" ")[0]));
	}

	/** The phone on the Wi-Fi network behind this gateway (null: none known). */
	public static void setWifi(Context context, InetAddress address, InetAddress gateway) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(wifi);

		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(address);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wm).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		if (address instanceof Inet4Address)
			dhcp.ipAddress = dhcpAddress(address);
		if (gateway != null)
			dhcp.gateway = dhcpAddress(gateway);
		shadowOf(wm).setDhcpInfo(dhcp);
		System.out.println("[host] Wi-Fi connected, device address " + address.getHostAddress()
				+ (gateway == null ? "" : ", gateway " + gateway.getHostAddress()));
	}

	/** An IPv4 address as DhcpInfo holds it, low byte first. */
	private static int dhcpAddress(InetAddress address) {
		byte[] b = address.getAddress();
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}

	/** A dialog showing over the screen takes the tap first, as it lies on top. */
	private static boolean tapOnTop(View screen, String text) {
		View dialog = dialogOver();
		return dialog != null && tap(dialog, text) || tap(screen, text);
	}

	/** The window of the latest dialog while it shows over the screen, or null. */
	private static View dialogOver() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
	}

	/**
	 * A user's tap on the visible text (or a button's description): a list row is clicked as its list
	 * does, other views as themselves.
	 */
	private static boolean tap(View v, String text) {
		if (!v.isShown())
			return false;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) || text.equals(String.valueOf(v.getContentDescription()))) {
			for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
				if (row.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) row.getParent();
					int pos = list.getPositionForView(row);
					return list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				}
				if (row.isClickable())
					return row.performClick();
			}
			// Nothing clickable holds the text: the finger touches the window there.
			int[] at = new int[2];
			v.getLocationInWindow(at);
			long now = SystemClock.uptimeMillis();
			for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
				v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
			return true;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tap(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** The activity's text, then that of a dialog showing over it. */
	private static void printScreen(View screen) {
		System.out.println("[host] text on the screen:");
		printText(screen);
		View dialog = dialogOver();
		if (dialog != null) {
			System.out.println("[host] dialog over it:");
			printText(dialog);
		}
	}

	private static void printText(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printText(((ViewGroup) v).getChildAt(i));
	}

	private static void screenshot(View v, File png) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** GETs the media server description on each TCP port this process listens on. */
	private static List<String> probeServers(InetAddress address) {
		List<String> result = new ArrayList<>();
		for (int port : listeningPorts()) {
			String url = "http://" + address.getHostAddress() + ":" + port + "/DeviceDescription.xml";
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setConnectTimeout(5000);
				c.setReadTimeout(5000);
				String status = c.getHeaderField(0);
				String body = "";
				try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
					if (in != null)
						body = new String(in.readAllBytes(), "UTF-8");
				}
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("<friendlyName>(.*?)</friendlyName>").matcher(body);
				result.add("GET " + url + " -> " + status + (m.find() ? " (friendlyName " + m.group(1) + ")" : ""));
			} catch (Exception e) {
				result.add("GET " + url + " -> " + e);
			}
		}
		if (result.isEmpty())
			result.add("no TCP port is listening");
		return result;
	}

	/** Ports of this process's listening TCP sockets, from /proc. */
	private static Set<Integer> listeningPorts() {
		Set<Integer> ports = new java.util.TreeSet<>();
		try {
			Set<String> inodes = new HashSet<>();
			try (java.util.stream.Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
				fds.forEach(fd -> {
					try {
						String link = Files.readSymbolicLink(fd).toString();
						if (link.startsWith("socket:["))
							inodes.add(link.substring(8, link.length() - 1));
					} catch (Exception e) {
						// closed meanwhile
					}
				});
			}
			for (String table : new String[] {"/proc/self/net/tcp", "/proc/self/net/tcp6"}) {
				for (String line : Files.readAllLines(Paths.get(table))) {
					String[] f = line.trim().split("\\s+");
					if (f.length > 9 && f[3].equals("0A") && inodes.contains(f[9]))
						ports.add(Integer.parseInt(f[1].substring(f[1].indexOf(':') + 1), 16));
				}
			}
		} catch (Exception e) {
			System.out.println("[host] cannot read /proc: " + e);
		}
		return ports;
	}
}
