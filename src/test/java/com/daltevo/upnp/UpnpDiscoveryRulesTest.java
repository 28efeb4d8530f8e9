/*
 * Checks the rules that discovery and control of other devices depend on, in two tests. The first
 * test parses raw SSDP texts (alive, byebye, search) and checks the fields that are read out of
 * them and the defaults. The second test runs a real HTTP device on the address in NETNS_ADDRESS
 * and feeds UpnpBroadcastServer a search response pointing at it. It expects the observer to be
 * told of the device, relative URLs to resolve against the description's URL, a SOAP fault to
 * surface as its UPnP code, and the device to be removed after its one-second max-age. It then
 * checks URLBase resolution offline.
 */
package com.daltevo.upnp;

import static com.daltevo.upnp.RemoteServerDiscoveryJobTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.NetworkWatcher;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules discovery and control of other devices rest on. */
@RunWith(RobolectricTestRunner.class)
public class UpnpDiscoveryRulesTest
{
	static SsdpNotification ssdp(String text) throws Exception
	{
		// Test texts use "|" for line breaks, which become CRLF. The extra blank line ends the
		// header block, as it would on the wire.
		return new SsdpNotification(null, new HttpHeaders(new StringReader(text.replace("|", "\r\n") + "\r\n\r\n")));
	}

	static final String DESCRIPTION = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
			+ "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>Box</friendlyName>"
			+ "<UDN>uuid:box</UDN><iconList><icon><mimetype>image/png</mimetype><width>48</width><url>icon.png</url></icon></iconList>"
			+ "<serviceList><service><serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType>"
			+ "<SCPDURL>cds.xml</SCPDURL><controlURL>cds/ctl</controlURL></service></serviceList></device></root>";

	@Test
	public void ssdpMessages() throws Exception
	{
		SsdpNotification alive = ssdp("NOTIFY * HTTP/1.1|NT: urn:schemas-upnp-org:device:MediaServer:1|NTS: ssdp:alive"
				+ "|Location: http://h:1/d.xml|USN: uuid:a::urn:schemas-upnp-org:device:MediaServer:1|Cache-Control: max-age = 120"
				+ "|OPT: \"http://schemas.upnp.org/upnp/1/0/\"; ns=01|01-NLS: 7");
		assertTrue(alive.getDeviceAdded());
		assertEquals("uuid:a", alive.getDeviceUniqueName());
		assertEquals("urn:schemas-upnp-org:device:MediaServer:1", alive.getServiceName());
		assertEquals("http://h:1/d.xml", alive.getLocation());
		// The spaces around "=" in "max-age = 120" are still expected to yield 120.
		assertEquals(120, alive.getExpirationTimeout());
		// The OPT line's ns=01 declares the 01 prefix, so the boot ID is expected from the 01-NLS
		// header.
		assertEquals("7", alive.getBootID());

		SsdpNotification byebye = ssdp("NOTIFY * HTTP/1.1|NTS: ssdp:byebye|USN: uuid:a");
		assertFalse(byebye.getDeviceAdded());
		// A byebye with no NT header gives an empty service name. With no Cache-Control, it falls
		// back to 3600 seconds.
		assertEquals("", byebye.getServiceName());
		assertEquals(3600, byebye.getExpirationTimeout());

		SsdpNotification search = ssdp("M-SEARCH * HTTP/1.1|MX: 3|ST: ssdp:all|MAN: \"ssdp:discover\"");
		assertTrue(search.isSearchRequest());
		assertEquals("ssdp:all", search.getST());
		assertEquals(3, search.getMX());
	}

	/**
	 * Another make of device: its description has no URLBase and relative URLs, its control URL
	 * answers with a UPnP fault, and its announcement lasts one second.
	 */
	@Test
	public void describedDeviceFaultsAndExpires() throws Exception
	{
		String address = System.getenv("NETNS_ADDRESS");
		// Port 0 lets the system pick a free port, which is read back below to build the base URL.
		HttpServer device = HttpServer.create(new InetSocketAddress(address, 0), 5);
		serve(device, "/dev/desc.xml", 200, DESCRIPTION);
		serve(device, "/dev/cds/ctl", 500, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
				+ "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>720</errorCode>"
				+ "<errorDescription>Cannot process the request</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
		device.start();
		String base = "http://" + address + ":" + device.getAddress().getPort() + "/dev/";

		UpnpBroadcastServer discovery = new UpnpBroadcastServer(RuntimeEnvironment.getApplication());
		discovery.setMock();
		// The discovery needs a connected network with this address before it handles any packets.
		discovery.onNetworkChanged("net", NetworkWatcher.WIFI_CONNECTED, new InetAddress[] { InetAddress.getByName(address) });
		// One-element arrays let the anonymous observer write results that the test thread then
		// reads, since captured locals must be effectively final.
		final ClientDeviceInfo[] found = new ClientDeviceInfo[1];
		final String[] removed = new String[1];
		discovery.watch("urn:schemas-upnp-org:service:ContentDirectory:1", new UpnpBroadcastServer.UpnpBroadcastObserver()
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
		try
		{
			// The ST and the USN suffix match the watched service type, so this response reaches
			// the observer.
			discovery.receiveMockPacket(false, "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1\r\nLOCATION: " + base + "desc.xml\r\n"
					+ "ST: urn:schemas-upnp-org:service:ContentDirectory:1\r\nUSN: uuid:box::urn:schemas-upnp-org:service:ContentDirectory:1\r\n\r\n");
			ClientDeviceInfo info = await(() -> found[0]); // relative URLs: against the description's own URL
			assertNotNull(info);
			assertEquals(base + "icon.png", info.getIconUri());
			UpnpContentDirectoryService service = new UpnpContentDirectoryService(RuntimeEnvironment.getApplication(), info);
			assertEquals(base + "cds/ctl", service.getControlURL().toString());
			try
			{
				// The control URL answers 500 with a UPnPError body. The code 720 from that body
				// must come through on the exception.
				service.browseChildren("0", "*", 0, 10, "");
				fail();
			}
			catch (CodedUpnpException e)
			{
				assertEquals(720, e.getCode());
			}
			// Expiry is driven by the main looper, so advancing Robolectric's clock by 6 s is what
			// makes the one-second announcement lapse.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // past max-age, and a watchdog round
			assertEquals("uuid:box", removed[0]);

			// Parsed with no document URL, so relative URLs can resolve only against the inserted
			// URLBase.
			ClientDeviceInfo based = new ClientDeviceInfo(UpnpDeviceDescription.parse( // or against URLBase
					DESCRIPTION.replace("<device>", "<URLBase>http://box.local:5/base/</URLBase><device>"), null));
			assertEquals("http://box.local:5/base/icon.png", based.getIconUri());
			assertEquals("http://box.local:5/base/cds/ctl", new UpnpContentDirectoryService(RuntimeEnvironment.getApplication(), based)
					.getControlURL().toString());
		}
		finally
		{
			// Runs even when an assertion fails, so the discovery's resources and the server's
			// port are released. stop(0) does not wait for open exchanges.
			discovery.dispose();
			device.stop(0);
		}
	}

	static void serve(HttpServer server, String path, final int status, final String body)
	{
		server.createContext(path, exchange -> {
			// The byte length is known before the headers go out, so the response is sent with a
			// fixed Content-Length instead of chunked.
			byte[] bytes = body.getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
	}
}
