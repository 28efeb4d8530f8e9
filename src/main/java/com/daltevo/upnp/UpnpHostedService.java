/*
 * Hosts one UPnP service over HTTP. It loads the service's SCPD from a raw resource or from text,
 * and uses that description to parse SOAP control POSTs. It hands each parsed action to
 * handleSoapRequest in a subclass, or answers QueryStateVariable itself from the event state, and
 * encodes the outputs as a SOAP response. It serves the SCPD document on GET. It also manages GENA
 * subscriptions in a list that is shared between request threads and guarded by synchronizing on
 * that list, and it prunes terminated subscriptions on every lookup, add or remove.
 */
package com.daltevo.upnp;

import android.content.Context;

import com.daltevo.common.Log;
import com.daltevo.common.TwoPlayerHttpClient;
import com.daltevo.common.Utility;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.httpserver.RawResourceEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.xml.sax.SAXException;

public abstract class UpnpHostedService implements IUpnpHostedService
{
	// Our event publishing state.
	UpnpEventState eventData;
	// Active event subscriptions.
	ArrayList<UpnpSubscription> subscriptions = new ArrayList<UpnpSubscription>();
	static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * Built once per class load and shared by every instance; used only when a service's own SCPD
	 * does not declare QueryStateVariable: one string input "varName" and one string output
	 * "return".
	 */
	static PreparedScpdAction queryStateVariableAction = createQueryStateVariableAction();

	public UpnpHostedService(Context context, int scpdResourceID, String[] lastChangeStateVariables)
	{
		this.context = context;
		this.mScpdResourceID = scpdResourceID;
		this.mLastChangeStateVariables = lastChangeStateVariables;
		// The description must be loaded before the event state is built, because UpnpEventState
		// reads it through getScpdDescription().
		this.createScpdDescription(scpdResourceID);
		eventData = new UpnpEventState(this.getScpdDescription(), lastChangeStateVariables);
	}
	
	
	/**
	 * With this constructor mScpdResourceID stays 0, and serviceRequest instead serves scpdBytes,
	 * the UTF-8 encoding of the same text.
	 */
	public UpnpHostedService(Context context, String scpdText, String[] lastChangeStateVariables)
	{
		this.context = context;
		this.mLastChangeStateVariables = lastChangeStateVariables;
		this.createScpdDescription(scpdText);
		eventData = new UpnpEventState(this.getScpdDescription(), lastChangeStateVariables);
		try
		{
			this.scpdBytes = scpdText.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.error("Failed to encode SCPD.", e);
		}
	}

	private static PreparedScpdAction createQueryStateVariableAction()
	{
		PreparedScpdAction result = new PreparedScpdAction();
		result.name = "QueryStateVariable";
		PreparedScpdArgument[] arguments =
		{
			new PreparedScpdArgument(UpnpScpdDataType.StringType, "varName", UpnpScpdActionArgumentDirection.In),
			new PreparedScpdArgument(UpnpScpdDataType.StringType, "return", UpnpScpdActionArgumentDirection.Out),
		};
		result.setArguments(arguments);
		return result;
	}
	
	
	@Override
	public abstract String getServiceUri();

	Context context;
	/**
	 * Used by serviceRequest to stream the SCPD only when scpdBytes is null, which is the case for
	 * the resource constructor.
	 */
	int mScpdResourceID;
	byte[] scpdBytes;
	String[] mLastChangeStateVariables;

	Context getContext()
	{
		return this.context;
	}

	private void createScpdDescription(int scpdResourceID)
	{
		InputStream stream = this.getContext().getResources().openRawResource(scpdResourceID);
		try
		{
			// A malformed SCPD is rethrown unchecked, so a service with a bad description cannot
			// be constructed; the stream is closed whether or not loading succeeds.
			UpnpScpdDescription description = UpnpScpdDescription.Load(stream);
			this.scpdDescription = new PreparedScpdDescription(description);
		}
		catch (UpnpException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			Utility.safeClose(stream);
		}
	}

	private void createScpdDescription(String text)
	{
		try
		{
			UpnpScpdDescription description = UpnpScpdDescription.Load(text);
			this.scpdDescription = new PreparedScpdDescription(description);
		}
		catch (UpnpException e)
		{
			throw new RuntimeException(e);
		}
	}

	PreparedScpdDescription scpdDescription;

