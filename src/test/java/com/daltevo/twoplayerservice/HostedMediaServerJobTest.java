/*
 * Exercises the app's UPnP media server end to end. A library of one tagged MP3, its cover and one
 * video is written to a temporary folder and scanned. The server is then started through a bound
 * IUpnpService, found by SSDP, and queried over HTTP and SOAP. The static helpers are also used by
 * other tests: id3Track builds input files; http, soap and browse send requests and return status,
 * headers and body as one string; await and receive run the main looper while they poll, so the
 * service's scheduled work keeps going. Every poll goes through await, which stops waiting after
 * about 10 s.
 */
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
import android.media.MediaFormat;
import android.os.IBinder;
import android.os.Looper;

import com.daltevo.host.MediaStoreProvider;
import com.daltevo.host.ServiceHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 9: the hosted media server, switched on through IUpnpService as the settings screen does, found
 * by an SSDP search in the test's network namespace and serving the phone's library over HTTP. The
 * renderer stays off here (AllowRemoteUpnpControl false); HostedMediaRendererJobTest covers it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ServiceHost.class)
public class HostedMediaServerJobTest
{
	/**
	 * Holds the library files; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * ContentDirectory SOAP envelope for String.format: %1$s is the action name, used for both the
	 * opening and closing element, and %2$s is the action's argument elements.
	 */
	private static final String SOAP = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
			+ "<u:%1$s xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">%2$s</u:%1$s></s:Body></s:Envelope>";

