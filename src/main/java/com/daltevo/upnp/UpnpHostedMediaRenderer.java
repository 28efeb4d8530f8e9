/*
 * Hosts a UPnP MediaRenderer device: it advertises a fixed set of SSDP targets, serves a device
 * description built from a raw XML template, and routes POST, GET, SUBSCRIBE and UNSUBSCRIBE
 * requests by path prefix to connection-manager, AV-transport and rendering-control servers.
 * Enabling the device starts and binds a local player service, and once connected the player
 * interface is handed to the AV-transport and rendering-control servers; disconnect, binder death
 * or disabling takes it away again. The device USN is created once, saved in preferences and
 * shared process-wide in a static field. POST and GET requests get null while the device is
 * disabled.
 */
package com.daltevo.upnp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.twoplayer2.R;
import com.daltevo.twoplayerservice.IPlayerService;
import com.daltevo.twoplayerservice.LocalPlayerService;
import com.daltevo.twoplayerservice.ServiceUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;

public class UpnpHostedMediaRenderer implements IUpnpHostedDevice
{	
	/**
	 * Changed only through setDeviceEnabled, which binds or unbinds the player service when the
	 * value flips.
	 */
	private boolean mediaServerEnabled;
	Context context;
	private UpnpServer server;
	String[] ssdpQualifiers;
	/**
	 * Shared by every instance in the process and loaded at most once; guarded by usnLock.
	 */
	private static String deviceUSN;
	/**
	 * Also guards deviceName inside getFriendlyName.
	 */
	private static Object usnLock = new Object();
	private UpnpConnectionManagerServer connectionManagerServer;
	private UpnpAVTransportServer avTransportServer;
	private UpnpRenderingControlServer renderingControlServer;
	String serialNumber;
	String deviceName;
	/**
	 * Guards deviceDescription and lastServerAddress, which together form a cache keyed by the
	 * server address.
	 */
	Object descriptionSyncLock = new Object();
	String deviceDescription;
	String lastServerAddress; // local address of the service
	private IBinder playerServiceBinder;
	/**
	 * Volatile because the connection callbacks and the death recipient write it while other
	 * threads may read it.
	 */
	private volatile IPlayerService playerService;
	
	public UpnpHostedMediaRenderer(UpnpServer server, Context context)
	{
		this.server = server;
		this.context = context;
		
		// Loads the USN and name up front, so a new USN is generated and saved before any request
		// arrives.
		getDeviceUSN();
		getFriendlyName();
	
		connectionManagerServer = new UpnpConnectionManagerServer(context, false);
		avTransportServer = new UpnpAVTransportServer(context);
		renderingControlServer = new UpnpRenderingControlServer(context);
		
		// Six SSDP targets: root device, this device's own uuid, the three hosted services, and
		// the device type.
		ssdpQualifiers = new String[6];
		ssdpQualifiers[0] = "upnp:rootdevice";
		ssdpQualifiers[1] = getDeviceUSN();
		ssdpQualifiers[2] = "urn:schemas-upnp-org:service:ConnectionManager:1";
		ssdpQualifiers[3] = "urn:schemas-upnp-org:service:RenderingControl:1";
		ssdpQualifiers[4] = "urn:schemas-upnp-org:service:AVTransport:1";
		ssdpQualifiers[5] = "urn:schemas-upnp-org:device:MediaRenderer:1";
	}
	
	@Override
	public void setSupportedAudioFormats(int formats)
	{
		connectionManagerServer.setSupportedAudioFormats(formats);
	}
	
	@Override
	public String[] getSsdpQualifiers()
	{
		return ssdpQualifiers;
	}
	
	public Context getContext()
	{
		return this.context;
	}
	