	public PreparedScpdDescription getScpdDescription()
	{
		return this.scpdDescription;
	}

	public UpnpEventState getEventState()
	{
		return this.eventData;
	}

	/**
	 * Handles service control messages.
	 */
	public HttpEntity servicePost(String uri, HttpRequest request,
			BasicHttpResponse response) throws HttpErrorException,
			CodedUpnpException, InterruptedException
	{
		try
		{
			// Only URIs ending in "/control" are accepted; any other POST is rejected before the
			// body is read.
			if (!uri.endsWith("/control"))
			{
				throw new HttpErrorException(400, "No SOAP body on control request.");
			}

			HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;

			String contentLengthString;
			int contentLength = 0;
			{
				Header contentLengthHeader = request.getFirstHeader("Content-Length");
				contentLengthString = "";
				if (contentLengthHeader != null)
					contentLengthString = contentLengthHeader.getValue();
			}
			// A missing or empty Content-Length leaves contentLength at 0, which tells
			// readSoapRequest to read until end of stream instead of an exact count.
			if (!Utility.isNullOrEmpty(contentLengthString))
			{
				try
				{
					contentLength = Integer.parseInt(contentLengthString);
				}
				catch (Exception ex)
				{
					throw new HttpErrorException(400, "Invalid Content-Length header.");
				}
			}

			InputStream content;
			try
			{
				content = entityRequest.getEntity().getContent();
			}
			catch (IllegalStateException e)
			{
				throw new HttpErrorException(400, "Bad request.");
			}
			catch (IOException e)
			{
				throw new HttpErrorException(400, "Bad request.");
			}

			try
			{
				String message = this.readSoapRequest(content, contentLength);
				
				Header soapActionHeader = request.getFirstHeader("SOAPACTION");
				if (soapActionHeader == null)
					throw new HttpErrorException(400, "No SOAPACTION header.");
				String soapAction = soapActionHeader.getValue();
				// lastIndexOf is used because the service type before the '#' is a URN containing
				// colons and may vary.
				int poundIx = soapAction.lastIndexOf('#');
				if (poundIx == -1)
				{
					throw new HttpErrorException(400, "Invalid SOAPACTION header.");
				}

				// The final character is dropped as the closing quote of the header value, e.g.
				// "\"urn:schemas-upnp-org:service:AVTransport:1#Play\"" becomes Play.
				soapAction = soapAction.substring(poundIx + 1,
						soapAction.length() - 1);
				Log.debug("SOAP Action: " + soapAction);

				PreparedScpdAction preparedAction;
				PreparedScpdDescription description = this.getScpdDescription();
				preparedAction = description.getAction(soapAction);
				// The service's own SCPD is consulted first; the built-in QueryStateVariable
				// definition is only a fallback when the SCPD has no action of that name.
				if (preparedAction == null)
				{
					if (soapAction.equals("QueryStateVariable"))
					{
						preparedAction = UpnpHostedService.queryStateVariableAction;
					}
					else
					{
						throw new CodedUpnpException(this.getContext(), 602);
					}
				}
				
				UpnpSoapRequest parsedRequest;
				try
				{
					parsedRequest = UpnpSoapRequest.parse(preparedAction, message);
				}
				catch (SAXException e)
				{
					Log.debug("Invalid SOAP request.", e);
					throw new CodedUpnpException(400, "Malformed SOAP request. " + e.getMessage());
				}

				Header serverAddressHeader = request.getFirstHeader("x-server-address");
				String serverAddress = serverAddressHeader.getValue();
				Object[] outputArguments;
				// Dispatch is by name, so QueryStateVariable is always answered from the event
				// state even if the SCPD declares it, and subclasses never see it.
				if (soapAction.equals("QueryStateVariable"))
				{
					outputArguments = this.handleStateVariableRequest(serverAddress, parsedRequest);
				}
				else
				{
					outputArguments = this.handleSoapRequest(serverAddress, parsedRequest);
				}
				
				// The outputs must line up, in order, with the action's Out arguments; see
				// encodeSoapResponse.
				String result = this.encodeSoapResponse(preparedAction, outputArguments);

				response.addHeader("Content-Type", "text/xml;charset=\"utf-8\"");
				StringEntity entity;
				try
				{
					entity = new StringEntity(result, "UTF-8");
				}
				catch (java.nio.charset.UnsupportedCharsetException e)
				{
					throw new HttpErrorException(500);
				}
				
				return entity;
			}
			finally
			{
				// The request content stream is closed on both success and every exception path
				// out of the parsing and handling above.
				Utility.safeClose(content);
			}

		}
		catch (RuntimeException e)
		{
			// Catch and log any runtime exceptions.
			Log.error(e);
			// Any RuntimeException thrown here or in the handlers is logged and reported as UPnP
			// error 501. Examples include a failed cast of the request, a missing header
			// dereferenced above, or too few output arguments.
			throw new CodedUpnpException(this.getContext(), 501, e);
		}

	}

