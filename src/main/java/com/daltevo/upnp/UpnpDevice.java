package com.daltevo.upnp;

import android.content.Context;
import android.os.SystemClock;

import com.daltevo.asyncio.AsyncOperation;
import com.daltevo.asyncio.WorkerThread;
import com.daltevo.common.Log;
import com.daltevo.common.TwoPlayerHttpClient;
import com.daltevo.common.Utility;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * A device starts from an SSDP notification, or is a sub-device of one. Services stay an empty
 * array, and subDevices stays null, until the description is fetched or passed in.
 */
public class UpnpDevice
{
	private static final String MEDIACENTER_MODEL_URL = "http://go.microsoft.com/fwlink/?LinkId=105926";
	private static final String WDTVLIVE_MODEL_URL = "http://www.wdtvlive.com/";
	private static final String GALAXY_TAB_SERVER_MODEL_URL = "http://www.sec.co.kr";

	private boolean isActive;
	/**
	 * This counter is shared by all instances. Each new device takes the next value, so the first
	 * one gets 20.
	 */
	static long nextItemID = 20;
	
	Context context; 
	String hostAddress;		// IP address of host
	String deviceUniqueName;
	URL deviceDescriptionURL;
	UpnpDevice parentDevice;
	UpnpDeviceDescription description;
	ArrayList<IEndGetDeviceDescription> endGetDeviceDescriptionListeners;
	WorkerThread workerThread;
	UpnpService[] services = new UpnpService[] {};
	UpnpDevice[] subDevices;
	UpnpDeviceStatus status;
	long deviceTimeout;
	
	// This field is true if the device is still active as far as we are concerned.
	public boolean getIsActive()
	{
		return isActive;
	}
	public void setIsActive(boolean value)
	{
		isActive = value;
	}
	
	
	public Context getContext()
	{
		return context;
	}

	/**
	 * This initializer runs for both constructors, so sub-devices get their own IDs too.
	 */
	long itemID = nextItemID++;
	public long getItemID()
	{
		return itemID;
	}
	

	/**
	 * Creates a new instance of a UPNP device.  This instance is one of from an ssdpNotification packet on
	 * the local network.  This device instance is minimally initialized and cannot be used until the device
	 * has been initialized.  
	 * @param context Context instance of the parent.
	 * @param notification SsdpNotification instance describing the device.
	 * @throws UpnpException if the notification's location is not a valid URL.
	 */
	public UpnpDevice(Context context, SsdpNotification notification) throws UpnpException
	{
		// This counts as a notification at the current address, so shouldSwitchAddresses returns
		// false for the first 10 seconds.
		this.lastNotificationAtThisAddress = SystemClock.uptimeMillis();
		this.context = context;
		try
		{
			this.deviceDescriptionURL = new URL(notification.getLocation());
		}
		catch (MalformedURLException e)
		{
			throw new UpnpException("Malformed device information URL: " + notification.getLocation());
		}
		
		this.deviceUniqueName = notification.getDeviceUniqueName();
		this.hostAddress = notification.getHostAddress();
		this.status = UpnpDeviceStatus.Offline;
	}

	public UpnpDevice getParentDevice()
	{
		return this.parentDevice;
	}
	
	/**
	 * The sub-device copies the parent's context, URL, unique name, host and current status. It
	 * builds its own sub-devices and services from the given description right away.
	 */
	public UpnpDevice(UpnpDevice parentDevice, UpnpDeviceDescription deviceDescription) throws MalformedURLException
	{
		this.parentDevice = parentDevice;
		this.lastNotificationAtThisAddress = SystemClock.uptimeMillis();
		this.context = parentDevice.context;
		this.deviceDescriptionURL = parentDevice.deviceDescriptionURL;
		this.deviceUniqueName = parentDevice.deviceUniqueName;
		this.hostAddress = parentDevice.hostAddress;
		this.status = parentDevice.status;
		
		this.description = deviceDescription;
		CreateSubDevices(deviceDescription.getSubDeviceDescriptions());
		CreateServices(deviceDescription.getServiceDescriptions());
	}