	String getDeviceDescriptionResponseText(String serverAddress)
	{
		synchronized(this.descriptionSyncLock)
		{
			if (this.deviceDescription == null || !Utility.compareStrings(serverAddress, this.lastServerAddress))
			{
				this.lastServerAddress = serverAddress;
				String baseAddress = "http://" + serverAddress;
				Resources res = this.getContext().getResources();
				InputStream is = res.openRawResource(R.raw.renderer_description);
				String txt = "";
				try
				{
					txt = Utility.StreamToString(is);
					// Each value is XML-encoded before substitution, so characters such as & or <
					// in the friendly name keep the document well formed.
					txt = txt.replace("$(DEVICENAME)", XmlHelpers.encodeXmlText(getFriendlyName()));
					txt = txt.replace("$(UDN)", XmlHelpers.encodeXmlText(this.getDeviceUSN()));
					txt = txt.replace("$(SERIALNUMBER)", XmlHelpers.encodeXmlText(getDeviceSerialNumber()));
					txt = txt.replace("$(BASEADDRESS)", XmlHelpers.encodeXmlText(baseAddress));
				}
				catch (IOException e)
				{
					Log.error(e);
				}
				finally 
				{
					Utility.safeClose(is);
				}
				this.deviceDescription = txt;
			}
			
			return this.deviceDescription;
		}
	}

	
	HttpEntity getDeviceDescriptionResponse(HttpRequest request, HttpResponse response)
	{
		response.addHeader("Content-Type", "text/xml;charset=\"utf-8\"");
		// The request must carry an x-server-address header; its host and port become the base
		// address in the description.
		String serverAddress = request.getFirstHeader("x-server-address").getValue();
		String text = getDeviceDescriptionResponseText(serverAddress);
		StringEntity ret = null;
		try
		{
			// If UTF-8 is unsupported the error is logged and null is returned as the entity.
			ret = new StringEntity(text, "UTF-8");
		}
		catch (java.nio.charset.UnsupportedCharsetException e)
		{
			Log.error(e);
		}
		
		return ret;
	}
	