	private Object[] handleStateVariableRequest(String serverAddress, UpnpSoapRequest parsedRequest) throws CodedUpnpException
	{
		Object[] outputArguments;
		Object[] inputArguments = parsedRequest.getInputArguments();
		UpnpEventState state = this.getEventState();
		try
		{
			// Any failure while reading the variable name or its value, including no input
			// argument or a non-string one, becomes error 402. A null value from getValue is not a
			// failure and is passed on as the output.
			String variableName = (String)inputArguments[0];
			String value = state.getValue(variableName);
			outputArguments = new Object[] {value};
		}
		catch (Exception e)
		{
			throw new CodedUpnpException(this.getContext(), 402);
		}
		return outputArguments;
	}

	/**
	 * Handles GET requests (for the SCPD description document).
	 */
	@Override
	public HttpEntity serviceRequest(String uri, HttpRequest request, HttpResponse response)
		throws HttpErrorException, CodedUpnpException
	{
		// Only "/scpd" URIs are handled; every other GET returns null with no headers added,
		// leaving the caller to decide the response.
		if (uri.endsWith("/scpd"))
		{
			// Return the SCPD description document.
			response.addHeader("Content-Type", "text/xml;charset=\"utf-8\"");
			if (this.scpdBytes != null)
				return new ByteArrayEntity(this.scpdBytes);
			try
			{
				return new RawResourceEntity(this.getContext(), this.mScpdResourceID);
			}
			catch (IOException e)
			{
				Log.error(e);
				throw new HttpErrorException(500, "Internal server error.");
			}
		}
		return null;
	}
	
	
	/**
	 * Builds the response by string concatenation with the element <m:{action}Response> in the
	 * namespace from getServiceUri(). The resultIX index advances only on Out arguments, so In
	 * arguments are skipped without consuming outputs. For QueryStateVariable, varName (In) is
	 * skipped and outputArguments[0] is written as <return>value</return>. Argument values are
	 * XML-escaped, but the action and argument names are written as they are.
	 */
	private String encodeSoapResponse(PreparedScpdAction action, Object[] outputArguments)
	{
		StringBuilder result = new StringBuilder();
		
		result.append("<?xml version=\"1.0\"?>\r\n");
		result.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><SOAP-ENV:Body>\r\n");

		result.append("<m:");
		result.append(action.name);
		result.append("Response xmlns:m=\"");
		result.append(this.getServiceUri());
		result.append("\">\r\n");
		
		int resultIX = 0;
		for (int i = 0; i < action.arguments.length; i++)
		{
			PreparedScpdArgument argument = action.arguments[i];
			if (argument.direction != UpnpScpdActionArgumentDirection.Out)
				continue;
			
			result.append("<");
			result.append(argument.name);
			result.append(">");
			XmlHelpers.encodeXmlText(result, argument.ToString(outputArguments[resultIX++]));
			result.append("</");
			result.append(argument.name);
			result.append(">\r\n");
		}
		
		result.append("</m:");
		result.append(action.name);
		result.append("Response>\r\n");
		result.append("</SOAP-ENV:Body></SOAP-ENV:Envelope>");
		
		return result.toString();
	}

