/*
 * Embedded HTTP/1.1 server for Android built on blocking Apache HttpCore connections. open() binds
 * a server socket on the wifi address at the first free port in a range and starts a listener
 * thread; it hands each accepted socket to a thread pool as a ServerConnectionTask. Each task
 * reads requests in a loop, sends GET and HEAD to the subclass's handleRequest and other verbs to
 * getVerbResponse, and writes responses until keep-alive ends or an error closes the connection. A
 * shared connection count takes a wifi lock and a partial wake lock when the first connection
 * opens, and schedules their release when the last one closes.
 */
package com.daltevo.httpserver;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import com.daltevo.asyncio.BackgroundAsyncOperation;
import com.daltevo.asyncio.PrivateThreadPool;
import com.daltevo.common.Log;
import com.daltevo.common.Utility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public abstract class MicroHttpServer 
{
	/**
	 * Tells the request factory how to build a request for a verb: Unknown defers to the library
	 * factory, NoEntity builds a plain request, and HasEntity builds an entity-enclosing request
	 * so its body is read.
	 */
	public enum ExtendedVerbType
	{
		Unknown,
		NoEntity,
		HasEntity,
	}
	
    /**
     * Serves one accepted socket on a pool thread for as many requests as keep-alive allows, and
     * closes that socket when run() ends.
     */
    private class ServerConnectionTask extends BackgroundAsyncOperation
    {
        Socket socket;
        /**
         * Volatile because cancel() reads it from another thread to shut down a connection that
         * run() may be blocked on.
         */
        volatile DefaultHttpServerConnection httpConnection = null;
        
        public ServerConnectionTask(Socket sock)
        {
            socket = sock;
        }
        
        /**
         * Shutting down the connection first closes the socket under a run() blocked on reading,
         * so that call fails and the task ends before the base cancellation runs.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) 
        {
            DefaultHttpServerConnection t = httpConnection;
            if (t != null)
            {
        		try
        		{
        		    t.shutdown();
        		}
        		catch (IOException e)
        		{
        			// ignore errors during shutdown
        		}
            }
            return super.cancel(mayInterruptIfRunning);
        }
        
        @Override
        public void run()
        {
            try 
            {
            	HttpEntity entity = null;
            	// Paired with the decrement in the outer finally block, which runs on every exit
            	// path.
            	incrementConnectionCount();
            	httpConnection = new HttpServerConnectionWithCustomMethods();
            	// The cancel check comes after the field is set, so a cancel that arrived before
            	// the field existed is still honoured; the return passes through the finally that
            	// closes the socket and decrements the count.
            	if (isCancelled())
            	{
            		httpConnection.shutdown();
            		httpConnection = null;
            		return;
            	}
				// This local copy shadows the field, so the loop keeps a stable reference even if
				// cancel() runs meanwhile.
				DefaultHttpServerConnection httpConnection = this.httpConnection;
				httpConnection.bind(socket, createHttpParams());
				InetAddress localAddress = socket.getLocalAddress();
				int port = socket.getLocalPort();
				String serverAddress = localAddress.getHostAddress() + ":" + port;
				while (true)
                {
                    // Read request.
                	HttpRequest request = httpConnection.receiveRequestHeader();
                	Header ffHeader = request.getFirstHeader("x-forwarded-for");
                	if (ffHeader == null) request.addHeader("x-forwarded-for", httpConnection.getRemoteAddress().toString());
                	request.addHeader("x-server-address", serverAddress);
                	ProtocolVersion ver = request.getRequestLine().getProtocolVersion();
                	// Caps the version of the interim reply, so a request marked HTTP/2.0 still
                	// gets a 100 Continue labelled HTTP/1.1.
                	if (!ver.lessEquals(HttpVersion.HTTP_1_1)) ver = HttpVersion.HTTP_1_1;
                    if (request instanceof HttpEntityEnclosingRequest) {
                        // A client that sent Expect: 100-continue waits for this interim reply
                        // before sending the body, so the body can be read only after it is
                        // flushed.
                        if (((HttpEntityEnclosingRequest) request).expectContinue()) 
                        {
                            HttpResponse response = new BasicHttpResponse(ver, HttpStatus.SC_CONTINUE, "Continue");
                            if (response.getStatusLine().getStatusCode() < HttpStatus.SC_OK) 
                            {
                                httpConnection.sendResponseHeader(response);
                        	    response.addHeader(new BasicHeader("Server", serverHeader));
                                httpConnection.flush();
                                httpConnection.receiveRequestEntity((HttpEntityEnclosingRequest) request);
                            }
                        }
                        else 
                        {
                            // The body must be read now, or its bytes would be parsed as the next
                            // request on this connection.
                            httpConnection.receiveRequestEntity((HttpEntityEnclosingRequest) request);
                        }
                    }

            		// Now get the verb and add the entity.
            		boolean keepAlive = false;
            		boolean isHeadRequest = false;
            		try
            		{
    					RequestLine requestLine = request.getRequestLine();
    					LogHttpRequest(request);
    					String method = requestLine.getMethod();
    					isHeadRequest = method.equals("HEAD");
            			BasicHttpResponse response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1), 200, "OK");
            			if (isHttp11(request))
            			{
            				Header connectionHeader = request.getFirstHeader("Connection");
            				// Keep-alive holds only when there is no Connection header or its
            				// value equals "keep-alive" ignoring case; "close" or a value such as
            				// "keep-alive, Upgrade" closes.
            				keepAlive = connectionHeader == null || "keep-alive".compareToIgnoreCase(connectionHeader.getValue()) == 0;
            			}
            	        // HEAD uses the same handler as GET so the headers, including
            	        // Content-Length, match; writeResponse drops the body for HEAD.
            	        if (method.equals("GET") || method.equals("HEAD")) 
            	        {
            	            entity = getEntity(requestLine.getUri(), request, response);
                        	response.setEntity(entity);
            	        }
            	        else
            	        {
                            // Any other verb goes to getVerbResponse, which by default throws 405.
                            entity = getVerbResponse(method, request, response);
                        	response.setEntity(entity);
            	        }
                        if (keepAlive)
                        	response.addHeader(new BasicHeader("Connection", "keep-alive"));
                        else
                        	response.addHeader(new BasicHeader("Connection", "close"));
                        try
                        {
                        	writeResponse(httpConnection, request, response, isHeadRequest);
                        	// Cleared after a successful write so the finally block does not close
                        	// a stream that writing already consumed or closed.
                        	entity = null;
                        }
                        catch (Exception e)
                        {
                        	Log.debug("Failed Http request: " + method + " " + requestLine.getUri());
                			Log.error("Failed to write HTTP response.", e);
                			// Returning here skips the error handlers; the outer finally still
                			// closes the socket and lowers the count.
                			return;
                        }
            		}
            		catch (HttpErrorException httpError)
            		{
            			// A handler error gets a response with its own code and message, and the
            			// connection closes even if keep-alive was asked for.
            			Log.error("Http error: " + request.getRequestLine().getUri() + " " + Utility.getSingleLineExceptionMessage(httpError));
            			closeEntity(entity);
            			entity = null;

            			BasicHttpResponse response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1), httpError.getCode(), httpError.getMessage());
        	    	    response.addHeader(new BasicHeader("Server", serverHeader));
       	    	    	response.addHeader(new BasicHeader("Connection", "close"));
	                    if (!isHeadRequest)
	                    {
	                    	// HEAD responses carry no error page, only the status line and
	                    	// headers.
	                    	entity = createErrorEntity(httpError.getCode(), httpError.getMessage());
	                    	response.setEntity(entity);
	                    }
                    	writeResponse(httpConnection, request, response, isHeadRequest);
                    	// Stops reading from the client before returning; the outer finally then
                    	// closes the connection and the socket.
                    	socket.shutdownInput();
           				return;
            		}
            		catch (InterruptedException e)
            		{
            			keepAlive = false;
            			entity = null;
           				httpConnection.shutdown();
           				return;
            		}
            		catch (Throwable t)
            		{
            			// Server error, send a response message and close the connection.
            			BasicHttpResponse response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1), 500, "Server error.");
            	    	HttpEntity errorEntity = createErrorEntity(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Server error." + t.getMessage());
            	    	response.setEntity(errorEntity);
            	    	response.addHeader(new BasicHeader("Server", serverHeader));
           	    	    response.addHeader(new BasicHeader("Connection", "close"));
                        if (!isHeadRequest)
                        {
                        	response.setEntity(errorEntity);
                        }
                        writeResponse(httpConnection, request, response, isHeadRequest);
            			return;
            		}
            		finally
            		{
            			// The entity is still set only when no response finished writing, so the
            			// handler's stream is released here.
            			if (entity != null)
            			{
            				closeEntity(entity);
            			}
            		}
                	// Without keep-alive the loop ends after one response; otherwise it reads the
                	// next request on the same socket.
                	if (!keepAlive)
                	{
                		// Done with this connection
    	                httpConnection.close();
    	                httpConnection = null;
    	                socket = null;
    	                return;
                	}
                	else
                	{
                 	   entity = null;
                	}
                }
            }
            catch (Throwable e)
            {
            	// disconnected or something else went wrong.
            	if (!(e instanceof ConnectionClosedException))
            	{
            		Log.debug("Connection terminated.", e);
            	}
            }
            finally
            {
            	// This cleanup runs on every exit from run(), so the socket is always closed and
            	// the connection count always decremented.
            	try
            	{
	            	// shut down the connection if necessary.
            		if (httpConnection != null)
            		{
            			httpConnection.close();
            			socket = null;
            		}
            	}
            	catch (Throwable t)
            	{
            		// ignore
            	}
            	// close the socket if still open - just to be sure.
                Utility.safeClose(socket);
                socket = null;
                decrementConnectionCount();
            }
        }
        
		/**
		 * Builds one line of "/Name:value" pairs only when debug logging is on, so the headers are
		 * not walked otherwise.
		 */
		private void LogHttpResponseHeaders(HttpResponse response) 
		{
	        if (Log.getIsDebugLoggingEnabled()) 
	        {
	        	StringBuilder sb = new StringBuilder();
	        	for (Header header : response.getAllHeaders()) 
	        	{
	        		sb.append("/");
	        		sb.append(header.getName());
	        		sb.append(":");
	        		sb.append(header.getValue());
	        	}
	        	Log.debug(sb.toString());
	        }
	    }

		/**
		 * Writes a line such as "GET /a HTTP1.1/Host:x", and only when debug logging is on.
		 */
		private void LogHttpRequest(HttpRequest request) 
		{
	        if (Log.getIsDebugLoggingEnabled()) 
	        {
	        	request.getAllHeaders();
	        	StringBuilder sb = new StringBuilder();
	        	sb.append(request.getRequestLine().getMethod());
	        	sb.append(" ");
	        	sb.append(request.getRequestLine().getUri());
	        	sb.append(" HTTP");
	        	sb.append(request.getRequestLine().getProtocolVersion().getMajor());
	        	sb.append(".");
	        	sb.append(request.getRequestLine().getProtocolVersion().getMinor());
	        	for (Header header : request.getAllHeaders()) 
	        	{
	        		sb.append("/");
	        		sb.append(header.getName());
	        		sb.append(":");
	        		sb.append(header.getValue());
	        	}
	        	Log.debug(sb.toString());
	        }
	    }

		/**
		 * Treats 1.1 and any later version as HTTP/1.1 or above: 1.1 and 2.0 give true, 1.0 gives
		 * false.
		 */
		private boolean isHttp11(HttpRequest request) 
		{
			ProtocolVersion version = request.getRequestLine().getProtocolVersion();
			return (version.getMajor() > 1 || version.getMinor() >= 1);
		}

		/**
		 * Adds the Content-Length, Content-Type and Server headers, sends the headers, then sends
		 * the body unless HEAD or the status forbids one; a suppressed body's stream is closed
		 * instead of sent.
		 */
		private void writeResponse(DefaultHttpServerConnection httpConnection, HttpRequest request, HttpResponse response, boolean isHeadRequest) 
                throws HttpException, IOException 
        {
        	HttpEntity entity = response.getEntity();
        	if (entity != null)
        	{
        	    // The body is framed by this header, so it must match the entity's declared
        	    // length.
        	    response.addHeader(new BasicHeader("Content-Length", Long.toString(entity.getContentLength())));
        	    // The entity's type is copied only when the handler set no Content-Type and the
        	    // body is not empty.
        	    if (response.getFirstHeader("Content-Type") == null && entity.getContentLength() != 0 && entity.getContentType() != null)
        	    	response.addHeader(entity.getContentType());
        	}
            if (response.getFirstHeader("Server") == null)
        	{
        	    response.addHeader(new BasicHeader("Server", serverHeader));
        	}
            
            boolean suppressEntity = false;
            // For HEAD, 1xx, 204 and 304 responses the headers, including Content-Length, still go
            // out but the body does not.
            if (isHeadRequest || isMessageBodySuppressed(response)) 
            {
                suppressEntity = true;
            }
            httpConnection.sendResponseHeader(response);
            LogHttpResponseHeaders(response);
            if (suppressEntity) 
            {
        	    closeEntity(entity);
            } 
            else if (entity != null) 
            {
                httpConnection.sendResponseEntity(response);
            }
            httpConnection.flush();
        }

		/**
		 * Accepts null and swallows any error, so callers can close entities on failure paths
		 * without more handling.
		 */
		private void closeEntity(HttpEntity entity) 
		{
			try
			{
				if (entity != null && entity.getContent() != null) entity.getContent().close();
			}
			catch (Throwable t)
			{
				// NOP
			}
		}

        /**
         * For example, code 404 with "Page not found." gives a page reading "Error 404: Page not
         * found.", whose Content-Length is the byte count of that page.
         */
        private HttpEntity createErrorEntity(int code, String message) 
        {
            BasicHttpEntity entity = new BasicHttpEntity();
    	    byte [] data = ("<html><head></head><body><p>Error " + Integer.toString(code) + ": " + message + "</p></body></html>").getBytes();
    	    InputStream stream = new ByteArrayInputStream(data);
            entity.setContent(stream);
        	entity.setContentType("text/html");
            entity.setContentLength(data.length);
            return entity;
        }
        
        /**
         * True for status 100 to 199, 204 and 304, the codes whose responses carry no body.
         */
        private boolean isMessageBodySuppressed(HttpResponse response) {
            int code = response.getStatusLine().getStatusCode();
            return (code >= HttpStatus.SC_CONTINUE & code < HttpStatus.SC_OK) ||
                   code == HttpStatus.SC_NO_CONTENT || code == HttpStatus.SC_NOT_MODIFIED;
        }

        /**
         * Sends GET and HEAD to the subclass's handleRequest, which fills in the response and
         * returns its body.
         */
        protected HttpEntity getEntity(String uri, HttpRequest request, HttpResponse response) throws HttpErrorException 
        {
			return handleRequest(uri, request, response);
        }
    }
    
    /**
     * Lets the subclass declare verbs beyond the library's built-in set, so such requests are
     * parsed instead of rejected.
     */
    private class HttpRequestFactoryWrapper extends DefaultHttpRequestFactory
    {
        @Override
        public HttpRequest newHttpRequest(RequestLine requestline) throws MethodNotSupportedException 
        {
        	String method = requestline.getMethod();
        	ExtendedVerbType type = getExtendedVerbType(method);
        	Object o;
        	switch (type)
        	{
        	case Unknown:
        		o = super.newHttpRequest(requestline);
        		break;
        	case NoEntity:
        		o = new BasicHttpRequest(requestline);
        		break;
        	case HasEntity:
        		o = new BasicHttpEntityEnclosingRequest(requestline);
        		break;
        	default:
        		o = super.newHttpRequest(requestline);
        	}
        	return (HttpRequest) o;
        }

        @Override
        public HttpRequest newHttpRequest(String method, String uri) throws MethodNotSupportedException 
        {
        	ExtendedVerbType type = getExtendedVerbType(method);
        	Object o;
        	switch (type)
        	{
        	case Unknown:
        		o = super.newHttpRequest(method, uri);
        		break;
        	case NoEntity:
        		o = new BasicHttpRequest(method, uri);
        		break;
        	case HasEntity:
        		o = new BasicHttpEntityEnclosingRequest(method, uri);
        		break;
        	default:
        		o = super.newHttpRequest(method, uri);
        	}
        	return (HttpRequest) o;
        }
    }

	/**
	 * Installs the wrapper factory, so every server connection parses requests through
	 * getExtendedVerbType.
	 */
	private class HttpServerConnectionWithCustomMethods extends DefaultHttpServerConnection 
	{
		@Override
		protected HttpRequestFactory createHttpRequestFactory() 
		{
			return new HttpRequestFactoryWrapper();
		}
	}

	/**
	 * Accepts connections until the server socket is closed; closing it makes accept() throw,
	 * which ends the loop.
	 */
	private class ServerListenerThread extends Thread
    {
        ServerSocket listener;

        public ServerListenerThread(ServerSocket socket)
        {
        	this.setName("HTTPServer Listener Thread");
            listener = socket;
        }
        
        @Override
        public void run()
        {
            try
            {
                 while (true)
                 {
                     Socket connection = listener.accept();
                     // With linger on, close() waits up to 15 seconds for unsent response data to
                     // be delivered.
                     connection.setSoLinger(true, 15);
                     ServerConnectionTask connectionThread = new ServerConnectionTask(connection);
                     threadPool.execute(connectionThread);
                 }
            }
            catch (IOException e)
            {
                Log.debug("HTTP Server thread quit..", e);
            }
        }
        
        public void shutdown() 
        {
            try
            {
               listener.close();
            }
            catch (Throwable t)
            {
            }
        }
    }
    
    private int portNumber;
    int firstPortNumber;
    int lastPortNumber;
    private PrivateThreadPool threadPool = new PrivateThreadPool("HTTP Request", 12, 4);
    ServerListenerThread listenerThread;
    private WifiManager wifiManager;
	private PowerManager powerManager;
	Context context;
	WifiManager.WifiLock wifiLock;
	PowerManager.WakeLock wakeLock;
	/**
	 * Number of live connection tasks; guarded by connectionLock.
	 */
	int connectionCount;
	Object connectionLock = new Object();
	/**
	 * Guards wifiLock, wakeLock and the scheduling of the release timer.
	 */
	Object locksLock = new Object();
	/**
	 * Bound to the Looper of the thread that constructs the server, so that thread must have one;
	 * the release timer runs there.
	 */
	Handler handler = new Handler();
	int threadPriority;
	int wifiAddress;
	Runnable connectionLockTimer = new Runnable() 
	{
		@Override
	    public void run() 
	    {
	        cancelLocks();
	    }
	};

	String serverHeader;
	String serverAddress;

	public String getServerAddress() 
	{
		return serverAddress;
	}

    /**
     * Only stores the settings and looks up the system services; no socket is opened until open()
     * is called.
     */
    public MicroHttpServer(Context context, int firstPort, int lastPort, int wifiAddress, int threadPriority) throws HttpException
    {
    	this.context = context;
    	this.threadPriority = threadPriority;
    	this.firstPortNumber = firstPort;
    	this.lastPortNumber = lastPort;
    	this.wifiAddress = wifiAddress;
    	powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    	wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	serverHeader = makeServerHeader();
    }
    
    /**
     * The wifi address is an int with its lowest byte first, so 0x0100A8C0 becomes 192.168.0.1.
     */
    public void open() throws HttpException
    {
        byte [] addressBytes = new byte[4];
        addressBytes[0] = (byte) ((wifiAddress >> 0) & 0xff);
        addressBytes[1] = (byte) ((wifiAddress >> 8) & 0xff);
        addressBytes[2] = (byte) ((wifiAddress >> 16) & 0xff);
        addressBytes[3] = (byte) ((wifiAddress >> 24) & 0xff);
        InetAddress address;
		try 
		{
			address = Inet4Address.getByAddress(addressBytes);
		} 
		catch (Exception e) 
		{
			throw new HttpException("Invalid wifi addres");
		}

		// Tries ports upward from firstPortNumber; with 8080 to 8082 it tries 8080, 8081 and 8082,
		// then throws with the last bind failure as cause.
		int port = firstPortNumber;
    	while (true) // will be broken or exception thrown
    	{
            ServerSocket listener = null;
	        try 
    		{
        	    listener = new ServerSocket();
        	    InetSocketAddress sa = new InetSocketAddress(address, port);
        	    listener.bind(sa);
    		}
    		catch (IOException exception)
    		{
    			try
    			{
    				if (listener != null) listener.close();
    			}
    			catch (IOException closeException)
    			{
    				// ignore errors during close
    			}
    			port++;
    			if (port > lastPortNumber) throw new HttpException("No server sockets available.", exception);
    			continue;
    		}
	        // The port is recorded before the listener starts, so getPortNumber is valid once
	        // open() returns.
	        setPortNumber(port);
	        Log.debug("HTTP Server started on port " + port);
	        listenerThread = new ServerListenerThread(listener);
	        listenerThread.setPriority(threadPriority);
	        listenerThread.start();
	        break;
    	}
	}
    
    /**
     * Keeps digits up to the second dot and stops at any other character: "4.4.2" gives "4.4",
     * "8.0.0-rc1" gives "8.0", and an empty release gives "".
     */
    private static String getAndroidVersion() 
    {
        String version = Build.VERSION.RELEASE;
        StringBuilder sb = new StringBuilder();
        int nDecimals = 0;
        for (int i = 0; i < version.length(); ++i)
        {
            char c = version.charAt(i);
            if (c == '.')
            {
            	if (++nDecimals == 2) break;
            	sb.append(c);
            }
            else if (c >= '0' && c <= '9')
            {
            	sb.append(c);
            }
            else
            {
            	break;
            }
        }
        return sb.toString();
    }

	/**
	 * Gives a value such as "Android/4.4, UPnP/1.0, " followed by a fixed product token, which is
	 * sent as the Server header.
	 */
	private String makeServerHeader() 
	{
        return "Android/" + getAndroidVersion() + ", UPnP/1.0, TwoPlayer/2.0";
	}

	/**
	 * Releases the locks, closes the listener so no new sockets are accepted, then shuts down the
	 * pool running the connection tasks.
	 */
	public void shutdown() 
	{
		cancelLocks();
	    if (listenerThread != null)
	    {
	    	listenerThread.shutdown();
	    }
	    threadPool.shutdown(true);
	}
    
 	/**
 	 * By default every verb is Unknown, so only the methods the library factory recognises are
 	 * accepted.
 	 */
 	protected ExtendedVerbType getExtendedVerbType(String method)
 	{
 		return ExtendedVerbType.Unknown;
 	}
 	
    /**
     * Empty parameters leave every connection setting at its library default.
     */
    private HttpParams createHttpParams() 
    {
        return new BasicHttpParams();
    }

	/**
	 * Subclasses override this to serve verbs other than GET and HEAD; by default they get a 405
	 * response.
	 */
	protected HttpEntity getVerbResponse(String verb, HttpRequest request, BasicHttpResponse response) throws HttpErrorException, InterruptedException
	{
		throw new HttpErrorException(HttpErrorException.METHOD_NOT_ALLOWED_ERROR);
	}

	/**
	 * Returns the body for a GET or HEAD and may set the status and headers on the response;
	 * throwing HttpErrorException sends an error page instead.
	 */
	public abstract HttpEntity handleRequest(String uri, HttpRequest request, HttpResponse response) throws HttpErrorException;

	/**
	 * Only the change from zero to one connection takes the locks, which also cancels any pending
	 * release.
	 */
	private void incrementConnectionCount() 
	{
		synchronized (connectionLock)
		{
	    	connectionCount++;
	    	if (connectionCount == 1)
	    	{
	    		takeConnectionLock();
	    	}
		}
	}

	/**
	 * When the last connection closes the locks are not released at once; a release is scheduled,
	 * so a new connection within the delay keeps the locks already held.
	 */
	private void decrementConnectionCount() 
	{
		synchronized (connectionLock)
		{
			connectionCount--;
			if (connectionCount == 0)
			{
				releaseConnectionLock();
			}
		}
	}

	/**
	 * Stops any pending release, then releases and clears both locks; calling it again does
	 * nothing because the fields are null.
	 */
	private void cancelLocks() 
	{
		synchronized (locksLock)
		{
			stopConnectionLockTimer();
			if (wifiLock != null)
			{
			    wifiLock.release();
			    wifiLock = null;
			}
			if (wakeLock != null)
			{
				wakeLock.release();
				wakeLock = null;
			}
		}
	}
	
	private void stopConnectionLockTimer() 
	{
    	handler.removeCallbacks(connectionLockTimer);
	}

	private void startConnectionLockTimer() 
	{
	    // The delay is 300000 milliseconds, that is five minutes.
	    handler.postDelayed(connectionLockTimer, 300000);
	}

	/**
	 * Each lock is created and acquired only when absent, so it is held once however often this
	 * runs.
	 */
	protected void takeConnectionLock()
	{
		synchronized (locksLock)
		{
			stopConnectionLockTimer();
			if (wifiLock == null)
			{
	    		wifiLock = wifiManager.createWifiLock("2Player MicroHttpServer");
	    		wifiLock.setReferenceCounted(true);
	    		wifiLock.acquire();
			}
			if (wakeLock == null)
			{
	    		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "2player MicroHttpServer");
	    		wakeLock.setReferenceCounted(true);
	    		wakeLock.acquire();
			}
		}
	}

	/**
	 * Only schedules the timer; the locks stay held until it fires or takeConnectionLock cancels
	 * it.
	 */
	protected void releaseConnectionLock()
	{
		synchronized (locksLock)
		{
        	startConnectionLockTimer();    		
		}
	}

	private void setPortNumber(int number)
	{
		portNumber = number;
	}

	public int getPortNumber()
	{
		return portNumber;
	}
}