	public UpnpDeviceStatus getStatus()
	{
		return this.status;
	}
	
	/**
	 * The status is pushed down recursively to every sub-device.
	 */
	public void setStatus(UpnpDeviceStatus value)
	{
		this.status = value;
		if (this.getSubDevices() == null)
			return;
		for (UpnpDevice dev : this.getSubDevices())
			dev.setStatus(value);
	}

	public Object getManufacturer() 
	{
		return description != null ? description.manufacturer : null;
	}

	public String getModelURL()
	{
		return description != null ? description.modelURL : null;
	}
	

	/**
	 * PNG is preferred; JPEG is tried only when no PNG icon was found.
	 */
	public URL getIconURL(int idealWidth, int idealHeight)
	{
		URL url = getIconURL(idealWidth, idealHeight, "image/png");
		if (url == null)
			url = getIconURL(idealWidth, idealHeight, "image/jpeg");
		return url;
	}

	/**
	 * Returns the url of the icon that best matches the desired image sizes.
	 * @param idealWidth Desired width, or -1 for any width.
	 * @param idealHeight Desired height, or -1 for any height.
	 * @param imageType MIME type of the icon.
	 * @return The icon url, or null if no icon was found.
	 */
	public URL getIconURL(int idealWidth, int idealHeight, String imageType)
	{
		try
		{
			if (description == null || description.getIcons() == null)
				return null;
	
			String maxPngUrl = null;
			int maxPngPixels = 0;
			
			// Look for an exact match first.
			for (UpnpDeviceIcon i : description.getIcons())
			{
				if (!i.getMimeType().contentEquals(imageType))
					continue;
				if (idealWidth != -1 && i.getWidth() != idealWidth)
					continue;
				if (idealHeight != -1 && i.getHeight() != idealHeight)
					continue;
				return MakeDeviceURL(i.getURL());
			}
			
			// Look for the smallest icon that is at least twice as
			// big as the desired size.
			int bestMatch = Integer.MAX_VALUE;
			for (UpnpDeviceIcon i : description.getIcons())
			{
				if (!i.getMimeType().contentEquals(imageType))
					continue;
				if (idealWidth != -1 && i.getWidth() < idealWidth * 2)
					continue;
				if (idealHeight != -1 && i.getHeight() < idealHeight * 2)
					continue;
		
				int value = 0;
				if (idealWidth != -1 && idealHeight != -1)
					value = i.getHeight() * i.getWidth();
				else if (idealWidth != -1)
					value = i.getWidth();
				else if (idealHeight != -1)
					value = i.getHeight();
				
				if (value < bestMatch)
				{
					bestMatch = value;
					maxPngUrl = i.getURL();
				}
			}
	
			// Otherwise fall back to the largest icon of that type.
			if (maxPngUrl == null)
			{
				for (UpnpDeviceIcon i : description.getIcons())
				{
					if (!i.getMimeType().contentEquals(imageType))
						continue;
			
					int value = i.getWidth() * i.getHeight();
					if (value > maxPngPixels)
					{
						maxPngPixels = value;
						maxPngUrl = i.getURL();
					}
				}
			}
			
			return maxPngUrl != null ? MakeDeviceURL(maxPngUrl) : null;
		}
		catch (Exception e)
		{
			// Just return null;
			return null;
		}
	}
	
	/**
	 * A relative path resolves against URLBase when the description has one, and against the
	 * description URL otherwise. An absolute urlString keeps its own host.
	 */
	public URL MakeDeviceURL(String urlString) throws MalformedURLException 
	{
		if (description == null || Utility.isNullOrEmpty(description.getURLBase()))
			return new URL(deviceDescriptionURL, urlString);
		
		return new URL(new URL(description.getURLBase()), urlString);
	}

