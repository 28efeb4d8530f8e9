/*
 * Starts a UpnpServer on loopback with only the media server enabled and talks to it over real
 * HTTP. The test checks the device description, an icon, a 404 for the absent renderer
 * description, and a SOAP GetSystemUpdateID call.
 */
package com.daltevo.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpnpServerLoopbackTest
{
	// 127.0.0.1 with the first octet in the lowest byte.
	private static final int LOOPBACK = 0x0100007F;

	/**
	 * For status 400 or above, getInputStream throws, so the body is read from the error stream.
	 */
	private static String read(HttpURLConnection connection) throws Exception
	{
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void servesDescriptionAndControl() throws Exception
	{
		UpnpServer server = new UpnpServer(RuntimeEnvironment.getApplication(), LOOPBACK);
		// Only the media server is enabled, which gives one device and explains the 404 for the
		// renderer description below.
		server.setMediaServerEnabled(true, false);
		server.open();
		try
		{
			String base = "http://127.0.0.1:" + server.getPortNumber();
			assertEquals(1, server.getDevices().length);

			HttpURLConnection get = (HttpURLConnection) new URL(base + "/DeviceDescription.xml").openConnection();
			assertEquals(200, get.getResponseCode());
			UpnpDeviceDescription description = UpnpDeviceDescription.parse(read(get), null);
			// URLBase is the scheme, host and port with no trailing slash. Service URLs such as
			// "/cd/control" stay relative to it.
			assertEquals(base, description.getURLBase());
			assertEquals("urn:schemas-upnp-org:device:MediaServer:1", description.deviceType);
			assertEquals(2, description.getServiceDescriptions().length);
			assertEquals("/cd/control", description.getServiceDescriptions()[1].getControlURL());
			// The 48-pixel icon URL is returned absolute, joined onto the base.
			assertEquals(base + "/icon/icon48.png", description.getIconUrl(48));

			HttpURLConnection icon = (HttpURLConnection) new URL(base + "/icon/icon120.jpg").openConnection();
			assertEquals("image/jpeg", icon.getContentType());
			// JPEG data starts with the byte 0xFF, so this checks that real image bytes are
			// served.
			assertEquals(0xFF, icon.getInputStream().read());
			HttpURLConnection missing = (HttpURLConnection) new URL(base + "/RendererDescription.xml").openConnection();
			assertEquals(404, missing.getResponseCode());

			HttpURLConnection post = (HttpURLConnection) new URL(base + "/cd/control").openConnection();
			post.setDoOutput(true);
			post.setRequestMethod("POST");
			post.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			// SOAPACTION must be the quoted service type and action name joined by "#".
			post.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:ContentDirectory:1#GetSystemUpdateID\"");
			OutputStream out = post.getOutputStream();
			out.write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
					+ "<u:GetSystemUpdateID xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"/></s:Body></s:Envelope>").getBytes("UTF-8"));
			out.close();
			assertEquals(200, post.getResponseCode());
			String reply = read(post);
			// The reply is also the assertion message, so a failure shows what the server sent.
			assertTrue(reply, reply.contains("<m:GetSystemUpdateIDResponse") && reply.contains("<Id>1</Id>"));
		}
		finally
		{
			// Runs even when an assertion fails, so the server's port is released.
			server.shutdown();
		}
	}
}