	/**
	 * Uses the device's ANDROID_ID, cached per instance, with "unknown" when the setting is null
	 * or empty.
	 */
	private String getDeviceSerialNumber()
	{
		if (this.serialNumber == null)
		{
			String newSerialNumber = android.provider.Settings.Secure.getString(
					this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (Utility.isNullOrEmpty(newSerialNumber))
				newSerialNumber = "unknown";
			this.serialNumber = newSerialNumber;
		}
		return this.serialNumber;
	}

	@Override
	public String getDeviceUSN()
	{
		return getConfiguredDeviceUSN(getContext());
	}
	
	/**
	 * Static so other code can read the identity without an instance. The first call reads
	 * "MediaRendererUSN"; if absent it builds "uuid:" plus a random UUID, so the same identity
	 * survives restarts.
	 */
	public static String getConfiguredDeviceUSN(Context context)
	{
		synchronized(usnLock)
		{
			if (deviceUSN == null)
			{
				// check preferences
				SharedPreferences prefs = ServiceUtility.getDefaultServicePreferences(context);
				deviceUSN = prefs.getString("MediaRendererUSN", null);
				if (deviceUSN == null)
				{
					// no value in preferences, create a new USN and save it for later
					UUID newuuid = UUID.randomUUID();
					deviceUSN = "uuid:" + newuuid.toString();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("MediaRendererUSN", deviceUSN);
					// commit writes synchronously while the lock is held, so no other caller can
					// generate a second USN.
					editor.commit();
				}
			}		
			return deviceUSN;
		}
	}
	
	/**
	 * Reads "MediaServerName" once per instance, falling back to the device model; later
	 * preference changes are not seen by this instance. It holds both the instance monitor and
	 * usnLock.
	 */
	private synchronized String getFriendlyName()
	{
		synchronized(usnLock)
		{
			if (deviceName == null)
			{
				// check preferences
				SharedPreferences prefs = ServiceUtility.getDefaultServicePreferences(context);
				deviceName = prefs.getString("MediaServerName", null);
				if (deviceName == null)
					deviceName = Build.MODEL;
			}
			
			return deviceName;
		}
	}
	
	/**
	 * SOAP control calls arrive here; a CodedUpnpException from a service is turned into a UPnP
	 * fault body rather than thrown.
	 */
	@Override
	public HttpEntity handlePost(String absPath, HttpRequest req, BasicHttpResponse resp)
		throws HttpErrorException, InterruptedException
	{
		try
		{
			if (!getDeviceEnabled())
				return null;

			// The cast assumes the HTTP layer delivers POST requests as entity-enclosing requests.
			HttpEntityEnclosingRequest ereq = (HttpEntityEnclosingRequest) req;
			if (absPath.startsWith("/cmr/"))
				return connectionManagerServer.servicePost(absPath, ereq, resp);
			if (absPath.startsWith("/avt/"))
				return avTransportServer.servicePost(absPath, ereq, resp);
			if (absPath.startsWith("/rc/"))
				return renderingControlServer.servicePost(absPath, ereq, resp);
			
			return null;
		}
		catch (CodedUpnpException x)
		{
			return makeUpnpErrorEntity(x, resp);
		}
	}
	
	/**
	 * The description path must match exactly, while service paths match by prefix. Unlike POST, a
	 * CodedUpnpException here becomes a plain 500 HttpErrorException carrying the exception
	 * message.
	 */
	@Override
	public HttpEntity handleGet(String absPath, HttpRequest req, HttpResponse resp) throws HttpErrorException
	{
		try
		{
			
			if (absPath.equals("/RendererDescription.xml"))
			{
				if (!getDeviceEnabled())
					return null;
				return getDeviceDescriptionResponse(req, resp);
			}
			if (absPath.startsWith("/cmr/"))
			{
				if (!getDeviceEnabled())
					return null;
				return connectionManagerServer.serviceRequest(absPath, req, resp);
			}
			if (absPath.startsWith("/avt/"))
			{
				if (!getDeviceEnabled())
					return null;
				return avTransportServer.serviceRequest(absPath, req, resp);
			}
			if (absPath.startsWith("/rc/"))
			{
				if (!getDeviceEnabled())
					return null;
				return renderingControlServer.serviceRequest(absPath, req, resp);
			}
			
			return null;
		}
		catch (CodedUpnpException x)
		{
			throw new HttpErrorException(500, Utility.getExceptionMessage(x));
		}
	}
	
	/**
	 * Sets Date to the current time and Last-Modified to the file's modification time, both in
	 * HTTP date format.
	 */
	private void addDateHeaders(HttpResponse response, File f)
	{
		Date modified = new Date(f.lastModified());
		
		response.addHeader("Date", HttpDateFormatter.format(new Date()));
		response.addHeader("Last-Modified", HttpDateFormatter.format(modified));
	}
	
	/**
	 * Splits on '&' and the first '='; e.g. "a=1&b=x%20y&c" gives {a=1, b=x y}, and "c" is
	 * skipped. Only values are URI-decoded, and a repeated key keeps its last value.
	 */
	private HashMap<String, String> getQueryParameters(String query) 
	{
		HashMap<String, String> ret = new HashMap<String, String>();
		String[] parts = query.split("&");
		for (String part : parts)
		{
			int nPos = part.indexOf('=');
			if (nPos == -1)
				continue;
			String key = part.substring(0, nPos);
			String value = part.substring(nPos+1);
			value = Uri.decode(value);
			ret.put(key, value);
		}
		
		return ret;
	}

	/**
	 * Builds the UPnP control error envelope; e.g. code 401 yields <errorCode>401</errorCode>,
	 * with the message XML-escaped in errorDescription. The status becomes 500, and an encoding
	 * failure is raised as a bare 500 error.
	 */
	private HttpEntity makeUpnpErrorEntity(CodedUpnpException x, HttpResponse response) throws HttpErrorException
	{
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/' s:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>");
		sb.append("<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>");
		sb.append("<UPnPError xmlns='urn:schemas-upnp-org:control-1-0'><errorCode>");
		sb.append(x.getCode());
		sb.append("</errorCode><errorDescription>");
		XmlHelpers.encodeXmlText(sb, x.getMessage());
		sb.append("</errorDescription></UPnPError></detail>");
		sb.append("</s:Fault></s:Body></s:Envelope>");

		HttpEntity retEntity = null;
		response.addHeader("Content-Type", "text/xml;charset=\"utf-8\"");
		response.setStatusCode(500);
		response.setReasonPhrase("Internal Server Error");
		try
		{
			StringEntity entity = new StringEntity(sb.toString(), "UTF-8");
			retEntity = entity;
		}
		catch (java.nio.charset.UnsupportedCharsetException e)
		{
			Log.error(e);
			throw new HttpErrorException(500);
		}
		
		return retEntity;
	}
	@Override
	public void setWebServerAddresses(InetAddress[] addresses, int port)
	{
		
	}

	/**
	 * Routes by the request URI prefix; unlike POST and GET this does not check whether the device
	 * is enabled.
	 */
	@Override
	public HttpEntity handleSubscribe(HttpRequest req, BasicHttpResponse resp)
			throws HttpErrorException
	{
		String path = req.getRequestLine().getUri();
		if (path.startsWith("/cmr/"))
			return connectionManagerServer.subscribe(path, req, resp);
		if (path.startsWith("/avt/"))
			return avTransportServer.subscribe(path, req, resp);
		if (path.startsWith("/rc/"))
			return renderingControlServer.subscribe(path, req, resp);
		
		return null;
	}

	@Override
	public HttpEntity handleUnsubscribe(HttpRequest req, BasicHttpResponse resp)
			throws HttpErrorException
	{
		String path = req.getRequestLine().getUri();
		if (path.startsWith("/cmr/"))
			return connectionManagerServer.unsubscribe(path, req, resp);
		if (path.startsWith("/avt/"))
			return avTransportServer.unsubscribe(path, req, resp);
		if (path.startsWith("/rc/"))
			return renderingControlServer.unsubscribe(path, req, resp);
		
		return null;
	}

	
	/**
	 * Acts only on a change, so repeated enable calls do not bind a second time and repeated
	 * disables do not unbind twice.
	 */
	@Override
	public void setDeviceEnabled(boolean value)
	{
		if (this.mediaServerEnabled != value)
		{
			this.mediaServerEnabled = value;
			if (this.mediaServerEnabled)
				onStartService();
			else
				onStopService();
		}
	}
	
	
	@Override
	public boolean getDeviceEnabled()
	{
		return this.mediaServerEnabled;
	}
	
	@Override
	public String getBootID()
	{
		return this.server.getBootID();
	}
	
	@Override
	public String getDeviceDescriptionURL()
	{
		return "/RendererDescription.xml";
	}
	
	//region Player Service
	ServiceConnection playerServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, final IBinder service)
		{
			Log.debug("AVTransport player service connected.");
			playerServiceBinder = service;
			playerService = IPlayerService.Stub.asInterface(service);
			try
			{
				// Links the death recipient first, then takes a reference that onStopService
				// releases; a RemoteException skips the remaining steps, leaving the field set but
				// the servers possibly without the player.
				service.linkToDeath(mPlayerServiceDeathRecipient, 0);
				playerService.addReference();
				avTransportServer.setPlayerService(playerService);
				renderingControlServer.setPlayerService(playerService);
			}
			catch (RemoteException e)
			{
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Servers are cleared before the field is nulled, so they stop using the player first.
			Log.debug("AVTransport player service disconnected.");
			playerServiceBinder = null;
			avTransportServer.setPlayerService(null);
			renderingControlServer.setPlayerService(null);
			playerService = null;
		}
	};