	/**
	 * The worker thread is created on first use. close() drops it, so a later call creates a new
	 * one.
	 */
	public WorkerThread getWorkerThread()
	{
		if (workerThread == null)
			workerThread = new WorkerThread("UPNPDevice worker thread");
		return workerThread;
	}

	public interface IEndGetDeviceDescription
	{
		void OnGetDeviceDescription(Exception error, UpnpDeviceDescription description);
	};
	
	/**
	 * Retrieve the device description and services used by this device.
	 * @param callback IEndGetDeviceDescription function that is called when the description arrives.
	 */
	public void beginGetDeviceDescription(final IEndGetDeviceDescription callback)
	{
		final URL deviceUrl = getDeviceDescriptionURL();
		
		// A cached description is delivered synchronously on the caller's thread. While a fetch is
		// running, later callers are only queued, so one HTTP request serves all of them.
		if (description != null)
		{
			callback.OnGetDeviceDescription(null, description);
		}
		else if (endGetDeviceDescriptionListeners != null)
        {
            endGetDeviceDescriptionListeners.add(callback);
        }

        else
		{
			endGetDeviceDescriptionListeners = new ArrayList<IEndGetDeviceDescription>();
			endGetDeviceDescriptionListeners.add(callback);
			
			getWorkerThread().execute(new AsyncOperation()
			{
				UpnpDeviceDescription result;
				
				@Override
				public void run() throws Exception
				{
					HttpClient httpclient = TwoPlayerHttpClient.create(3000, 15000);
			
					HttpGet httpget = new HttpGet(deviceUrl.toString());
					httpget.addHeader("USER-AGENT", TwoPlayerHttpClient.getUpnpUserAgentString());
					
					HttpResponse response;
					try
					{
						response = httpclient.execute(httpget);
						if (response.getStatusLine().getStatusCode() != 200)
						    throw new Exception(String.format("Http error %d - %s", 
						            response.getStatusLine().getStatusCode(),
						            response.getStatusLine().getReasonPhrase()));
						
						HttpEntity entity = response.getEntity();
						entity.getContentEncoding();
			
						Log.debug("Fetching device description: " + deviceUrl.toString());
						InputStream content = entity.getContent();
						Log.debug("Device description content received: " + deviceUrl.toString());
						String string = Utility.StreamToString(content);
                        string = Utility.trimZeros(string);
						if (Log.getIsLogWriterEnabled())
						    Log.io("deviceDescription", "", string);

						// Leading whitespace is trimmed only when the first character is a space.
						if (string.length() != 0 && string.charAt(0) == 0x20)
                            string = string.trim();
						String processHeader = null;
						
						// Look for the "Server" header.
						Header header = response.getFirstHeader("Server");
						if (header != null)
		                    processHeader = header.getValue();
		
						result = UpnpDeviceDescription.parse(string, processHeader);
						Log.debug("Device description parsed: " + deviceUrl.toString());
					}
					catch (Exception e)
					{
						// Manually log the exception.
						Log.error("Unexpected error parsing device description.", e);
						// The exception is rethrown so that onComplete receives it as error.
						throw e;
					}
					finally
					{
						httpclient.getConnectionManager().shutdown();
					}
				}

				@Override
				public void onComplete(Exception error)
				{
					if (error == null)
					{
						// description must be set before CreateServices, because that method reads
						// description.getURLBase().
						UpnpDevice.this.description = result;
						try
						{
							UpnpDevice.this.CreateSubDevices(result.getSubDeviceDescriptions());
			
							UpnpDevice.this.CreateServices(result.getServiceDescriptions());
							
							// outstandingScpdRequests starts at the number of services just
							// created.
							outstandingScpdRequests = services.length;
							for (IEndGetDeviceDescription callback : endGetDeviceDescriptionListeners)
								callback.OnGetDeviceDescription(error, result);
						}
						catch (Exception e)
						{
							error = e;
						}
					}
					
					// When the fetch itself failed, description is still null. Clearing the
					// listener list lets a later call start a new fetch.
					if (error != null)
					{
						ArrayList<IEndGetDeviceDescription> listeners = endGetDeviceDescriptionListeners;
						endGetDeviceDescriptionListeners = null;
						for (IEndGetDeviceDescription callback : listeners)
							callback.OnGetDeviceDescription(error, result);
						return;
					}
				}
			});

			
		}
	}
	
