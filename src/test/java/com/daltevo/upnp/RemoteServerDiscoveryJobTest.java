/*
 * Runs a second copy of the app's UPnP stack as a peer device and checks what the bound
 * TwoPlayerService reports about it. The service must report the peer through a ContentDirectory
 * subscription callback. UpnpMediaProvider must walk the peer's folders to an album whose JPEG art
 * can be fetched, and must search its tracks. Turning off the peer's server must then bring a
 * removal callback. await advances the main looper in step with real time, so looper work such as
 * the service connection runs while the test waits.
 */
package com.daltevo.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;

import com.daltevo.host.MediaStoreProvider;
import com.daltevo.host.ServiceHost;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.UpnpMediaProvider;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.HostedMediaServerJobTest;
import com.daltevo.twoplayerservice.IUpnpDeviceSubscriptionCallback;
import com.daltevo.twoplayerservice.IUpnpService;
import com.daltevo.twoplayerservice.NetworkWatcher;
import com.daltevo.twoplayerservice.ServiceUtility;
import com.daltevo.twoplayerservice.TwoPlayerService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 3: the app's TwoPlayerService finds a media server of another device by SSDP in the test's
 * network namespace, and UpnpMediaProvider browses and searches it, with album art. The other
 * device is the app's own stack (UpnpBroadcastServer and its UpnpServer) under a USN of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ServiceHost.class)
public class RemoteServerDiscoveryJobTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Runs the main looper in step with real time until the condition holds or 20 s pass. */
	public static <T> T await(Callable<T> condition) throws Exception
	{
		// 20000000000 ns is the 20 s limit.
		long last = System.nanoTime(), end = last + 20000000000L;
		T result;
		// Both null and Boolean.FALSE count as not yet. On timeout the last such value is
		// returned, so callers must check it.
		while ((result = condition.call()) == null || Boolean.FALSE.equals(result))
		{
			long now = System.nanoTime();
			if (now > end)
				return result;
			Thread.sleep(20);
			// Advances the paused looper clock by the real time passed since the last step, so
			// delayed messages fire about when they would on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
		}
		return result;
	}

	/** Another device: the USN its media server announces is its own. */
	static UpnpBroadcastServer otherDevice(Context context) throws Exception
	{
		// Clears the static deviceUSN by reflection and removes the stored MediaServerUSN before
		// the peer is built, so the peer does not pick up the USN already held.
		Field usn = UpnpHostedContentDirectory.class.getDeclaredField("deviceUSN");
		usn.setAccessible(true);
		usn.set(null, null);
		ServiceUtility.getDefaultServicePreferences(context).edit().remove("MediaServerUSN").commit();
		UpnpBroadcastServer peer = new UpnpBroadcastServer(context);
		peer.setMediaServerEnabled(true, false);
		// Reports a Wi-Fi connection on the namespace address, the same address the found device's
		// URL base is checked against below.
		peer.onNetworkChanged("peer", NetworkWatcher.WIFI_CONNECTED, new InetAddress[] { InetAddress.getByName(System.getenv("NETNS_ADDRESS")) });
		return peer;
	}

	@After
	public void tearDown()
	{
		ServiceHost.endServices();
	}

	/**
	 * A missing ID fails the test with that ID in the message.
	 */
	static MediaItem node(MediaItemList list, String id)
	{
		for (MediaItem m : list)
			if (m.getNodeID().equals(id))
				return m;
		throw new AssertionError("no node " + id);
	}

	@Test
	public void findsBrowsesAndSearchesServer() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		File road = folder.newFolder("Music", "Road");
		Files.write(new File(road, "01.mp3").toPath(), HostedMediaServerJobTest.id3Track("Highway Song", "The Drivers", "Road Album", 5000));
		Bitmap cover = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(road, "cover.jpg")))
		{
			cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media").scan(folder.getRoot());

		// One-element arrays let the callbacks store results that the test thread then reads
		// through await.
		final IUpnpService[] service = new IUpnpService[1];
		ServiceConnection connection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				service[0] = IUpnpService.Stub.asInterface(binder);
			}

			public void onServiceDisconnected(ComponentName name)
			{
			}
		};
		app.bindService(new Intent(app, TwoPlayerService.class), connection, Context.BIND_AUTO_CREATE);
		// Waits until onServiceConnected has filled in the service.
		await(() -> service[0]);
		final ClientDeviceInfo[] found = new ClientDeviceInfo[1];
		final String[] removed = new String[1];
		// Subscribes before the peer exists, so the callback is already in place when the peer
		// appears.
		service[0].subscribeToUpnpNotification("urn:schemas-upnp-org:service:ContentDirectory:1", new IUpnpDeviceSubscriptionCallback.Stub()
		{
			public void onDeviceAdded(ClientDeviceInfo info)
			{
				found[0] = info;
			}

			public void onDeviceRemoved(String id)
			{
				removed[0] = id;
			}
		});
		UpnpBroadcastServer peer = otherDevice(app);
		try
		{
			ClientDeviceInfo device = await(() -> found[0]);
			assertNotNull("no server found", device);
			// The peer must be reached on the namespace address, not on loopback.
			assertTrue(device.getUrlBase(), device.getUrlBase().startsWith("http://" + System.getenv("NETNS_ADDRESS")));

			UpnpMediaProvider provider = new UpnpMediaProvider(app, device); // as the screens browse: root, Music, Albums
			MediaItemList music = provider.getMediaItemList(app, node(provider.getMediaItemList(app, device.getDeviceID(), "0"), "13"));
			MediaItemList albums = provider.getMediaItemList(app, node(music, "1"));
			assertEquals(1, albums.size());
			MediaItem album = albums.get(0);
			assertEquals("Road Album", album.getTitle());
			// The album's icon URL must be served as image/jpeg from the cover.jpg written next to
			// the track.
			String art = HostedMediaServerJobTest.http("GET", album.getIconUrl(), null);
			assertTrue(album.getIconUrl() + " " + art.substring(0, 40), art.startsWith("200 image/jpeg"));
			MediaItemList tracks = provider.getMediaItemList(app, album);
			assertEquals("Highway Song", tracks.get(0).getTitle());
			MediaItemList hits = provider.search(app, node(music, "10"), "highway"); // in the Tracks folder
			assertEquals(1, hits.size());
			// The search hit must be the same node that browsing the album gave.
			assertEquals(tracks.get(0).getNodeID(), hits.get(0).getNodeID());

			peer.setMediaServerEnabled(false, false); // byebye
			// The removal must name the same device ID that was added.
			assertEquals(device.getDeviceID(), await(() -> removed[0]));
		}
		finally
		{
			// Disposing the peer in finally releases it even when an assert fails.
			peer.dispose();
		}
	}
}
