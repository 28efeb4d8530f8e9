/*
 * Drives the phone's hosted media renderer over sockets as an outside control point would. It
 * checks that a search for the MediaRenderer device type answers with the renderer's description
 * URL, reads that description, and subscribes to AVTransport and RenderingControl events through a
 * local GENA listener. It then sets a URI on the phone's own server and plays it. control builds
 * SOAP POSTs, gena sends raw SUBSCRIBE requests, listener queues NOTIFY bodies, and next scans
 * that queue for a wanted event. Every shadowed MediaPlayer is recorded as it is created, so the
 * test can check the newest one's data source and state.
 */
package com.daltevo.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaPlayer;

import com.daltevo.host.MediaStoreProvider;
import com.daltevo.host.ServiceHost;
import com.daltevo.twoplayerservice.HostedMediaServerJobTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 10: TwoPlayerService hosts the renderer (AllowRemoteUpnpControl); another control point finds it
 * by SSDP, subscribes to its events and plays a track of the phone's own server on LocalPlayerService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class HostedMediaRendererJobTest
{
	/**
	 * A fresh folder for each test holds the Music tree that the media provider scans, so the
	 * phone's server has exactly one track to serve.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Every action here addresses instance 0; the Pause with InstanceID 1 near the end checks the
	 * fault for any other instance.
	 */
	static final String I0 = "<InstanceID>0</InstanceID>";

	/**
	 * Sends one SOAP action to base/service/control, where a type such as AVTransport becomes
	 * urn:schemas-upnp-org:service:AVTransport:1, used both as the body namespace and in the
	 * quoted SOAPACTION header. args is inserted raw, so any text in it must already be
	 * XML-escaped. The asserts treat the returned reply as starting with its status code, e.g.
	 * "200".
	 */
	static String control(String base, String service, String type, String action, String args) throws Exception
	{
		String urn = "urn:schemas-upnp-org:service:" + type + ":1";
		return HostedMediaServerJobTest.http("POST", base + "/" + service + "/control", "<?xml version=\"1.0\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action + " xmlns:u=\"" + urn
				+ "\">" + args + "</u:" + action + "></s:Body></s:Envelope>",
				"Content-Type", "text/xml; charset=\"utf-8\"", "SOAPACTION", "\"" + urn + "#" + action + "\"");
	}

	/** A GENA subscriber: answers each NOTIFY with 200 and queues its body. */
	static ServerSocket listener(final BlockingQueue<String> events) throws Exception
	{
		// Port 0 lets the system pick a free port, which callers read through getLocalPort for the
		// CALLBACK URL; binding to loopback keeps the listener local.
		final ServerSocket socket = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try
			{
				// Serves one connection at a time until accept or a read throws, which happens at
				// the latest when the test closes the socket; the empty catch then ends the thread
				// quietly.
				while (true)
					try (Socket s = socket.accept())
					{
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
						int length = 0;
						// Reads headers up to the blank line and keeps only Content-Length (15 is
						// the length of "content-length:"); without that header the body is taken
						// as empty.
						for (String line; !(line = in.readLine()).isEmpty();)
							if (line.toLowerCase().startsWith("content-length:"))
								length = Integer.parseInt(line.substring(15).trim());
						char[] body = new char[length];
						// read may return fewer chars than asked for, so it loops until the whole
						// body has arrived.
						for (int n = 0; n < length;)
							n += in.read(body, n, length - n);
						OutputStream out = s.getOutputStream();
						// The answer is written before the body is queued, so each NOTIFY has
						// already been acknowledged by the time the test sees its event.
						out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
						out.flush();
						events.add(new String(body));
					}
			}
			catch (Exception closed)
			{
			}
		});
		// A daemon thread, so a listener still blocked in accept does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return socket;
	}

	/** A GENA request (HttpURLConnection knows no SUBSCRIBE); returns the answer's status line and headers. */
	static String gena(int port, String request) throws Exception
	{
		// The caller gives the request line and headers, each ending in CRLF; HOST, Connection:
		// close and the closing blank line are appended here.
		try (Socket s = new Socket("127.0.0.1", port))
		{
			s.getOutputStream().write((request + "HOST: 127.0.0.1:" + port + "\r\nConnection: close\r\n\r\n").getBytes());
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			StringBuilder sb = new StringBuilder();
			// Stops at the first blank line or at end of stream, so only the status line and
			// headers come back, one per line, without any body.
			for (String line; (line = in.readLine()) != null && !line.isEmpty();)
				sb.append(line).append('\n');
			return sb.toString();
		}
	}

	/**
	 * Waits up to 10 s for each event and discards any event lacking wanted, so an earlier event
	 * is lost to later calls. After a 10 s gap it returns a message without "<LastChange>" or
	 * "<e:propertyset", which makes the caller's contains assert fail.
	 */
	static String next(BlockingQueue<String> events, String wanted) throws Exception
	{
		for (String e; (e = events.poll(10, TimeUnit.SECONDS)) != null;)
			if (e.contains(wanted))
				return e;
		return "no event with " + wanted;
	}

	@After
	public void tearDown()
	{
		// Ends the services hosted during the test, so the next test starts without them.
		ServiceHost.endServices();
	}

	@Test
	public void controlPointPlaysOnThePhone() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		File music = folder.newFolder("Music");
		Files.write(new File(music, "song.mp3").toPath(), HostedMediaServerJobTest.id3Track("Song", "Band", "Album", 3000));
		// The scan registers song.mp3, which the phone's server then serves under the
		// /audio/audio/1 path used below.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media").scan(folder.getRoot());
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer created from here on is recorded; the last one in the list is the one
		// the renderer uses now.
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		ServerSocket subscriber = listener(events);

		HostedMediaServerJobTest.Binding binding = HostedMediaServerJobTest.Binding.bind(app);
		try
		{
			// Preferences are set before startMediaServer, so the description already carries the
			// friendly name Phone that the assert below expects.
			binding.service.updatePreferences(true, false, false, "Phone", "30");
			binding.service.startMediaServer();
			HostedMediaServerJobTest.idle(); // the renderer binds the player service
			String base = "http://" + System.getenv("NETNS_ADDRESS") + ":" + binding.port;
			assertTrue(null != HostedMediaServerJobTest.search("urn:schemas-upnp-org:device:MediaRenderer:1", "LOCATION: " + base + "/RendererDescription.xml"));
			String description = HostedMediaServerJobTest.http("GET", base + "/RendererDescription.xml", null);
			assertTrue(description, description.contains("<controlURL>/avt/control</controlURL>") && description.contains("<friendlyName>Phone</friendlyName>"));
			String url = base + "/audio/audio/1";
			// Registers this URL with the player shadow as a 60000 ms medium, so the renderer's
			// player can prepare it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));

			String sub = gena(binding.port, "SUBSCRIBE /avt/event HTTP/1.1\r\nCALLBACK: <http://127.0.0.1:" + subscriber.getLocalPort()
					+ "/event>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n");
			// The answer must carry a SID and echo the 300 s timeout. The first event after
			// subscribing reports that no media is set yet.
			assertTrue(sub, sub.startsWith("HTTP/1.1 200") && sub.contains("SID: uuid:") && sub.contains("TIMEOUT: Second-300"));
			// State changes come inside LastChange as escaped XML, hence the &quot; in the
			// searched text.
			assertTrue(next(events, "TransportState val=&quot;NO_MEDIA_PRESENT&quot;").contains("<LastChange>"));

			// The DIDL-Lite is encoded as XML text because it is sent as the content of the
			// CurrentURIMetaData argument.
			String metadata = XmlHelpers.encodeXmlText("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
					+ "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
					+ "<item id=\"audio/1\" parentID=\"10\" restricted=\"1\"><dc:title>Song</dc:title>"
					+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
					+ "<res protocolInfo=\"http-get:*:audio/mpeg:*\">" + url + "</res></item></DIDL-Lite>");
			String set = control(base, "avt", "AVTransport", "SetAVTransportURI", I0 + "<CurrentURI>" + url + "</CurrentURI><CurrentURIMetaData>"
					+ metadata + "</CurrentURIMetaData>");
			assertTrue(set, set.startsWith("200"));
			assertTrue(next(events, "AVTransportURI val=&quot;" + url + "&quot;").contains("<LastChange>"));
			// Lets queued work run, so the new URI reaches the player before Play is sent.
			HostedMediaServerJobTest.idle();
			String play = control(base, "avt", "AVTransport", "Play", I0 + "<Speed>1</Speed>");
			assertTrue(play, play.startsWith("200"));
			HostedMediaServerJobTest.idle();

			ShadowMediaPlayer player = players.get(players.size() - 1);
			assertEquals(DataSource.toDataSource(url), player.getDataSource());
			assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
			String info = control(base, "avt", "AVTransport", "GetTransportInfo", I0);
			assertTrue(info, info.contains("<CurrentTransportState>PLAYING</CurrentTransportState>"));
			// Unlike the earlier checks, this one looks for the event's propertyset envelope.
			assertTrue(next(events, "TransportState val=&quot;PLAYING&quot;").contains("<e:propertyset"));

			// A control point's Stop, SetAVTransportURI and Play in quick succession, while the phone's player works meanwhile.
			for (int i = 0; i < 20; i++)
			{
				// Each round sends Stop, SetAVTransportURI and Play one after another on their own
				// thread. The lambda passed to await yields the three joined replies only once the
				// task is done, and null before that.
				FutureTask<String> round = new FutureTask<String>(() -> control(base, "avt", "AVTransport", "Stop", I0)
						+ control(base, "avt", "AVTransport", "SetAVTransportURI", I0 + "<CurrentURI>" + url + "</CurrentURI><CurrentURIMetaData>"
								+ metadata + "</CurrentURIMetaData>") + control(base, "avt", "AVTransport", "Play", I0 + "<Speed>1</Speed>"));
				new Thread(round).start();
				String replies = HostedMediaServerJobTest.await(() -> round.isDone() ? round.get() : null);
				// (?s) lets . cross line breaks, so the three 200s may sit anywhere in the joined
				// replies, as long as they come in order.
				assertTrue(replies, replies.matches("(?s)200.*200.*200.*"));
				// Holds only when the newest player is STARTED and GetTransportInfo reports
				// PLAYING; the empty string is the non-null value that means success.
				String playing = HostedMediaServerJobTest.await(() -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED
						&& control(base, "avt", "AVTransport", "GetTransportInfo", I0).contains("PLAYING<") ? "" : null);
				assertTrue("round " + i + ": " + players.get(players.size() - 1).getState() + " "
						+ control(base, "avt", "AVTransport", "GetTransportInfo", I0), playing != null);
			}

			// The same listener also takes RenderingControl events, which the volume checks below
			// wait for.
			assertTrue(gena(binding.port, "SUBSCRIBE /rc/event HTTP/1.1\r\nCALLBACK: <http://127.0.0.1:" + subscriber.getLocalPort()
					+ "/event>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n").startsWith("HTTP/1.1 200"));
			assertTrue(control(base, "rc", "RenderingControl", "SetVolume", I0 + "<Channel>Master</Channel><DesiredVolume>3</DesiredVolume>")
					.startsWith("200"));
			assertTrue(next(events, "Volume channel=&quot;Master&quot; val=&quot;3&quot;").contains("<LastChange>"));
			String volume = control(base, "rc", "RenderingControl", "GetVolume", I0 + "<Channel>Master</Channel>");
			assertTrue(volume, volume.contains("<CurrentVolume>3</CurrentVolume>"));
			// X_VolumeUp raises the volume by one step, from 3 to 4.
			assertTrue(control(base, "rc", "RenderingControl", "X_VolumeUp", I0).startsWith("200"));
			String louder = control(base, "rc", "RenderingControl", "GetVolume", I0 + "<Channel>Master</Channel>");
			assertTrue(louder, louder.contains("<CurrentVolume>4</CurrentVolume>"));
			String mute = control(base, "rc", "RenderingControl", "GetMute", I0 + "<Channel>Master</Channel>");
			assertTrue(mute, mute.contains("<CurrentMute>0</CurrentMute>"));
			// A volume of 999 is refused with error code 402.
			assertEquals("500 402", HostedServerErrorPathsTest.fault(control(base, "rc", "RenderingControl", "SetVolume",
					I0 + "<Channel>Master</Channel><DesiredVolume>999</DesiredVolume>")));
			assertEquals("500 718", HostedServerErrorPathsTest.fault(control(base, "avt", "AVTransport", "Pause", "<InstanceID>1</InstanceID>")));
			String sink = control(base, "cmr", "ConnectionManager", "GetProtocolInfo", "");
			assertTrue(sink, sink.contains("http-get:*:audio/mpeg:*"));
		}
		finally
		{
			// Closing the socket makes the listener's accept throw, which ends its thread.
			subscriber.close();
		}
	}
}