	IBinder.DeathRecipient mPlayerServiceDeathRecipient = new IBinder.DeathRecipient()
	{
		// Runs when the player's process dies; clears every holder of the binder so no call
		// reaches a dead object.
		public void binderDied()
		{
			avTransportServer.setPlayerService(null);
			renderingControlServer.setPlayerService(null);
			playerServiceBinder = null;
			playerService = null;
			Log.error("Player Service died unexpectedly.");
		}
	};

	/**
	 * Starting the service before binding keeps it running apart from this binding; the bind then
	 * delivers the interface through playerServiceConnection.
	 */
	private void onStartService()
	{
		Intent intentService = new Intent(this.getContext(), LocalPlayerService.class);
		this.getContext().startService(intentService);
		
		// bind to the player service
		Intent bindIntent = new Intent(this.getContext(), com.daltevo.twoplayerservice.LocalPlayerService.class);
		Log.debug("Starting Media Server connection to Player service.");
		if (!this.getContext().bindService(bindIntent, playerServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY))
			Log.error("Failed to connect to Player service.");
	}
	
	/**
	 * Undoes onStartService: unlinks the death recipient, detaches the servers, and releases the
	 * reference taken on connect before unbinding.
	 */
	private void onStopService()
	{
		Log.debug("Stopping Media Server connection to Player service.");
		if (this.playerServiceBinder != null)
		{
			this.playerServiceBinder.unlinkToDeath(mPlayerServiceDeathRecipient, 0);
			this.playerServiceBinder = null;
		}
		
		if (this.playerService != null)
		{
			this.avTransportServer.setPlayerService(null);
			this.renderingControlServer.setPlayerService(null);
			try
			{
				this.playerService.releaseReference();
			}
			catch (RemoteException e) {}
			this.playerService = null;
		}

		// Called even if the connection never completed, as long as the bind was requested in
		// onStartService.
		this.getContext().unbindService(playerServiceConnection);
	}
	//endregion
}