	/**
	 * Returns an ID3v2.3 tag with title, artist and album text frames, followed by audioBytes
	 * filler bytes, so the scanned track carries these tags.
	 */
	public static byte[] id3Track(String title, String artist, String album, int audioBytes)
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// Each frame is a 4-byte ID, a 4-byte size, 2 flag bytes and one encoding byte before the
		// text. The size counts the encoding byte plus the text, so "Highway Song" (12 bytes) gets
		// size 13 and the whole frame takes 23 bytes.
		for (String[] f : new String[][] { { "TIT2", title }, { "TPE1", artist }, { "TALB", album } })
		{
			byte[] text = f[1].getBytes();
			frames.write(f[0].getBytes(), 0, 4);
			// Only the low size byte is filled, so each text must stay under 255 bytes.
			frames.write(new byte[] { 0, 0, 0, (byte) (text.length + 1), 0, 0, 0 }, 0, 7);
			frames.write(text, 0, text.length);
		}
		int size = frames.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header size is syncsafe, 7 bits per byte, and only the two low bytes are filled, so
		// the frames must stay under 16384 bytes. In the test the three frames take 23 + 22 + 21 =
		// 66 bytes, giving size bytes 0 and 66.
		out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f) }, 0, 10);
		out.write(frames.toByteArray(), 0, size);
		// write(int) keeps the low 8 bits, so the filler runs 0, 7, 14 and so on, wrapping past
		// 255, which gives varied bytes for the range check to compare.
		for (int i = 0; i < audioBytes; i++)
			out.write(i * 7);
		return out.toByteArray();
	}

	/**
	 * Returns "status Content-Type Content-Range" on the first line, with a missing header printed
	 * as null, and then the body. Extra headers come as alternating name and value arguments.
	 */
	public static String http(String method, String url, String body, String... headers) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Connection", "close"); // no keep-alive to a server of another test
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null)
		{
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		// Error statuses read the error stream instead; when that is null the body is empty.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		byte[] data = in == null ? new byte[0] : in.readAllBytes();
		// Decoding as ISO-8859-1 maps each byte to exactly one char, so binary bodies can be
		// compared byte for byte with strings built the same way.
		return c.getResponseCode() + " " + c.getHeaderField("Content-Type") + " " + c.getHeaderField("Content-Range") + "\n"
				+ new String(data, "ISO-8859-1");
	}

	public static String soap(String base, String action, String args) throws Exception
	{
		// ContentDirectory control requests carry a SOAPACTION header that names the service type
		// and action in quotes; /cd/control is where this server takes them.
		return http("POST", base + "/cd/control", String.format(SOAP, action, args), "Content-Type", "text/xml; charset=\"utf-8\"",
				"SOAPACTION", "\"urn:schemas-upnp-org:service:ContentDirectory:1#" + action + "\"");
	}

	/**
	 * Lists the direct children of container id and returns the reply with the DIDL-Lite inside
	 * Result unescaped, so assertions can match plain tags. RequestedCount 0 asks for all
	 * children.
	 */
	public static String browse(String base, String id) throws Exception
	{
		String reply = soap(base, "Browse", "<ObjectID>" + id + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag>"
				+ "<Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>");
		// &amp; is replaced last, so an escaped "&amp;lt;" becomes "&lt;" and not "<".
		return reply.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	public static String first(String regex, String text)
	{
		Matcher m = Pattern.compile(regex).matcher(text);
		// Fails with the searched text as its message when nothing matches, so the capture group
		// is only read from a real match.
		assertTrue(text, m.find());
		return m.group(1);
	}

	/** Runs the main looper in step with real time (SSDP's scheduler reads its clock) until there is a result, 10 s at most. */
	public static <T> T await(Callable<T> result) throws Exception
	{
		T r = null;
		// Up to 500 rounds of 20 ms. The callable is tried before each wait, and null after the
		// last round means no result.
		for (int i = 0; i < 500 && (r = result.call()) == null; i++)
		{
			// Sleeping for the same time that the looper is advanced keeps the looper's clock and
			// the wall clock in step.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		return r;
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A binding to TwoPlayerService as the settings screen makes it, with the web server's port it reports. */
	public static class Binding extends INetworkStatusObserver.Stub implements ServiceConnection
	{
		public IUpnpService service;
		public int port;

		/**
		 * Running the looper after bindService lets onServiceConnected fill service before the
		 * observer is added; without idle, service would still be null. The observer registration
		 * is what delivers the web server's port.
		 */
		public static Binding bind(Context context) throws Exception
		{
			Binding b = new Binding();
			context.bindService(new Intent(context, TwoPlayerService.class), b, Context.BIND_AUTO_CREATE);
			idle();
			b.service.addNetworkStatusObserver(b);
			return b;
		}

		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			service = IUpnpService.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName name)
		{
		}

		public void onNetworkStatusChanged(String id, int status)
		{
		}

		public void onWebServerAddressChanged(String[] addresses, int p)
		{
			// Only the port is kept; the test builds its base URL from NETNS_ADDRESS, not from
			// these addresses.
			port = p;
		}

		public void onMediaServerStarted(boolean started)
		{
		}
	}

	/** The first datagram on the socket that contains wanted, or null; the main looper runs meanwhile. */
	public static String receive(final DatagramSocket socket, final String wanted) throws Exception
	{
		// A 1 ms timeout keeps each receive from blocking the looper; a timeout counts as no
		// result, and await tries again.
		socket.setSoTimeout(1);
		return await(() -> {
			// Each poll reads one datagram. Datagrams without wanted are dropped, and anything
			// past 2048 bytes is cut off.
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			try
			{
				socket.receive(p);
				String text = new String(p.getData(), 0, p.getLength(), "UTF-8");
				return text.contains(wanted) ? text : null;
			}
			catch (SocketTimeoutException e)
			{
				return null;
			}
		});
	}

	/** A control point's M-SEARCH for st: the answer that contains wanted, or null. */
	public static String search(String st, String wanted) throws Exception
	{
		// An unbound socket gets a free local port, so answers sent back to the search's source
		// reach this socket and not the group socket. Closing it at the end frees the port.
		try (DatagramSocket controlPoint = new DatagramSocket())
		{
			// MX 1 lets responders delay their answer by up to 1 s, which the restart check at the
			// end allows for.
			byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + st + "\r\n\r\n")
					.getBytes("UTF-8");
			controlPoint.send(new DatagramPacket(search, search.length, InetAddress.getByName("239.255.255.250"), 1900));
			return receive(controlPoint, wanted);
		}
	}

	@After
	public void tearDown()
	{
		ServiceHost.endServices();
	}

	@Test
	public void serverStartedFromSettingsServesLibrary() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		File music = folder.newFolder("Music", "Road");
		byte[] track = id3Track("Highway Song", "The Drivers", "Road Album", 5000);
		Files.write(new File(music, "01.mp3").toPath(), track);
		Bitmap cover = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(music, "cover.jpg")))
		{
			cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Files.write(new File(folder.newFolder("Movies"), "clip.mp4").toPath(), new byte[100]);
		// The scan is expected to count three files: the track, its cover and the clip.
		assertEquals(3, Robolectric.setupContentProvider(MediaStoreProvider.class, "media").scan(folder.getRoot()));

		Binding binding = Binding.bind(app);
		// Joining the SSDP group on port 1900 lets the test see the server's own ssdp:alive
		// NOTIFY, in addition to the answers to its search.
		MulticastSocket group = new MulticastSocket(1900);
		group.joinGroup(InetAddress.getByName("239.255.255.250"));
		try
		{
			// Of these arguments, the test checks only the fourth, which must appear as the
			// friendlyName in the device description.
			binding.service.updatePreferences(false, false, false, "Test Server", "30");
			binding.service.startMediaServer();
			// Running the looper lets the start finish before getMediaServerStarted is asked.
			idle();
			assertTrue(binding.service.getMediaServerStarted());
			// NETNS_ADDRESS is the address of the test's network namespace; the port is the one
			// the service reported to Binding.
			String base = "http://" + System.getenv("NETNS_ADDRESS") + ":" + binding.port, location = base + "/DeviceDescription.xml";
			// The NOTIFY's LOCATION header is matched with no space after the colon, and the
			// search answer's with one.
			assertTrue(String.valueOf(receive(group, "LOCATION:" + location)).contains("NTS:ssdp:alive"));
			String answer = search("urn:schemas-upnp-org:device:MediaServer:1", "LOCATION: " + location);
			assertTrue(answer, String.valueOf(answer).contains("ST: urn:schemas-upnp-org:device:MediaServer:1"));
			String description = http("GET", location, null);
			assertTrue(description, description.startsWith("200") && description.contains("<friendlyName>Test Server</friendlyName>"));

			// The root is expected to list container 13; containers 10, 11 and 12 are browsed
			// below for tracks, videos and the gallery.
			assertTrue(browse(base, "0").contains("<container id=\"13\""));
			String tracks = browse(base, "10");
			assertTrue(tracks, tracks.contains("<dc:title>Highway Song</dc:title>"));
			String found = soap(base, "Search", "<ContainerID>10</ContainerID><SearchCriteria>dc:title contains \"Highway\"</SearchCriteria>"
					+ "<Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount>"
					+ "<SortCriteria></SortCriteria>");
			assertTrue(found, found.contains("Highway Song") && found.contains("<TotalMatches>1</TotalMatches>") && found.contains("audio/mpeg"));

			// The track's stream URL is the first res element in the track list.
			String url = first("<res [^>]*>(http://[^<]*)</res>", tracks);
			String part = http("GET", url, null, "Range", "bytes=10-19");
			// bytes=10-19 is inclusive, so the partial body is the ten bytes at indexes 10 to 19,
			// and the Content-Range total is the full file length.
			assertEquals("206 audio/mpeg bytes 10-19/" + track.length + "\n" + new String(Arrays.copyOfRange(track, 10, 20), "ISO-8859-1"), part);
			assertTrue(http("GET", first("<upnp:albumArtURI[^>]*>(http://[^<]*)</upnp:albumArtURI>", tracks), null).startsWith("200 image/jpeg"));

			// L16: the decoder stands in for Android's (16-bit little-endian samples as they are); the server sends them big-endian.
			MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 8000, 1);
			format.setLong(MediaFormat.KEY_DURATION, 500);
			ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(music, "01.mp3").getPath()), format, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
			ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
			// Each byte pair comes back swapped: 1,2 through 7,8 become 2,1 through 8,7, with 8
			// written as the octal escape \10. The converted stream has no Content-Range.
			assertEquals("200 audio/L16;rate=8000;channels=1 null\n\2\1\4\3\6\5\10\7", http("GET", url + "?format=L16", null));

			String videos = browse(base, "11");
			assertTrue(videos, videos.contains("<dc:title>clip</dc:title>") && videos.contains("video/mp4"));

			// Container 12 is expected to hold a child whose id starts with gallery/; that child
			// is then browsed for its images.
			String gallery = browse(base, first("<container id=\"(gallery/[^\"]*)\"", browse(base, "12")));
			assertTrue(http("GET", first("<res [^>]*>(http://[^<]*)</res>", gallery), null).startsWith("200 image/jpeg"));
			// The thumbnail link is the album art URI that ends in JPEG_TN.
			String thumbnail = first("<upnp:albumArtURI[^>]*>(http://[^<]*JPEG_TN)</upnp:albumArtURI>", gallery);
			// Robolectric's ParcelFileDescriptor, behind the thumbnail, needs --add-opens=java.base/java.io=ALL-UNNAMED.
			if (Object.class.getModule().isOpen("java.io", getClass().getModule()))
				assertTrue(thumbnail, http("GET", thumbnail, null).startsWith("200 image/jpeg"));

			binding.service.stopMediaServer();
			idle();
			assertEquals(false, binding.service.getMediaServerStarted());
			// Once the server is stopped, the device description must be gone and answered with
			// 404.
			assertTrue(http("GET", location, null).startsWith("404"));

			// Switched on again, it answers a search within the search's MX (1 s) and a scheduler pass.
			binding.service.startMediaServer();
			idle();
			// Timing starts just before the search. The answer must come within 3 s, which covers
			// the 1 s MX plus a scheduler pass.
			long sent = System.nanoTime();
			answer = search("urn:schemas-upnp-org:device:MediaServer:1", "LOCATION: " + location);
			assertTrue(answer + " after " + (System.nanoTime() - sent) / 1000000 + " ms", answer != null && System.nanoTime() - sent < 3000000000L);
		}
		finally
		{
			// Closing the group socket frees port 1900 for later tests, even when an assertion
			// fails.
			group.close();
		}
	}
}
