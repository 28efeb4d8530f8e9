/*
 * An HTTP server hosting a content directory and a media renderer, given the port range 8192 to
 * 8291. handleRequest asks each device's handleGet. getVerbResponse routes POST, SUBSCRIBE and
 * UNSUBSCRIBE to the matching device handler. Both ask the devices in the fixed order content
 * directory, then renderer. Format and address settings fan out to every device, enabled or not,
 * while getDevices filters by the enabled flag. A boot ID from a random UUID is created at
 * construction and replaced on demand.
 */
package com.daltevo.upnp;

import android.content.Context;

import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.httpserver.MicroHttpServer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpResponse;

/**
 * HTTP server of the hosted MediaServer and MediaRenderer devices. Each request goes to the
 * devices in turn, and the first one that answers it wins; none gives 404.
 */
public class UpnpServer extends MicroHttpServer
{
	private static final int FIRST_PORT = 8192;
	private static final int LAST_PORT = 8291;

	private UpnpHostedContentDirectory contentDirectory;
	private UpnpHostedMediaRenderer mediaRenderer;
	private IUpnpHostedDevice[] allDevices;
	private String bootID;

	/**
	 * wifiAddress is the IPv4 address to bind, first octet in the lowest byte; 0 binds all.
	 */
	public UpnpServer(Context context, int wifiAddress) throws HttpException
	{
		// The devices take this server in their constructors, so they are created only after the
		// base class is set up.
		super(context, FIRST_PORT, LAST_PORT, wifiAddress, Thread.NORM_PRIORITY);
		contentDirectory = new UpnpHostedContentDirectory(this, context);
		mediaRenderer = new UpnpHostedMediaRenderer(this, context);
		// Array order sets priority: the content directory is asked first, so it serves any URI
		// that both devices would answer.
		allDevices = new IUpnpHostedDevice[] { contentDirectory, mediaRenderer };
		// The ID is set during construction, so getBootID never returns null.
		generateNewBootID();
	}

	/**
	 * Despite the method name, it sets both devices' flags independently; getDevices reflects them
	 * on its next call.
	 */
	public void setMediaServerEnabled(boolean mediaServerEnabled, boolean mediaRendererEnabled)
	{
		contentDirectory.setDeviceEnabled(mediaServerEnabled);
		mediaRenderer.setDeviceEnabled(mediaRendererEnabled);
	}

	public void setSupportedAudioFormats(int formatFlags)
	{
		// Goes to every device regardless of its enabled flag.
		for (IUpnpHostedDevice device : allDevices)
			device.setSupportedAudioFormats(formatFlags);
	}

	public void setWebServerBaseAddresses(InetAddress[] addresses, int port)
	{
		for (IUpnpHostedDevice device : allDevices)
			device.setWebServerAddresses(addresses, port);
	}

	public void generateNewBootID()
	{
		// Each call replaces the ID with a fresh random UUID string.
		bootID = UUID.randomUUID().toString();
	}

	public String getBootID()
	{
		return bootID;
	}

	/**
	 * The enabled devices, which are the ones to announce.
	 */
	public IUpnpHostedDevice[] getDevices()
	{
		// Builds a new array on each call, so a caller's copy does not change when flags change
		// later.
		ArrayList<IUpnpHostedDevice> result = new ArrayList<IUpnpHostedDevice>();
		for (IUpnpHostedDevice device : allDevices)
			if (device.getDeviceEnabled())
				result.add(device);
		return result.toArray(new IUpnpHostedDevice[result.size()]);
	}

	@Override
	public HttpEntity handleRequest(String uri, HttpRequest request, HttpResponse response) throws HttpErrorException
	{
		// Disabled devices are asked too; whether they answer is left to each device.
		for (IUpnpHostedDevice device : allDevices)
		{
			HttpEntity entity = device.handleGet(uri, request, response);
			if (entity != null)
				return entity;
		}
		throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
	}

	@Override
	protected ExtendedVerbType getExtendedVerbType(String method)
	{
		// SUBSCRIBE and UNSUBSCRIBE carry no body in UPnP eventing, so they are marked as verbs
		// without an entity; any other method follows the base class.
		if (method.equals("SUBSCRIBE") || method.equals("UNSUBSCRIBE"))
			return ExtendedVerbType.NoEntity;
		return super.getExtendedVerbType(method);
	}

	@Override
	protected HttpEntity getVerbResponse(String verb, HttpRequest request, BasicHttpResponse response) throws HttpErrorException, InterruptedException
	{
		// Any other verb is left to the base class.
		if (!verb.equals("POST") && !verb.equals("SUBSCRIBE") && !verb.equals("UNSUBSCRIBE"))
			return super.getVerbResponse(verb, request, response);
		// The raw request-line URI, query included, goes to handlePost; the subscribe handlers
		// read what they need from the request itself.
		String uri = request.getRequestLine().getUri();
		for (IUpnpHostedDevice device : allDevices)
		{
			HttpEntity entity;
			if (verb.equals("POST"))
				entity = device.handlePost(uri, request, response);
			else if (verb.equals("SUBSCRIBE"))
				entity = device.handleSubscribe(request, response);
			else
				entity = device.handleUnsubscribe(request, response);
			if (entity != null)
				return entity;
		}
		throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
	}
}
