package com.daltevo.twoplayerservice;

import static org.junit.Assert.assertEquals;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Job 9: the hosted media server, switched on through IUpnpService as the settings screen does,
 * answering over loopback HTTP from the phone's library. The renderer stays off (AllowRemoteUpnpControl
 * false): its player service would subscribe to SSDP, which must not leave this machine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ServiceHost.class)
public class HostedMediaServerJobTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String SOAP = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
			+ "<u:%1$s xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">%2$s</u:%1$s></s:Body></s:Envelope>";

	public static byte[] id3Track(String title, String artist, String album, int audioBytes)
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (String[] f : new String[][] { { "TIT2", title }, { "TPE1", artist }, { "TALB", album } })
		{
			byte[] text = f[1].getBytes();
			frames.write(f[0].getBytes(), 0, 4);
			frames.write(new byte[] { 0, 0, 0, (byte) (text.length + 1), 0, 0, 0 }, 0, 7);
			frames.write(text, 0, text.length);
		}
		int size = frames.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f) }, 0, 10);
		out.write(frames.toByteArray(), 0, size);
		for (int i = 0; i < audioBytes; i++)
			out.write(i * 7);
		return out.toByteArray();
	}

	public static String http(String method, String url, String body, String... headers) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null)
		{
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		byte[] data = in == null ? new byte[0] : in.readAllBytes();
		return c.getResponseCode() + " " + c.getHeaderField("Content-Type") + " " + c.getHeaderField("Content-Range") + "\n"
				+ new String(data, "ISO-8859-1");
	}

	public static String soap(String base, String action, String args) throws Exception
	{
		return http("POST", base + "/cd/control", String.format(SOAP, action, args), "Content-Type", "text/xml; charset=\"utf-8\"",
				"SOAPACTION", "\"urn:schemas-upnp-org:service:ContentDirectory:1#" + action + "\"");
	}

	public static String browse(String base, String id) throws Exception
	{
		String reply = soap(base, "Browse", "<ObjectID>" + id + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag>"
				+ "<Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>");
		return reply.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	/** Runs the main looper while another thread waits for the server. */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void serverStartedFromSettingsServesLibrary() throws Exception
	{
		org.robolectric.shadows.ShadowLog.stream = System.out; com.daltevo.common.Log.setLogLevel(100);
		Application app = RuntimeEnvironment.getApplication();
		File music = folder.newFolder("Music", "Road");
		byte[] track = id3Track("Highway Song", "The Drivers", "Road Album", 5000);
		Files.write(new File(music, "01.mp3").toPath(), track);
		Bitmap cover = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		cover.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(new File(music, "cover.jpg")))
		{
			cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		assertEquals(2, media.scan(folder.getRoot()));

		final IUpnpService[] service = new IUpnpService[1];
		app.bindService(new Intent(app, TwoPlayerService.class), new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				service[0] = IUpnpService.Stub.asInterface(binder);
			}

			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		idle();
		final int[] port = new int[1];
		service[0].addNetworkStatusObserver(new INetworkStatusObserver.Stub()
		{
			public void onNetworkStatusChanged(String id, int status)
			{
			}

			public void onWebServerAddressChanged(String[] addresses, int p)
			{
				port[0] = p;
			}

			public void onMediaServerStarted(boolean started)
			{
			}
		});
		service[0].updatePreferences(false, false, false, "Test Server", "30");
		service[0].startMediaServer();
		idle();
		assertTrue(service[0].getMediaServerStarted());
		System.out.println("PREF " + ServiceUtility.getDefaultServicePreferences(app).getAll());
		String base = "http://127.0.0.1:" + port[0];

		String description = http("GET", base + "/DeviceDescription.xml", null);
		assertTrue(description, description.startsWith("200") && description.contains("<friendlyName>Test Server</friendlyName>"));

		String root = browse(base, "0");
		assertTrue(root, root.startsWith("200") && root.contains("<container id=\"13\""));
		String tracks = browse(base, "10");
		Matcher res = Pattern.compile("<res [^>]*>(http://[^<]*)</res>").matcher(tracks);
		assertTrue(tracks, tracks.contains("<dc:title>Highway Song</dc:title>") && res.find());
		String found = soap(base, "Search", "<ContainerID>10</ContainerID><SearchCriteria>dc:title contains \"Highway\"</SearchCriteria>"
				+ "<Filter>dc:creator,upnp:artist,upnp:album</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>");
		assertTrue(found, found.contains("Highway Song") && found.contains("<TotalMatches>1</TotalMatches>"));

		String url = res.group(1).replaceFirst("http://[^/]*", base);
		String part = http("GET", url, null, "Range", "bytes=10-19");
		assertTrue(part, part.startsWith("206 audio/mpeg bytes 10-19/" + track.length + "\n"));
		assertEquals(new String(Arrays.copyOfRange(track, 10, 20), "ISO-8859-1"), part.substring(part.indexOf('\n') + 1));

		Matcher art = Pattern.compile("<upnp:albumArtURI[^>]*>(http://[^<]*)</upnp:albumArtURI>").matcher(tracks);
		assertTrue(tracks, art.find());
		String image = http("GET", art.group(1).replaceFirst("http://[^/]*", base), null);
		assertTrue(image.substring(0, 40), image.startsWith("200 image/jpeg"));

		service[0].stopMediaServer();
		idle();
		assertEquals(false, service[0].getMediaServerStarted());
		assertTrue(http("GET", base + "/DeviceDescription.xml", null).startsWith("404"));
	}
}