	public UpnpDevice[] getSubDevices()
	{
		return subDevices;
	}
	
	/**
	 * A sub-device whose construction throws is logged and dropped. subDevices is always left
	 * non-null afterwards, and empty when there are none.
	 */
	protected void CreateSubDevices(UpnpDeviceDescription[] subDeviceDescriptions)
	{
		ArrayList<UpnpDevice> subDevices = new ArrayList<UpnpDevice>();
		
		if (subDeviceDescriptions != null)
		{ 
			for (UpnpDeviceDescription dev : subDeviceDescriptions)
			{
				try
				{
					UpnpDevice subDevice = new UpnpDevice(this, dev);
					subDevices.add(subDevice);
				}
				catch (Exception e)
				{
					Log.debug("Invalid subdevice description.", e);
				}
			}
		}
		
		this.subDevices = new UpnpDevice[subDevices.size()];
		this.subDevices = subDevices.toArray(this.subDevices);
	}
	
    /**
     * description must already be set. Each service gets this device's current workerThread, which
     * is null if getWorkerThread has not yet been called.
     */
    private void CreateServices(UpnpServiceDescription[] serviceDescriptions) throws MalformedURLException
    {
        // Create services from the serviceDescriptions.
        UpnpService[] newServices = new UpnpService[serviceDescriptions == null ? 0 : serviceDescriptions.length];
        if (serviceDescriptions != null)
        {
            for (int i = 0; i < serviceDescriptions.length; i++)
            {
                UpnpServiceDescription s = serviceDescriptions[i];
                UpnpService service = new UpnpService(
                        getContext(), 
                        s.getServiceType(), 
                        s.getServiceId(), 
                        description.getURLBase(),
                        s.getScpdURL(), 
                        s.getControlURL(), 
                        s.getEventSubURL());
                newServices[i] = service;
                newServices[i].setWorkerThread(workerThread);
            }
        }
        
        services = newServices;
    }

    /**
	 * Stops the worker thread and closes all services of this device.
	 */
	public void close()
	{
		if (workerThread != null)
		{
			workerThread.close();
			workerThread = null;
		}
		
		// Each service is closed even if an earlier close throws.
		for (UpnpService service : services)
		{
			try
			{
				service.close();
			}
			catch (Throwable t)
			{
			}
		}
	}

	public String getHostAddress()
	{
		return hostAddress;
	}
	public String getDeviceUniqueName()
	{
		return deviceUniqueName;
	}
	public URL getDeviceDescriptionURL() 
	{
		return deviceDescriptionURL;
	}
	
	public String getModelName()
	{
		return description != null ? description.modelName : null;
	}
	
	public String getDeviceType()
	{
		return description != null ? description.deviceType : null;
	}
	
	public String getDisplayName()
	{
		return description != null ? description.friendlyName : null;
	}

	private UpnpService[] getServices()
	{
		return services;
	}
	
	/**
	 * This searches depth-first: this device's own services come before its sub-devices. The first
	 * exact type match is returned.
	 */
	public UpnpService getService(String serviceType)
	{
		for (UpnpService service : getServices())
		{
			if (service.getServiceType().equals(serviceType))
				return service;
		}
		
		for (UpnpDevice subDevice : getSubDevices())
		{
			UpnpService href = subDevice.getService(serviceType);
			if (href != null)
				return href;
		}
		
		return null; 
	}

	
	public boolean getIsWDTVDevice()
	{
		// This is a prefix match on modelName, including the trailing space.
		return description != null && description.modelName.startsWith("WD TV ");
	}
	
