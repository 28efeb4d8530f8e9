/*
 * Checks the hosted server's rules at their edges: how Range headers become content ranges, which
 * served ranges get a 206, and which SOAP, HTTP and GENA requests are refused with which status or
 * UPnP error code. Each test that serves opens a fresh UpnpServer with the media server enabled
 * and shuts it down in finally.
 */
package com.daltevo.upnp;

import static com.daltevo.twoplayerservice.HostedMediaServerJobTest.http;
import static com.daltevo.twoplayerservice.HostedMediaServerJobTest.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daltevo.host.MediaStoreProvider;
import com.daltevo.twoplayerservice.HostedMediaServerJobTest;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the hosted server's streaming, control and eventing rest on, and their error answers. */
@RunWith(RobolectricTestRunner.class)
public class HostedServerErrorPathsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Joins the Content-Range description of each range parsed against a file of length bytes,
	 * each followed by ';'. An unsatisfiable range yields no description, so "bytes=2000-" on 1000
	 * bytes gives "".
	 */
	static String ranges(String header, long length) throws ParseException
	{
		RequestRange r = new RequestRange();
		r.parse(header, length);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < r.getNumberOfRanges(); i++)
			sb.append(r.getContentRangeDescription(i)).append(';');
		return sb.toString();
	}

	/**
	 * The server comes back already open, so callers must shut it down.
	 */
	static UpnpServer server() throws Exception
	{
		UpnpServer server = new UpnpServer(RuntimeEnvironment.getApplication(), 0x0100007F);
		server.setMediaServerEnabled(true, false);
		server.open();
		return server;
	}

	@Test
	public void byteRanges() throws Exception
	{
		// "-200" is a suffix range, the last 200 of 1000 bytes, giving 800-999 after the first
		// range 0-499.
		assertEquals("bytes 0-499/1000;bytes 800-999/1000;", ranges("bytes=0-499,-200", 1000));
		assertEquals("bytes 900-999/1000;", ranges("bytes=900-", 1000));
		// An end past the file is clipped to the last byte, 999.
		assertEquals("bytes 0-999/1000;", ranges("bytes=0-5000", 1000));
		assertEquals("", ranges("bytes=2000-", 1000));
		// Each must throw ParseException: a reversed range, another unit, a space after the comma
		// and a non-number.
		for (String bad : new String[] { "bytes=500-100", "items=0-1", "bytes=0-1, 4-5", "bytes=x" })
			try
			{
				ranges(bad, 1000);
				fail(bad);
			}
			catch (ParseException expected)
			{
			}

		// Served: one satisfiable range gives 206; none, several or a bad one give the whole file (the server has no 416).
		byte[] data = HostedMediaServerJobTest.id3Track("T", "A", "B", 100);
		Files.write(new File(folder.newFolder("Music"), "t.mp3").toPath(), data);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media").scan(folder.getRoot());
		UpnpServer server = server();
		try
		{
			String url = "http://127.0.0.1:" + server.getPortNumber() + "/audio/audio/1";
			// A suffix of 4 gives the bytes from data.length - 4 to data.length - 1.
			String tail = http("GET", url, null, "Range", "bytes=-4");
			assertEquals("206 audio/mpeg bytes " + (data.length - 4) + "-" + (data.length - 1) + "/" + data.length,
					tail.substring(0, tail.indexOf('\n')));
			for (String whole : new String[] { "bytes=9999-", "bytes=0-1,4-5", "bytes=x" })
				assertEquals(whole, "200 audio/mpeg null\n" + new String(data, "ISO-8859-1"), http("GET", url, null, "Range", whole));
			assertTrue(http("GET", url + "99", null).startsWith("404"));
		}
		finally
		{
			server.shutdown();
		}
	}

	/**
	 * The status is the reply's first three chars, and the errorCode is taken out by a regex over
	 * the whole reply. A reply without an errorCode leaves the whole reply after the space.
	 */
	static String fault(String reply)
	{
		return reply.substring(0, 3) + " " + reply.replaceAll("(?s).*<errorCode>(\\d+)</errorCode>.*", "$1");
	}

	@Test
	public void controlAndEventingErrors() throws Exception
	{
		UpnpServer server = server();
		try
		{
			int port = server.getPortNumber();
			String base = "http://127.0.0.1:" + port;
			// An unknown action is refused with 602.
			assertEquals("500 602", fault(soap(base, "X_Unknown", "")));
			String browse = "<ObjectID>0</ObjectID><BrowseFlag>%s</BrowseFlag><Filter>*</Filter><StartingIndex>%s</StartingIndex>"
					+ "<RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>";
			assertEquals("500 600", fault(soap(base, "Browse", String.format(browse, "BrowseAll", "0"))));
			// A non-numeric StartingIndex is refused with 400, while the unknown BrowseFlag above
			// gives 600.
			assertEquals("500 400", fault(soap(base, "Browse", String.format(browse, "BrowseDirectChildren", "x"))));
			assertTrue(soap(base, "QueryStateVariable", "<varName>SystemUpdateID</varName>").contains("<return>1</return>"));
			assertEquals("500 402", fault(soap(base, "QueryStateVariable", "<varName>Nothing</varName>")));
			assertTrue(http("POST", base + "/cd/other", "x").startsWith("400"));
			assertTrue(http("GET", base + "/nothing", null).startsWith("404"));

			// A CALLBACK with an NT other than upnp:event, and a renewal of an unknown SID, both
			// get 412; an NT without a CALLBACK gets 400.
			assertTrue(HostedMediaRendererJobTest.gena(port, "SUBSCRIBE /cd/event HTTP/1.1\r\nCALLBACK: <http://127.0.0.1:9/>\r\nNT: x\r\n")
					.startsWith("HTTP/1.1 412"));
			assertTrue(HostedMediaRendererJobTest.gena(port, "SUBSCRIBE /cd/event HTTP/1.1\r\nSID: uuid:none\r\n").startsWith("HTTP/1.1 412"));
			assertTrue(HostedMediaRendererJobTest.gena(port, "SUBSCRIBE /cd/event HTTP/1.1\r\nNT: upnp:event\r\n").startsWith("HTTP/1.1 400"));
		}
		finally
		{
			server.shutdown();
		}
	}
}
