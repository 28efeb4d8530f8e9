/*
 * Checks SCPD loading and SOAP handling without a network. Each bundled SCPD must load as spec
 * version 1 with a prepared action for every declared action. A Browse request must parse into
 * typed input arguments, and a malformed number must be rejected. A fault reply must become a
 * coded exception from both parseSoapResponse and quickParseSoapResponse. A normal reply is parsed
 * into typed outputs, with Result decoded as DIDL.
 */
package com.daltevo.upnp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.daltevo.twoplayer.didl.Didl;
import com.daltevo.twoplayer.didl.DidlItem;
import com.daltevo.twoplayer2.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpnpScpdSoapTest
{
	/**
	 * Covers the four full service descriptions and two minimal variants, so both kinds must
	 * prepare.
	 */
	private static final int[] SCPDS = { R.raw.connection_manager_scpd, R.raw.content_directory_scpd, R.raw.av_transport_scpd,
			R.raw.rendering_control_scpd, R.raw.minimal_content_directory_scpd, R.raw.minimal_av_transport_scpd };

	private static UpnpScpdDescription load(int id) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		InputStream stream = context.getResources().openRawResource(id);
		try
		{
			// The finally block closes the raw resource stream even when parsing throws.
			return UpnpScpdDescription.Load(stream);
		}
		finally
		{
			stream.close();
		}
	}

	@Test
	public void everyScpdActionIsPrepared() throws Exception
	{
		for (int id : SCPDS)
		{
			UpnpScpdDescription description = load(id);
			assertEquals(1, description.getSpecVersion().major);
			for (UpnpScpdAction action : description.actions)
				assertNotNull(action.name, description.getPreparedAction(action.name));
		}
		// The evented state variables are expected in this order for the connection manager.
		assertArrayEquals(new String[] { "SourceProtocolInfo", "SinkProtocolInfo", "CurrentConnectionIDs" },
				new PreparedScpdDescription(load(R.raw.connection_manager_scpd)).getEventedStateVariableNames());
	}

	@Test
	public void soapRequestsRepliesAndFaults() throws Exception
	{
		PreparedScpdAction browse = load(R.raw.content_directory_scpd).getPreparedAction("Browse");
		UpnpSoapRequest request = UpnpSoapRequest.parse(browse, "<?xml version=\"1.0\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
				+ "<ObjectID>0</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter>"
				+ "<StartingIndex>5</StartingIndex><RequestedCount>10</RequestedCount><SortCriteria></SortCriteria>"
				+ "</u:Browse></s:Body></s:Envelope>");
		assertEquals("Browse", request.getSoapAction());
		// Arguments come back typed by the SCPD: the ui4 values 5 and 10 become Integers, and the
		// empty SortCriteria becomes "".
		assertArrayEquals(new Object[] { "0", "BrowseDirectChildren", "*", 5, 10, "" }, request.getInputArguments());
		try
		{
			// "x" cannot be read as StartingIndex's number, so parsing must fail with a
			// SAXException.
			UpnpSoapRequest.parse(browse, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
					+ "<u:Browse xmlns:u=\"u\"><StartingIndex>x</StartingIndex></u:Browse></s:Body></s:Envelope>");
			fail();
		}
		catch (org.xml.sax.SAXException expected)
		{
		}

		String fault = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
				+ "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>701</errorCode>"
				+ "<errorDescription>Transition not available</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
		// The URLs are never contacted. Only the response-parsing methods are used on this
		// service.
		UpnpService service = new UpnpService(null, "urn:schemas-upnp-org:service:ContentDirectory:1", "cd",
				"http://127.0.0.1/", "/cd/scpd", "http://127.0.0.1/cd/control", "/cd/event");
		try
		{
			service.parseSoapResponse(browse, new ByteArrayInputStream(fault.getBytes("UTF-8")));
			fail();
		}
		catch (CodedUpnpException e)
		{
			assertEquals(701, e.getCode());
			// The message is the error description plus the code padded to four digits after "U",
			// so 701 becomes "U0701".
			assertEquals("Transition not available. (UPnP Error U0701).", e.getMessage());
		}
		// This changes the shared prepared Browse action, so the Result output below is decoded
		// into a Didl object instead of a string.
		browse.getArgument("Result").isDidl = true;
		// The DIDL is XML-escaped so it travels as the Result element's text, as in a real reply.
		String reply = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:BrowseResponse xmlns:u=\"u\"><Result>"
				+ XmlHelpers.encodeXmlText("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"i1\"/></DIDL-Lite>")
				+ "</Result><NumberReturned>1</NumberReturned><TotalMatches>3</TotalMatches><UpdateID>9</UpdateID></u:BrowseResponse></s:Body></s:Envelope>";
		Object[] outputs = service.quickParseSoapResponse(browse, new ByteArrayInputStream(reply.getBytes("UTF-8")));
		assertEquals("i1", ((DidlItem) ((Didl) outputs[0]).getItems().get(0)).getID());
		// NumberReturned, TotalMatches and UpdateID come back as Integers 1, 3 and 9.
		assertArrayEquals(new Object[] { 1, 3, 9 }, new Object[] { outputs[1], outputs[2], outputs[3] });
		try
		{
			// The quick parser reports the same fault as a UpnpServerFaultException that still
			// carries code 701.
			service.quickParseSoapResponse(browse, new ByteArrayInputStream(fault.getBytes("UTF-8")));
			fail();
		}
		catch (UpnpServerFaultException e)
		{
			assertEquals(701, e.getCode());
		}
	}
}
