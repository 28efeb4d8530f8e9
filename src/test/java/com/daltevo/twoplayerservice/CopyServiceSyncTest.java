package com.daltevo.twoplayerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.daltevo.media.SyncDatabase;
import com.daltevo.twoplayer2.SyncList;
import com.daltevo.upnp.UpnpDeviceDescription;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A sync run downloads what the SyncList selects from a media server on loopback (a minimal
 * ContentDirectory peer), records it in the SyncDatabase and skips it the next time.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyServiceSyncTest {
	/** id, parent id, class, title, mime type */
	private static final String[][] NODES = {
		{ "10", "0", "object.container.album.musicAlbum", "Album A", null },
		{ "20", "0", "object.container", "Photos", null },
		{ "11", "10", "object.item.audioItem.musicTrack", "Track 1", "audio/mpeg" },
		{ "12", "10", "object.item.audioItem.musicTrack", "Track 2", "audio/mpeg" },
		{ "21.jpg", "20", "object.item.imageItem.photo", "Pic", "image/jpeg" } };
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because the server's handler thread adds to the list while the test thread
	 * reads it.
	 */
	private final List<String> fetched = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	private String base;

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * With children true the response holds the nodes whose parent id matches objectID, otherwise
	 * the node with that id; browse("10", true) yields tracks 11 and 12 with a count of 2.
	 */
	private String browse(String objectID, boolean children) {
		StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
		int n = 0;
		for (String[] node : NODES) {
			if (!node[children ? 1 : 0].equals(objectID))
				continue;
			n++;
			// A node with no mime type becomes a container; the others become items with a res URL
			// at base + "/f/" + id.
			String tag = node[4] == null ? "container" : "item";
			didl.append("<" + tag + " id=\"" + node[0] + "\" parentID=\"" + node[1] + "\" restricted=\"1\"><dc:title>" + node[3]
					+ "</dc:title><upnp:class>" + node[2] + "</upnp:class>");
			if (node[4] != null)
				didl.append("<upnp:album>Album A</upnp:album><res protocolInfo=\"http-get:*:" + node[4] + ":*\">" + base + "/f/" + node[0] + "</res>");
			didl.append("</" + tag + ">");
		}
		// The DIDL document is escaped because it travels as text inside the SOAP Result element.
		String result = didl.append("</DIDL-Lite>").toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><Result>" + result + "</Result><NumberReturned>" + n
				+ "</NumberReturned><TotalMatches>" + n + "</TotalMatches><UpdateID>1</UpdateID></u:BrowseResponse></s:Body></s:Envelope>";
	}

	private static String element(String body, String name) {
		// Takes the first element whose content has no '<'; a missing element gives "", so a
		// request without BrowseDirectChildren is answered as a metadata browse.
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
		return m.find() ? m.group(1) : "";
	}

	private void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port it picked.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					String path = exchange.getRequestURI().getPath();
					byte[] body;
					if (path.startsWith("/f/")) {
						// substring(3) strips "/f/", so "/f/21.jpg" records "21.jpg" and serves
						// "data-21.jpg".
						fetched.add(path.substring(3));
						body = ("data-" + path.substring(3)).getBytes("UTF-8");
					} else {
						// The "\\A" delimiter makes next() return the whole request body as one
						// token.
						String request = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
						body = browse(element(request, "ObjectID"), element(request, "BrowseFlag").equals("BrowseDirectChildren")).getBytes("UTF-8");
						exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
					}
					// The body's length is sent up front, and the exchange is closed once the body
					// is written.
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
					exchange.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.start();
	}

	/** Stands in for TwoPlayerService's discovery: it reports the peer at once. */
	private ClientDeviceInfo registerDiscovery() throws Exception {
		// URLBase points at the loopback server, whose single context at "/" also serves the
		// control URL.
		final ClientDeviceInfo device = new ClientDeviceInfo(UpnpDeviceDescription.parse(
				"<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><URLBase>" + base
				+ "</URLBase><device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>Peer</friendlyName>"
				+ "<UDN>uuid:peer</UDN><serviceList><service><serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType>"
				+ "<serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId><SCPDURL>/cd/scpd</SCPDURL><controlURL>/cd/control</controlURL>"
				+ "<eventSubURL>/cd/event</eventSubURL></service></serviceList></device></root>", "peer"));
		IUpnpService.Stub upnp = new IUpnpService.Stub() {
			public int subscribeToUpnpNotification(String type, IUpnpDeviceSubscriptionCallback callback) throws android.os.RemoteException {
				// The peer is reported synchronously, inside the subscribe call, and 1 is returned
				// as the handle.
				callback.onDeviceAdded(device);
				return 1;
			}
			public int getVersion() { return 1; } public boolean unsubscribeFromUpnpNotification(int h) { return true; }
			public int addNetworkStatusObserver(INetworkStatusObserver o) { return 0; } public boolean removeNetworkStatusObserver(int h) { return true; }
			public void updatePreferences(boolean a, boolean b, boolean c, String d, String e) {} public boolean getMediaServerStarted() { return false; }
			public void startMediaServer() {} public void stopMediaServer() {} public void setSupportedAudioFormats(int f) {}
		};
		// From here on, binding the TwoPlayerService intent yields this stub.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TwoPlayerService.class),
				new ComponentName(app, TwoPlayerService.class), upnp);
		return device;
	}

	/** Hands the request that start sends to the service and waits for its completion notification. */
	private void run(CopyService service, Runnable start, int startId) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing notifications and started services means the poll sees only this run's
		// notification and getNextStartedService returns the intent that start sends.
		nm.cancelAll();
		shadowOf(app).clearStartedServices();
		start.run();
		// startService only records the intent here, so it is handed to onStartCommand directly,
		// with a new start id for each run.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, startId);
		// At most 1500 polls of 10 ms each.
		for (int i = 0; i < 1500 && shadowOf(nm).getNotification(74) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull(shadowOf(nm).getNotification(74));
	}

	private void sync(CopyService service, final boolean onlyWhenPluggedIn, int startId) throws Exception {
		run(service, new Runnable() {
			public void run() {
				CopyService.startSync(app, onlyWhenPluggedIn);
			}
		}, startId);
	}

	/** The album has the given selection, the photo folder none, and new items are not included. */
	private void writeSyncList(String deviceID, String albumSelection) throws Exception {
		OutputStream out = new FileOutputStream(SyncList.getFile(app));
		out.write(("<syncList xmlns='urn:schemas-daltevo-com:syncList-1-0'><device deviceID='" + deviceID + "' contentType='object.container.$device$'"
				+ " nodeID='0' title='Peer' includeNew='false' selection='some' ><entry deviceID='" + deviceID + "' contentType='object.container.album.musicAlbum'"
				+ " nodeID='10' title='Album A' includeNew='true' selection='" + albumSelection + "' /></device></syncList>").getBytes("UTF-8"));
		out.close();
	}

	private List<String> records() throws Exception {
		SyncDatabase db = new SyncDatabase(app, false);
		List<String> records = new ArrayList<String>();
		for (SyncDatabase.SyncRecord record : db.getSyncRecords())
			records.add(record.getNodeKey() + "=" + record.getFileName());
		db.close();
		// Sorting makes the comparison independent of the order the database returns rows in.
		Collections.sort(records);
		return records;
	}

	@Test
	public void syncCopiesTheSelectionOnceAndRecordsIt() throws Exception {
		startServer();
		String deviceID = registerDiscovery().getDeviceID();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSyncList(deviceID, "all");
		// A sticky battery broadcast with EXTRA_PLUGGED 0 reports the device as not plugged in.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		CopyService service = Robolectric.buildService(CopyService.class).create().get();

		// Limited to plugged-in only and with no charger, this sync downloads nothing.
		sync(service, true, 1);
		assertEquals(Collections.emptyList(), fetched);

		sync(service, false, 2);
		// Only the album's two tracks are fetched; the photo folder has no selection.
		assertEquals(Arrays.asList("11", "12"), fetched);
		File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Album A");
		File track2 = new File(album, "Track 2.mp3");
		// Files are named by title plus an extension and placed in a folder named after the album
		// under Music.
		assertEquals("data-12", new Scanner(track2, "UTF-8").next());
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Pic.jpg");
		assertFalse(picture.exists());

		// What is in place is skipped; a recorded file that is gone is fetched again.
		track2.delete();
		sync(service, false, 3);
		// Track 1 is still on disk and is skipped; Track 2 is gone, so "12" is fetched a second
		// time.
		assertEquals(Arrays.asList("11", "12", "12"), fetched);
		// Record keys are the device id, "#" and the node id.
		assertEquals(Arrays.asList(deviceID + "#11=" + new File(album, "Track 1.mp3"), deviceID + "#12=" + track2), records());

		// A single download of a folder and of a track that is there already.
		final ArrayList<CopyItem> items = new ArrayList<CopyItem>(Arrays.asList(new CopyItem(deviceID, "20"), new CopyItem(deviceID, "11")));
		run(service, new Runnable() {
			public void run() {
				CopyService.startCopy(app, items);
			}
		}, 4);
		// Only "21.jpg" is added: the track that is already on disk is not downloaded again.
		assertEquals(Arrays.asList("11", "12", "12", "21.jpg"), fetched);
		assertEquals("data-21.jpg", new Scanner(picture, "UTF-8").next());

		// Files of earlier syncs that are no longer selected are deleted.
		writeSyncList(deviceID, "none");
		sync(service, false, 5);
		assertFalse(track2.exists());
		// With selection "none" the synced tracks are deleted and their records removed, while the
		// picture copied by startCopy stays.
		assertEquals(Collections.emptyList(), records());
		assertEquals(true, picture.exists());
	}
}
