/*
 * Wraps one UPnP service on a remote device: it resolves the service's control, description and
 * event URLs, obtains its SCPD description, and invokes its actions as SOAP posts. SCPD loading
 * comes either from a raw resource, parsed once per resource id into a static cache, or from the
 * device, synchronously or on a worker thread. An action call encodes the in arguments into a SOAP
 * envelope, posts it to the control URL, and decodes the reply into an Object[] of out values.
 * Decoding uses a nested chain of SAX parsers, and a device fault becomes a CodedUpnpException.
 * Every HTTP request in flight is registered so that cancel() can abort it from any thread.
 */
package com.daltevo.upnp;

import android.content.Context;
import android.util.SparseArray;

import com.daltevo.asyncio.AsyncOperation;
import com.daltevo.asyncio.WorkerThread;
import com.daltevo.common.Log;
import com.daltevo.common.TwoPlayerHttpClient;
import com.daltevo.common.Utility;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;
import com.daltevo.saxhelpers.StructuredSaxTextParser;
import com.daltevo.twoplayer2.R;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpService 
{
	Context context;
	HttpClient httpClient;
	WorkerThread workerThread;							 //Worker thread supplied through setWorkerThread
	WorkerThread serviceThread;                          //WorkerThread used to dispatch UPNP requests
	WorkerThread serviceWorkerThread;					 //Worker thread owned by this class                
	URL controlURL;                                      //Url of service control endpoint
	URL scpdURL;                                         //Url of service (static, shared) description
	URL eventSubURL;
	String serviceId = "";                               //Service ID
	String serviceType = "";                             //Domain qualified service type string
	private URL baseUrl;
	private UpnpScpdDescription scpdDescription;         //SCPD description (loaded lazily) 
	UpnpEventListener listener;
	boolean idle;
	/**
	 * Requests currently executing; the list also serves as the lock that keeps cancel() and
	 * request registration from interleaving.
	 */
	ArrayList<HttpRequestBase> pendingHttpRequests = new ArrayList<HttpRequestBase>();
	/**
	 * Volatile so isCancelled() can read it without taking the pendingHttpRequests lock; nothing
	 * in this class sets it back to false.
	 */
	volatile boolean cancelled;
	
	/**
	 * The control path must already be an absolute URL, because it is not resolved against the
	 * base. The SCPD and event paths are resolved against baseUlr, so baseUrl must be assigned
	 * before MakeAbsoluteUrl runs.
	 */
	public UpnpService(Context context, String serviceType, String serviceID, String baseUlr, String scpPath, String controlPath, String eventSubPath) throws MalformedURLException
	{
		this.context = context;
		this.serviceType = serviceType;
		this.serviceId = serviceID;
		this.controlURL = new URL(controlPath);
		this.baseUrl = new URL(baseUlr);
		this.scpdURL =  MakeAbsoluteUrl(scpPath);
		this.eventSubURL = MakeAbsoluteUrl(eventSubPath);
	}
	
	//Hash table that allows us to cache loaded SCPD description (because they are considered static)
	private static SparseArray<UpnpScpdDescription> descriptionCache;
	
	static
	{
		descriptionCache = new SparseArray<UpnpScpdDescription>();
	}
	
	/**Constructs a UpnpService object from a general upnp device description
	 * 
	 * @param context
	 * @param info
	 * @param serviceId
	 * @param localScpdResourceId resource id used to retrieve service discovery description from local legacy document.
	 * if you want to rely on remote URL specification for service description, the supply the zero value
	 * @throws UpnpException if the service is malformed, or not found.
	 */
	public UpnpService(Context context, ClientDeviceInfo info, String serviceId, int localScpdResourceId) throws UpnpException 
	{
		// The serviceId argument is only used to find the service entry; the lookup fails fast
		// with UpnpException before any field is touched.
		ClientDeviceInfo.ServiceInfo scpdService = info.getServiceInfo(serviceId);
		if (scpdService == null)
		{
			throw new UpnpException("Device does not provide a service of type  " + serviceId);
		}
		this.context = context;
		this.serviceType = scpdService.getServiceType();
		try
		{
			this.baseUrl = new URL( info.getUrlBase());
			// The control URL is resolved against the device's URL base, so both absolute and
			// relative service URLs are accepted.
			this.controlURL = new URL(baseUrl, scpdService.getServiceUrl());
		}
		catch(MalformedURLException ex)
		{
			throw new UpnpException("Device has malformed service URI: " + scpdService.getServiceType());
		}
		try
		{
			this.scpdURL =  MakeAbsoluteUrl(scpdService.getScpdUrl());
		}
		catch(MalformedURLException ex)
		{
			throw new UpnpException("Invalid service description URL.");
		}
		// An event subscription URL is optional. A missing or unparsable one leaves eventSubURL
		// null rather than failing construction.
		try
		{
			if (scpdService.getEventSubUrl() !=null)
			{
				this.eventSubURL = MakeAbsoluteUrl(scpdService.getEventSubUrl());
			}
		}
		catch(Throwable ex)
		{
		}
		// A nonzero resource id makes the service ready at once (isReady() returns true), so
		// beginGetSCPD will answer synchronously without touching the network.
		if (localScpdResourceId != 0)
		{
			scpdDescription = loadScpdDescription(context, localScpdResourceId);
		}
	}
	
	/**
	 * Holds the cache lock for the whole check-parse-store sequence, so two threads asking for the
	 * same resource id parse it only once and receive the same instance. The stream is closed even
	 * when parsing throws, and close errors are ignored.
	 */
	private static UpnpScpdDescription loadScpdDescription(Context context, int localScpdResourceId) throws UpnpException
	{
		synchronized (descriptionCache)
		{
			UpnpScpdDescription result = descriptionCache.get(localScpdResourceId);
			if (result == null)
			{
				InputStream stream = context.getResources().openRawResource(localScpdResourceId);
				try
				{
					result = UpnpScpdDescription.Load(stream);
				}
				finally
				{
					try
					{
						stream.close();
					} 
					catch (IOException e) 
					{
					}
				}
			}
			descriptionCache.put(localScpdResourceId, result);
			return result;
		}
	}
	
	public Context getContext()
	{
		return this.context;
	}
	
	/**
	 * Only the worker thread this instance created itself is closed. A thread handed in through
	 * setWorkerThread is left running for the other services sharing it; workerThread is cleared
	 * only when it points at the owned thread.
	 */
	public void close()
	{
		if (httpClient != null)
		{
			httpClient = null;
		}
		if (serviceThread != null)
		{
			serviceThread.close();
			serviceThread = null;
		}
		if (serviceWorkerThread != null)
		{
			if (workerThread == serviceWorkerThread)
			{
				workerThread = null;
			}
			serviceWorkerThread.close();
			serviceWorkerThread = null;
		}
		httpClient = null;
	}
	
	//Lets several services share the same WorkerThread.
	void setWorkerThread(WorkerThread workerThread)
	{
		this.workerThread = workerThread;
	}

	public WorkerThread getWorkerThread()
	{
		return this.workerThread;
	}
	
	/*
	 * Reads the SCPD from the remote server
	 */
	public void loadSCPD() throws UpnpException
	{
		//Read the scpd document
		UpnpScpdDescription description =  UpnpScpdDescription.Load(this.scpdURL);
		this.scpdDescription = description;
	}
		
	/** Initiates load of SCPD from remote server.
	 * 
	 */
	public void beginGetSCPD(final EndGetSCPDListener myCallback)
	{	
		// When a description is already present, the callback runs synchronously on the caller's
		// thread with a null exception, before this method returns.
		if (this.scpdDescription != null)
		{
			myCallback.onEndGetSCPD(null, this.scpdDescription);
			return;
		}
		// Creates a private worker thread on first need and records it in serviceWorkerThread, so
		// close() knows it owns it and may shut it down.
		if (workerThread == null)
		{
			workerThread = serviceWorkerThread = new WorkerThread("UPNPService worker thread");
		}
		AsyncOperation operation = new AsyncOperation()
		{
			UpnpScpdDescription result;
			
			@Override
			public void run() throws Exception 
			{
				//Read the scpd document
				try
				{
					UpnpScpdDescription description =  UpnpScpdDescription.Load(UpnpService.this.scpdURL);
					this.result = description;
				}
				catch(Exception ex)
				{
					Log.error("Can't read SCPD for " + UpnpService.this.scpdURL.toExternalForm() , ex);
					throw ex;
				}
			}
			
			@Override
			public void onComplete(Exception e)
			{	
				// The description is stored only on success; on failure the callback still runs,
				// with the exception and a null result.
				if (e == null)
				{
					UpnpService.this.scpdDescription = result;
				}
				myCallback.onEndGetSCPD(e, result);
			}
		};
		workerThread.execute(operation);
	}				
	
	public static interface EndGetSCPDListener
	{
		 void onEndGetSCPD(Exception ex, UpnpScpdDescription description);
	}
	
	public static interface EndInvokeAction
	{
		void OnEndInvokeAction(Exception ex, Object[] result);
	}
	
	/*
	 * Parse the SOAP response text using a sax parser driver.
	 */
	private Object[] parseSoapResponse(PreparedScpdAction action, String soapReply) throws SAXException, CodedUpnpException
	{
		StructuredSaxParserDriver driver = new StructuredSaxParserDriver();
		SoapEnvelopeParser parser = new SoapEnvelopeParser(action);
		Object result = driver.parse(soapReply, parser);
		if ( result==null || !result.getClass().equals(UpnpServerFault.class) )
		{
			return (Object[]) result;
		}
		UpnpServerFault fault = (UpnpServerFault) result;
		
		String description = fault.getDescription();
		if (!description.endsWith("."))
		{
			description += ".";
		}
		throw new CodedUpnpException(fault.getErrorCode(), String.format("%1$s (UPnP Error U%2$04d).", description, fault.getErrorCode()));
	}
	
	//Parses just the fault info
	private void parseSoapFault(String soapReply) throws SAXException, CodedUpnpException
	{
		StructuredSaxParserDriver driver = new StructuredSaxParserDriver();
		SoapEnvelopeParser parser = new SoapEnvelopeParser(null);
		Object result = driver.parse(soapReply, parser);
		if ( result!=null && result.getClass().equals(UpnpServerFault.class))
		{
			UpnpServerFault fault = (UpnpServerFault) result;
		
			String description = fault.getDescription();
			if (!description.endsWith("."))
			{
				description += ".";
			}
			throw new CodedUpnpException(fault.getErrorCode(), String.format("%1$s (UPnP Error U%2$04d).", description, fault.getErrorCode()));
		}
		throw new SAXException("Expecting SOAP error.");
	}
		
	/*
	 * Parse the SOAP response text using a sax parser driver.
	 */
	public Object[] parseSoapResponse(PreparedScpdAction action, InputStream soapReply) throws SAXException, CodedUpnpException
	{
		StructuredSaxParserDriver driver = new StructuredSaxParserDriver();
		SoapEnvelopeParser parser = new SoapEnvelopeParser(action);
		Object result = driver.parse(soapReply, parser);
		if ( result==null || !result.getClass().equals(UpnpServerFault.class) )
		{
			return (Object[]) result;
		}
		UpnpServerFault fault = (UpnpServerFault) result;
		
		String description = fault.getDescription();
		if (!description.endsWith("."))
		{
			description += ".";
		}
		throw new CodedUpnpException(fault.getErrorCode(), String.format("%1$s (UPnP Error U%2$04d).", description, fault.getErrorCode()));
	}
	
	/**
	 * Uses SoapResponseReader instead of the SAX parser chain. A CodedUpnpException passes through
	 * unchanged so the device's error code survives; any other failure is wrapped as "Invalid
	 * response." with the original as cause.
	 */
	public Object[] quickParseSoapResponse(PreparedScpdAction action, InputStream soapReply) throws UpnpException 
	{
		SoapResponseReader read = new SoapResponseReader(soapReply,action);
		Object[] result = null;
		try
		{
			result = read.parse();
		}
		catch(CodedUpnpException x)
		{
			throw x;
		}
		catch(Exception ex)
		{
			throw new UpnpException("Invalid response.",ex);
		}
		return result;
	}	
	public boolean isReady()
	{
		return this.scpdDescription != null; 
	}
	
	/**
	 * Throws before onComplete runs when no description is loaded. Otherwise it prepares the
	 * description and runs onComplete synchronously on the calling thread.
	 */
	private void prepareScpd(Runnable onComplete)
	throws UpnpException
	{
		if (scpdDescription ==null)
		{
			throw new UpnpException("Invalid state. SCPD description is not valid.");
		}
		scpdDescription.prepare();
		onComplete.run();
	}
	
	/*
	 * Invokes the named action, and returns the out parameters.
	 */
	public Object[] invokeAction(String action, Object... in)
	throws UpnpException
	{
		return this.invokeAction(null, action, in);
	}
	
	public Object[] invokeAction(Header[] customHeaders, String action, Object[] in)
	throws UpnpException
	{
		// Encoding happens before any network access, so an unknown action name or a bad argument
		// value fails without a request being sent.
		PreparedScpdAction myAction = scpdDescription.getPreparedAction(action);
		if (myAction ==null)
		{
			throw new UpnpException("No such action: " + action);
		}
		String soapRequest = this.encodeActionRequest(myAction,in);
		return executeRequest(customHeaders, myAction, soapRequest);
	}
	
	/*
	 * Returns the scpd action with the specified name
	 */
	public UpnpScpdAction getAction(String name)
	{
		if (this.scpdDescription!=null)
		{
			return this.scpdDescription.getAction(name);
		}
		return null;
	}
	
	/*
	 * Returns the prepared scpd action with the specified name
	 */
	public PreparedScpdAction getPreparedAction(String name)
	{
		if (this.scpdDescription!=null)
		{
			return this.scpdDescription.getPreparedAction(name);
		}
		return null;
	}
	
	public UpnpScpdStateVariable getStateVariableDescription(String variableName)
	{
		return this.scpdDescription != null ? this.scpdDescription.getStateVariable(variableName) : null;
	}
	
	/*
	 * Invokes an action asynchronously and reports the out parameters through the callback.
	 */
	public void beginInvokeAction(final String actionName, final Object[] in, final EndInvokeAction callback)
	throws UpnpException
	{
		prepareScpd(new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
			 		//Look up the action description
			 		final PreparedScpdAction action = scpdDescription.getPreparedAction(actionName);
			 		if (action==null)
			 		{
			 			throw new UpnpException("No such action: " + actionName);
			 		}
		
			 		String soapRequest = encodeActionRequest(action,in);
			 		executeRequest(null, action,soapRequest, callback);
				}
				catch(Exception ex)
				{
					callback.OnEndInvokeAction(ex, null);
				}
			}
		});
	}
	
	/**
	 * 
	 * @return The HTTP client used by the service, created on first use
	 */
	public HttpClient getHttpClient()
	{
		// Lazily creates the client on first use and reuses it afterwards; setHttpClient can
		// replace it, and close() drops it so the next call creates a new one.
		if (this.httpClient!=null)
		{
			return httpClient;
		}
		else
		{
			this.httpClient = TwoPlayerHttpClient.create(5000, 25000);
			return this.httpClient;
		}
	}
	
	
	/**
	 * 
	 * @param value The Http client instance to use to make requests.
	 */
	public void setHttpClient(HttpClient value)
	{
		this.httpClient = value;
	}
	
	/*
	 * Base class for processing the result of a streamed request.
	 */
	public abstract static class StreamedRequestProcessor
	{
		Exception exception;
		Object result;
		public StreamedRequestProcessor()
		{
		}
		
		public abstract void onComplete(Object result);
		
		public abstract void onError(Exception error);
		
		public abstract Object processStream(long contentLength, InputStream data) throws Exception;
	}
	
	/**
	 * Issues a UPNP command and then uses the processor to stream and process the result. Typically this is used
	 * when you know in advance that the result of the call will be a stream of binary or text data with a known consumption protocol.
	 * 
	 * @param actionName Name of the UPNP action
	 * @param in Arguments passed to request (UPNP rules for out parameters still apply)
	 * @param processor Receives the response stream and the completion callbacks
	 * @throws UpnpException
	 */
	public void executeStreamedRequest(final String actionName ,final Object[] in, final StreamedRequestProcessor processor) throws UpnpException
	{
		// serviceThread is separate from workerThread, so action requests do not queue behind SCPD
		// downloads.
		if (serviceThread==null)
		{
			serviceThread = new WorkerThread("UPNP Service Worker"); 
		}
		//Look up the action description
 		PreparedScpdAction action = scpdDescription.getPreparedAction(actionName);
 		if (action==null)
 		{
 			throw new UpnpException("No such action: " + actionName);
 		}
 		final String mySoapRequest = encodeActionRequest(action,in);

		serviceThread.execute(new AsyncOperation()
		{
			@Override
			public void run() throws Exception
			{
		 		HttpPost soapRequest;
				
				soapRequest =  new HttpPost(UpnpService.this.controlURL.toURI());

				soapRequest.addHeader("USER-AGENT", TwoPlayerHttpClient.getUpnpUserAgentString());
				// The SOAPACTION value is the quoted "serviceType#actionName", for example
				// "urn:schemas-upnp-org:service:AVTransport:1#Play" wrapped in double quotes.
				soapRequest.addHeader("SOAPACTION", String.format("\"%s#%s\"", UpnpService.this.serviceType,actionName));

				StringEntity soapRequestContent = new StringEntity(mySoapRequest,"UTF-8");
				soapRequestContent.setContentType("text/xml;charset=\"utf-8\"");
				soapRequest.setEntity(soapRequestContent);
				 
				//Obtain a response object.
				 HttpResponse soapResponse;
				 try
				 {
					 onHttpOperationStarted(soapRequest);
					 soapResponse = getHttpClient().execute(soapRequest);
					 
					 HttpEntity responseEntity = soapResponse.getEntity();
					 InputStream soapReplyStream = responseEntity.getContent();
	
					// An empty body is treated as an HTTP failure and reported with the response's
					// status code and reason phrase; the HTTP status is not checked otherwise.
					if (responseEntity.getContentLength() == 0)
					{
						soapReplyStream.close();
						throw new HttpErrorException(soapResponse.getStatusLine().getStatusCode(), soapResponse.getStatusLine().getReasonPhrase());
					}
					// On any processing failure the stream is closed and the request aborted. A
					// UpnpException is rethrown as-is; anything else is wrapped with the localized
					// invalid-response message.
					try
					{
						processor.result = processor.processStream(responseEntity.getContentLength(), soapReplyStream);
		 				soapReplyStream.close();
					} 
					catch (UpnpException scpdException)
					{
						soapReplyStream.close();
						soapRequest.abort();
						throw scpdException;
					}
					catch(Exception ex)
					{
						soapReplyStream.close();
						soapRequest.abort();
						throw new UpnpException(UpnpService.this.context.getString(R.string.invalid_device_response_error) , ex);
					}
				}
				catch(UpnpException ex)
				{
					throw ex;
				}
				finally
				{
					onHttpOperationComplete(soapRequest);
				}
			}
			@Override
			public void onComplete(Exception ex)
			{
				// onError runs first when the operation failed, and onComplete runs after it in
				// both cases with whatever processStream stored.
				if (ex!=null)
				{
					processor.onError(ex);
				}
				processor.onComplete(processor.result);
			}
		});
	}
	
	/**
	 * Asynchronous counterpart of the blocking executeRequest. It does not branch on the HTTP
	 * status: any non-empty body, a SOAP fault included, goes through the SAX parser, and the
	 * outcome is delivered to callback from serviceThread.
	 */
	private void executeRequest(final Header[] headers, final  PreparedScpdAction action, final String soapRequest, final EndInvokeAction callback)
	{
		if (serviceThread==null)
		{
			serviceThread = new WorkerThread("UPNPService worker thread"); 
		}
 		final PreparedScpdAction myAction = action;
 		final String mySoapRequest = soapRequest;
 		final EndInvokeAction myCallback = callback;

		serviceThread.execute(new AsyncOperation()
		{
			Object[] result;
			
			@Override
			public void run() throws Exception
			{
				HttpClient httpclient = getHttpClient();
		 		HttpPost soapRequest;
				
				soapRequest =  new HttpPost(UpnpService.this.controlURL.toURI());

				// Caller headers are added first, so a caller-supplied USER-AGENT suppresses the
				// default. SOAPACTION is added regardless of the custom headers.
				if (headers!=null)
				{
					for(int i=0;i<headers.length;i++)
					{
						soapRequest.addHeader(headers[i]);
					}
				}
				if (soapRequest.getFirstHeader("USER-AGENT") == null)
				{
					soapRequest.addHeader("USER-AGENT", TwoPlayerHttpClient.getUpnpUserAgentString());
				}
				soapRequest.addHeader("SOAPACTION", String.format("\"%s#%s\"", UpnpService.this.serviceType,myAction.name));

				StringEntity soapRequestContent = new StringEntity(mySoapRequest,"UTF-8");
				soapRequestContent.setContentType("text/xml;charset=\"utf-8\"");
				soapRequest.setEntity(soapRequestContent);
				
				//Obtain a response object. Typically a post returns an entity in the reply
				 
				 Log.ioRequest("soapRequest", UpnpService.this.controlURL.toString(), mySoapRequest);
				 
				 HttpResponse soapResponse;
				 try
				 {
					 onHttpOperationStarted(soapRequest);
					 soapResponse = httpclient.execute(soapRequest);
					 
					 HttpEntity responseEntity = soapResponse.getEntity();
					 responseEntity.getContentEncoding();
					 InputStream soapReplyStream = responseEntity.getContent();
	
					if (responseEntity.getContentLength() == 0)
					{
						soapReplyStream.close();
						throw new HttpErrorException(soapResponse.getStatusLine().getStatusCode(), soapResponse.getStatusLine().getReasonPhrase());
					}
					try
					{
						// With the log writer enabled the whole body is read into a String so it
						// can be logged and then parsed from that String; otherwise it is parsed
						// straight from the stream.
						if (Log.getIsLogWriterEnabled()) //This code is here to call the StreamToString method when the right logging level is set..
						{
		 					String data = Utility.StreamToString(soapReplyStream);
		 					Log.ioReply("soapReply", UpnpService.this.controlURL.toString(), soapResponse.getAllHeaders(), data);
		 					result = ParseReply(data,myAction);
						}
						else
						{
		 					result = ParseReply(soapReplyStream,myAction);
						}
		 				 soapReplyStream.close();
					} 
					catch (UpnpException scpdException)
					{
						soapReplyStream.close();
						soapRequest.abort();
						throw scpdException;
					}
					catch(Exception ex)
					{
						soapReplyStream.close();
						soapRequest.abort();
						throw new UpnpException(UpnpService.this.context.getString(R.string.invalid_device_response_error) , ex);
					}
				}
				catch(Exception ex)
				{
					Log.error("soapException", ex);
					throw ex;
				}
				finally
				{
					onHttpOperationComplete(soapRequest);
				}
			}
			
			// These two overloads shadow the outer parseReply methods inside this operation, so
			// both paths here use the SAX-based parseSoapResponse, including for streamed replies.
			Object[] ParseReply(String reply, PreparedScpdAction action) throws Exception
			{
				return parseSoapResponse(action, reply);
			}
			
			Object[] ParseReply(InputStream reply, PreparedScpdAction action) throws Exception
			{
				return parseSoapResponse(action, reply);
			}
			
			@Override
			public void onComplete(Exception ex)
			{
				
				// Any run that produced no result, a device fault included, reaches the callback
				// as a generic exception with the localized invalid-response message, its cause
				// being the original failure (null if there was none).
				if (this.result == null)
				{
					ex = new Exception(UpnpService.this.context.getString(R.string.invalid_device_response_error),ex);
				}
				myCallback.OnEndInvokeAction(ex,result);
			}
		});
	}
	
	/**
	 * Blocking request on the caller's thread. Status 200 is parsed as a normal reply. Status 500
	 * is parsed only when the content type starts with "text/xml", so a SOAP fault turns into a
	 * CodedUpnpException carrying the device's code. Any other status drains the body and fails
	 * with an HTTP error.
	 */
	private Object[] executeRequest(Header[] headers, PreparedScpdAction action, String soapRequest) throws UpnpException
	{
 		PreparedScpdAction myAction = action;
 		String mySoapRequest = soapRequest;
 		
		HttpClient httpclient = getHttpClient();

		HttpPost soapRequestPost = null;
		 
		try 
		{
			soapRequestPost = new HttpPost(controlURL.toURI());
			if (headers!=null)
			{
				for(int i=0;i<headers.length;i++)
				{
					soapRequestPost.addHeader(headers[i]);
				}
			}
			if (soapRequestPost.getFirstHeader("USER-AGENT") == null)
			{
				soapRequestPost.addHeader("USER-AGENT", TwoPlayerHttpClient.getUpnpUserAgentString());
			}

			soapRequestPost.addHeader("SOAPACTION", String.format("\"%s#%s\"", serviceType,myAction.name));
			StringEntity soapRequestContent;
			try 
			{
				soapRequestContent = new StringEntity(mySoapRequest,"UTF-8");
			} 
			catch (java.nio.charset.UnsupportedCharsetException e) 
			{
				//We'll never get this exception because UTF-8 is always supported.
				throw new RuntimeException(e);
			}
			soapRequestContent.setContentType("text/xml;charset=\"utf-8\"");
			soapRequestPost.setEntity(soapRequestContent);
			
			Object[] result;
			
			 Log.ioRequest("soapRequest", controlURL.toString(), mySoapRequest);
			 
			 try
			 {
				 // The request is registered before execute so a concurrent cancel() can abort it;
				 // the finally below unregisters it on every path.
				 onHttpOperationStarted(soapRequestPost);
				 HttpResponse soapResponse = httpclient.execute(soapRequestPost);
				 
				 HttpEntity responseEntity = soapResponse.getEntity();
				 responseEntity.getContentEncoding();
				 
				 InputStream soapReplyStream = responseEntity.getContent();
				 //Get status code...
				 int statusCode = soapResponse.getStatusLine().getStatusCode();
				 if (statusCode==200)
				 {
					 try
					 {
						if (Log.getIsLogWriterEnabled()) //This code is here to call the StreamToString method when the right logging level is set..
						{
							String data = Utility.StreamToString(soapReplyStream);
							Log.ioReply("soapReply", controlURL.toString(), soapResponse.getAllHeaders(),data);
			 				result = parseReply(data,myAction);
						}
						else
						{
			 				// The streamed branch goes through parseReply(InputStream), which uses
			 				// SoapResponseReader rather than the SAX chain used for String
			 				// replies.
			 				result = parseReply(soapReplyStream,myAction);
						}
						 soapReplyStream.close();
					 }
					 catch(UpnpException ex)
					 {
						try
						{
							soapReplyStream.close();
						}
						catch(IOException e)
						{
						}
						soapRequestPost.abort();
						throw ex;
					 }
					 catch(Exception ex)
					 {
						try
						{
							try
							{
								soapReplyStream.close();
							}
							catch(IOException e)
							{
							}
							soapRequestPost.abort();
						}
						catch(Exception e) //Ignore errors while aborting the request.
						{
						}
						throw new UpnpException(this.context.getString(R.string.invalid_device_response_error), ex);
					 }
					 return result;
				 }
				 else if (statusCode == 500)
				 {
					 // A 500 reply without an XML body cannot carry a SOAP fault, so it is
					 // reported as a plain HTTP error built from the status line.
					 Header contentType = responseEntity.getContentType();
					 if (contentType==null || !contentType.getValue().startsWith("text/xml"))
					 {
						 try
						 {
							 soapReplyStream.close();
						 }
						 catch(Exception e)
						 {
						 }
						 throw new HttpErrorException(soapResponse.getStatusLine().getStatusCode(), soapResponse.getStatusLine().getReasonPhrase());
					 }
					 try
					 {
						 // The fault body is always buffered as a String here, so it is logged
						 // whatever the log level before being parsed.
						 String data = Utility.StreamToString(soapReplyStream);
						 Log.ioReply("soapReply", controlURL.toString(), soapResponse.getAllHeaders(), data);
						 result = parseReply(data, myAction);
						 soapReplyStream.close();
					 }
					 catch(UpnpException ex)
					 {
						try
						{
							 soapReplyStream.close();
						}
						catch(IOException e)
						{
						}
						 soapRequestPost.abort();
						 throw ex;
					 }
					 catch(Exception ex)	
					 {
						try
						{
							 soapReplyStream.close();
							 soapRequestPost.abort();
						}	
						catch(Exception e) //Ignore errors while aborting the request.
						{
						}
						throw new UpnpException(this.context.getString(R.string.invalid_device_response_error), ex);
					 }
					 return result;
				 } 
				 else
				 {
					 //skip...
					 while (soapReplyStream.skip(8096) !=0)
					 {
					 }
					 soapReplyStream.close();
					 throw new HttpErrorException(soapResponse.getStatusLine().getStatusCode(), soapResponse.getStatusLine().getReasonPhrase());
				 }
			}
			catch(UpnpException ex)
			{
				Log.error("soapException", ex);
				throw ex;
			}
			catch(ClientProtocolException e)
			{
				throw new UpnpException("Malformed service url.", e);
			}
			catch(SocketTimeoutException e)
			{
				throw new UpnpException(this.context.getString(R.string.upnp_request_timed_out_error));
			}
			catch (IOException e) 
			{
				throw new UpnpException(this.context.getString(R.string.upnp_device_connection_lost_error), e);
			}
			catch(HttpErrorException ex)
			{
				throw new UpnpException(this.context.getString(R.string.upnp_http_error), ex);
			}
			finally
			{
				onHttpOperationComplete(soapRequestPost);
			}
		} 
		catch (URISyntaxException e)
		{
			throw new UpnpException("Invalid service uri.", e);
		}
	}

	Object[] parseReply(String reply, PreparedScpdAction action) throws Exception
	{
		return parseSoapResponse(action, reply);
	}
	
	Object[] parseReply(InputStream reply, PreparedScpdAction action) throws Exception
	{
		return quickParseSoapResponse(action, reply);
	}
	

	
	/**
	 * In values are taken from in[] in the order the In arguments are declared; Out arguments are
	 * skipped and extra values are ignored. For arguments [InstanceID In, Speed In, Result Out]
	 * and in = {0, "1"}, the body gets <InstanceID>0</InstanceID> and <Speed>1</Speed>. Too few
	 * values, or a value that cannot be converted, raises UpnpException naming the argument.
	 */
	private String encodeActionRequest(PreparedScpdAction action, Object[] in) throws UpnpException
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n");
		sb.append("<s:Body>\r\n");
		sb.append("<u:").append(action.name).append(" xmlns:u=").append(XmlHelpers.encodeXmlAttribute(serviceType)).append(">\r\n");
		//Write the in parameters
		int inputParamIx=0;
		for(int i=0;i< action.arguments.length;i++)
		{
			PreparedScpdArgument arg = action.arguments[i];
			try
			{
				if (arg.direction == UpnpScpdActionArgumentDirection.In)
				{
					sb.append("<").append(arg.name).append(">");
					sb.append(XmlHelpers.encodeXmlText( arg.ToString(in[inputParamIx++])));
					sb.append("</").append(arg.name).append(">\r\n");	
				}
			}
			catch(Exception ex)
			{
				throw new UpnpException(String.format("Illegal value supplied for argument %s", arg.name), ex);
			}
		}
		
		sb.append("</u:").append(action.name).append(">\r\n");
		sb.append("</s:Body>\r\n");
		sb.append("</s:Envelope>");
		return sb.toString();
	}
	
	private URL MakeAbsoluteUrl(String path) throws MalformedURLException
	{
		return new URL(baseUrl,path);
	}
	
	public String getServiceId()
	{
		return this.serviceId;
	}
	
	public String getServiceType()
	{
		return this.serviceType;
	}
	
	public URL getScpdURL()
	{
		return this.scpdURL;
	}
	
	public URL getControlURL()
	{
		return this.controlURL;
	}
	
	public URL getEventSubURL()
	{
		return this.eventSubURL;
	}
	
	/**
	 * Requires a loaded description; unlike getAction, it does not check for a null description
	 * first.
	 */
	public boolean supportsAction(String action)
	{
		return this.scpdDescription.supportsAction(action);
	}
	
	/**
	 * Only stores the flag; the early return makes setting the same value twice a no-op.
	 */
	public void setIdle(boolean value)
	{
		if (this.idle == value)
		{
			return;
		}
		this.idle = value;
	}
	
	//Parses the SOAP Body element.
	private static class SoapBodyParser extends StructuredSaxParser
	{
		PreparedScpdAction action;
		
		public SoapBodyParser(PreparedScpdAction action)
		{
			this.action = action;
		}

		@Override
		public boolean startChildElement(String uri, String localName,String name, Attributes attributes) throws SAXException 
		{
			if (localName.equals("Body") && uri.equals("http://schemas.xmlsoap.org/soap/envelope/"))
			{
				this.push(new SoapActionParser(action));
				return true;
			}
			return false;
		}
		
		@Override
		public void  endChildElement(String uri, String localName,String name, Object value) throws SAXException 
		{
			if (localName.equals("Body"))
			{
				this.setResult(value);
			}
		}
	}
	
	/**
	 * Root of the parser chain: it accepts only an Envelope in the SOAP envelope namespace, so a
	 * reply using another namespace yields no result.
	 */
	private static class SoapEnvelopeParser extends StructuredSaxParser
	{
		PreparedScpdAction action;
		
		public SoapEnvelopeParser(PreparedScpdAction action)
		{
			this.action = action;
		}
		@Override
		public boolean startChildElement(String uri, String localName,String name, Attributes attributes) throws SAXException 
		{
			if (localName.equals("Envelope") && uri.equals("http://schemas.xmlsoap.org/soap/envelope/"))
			{
				this.push(new SoapBodyParser(action));
				return true;
			}
			return false;
		}
		@Override
		public void  endChildElement(String uri, String localName,String name, Object value) throws SAXException 
		{
			if (localName.equals("Envelope"))
			{
				this.setResult(value);
			}
		}
	}
	
	/**
	 * Accepts a Fault in the SOAP namespace, or the action's response element under either
	 * "<action>Response" or the bare action name. For action "GetVolume", both "GetVolumeResponse"
	 * and "GetVolume" are recognised. With a null action only Fault is recognised.
	 */
	private static class SoapActionParser extends StructuredSaxParser
	{
		PreparedScpdAction action;
		String responseName;
		
		public SoapActionParser(PreparedScpdAction action)
		{
			this.action = action;
			if (action != null)
			{
				this.responseName = action.name + "Response";
			}
		}
		
		@Override
		public boolean startChildElement(String uri, String localName,String name, Attributes attributes) throws SAXException 
		{
			//TODO: Validate namespace uri
			if (localName.equals("Fault") && uri.equals("http://schemas.xmlsoap.org/soap/envelope/"))
			{
				this.push(new SoapFaultParser());
				return true;
			}
			else if (responseName!=null && localName.equals(responseName))
			{
				this.push(new SoapResponseParameterParser(action));
				return true;
			}
			else if (action != null && localName.equals(action.name))
			{
				this.push(new SoapResponseParameterParser(action));
				return true;
			}
			return false;
		}
		@Override
		public void endChildElement(String uri, String localName,String name, Object value) throws SAXException 
		{
			if (localName.equals("Fault") && uri.equals("http://schemas.xmlsoap.org/soap/envelope/"))
			{
				// The child's value is either an UpnpServerFault or an Object[] of out values, and
				// the callers in the service tell the two apart by class.
				this.setResult(value);
			}
			else if (localName.equals(responseName) || localName.equals(action.name))
			{
				this.setResult(value);
			}
		}
	}
	
	//Parses the Fault node
	private static class SoapFaultParser extends StructuredSaxParser
	{
		public SoapFaultParser()
		{
		}
		@Override
		public boolean startChildElement(String uri, String localName,String name, Attributes attributes) throws SAXException
		{
			if (localName.equals("detail"))
			{
				this.push(new SoapFaultDetailParser());
				return true;
			}
			return false;
		}
		@Override
		public void  endChildElement(String uri, String localName,String name, Object value) throws SAXException
		{
			if (localName.equals("detail"))
			{
				this.setResult(value);
			}
		}
	}
	
	//Parses the detail Node
	private static class SoapFaultDetailParser extends StructuredSaxParser
	{
		public SoapFaultDetailParser()
		{
			// Seeds a fallback fault so that a detail element without a UPnPError child still
			// produces a fault, with code -99.
			this.setResult(new UpnpServerFault(-99, "Unexpected error."));
		}
		@Override
		public boolean startChildElement(String uri, String localName,String name, Attributes attributes) throws SAXException 
		{
			if (localName.equals("UPnPError"))
			{
				this.push(new UpnpErrorParser());
				return true;
			}
			return false;
		}
		@Override
		public void endChildElement(String uri, String localName,String name, Object value) throws SAXException 
		{
			if (localName.equals("UPnPError"))
			{
				this.setResult(value);
			}
		}

		/**
		 * The empty override keeps the result already set, either the fallback or the parsed
		 * UPnPError, in place.
		 */
		@Override
		public void endElement()
		{
		}
	}
	
	//Parses the UPnPError node.
	private static class UpnpErrorParser extends StructuredSaxParser
	{
		int errorCode;
		String description = "";
		
		public UpnpErrorParser()
		{
		}
		
		@Override
		public boolean startChildElement(String uri, String localName,String name, Attributes attributes) throws SAXException 
		{
			if (localName.equals("errorCode")  || localName.equals("errorDescription"))
			{
				this.push(new StructuredSaxTextParser());
				return true;
			}
			return false;
		}
		
		@Override
		public void  endChildElement(String uri, String localName,String name, Object value) throws SAXException
		{
			if (localName.equals("errorCode"))
			{
				// Text such as "718" becomes 718. Non-numeric text throws NumberFormatException
				// out of the parse.
				this.errorCode = Integer.parseInt((String)value);
			}
			else if (localName.equals("errorDescription"))
			{
				this.description = (String)value;
			}
		}
		
		@Override
		public void endElement()
		{
			this.setResult(new UpnpServerFault(errorCode,description));
		}
	}
	
	//Parses the first response node inside the SOAP body. Returns an array of parameters
	private static class SoapResponseParameterParser extends StructuredSaxParser
	{
		PreparedScpdAction action;
		int currentArgument;
		ArrayList<Object> vectorResult;

		public SoapResponseParameterParser(PreparedScpdAction action)
		{
			this.action = action;
			this.currentArgument = 0;
			this.vectorResult = new ArrayList<Object>(5);
			//Skip input arguments
			while (currentArgument < action.arguments.length && action.arguments[currentArgument].direction == UpnpScpdActionArgumentDirection.In)
			{
				currentArgument++;
			}
		}

		@Override
		public boolean startChildElement(String uri, String localName,String name, Attributes attributes) throws SAXException 
		{
			if (this.currentArgument >= this.action.arguments.length)
			{
				throw new SAXException("Too many parameters in SOAP response.");
			}
			PreparedScpdArgument anArg = this.action.arguments[this.currentArgument];
			if (anArg.direction!=UpnpScpdActionArgumentDirection.Out)
			{
				throw new SAXException("SCPD action argument declarations are malformed.");
			}
			//Should add validation for namespace here.
			if (!localName.equals(anArg.name))
			{
				Log.debug("Soap parameter doesn't match corresponding SCPD declaration: %s,%s",anArg.name, localName);
			}
			push(new StructuredSaxTextParser());
			return true;
		}

		@Override
		public void  endChildElement(String uri, String localName,String name, Object value) throws SAXException
		{
			PreparedScpdArgument anArg = this.action.arguments[this.currentArgument];
			localName.equals(anArg.name);
			this.currentArgument++;
			try
			{
				// Conversion uses the argument's declared type, and a ParseException becomes a
				// SAXException, so the whole reply is rejected.
				Object result = anArg.FromString((String)value);
				vectorResult.add(result);
			}
			catch(ParseException ex)
			{
				throw new SAXException("SOAP response parameter is in an invalid format.", ex);
			}
		}
		
		@Override
		public void endElement() throws SAXException
		{
			//Convert vector to object array
			Object[] result = new Object[vectorResult.size()];
			result = vectorResult.toArray(result);
			// A reply with fewer out values than the action declares is rejected here, while an
			// excess is already rejected in startChildElement.
			if (result.length != this.action.getNumberOfOutParameters())
			{
	 			throw new SAXException(String.format("Invalid soap response for action %s. Expecting %d argumenst but %d were returned.", action.name, action.getNumberOfOutParameters(), result.length));
			}
			setResult(result);
		}
	}
	
	/**
	 * Carries a device-reported fault up through the parser chain; parseSoapResponse and
	 * parseSoapFault turn it into a CodedUpnpException.
	 */
	private static class UpnpServerFault
	{
		int errorCode;
		String description;
		
		public UpnpServerFault(int code, String description)
		{
			this.errorCode = code;
			this.description = description;
		}
		
		public int getErrorCode()
		{
			return errorCode;
		}
		
		public String getDescription()
		{
			return description;
		}
	}
	
	/*
	 * Returns true once cancel() has been called
	 */
	public boolean isCancelled()
	{
		return cancelled;
	}
	
	/*
	 * This method may be called by any thread to stop execution of any http operations
	 * invoked by this service
	 */
	public void cancel()
	{
		synchronized (this.pendingHttpRequests)
		{
			if (cancelled)
			{
				return;
			}
			cancelled = true;
			for(HttpRequestBase request : pendingHttpRequests)
			{
				try
				{
					request.abort();
				}
				catch(Throwable ex)
				{
				}
			}
			pendingHttpRequests.clear();
		}
	}
	
	private void onHttpOperationStarted(HttpRequestBase request)
	{
		if (request == null)
		{
			return;
		}
		// Checking the flag under the same lock as cancel() closes the window in which a request
		// could be registered just after cancel() swept the list and would then never be aborted.
		synchronized (this.pendingHttpRequests)
		{
			if (cancelled)
			{
				//Abort immediately
				try
				{
					request.abort();
				}
				catch(Throwable ex)
				{
				}
			}
			else
			{
				this.pendingHttpRequests.add(request);
			}
		}
	}
	
	/**
	 * The null check lets finally blocks call this even when no request was built; the request is
	 * removed whether it succeeded, failed or was aborted.
	 */
	private void onHttpOperationComplete(HttpRequestBase request)
	{
		if (request == null)
		{
			return;
		}
		synchronized ( pendingHttpRequests)
		{
			pendingHttpRequests.remove(request);
		}
	}
	
	public interface UpnpEventListener
	{
		void onEvent(List<UpnpEventProperty> props);
		void onError(Exception ex);
	}
}