	public boolean receivingBroadcasts()
	{
		// Example: a broadcast at uptime 100000 ms keeps this true until uptime 130000 ms.
		long wait = 30000;
		return lastBroadcastPacket + wait > SystemClock.uptimeMillis();
	}

	long lastBroadcastPacket;
	public void onBroadcastReceived()
	{
		lastBroadcastPacket = SystemClock.uptimeMillis();
	}
	
	long lastNotificationAtThisAddress;
	
	// True if the given location is the current device description URL.
	private boolean isCurrentAddress(String addressURL)
	{
		URL current = getDeviceDescriptionURL();
		return current != null && addressURL.equals(current.toString());
	}
	
	/**
	 * Returns true if it seems that the devices is now at a different address, but 
	 * is still up (i.e., it is receiving messages from a new address, but the old one was
	 * still sending messages at one time).
	 * @param addressURL Location of the device description reported by the latest notification.
	 * @return True if the address has changed.
	 */
	public boolean shouldSwitchAddresses(String addressURL)
	{
		// Both waits are 10 s. The first call made after the current address has been silent 10 s
		// records the time and returns true. Later calls return false until 10 s have passed since
		// that first call.
		if (isCurrentAddress(addressURL))
			return false;
		
		long notDeadDevice = 10000;
		long oldDeviceIsDeadTimeout = 10000;

		// Old address must not be active.
		long time = SystemClock.uptimeMillis();
		long deltaTime = time - lastNotificationAtThisAddress;
		if (deltaTime < notDeadDevice)
			return false;
		
		// Notifications at new address must be received for 10 seconds before we switch to the new address.
		if (firstNotificationAtNewAddress == 0)
		{
			// 0 means no new-address notification has been seen yet. Only onNotificationReceived
			// resets it.
			firstNotificationAtNewAddress = SystemClock.uptimeMillis();
		}
		else
		{
			deltaTime = SystemClock.uptimeMillis() - firstNotificationAtNewAddress;
			if (deltaTime < oldDeviceIsDeadTimeout)
				return false;
		}
		
		return true;
	}
	
	long firstNotificationAtNewAddress;
	public void onNotificationReceived(String deviceDescriptionURL)
	{
		// Only notifications for the current description URL refresh the timestamp and cancel a
		// pending switch.
		if (deviceDescriptionURL == null || !isCurrentAddress(deviceDescriptionURL))
			return;
		
		lastNotificationAtThisAddress = SystemClock.uptimeMillis();
		firstNotificationAtNewAddress = 0;
	}

	/**
	 * Sub-devices are searched recursively, using a prefix match.
	 */
	public boolean hasMatchingDeviceType(String deviceTypeStartsWith)
	{
		if (getDeviceType().startsWith(deviceTypeStartsWith))
			return true;
		
		for (UpnpDevice d : getSubDevices())
			if (d.hasMatchingDeviceType(deviceTypeStartsWith))
				return true;
		
		return false;
	}

	public boolean hasMatchingServiceType(String serviceTypeStartsWith)
	{
		for (UpnpService s : getServices())
			if (s.getServiceType().startsWith(serviceTypeStartsWith))
				return true;
		
		for (UpnpDevice d : getSubDevices())
			if (d.hasMatchingServiceType(serviceTypeStartsWith))
				return true;
		
		return false;
	}

	/**
	 * The model URL must match exactly, not by prefix.
	 */
	public static boolean isWDTvLive(UpnpDevice renderer)
	{
		return renderer.getModelURL() != null && WDTVLIVE_MODEL_URL.contentEquals(renderer.getModelURL());
	}
	
	public static boolean IsMediaPlayerDevice(UpnpDevice device)
	{
		return device.getModelURL() != null && MEDIACENTER_MODEL_URL.contentEquals(device.getModelURL());
	}

	public static boolean IsGalaxyTabServer(UpnpDevice device)
	{
		return device.getModelURL() != null && GALAXY_TAB_SERVER_MODEL_URL.contentEquals(device.getModelURL());
	}

	int outstandingScpdRequests;
}