	/**
	 * Read the SOAP request content to a string.
	 * @throws HttpErrorException 
	 * @throws CodedUpnpException 
	 */
	private String readSoapRequest(InputStream content, int contentLength) throws CodedUpnpException, HttpErrorException
	{
		byte[] buffer;
		// Both branches cap the body at 200000 bytes. A declared length over the cap is refused
		// before any allocation, so a large Content-Length cannot force a large buffer.
		if (contentLength != 0)
		{
			if (contentLength > 200000)
			{
				throw new CodedUpnpException(605, "SOAP request exceeded 200k limit.");
			}

			// Read the exact amount of data indicated by content length
			buffer = new byte[contentLength];
			int totalBytesRead = 0;
			try
			{
				// read may return fewer bytes than asked, so it loops until the buffer is full.
				// Early end of stream and I/O errors are both reported as a 400.
				while (totalBytesRead != buffer.length)
				{
					int bytesRead = content.read(buffer, totalBytesRead,
							buffer.length - totalBytesRead);
					if (bytesRead == -1)
						throw new HttpErrorException(400, "POST data ended prematurely.");
					totalBytesRead += bytesRead;
				}
			}
			catch (Exception e)
			{
				throw new HttpErrorException(400, "POST data ended prematurely.");
			}
		}
		else
		{
			// Read everything until end of stream.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] tempBuf = new byte[8096];
			int bytesRead;
			while (true)
			{
				try
				{
					bytesRead = content.read(tempBuf, 0, tempBuf.length);
				}
				catch (IOException e)
				{
					throw new HttpErrorException(400, "POST data ended prematurely.");
				}
				if (bytesRead == -1)
					break;
				baos.write(tempBuf, 0, bytesRead);
				// The size is checked after each chunk is appended, so up to one 8096-byte chunk
				// past the limit may be buffered before the 605 is thrown.
				if (baos.size() > 200000)
				{
					throw new CodedUpnpException(605, "SOAP request exceeded 200k limit.");
				}
			}

			buffer = baos.toByteArray();
		}

		// Convert it to a string.
		try
		{
			return new String(buffer, 0, buffer.length, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			Log.error(e);
			throw new HttpErrorException(500);
		}
	}

	public HttpEntity subscribe(String uri, HttpRequest request, BasicHttpResponse response) throws HttpErrorException
	{
		String callbackHeader = getOptionalHeader(request, "CALLBACK");
		String ntHeader = getOptionalHeader(request, "NT");
		String sidHeader = UpnpHostedService.getOptionalHeader(request, "SID");
		String timeoutHeader = UpnpHostedService.getOptionalHeader(request, "TIMEOUT");
		// A missing TIMEOUT defaults to 90 seconds. "Second-1800" yields 1800. A value that does
		// not parse, such as "Second-infinite", leaves timeout at 90.
		if (timeoutHeader == null)
			timeoutHeader = "90";

		int timeout = 90;
		try
		{
			if (timeoutHeader.startsWith("Second-"))
				timeoutHeader = timeoutHeader.substring("Second-".length());
			timeout = Integer.parseInt(timeoutHeader);
		}
		catch (Exception e)
		{
			// Yes, silently ignore invalid numbers here.
		}
		String currentDate = HttpDateFormatter.format(new Date());
		
		// A request with NT is a new subscription. It must carry NT "upnp:event" and a CALLBACK,
		// and it must not carry a SID. A request with a SID but no NT is a renewal. A request with
		// neither is rejected with 412.
		if (ntHeader != null)
		{
			if (!"upnp:event".equals(ntHeader))
			{
				throw new HttpErrorException(412);
			}
			
			if (callbackHeader == null)
				throw new HttpErrorException(400);

			if (sidHeader != null)
				throw new HttpErrorException(400);
			
			// The new subscription's ID is echoed in the SID header; the client needs it for later
			// renewals and for UNSUBSCRIBE.
			UpnpSubscription subscription = this.addSubscription(callbackHeader, timeout);
			String sid = subscription.getSubscriptionID();
			
			response.addHeader("DATE", currentDate);
			response.addHeader("SERVER", TwoPlayerHttpClient.getUpnpUserAgentString());
			response.addHeader("SID", sid);
			response.addHeader("TIMEOUT", "Second-" + Integer.toString(timeout));
			
			Log.debug("SUBSCRIBE " + sid + " " + request.getRequestLine().getUri());
		}
		else if (sidHeader != null)
			{
				// An unknown or already terminated SID gives 412, since terminated subscriptions
				// are pruned before the lookup.
				UpnpSubscription subscription = this.getSubscription(sidHeader);
				if (subscription == null)
				{
					throw new HttpErrorException(412);
				}
				
				subscription.renew(timeout);
				response.addHeader("DATE", currentDate);
				response.addHeader("SERVER", TwoPlayerHttpClient.getUpnpUserAgentString());
				response.addHeader("SID", sidHeader);
				response.addHeader("TIMEOUT", "Second-" + Integer.toString(timeout));
				
				Log.debug("SUBSCRIBE (renewed) " + sidHeader + " " + request.getRequestLine().getUri());
			}
			else
			{
				throw new HttpErrorException(412);
			}
		// Both successful paths return an empty body; the result is carried only in the headers.
		return new ByteArrayEntity(new byte[0]);
	}

	public HttpEntity unsubscribe(String uri, HttpRequest request, BasicHttpResponse response) throws HttpErrorException
	{
		String sidHeader = UpnpHostedService.getOptionalHeader(request, "SID");	
		// A missing or unknown SID still gets an empty success response. A null sid matches
		// nothing because equals(null) is false for any ID.
		UpnpSubscription subscription = this.removeSubscription(sidHeader);
		if (subscription != null)
		{
			subscription.unsubscribe();
		}
		
		Log.debug("UNSUBSCRIBE " + sidHeader + " " + request.getRequestLine().getUri());
		return new ByteArrayEntity(new byte[0]);
	}
	
	
	private UpnpSubscription addSubscription(String callbackHeader, int timeout)
	{
		// The subscription is constructed outside the lock, and only the trim and the add hold it.
		// It shares this service's eventData, so it sees the same state the control path changes.
		UpnpSubscription result = new UpnpSubscription(this.eventData, callbackHeader, timeout);
		synchronized (this.subscriptions)
		{
			this.trimDeadSubscriptions();
			this.subscriptions.add(result);
		}
		return result;
	}

	/**
	 * Callers already hold the subscriptions lock; Java monitors are reentrant, so the nested
	 * synchronized does not deadlock.
	 */
	private void trimDeadSubscriptions()
	{
		synchronized (this.subscriptions)
		{
			for (int i=0; i < this.subscriptions.size(); i++)
			{
				UpnpSubscription subscription = this.subscriptions.get(i);
				if (subscription.isSubscriptionTerminated())
				{					
					this.subscriptions.remove(i);
					// Stepping back re-examines index i, which after remove(i) holds the element
					// that followed the removed one; without it every element after a removal
					// would be skipped.
					i--;
				}
			}
		}

	}

	/**
	 * A linear search after pruning; it removes and returns only the first match for the SID, or
	 * null if there is none.
	 */
	private UpnpSubscription removeSubscription(String sid)
	{
		synchronized (this.subscriptions)
		{
			this.trimDeadSubscriptions();
		
			for (int i=0; i < this.subscriptions.size(); i++)
			{
				UpnpSubscription subscription = this.subscriptions.get(i);
				if (subscription.getSubscriptionID().equals(sid))
				{
					this.subscriptions.remove(i);
					return subscription;
				}
			}
		}
		return null;
	}
	
	/**
	 * Unlike removeSubscription, this leaves the match in the list. The caller uses the returned
	 * object after the lock is released.
	 */
	private UpnpSubscription getSubscription(String sid)
	{
		synchronized (this.subscriptions)
		{
			this.trimDeadSubscriptions();
		
			for (int i=0; i < this.subscriptions.size(); i++)
			{
				UpnpSubscription subscription = this.subscriptions.get(i);
				if (subscription.getSubscriptionID().equals(sid))
				{
					return subscription;
				}
			}
		}
		return null;
	}
	
	

	/**
	 * A null result distinguishes an absent header from one that is present but empty.
	 */
	private static String getOptionalHeader(HttpRequest request, String name)
	{
		Header header = request.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}

	@SuppressWarnings("unused")
	private static String getRequiredHeader(HttpRequest request, String name)
			throws HttpErrorException
	{
		Header header = request.getFirstHeader(name);
		if (header == null)
			throw new HttpErrorException(400);
		return header.getValue();
	}

	/**
	 * Handle a SOAP request. This will be called when a properly-formed SOAP
	 * request is received. Implementations should override this method to do the actual data processing work of 
	 * the service. Exceptions can be thrown to signal error conditions.
	 * @param serverAddress 
	 * @param request  The parsed SOAP request.
	 * @return
	 * @throws CodedUpnpException
	 */
	protected abstract Object[] handleSoapRequest(String serverAddress, UpnpSoapRequest request)
		throws CodedUpnpException, InterruptedException;

};
