package com.daltevo.upnp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import com.daltevo.asyncio.AsyncOperation;
import com.daltevo.asyncio.PrivateThreadPool;
import com.daltevo.asyncio.ThreadPool;
import com.daltevo.common.BinderList;
import com.daltevo.common.Log;
import com.daltevo.common.TwoPlayerHttpClient;
import com.daltevo.common.Utility;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.NetworkWatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * The UpnpBroadcastServer class maintains a list of the UPnP devices that we know about and  
 * any current subscriptions to watch for devices.
 * 
 * You can use a watch, if you want to establish a long-running watch for a UPnP device on your network.
 * 
 * You can also listen for and respond to UPnP events for the devices you're hosting.
 */
public class UpnpBroadcastServer implements SleepModeWatcher.ResumeFromSleepListener {
   // Service states.
   public static final int DISCONNECTED_STATE = 0;
   /**
    * States are only compared for equality, so their numbers need not follow their order.
    */
   public static final int ROAMING_STATE = 1;
   public static final int SEARCHING_STATE = 2;
   public static final int IDLE_STATE = 4;
   public static final int READY_STATE = 3;
   public static final int FAILOVER_STATE = 5;
   public static final int RECOVER_FROM_FAILOVER_STATE = 6;
      
   int serviceState;

   private boolean mediaServerEnabled;
   boolean mediaRendererEnabled;

   BinderList<ScheduledTask> scheduledActivities;					// all time-scheduled activities are listed in this member.  

   Random r;

   private WifiManager wifiManager;
   private PowerManager powerManager;
   
   Handler handler;  											// used for the lock release timer.

   UpnpServer upnpServer;										// The HTTP server gets started up the first time we get a WIFI connection and is shut down the first time that we lose a network connection.
   InetAddress webServerBaseAddresses[];						// These are the endpoints our server is listening to.  They may change as the network changes.
   int webServerPortNumber;										// This is the port number we have allocated for our HTTP server.
       
   // Network state.
   WifiManager.WifiLock wifiLock;								// Make sure the WIFI radio stays ON while we have connectivity to our server machine.
   WifiManager.MulticastLock multicastLock;					// held while we are listening for SSDP multicast traffic.
   SleepModeWatcher sleepModeWatcher;
   
   // These are used to receive SSDP broadcasts.
   private volatile MulticastSocket x_broadcastReceiver;
   
   DatagramSocket localSocket;									// local client port. a.k.a. the unicast socket.
   Thread subscriptionThread;									// used for receiving unicast replies on the local socket.
   Thread schedulerThread;

   Handler callbackHandler;  									// completion callbacks of asynchronous operations are delivered on this handler.
   
   Context context;

   private WebServerAddressChangedListener webServerAddressChangedListener;
   boolean isConnected;											// this flag is maintained by the network listener, which detects when network hardware changes.  true if we have a valid ip address.
   
   PowerManager.WakeLock wakeLock;								// need a lock to keep the processor awake.

   String[] myDeviceUIDs;										// these are the devices that we publish.

   private static final int MEDIA_SERVER_LOCK = 1;				// lock flags are used to keep track of the reasons why we are holding the WIFI, MULTICAST, and WAKE locks.
   private static final int CONTENT_LOCK = 2;
   private static final int DISCOVERY_LOCK = 4;

   int lockFlags;
   PrivateThreadPool httpRequestThreadPool;						// Threads that are allocated to fetch Device Metadata.

   boolean mock;												// set by unit tests; received network packets are then not processed.
   
   /**
    * Reposts itself every WATCHDOG_INTERVAL until stopWatchdogTimer removes it.
    */
   Runnable watchdogTick = new Runnable() {						// The watchdog handler is run periodically to check for timeouts.
      @Override
	public void run() {
    	  checkForStaleDevices();
    	  mHandler.postDelayed(watchdogTick, WATCHDOG_INTERVAL);
      }
   };

   private Runnable lockTimer = new Runnable() {
	   public void run() {
		   cancelLocks();
	   }
   };
   
   private int numberOfSleeps;
   boolean renewBroadcastSocket;								// set when resuming from sleep; the multicast listener checks it after the next receive.

   
   /**
    * The Handlers bind to the constructing thread, so it needs a Looper. The lock timer, the
    * watchdog and async completions all run on that thread.
    */
   public UpnpBroadcastServer(Context context) {
      scheduledActivities = new BinderList<ScheduledTask>();   
      serviceState = SEARCHING_STATE;
      handler = new Handler();								// The handler gets used for lock timeout events.
      callbackHandler = new Handler();						// the callback handler ensures we don't burden our network handling thread.
      mHandler = new Handler();								// The handler gets used to timeout stale devices.
      httpRequestThreadPool = new PrivateThreadPool("UpnpHttpRequest", 3, 4);

      r = new Random();										// used for randomizing broadcast events.
      this.context = context;
      sleepModeWatcher = new SleepModeWatcher(context);		// listens for wake from sleep events
      

      x_broadcastReceiver = null;

      ThreadPool.preallocateDefaultPool();
      wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
      powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
      
      myDeviceUIDs = new String[] {
    		  UpnpHostedContentDirectory.getConfiguredDeviceUSN(context),
    		  UpnpHostedMediaRenderer.getConfiguredDeviceUSN(context)
      };
   }
 
   public void setMock() {
	   mock = true;
   }
   
   /**
    * Feeds text through the same parsing path as a received packet, with a fixed loopback sender.
    */
   public void receiveMockPacket(boolean isBroadcast, String data) {
	   Charset charSet = Charset.forName("UTF8");
	   ByteBuffer buffer = charSet.encode(data);
	   byte[] bytes = buffer.array();
	   DatagramPacket packet = new DatagramPacket(bytes, 0, bytes.length);
	   SocketAddress dummyAddress = new InetSocketAddress("127.0.0.1", 666);
	   packet.setSocketAddress(dummyAddress);
	   ProcessSsdpPacket(isBroadcast, packet);
   }
   
   private MulticastSocket getBroadcastReceiver() {
	   synchronized(broadcastReceiverLock) { 
		   return x_broadcastReceiver;
	   }
   }

   private static final int WATCHDOG_INTERVAL = 5000;				// check for stale devices every 5 seconds.
   
   final Handler mHandler;
   HashMap<String, DeviceInfo> devicesByID = new HashMap<String, DeviceInfo>();
   
   private static final int BROADCAST_RECEIVER_TIMEOUT = 15000;		// receive timeout of the multicast listener.
   private static final int SSDP_PORT = 1900;
   private static String IPV4_SSDPADDRESS = "239.255.255.250";
   private static InetSocketAddress IPV4_SSDP_SOCKETADDRESS = new InetSocketAddress(IPV4_SSDPADDRESS, 1900);
   
   /**
    * The M-SEARCH (multicast) request is broadcast by a control point in order to solicit 
    * replies/"announcements" from devices.
    * M-SEARCH LINEFEEDS are ALWAYS CR-LF.
    */
   private static String MSearchFormatString = 
      "M-SEARCH * HTTP/1.1\r\n"
      + "MX: %d\r\n"
      + "HOST: 239.255.255.250:1900\r\n"
      + "ST: %s\r\n"
      + "MAN:\"ssdp:discover\"\r\n\r\n";

   /**
    * One entry per device USN in devicesByID. A device counts as active only while it holds a
    * fetched description.
    */
   static class DeviceInfo {
      public String deviceID;
      String deviceType;
      String bootID;

      boolean requestInProgress;
      long deviceTimeout;
      HashSet<String> serviceNames;
      private UpnpDeviceDescription upnpDeviceDescription;
      ArrayList<Location> locations;

      UpnpBroadcastServer server;					// Back reference to our server container.
      
      int expirationTimeout = 1800;
      
      DeviceInfo(UpnpBroadcastServer server, SsdpNotification notification) {
         serviceNames = new HashSet<String>();
         locations = new ArrayList<Location>();
         this.server = server;
         deviceID = notification.getDeviceUniqueName();
         bootID = notification.getBootID();
         this.expirationTimeout = notification.getExpirationTimeout();
         addNotification(notification);
      }

      public int getExpirationTimeout() {
		return expirationTimeout;
      }

      // Returns true if the notification introduces new information.
   	  public boolean addNotification(SsdpNotification notification) {
      	 boolean result = false;
      	 
         String serviceName = notification.getServiceName();
               
         // uuid: names carry no type information, so they count as new only through their
         // location.
         if(serviceName.startsWith("uuid:")) {
          	result = false;
         } else if(serviceName.startsWith("urn:schemas-upnp-org:device:")) {
         	// A different device type replaces the stored one and counts as a change.
         	if(deviceType == null || !getDeviceType().equals(serviceName)) {
            	deviceType = serviceName; 
            	result = true;
         	}
         } else if(serviceName.startsWith("urn:schemas-upnp-org:service:")) {
           	result = addService(serviceName);
         }
         
         // A location not seen before also starts a description fetch through addLocation.
         if(addLocation(notification.getLocation())) {
      		result = true;
      	 }
       	 
       	 return result;
      }
         
      public String getDeviceType() {
         return deviceType;
      }
      
      /**
       * Prefix match: a query that is a leading part of the advertised type matches, for example
       * one that stops before the version number.
       */
      public boolean hasMatchingDeviceType(String deviceQuery) {
    	  return deviceType != null && deviceType.startsWith(deviceQuery);
      }
      
      public String getDeviceUniqueName() {
         return deviceID;
      }
      
      // This is called to add a service type to our list of known services
      // Return value is true if this method changed the DeviceInfo in some way.
      public boolean addService(String serviceName) {
    	 boolean result = false;
         if(serviceName != null) {
	         if(!serviceNames.contains(serviceName)) {
	        	serviceNames.add(serviceName);
	            result = true;
	         }
         }
         return result;
      }
      
      public boolean hasMatchingServiceType(String serviceType) {
    	  boolean result = false;
    	  for(String serviceName : serviceNames) {
    		  if(serviceName.startsWith(serviceType)) {
    			  result = true;
    			  break;
    		  }
    	  }
    	  return result;
      }
      
      public boolean getIsActive() {
         return upnpDeviceDescription != null;
      }
      
      /**
       * Only false has an effect; a device becomes active again only through
       * setUpnpDeviceDescription.
       */
      public void setIsActive(boolean val) {
    	  // When the device times out we discard any device description information, because it may be stale.
         if(val == false) {
            upnpDeviceDescription = null;
         }
      }

      public void onBroadcastReceived() { }
            
      /**
       * A duplicate URL returns false and starts nothing. New URLs are appended, so
       * getFirstValidAddress prefers the earliest recorded location.
       */
      public boolean addLocation(String url) {
    	  boolean result = false;
    	  if(url != null) {
    		  // See if the URL has already been recorded.
    		  Iterator<Location> it = locations.iterator();
    		  Location location;
    		  while(it.hasNext()) {
    			  location = it.next();
    			  if(location.url.equals(url))
    				  return result;
    		  }
    		  
    		  locations.add(new Location(url));
    		  startDeviceInfoRequest();
    		  
    		  result = true;
    	  }
    	  return result;
      }
      
      public void setUpnpDeviceDescription(UpnpDeviceDescription deviceDescription) {
    	  // A null description is ignored, so the device stays inactive until a real one is
    	  // stored.
    	  if(deviceDescription != null) {
	    	  upnpDeviceDescription = deviceDescription;
	    	  
	    	  // Update cached information about this device...
	    	  if(deviceDescription.getServiceDescriptions() != null) {
	    		  for(UpnpServiceDescription service : deviceDescription.getServiceDescriptions()) {
	    			  if(service.getServiceType() != null)
	    				  addService(service.getServiceType());
	    		  }
	    	  }
    	  }
      }
         
      // The first time we get a 'alive' notification from the device we make one trip to grab the device description information.
      // Completion is delivered on server.callbackHandler.
      final void startDeviceInfoRequest() {
         // Only one fetch runs at a time, and none once a description is stored. Each failure
         // marks its URL invalid and retries with the next valid location. The chain stops when no
         // valid location is left.
         if(!requestInProgress) {
            if(upnpDeviceDescription == null) {
	            requestInProgress = true;
	            final String url = getFirstValidAddress();
	           
	            // A null url means every recorded location has been marked invalid.
	            if(url == null) {
	            	requestInProgress = false;
	            } else {
		            server.httpRequestThreadPool.execute(new AsyncOperation(server.callbackHandler) {
		            	UpnpDeviceDescription result;
		            	
		            	public void run() throws Exception{
		            		// Retrieves the device description from the device
		            		// to get the device's friendly name, which will be displayed on the client device.
					        HttpClient httpClient = TwoPlayerHttpClient.create(3000, 10000);
					        HttpUriRequest httpGet = new HttpGet(url);
	
					        httpGet.addHeader("USER-AGENT", TwoPlayerHttpClient.getUpnpUserAgentString());
				            
					        try {	        	
					        	HttpResponse httpResponse = httpClient.execute(httpGet);
					        	
				        		if(httpResponse.getStatusLine().getStatusCode() != 200) {
					        		httpGet.abort();
				        			UpnpException u = new UpnpException("HTTP Error " + httpResponse.getStatusLine().getStatusCode());
		                        	throw u;
				        		}
				        		
				        		HttpEntity entity = httpResponse.getEntity();
				        		if(entity != null) {
				        			InputStream instream = httpResponse.getEntity().getContent();
				        			try {
				        				String s = Utility.getStringFromStream(instream);
				        				s += "\0    ";		// the text is cut at the first NUL character.
				        				// A NUL is always appended, so indexOf never returns -1
				        				// here. For example, a body "<root/>\0junk" becomes
				        				// "<root/>".
				        				int nPos = s.indexOf('\0');
				        				if(nPos != -1)
				        					s = s.substring(0, nPos);
				        				
				        				Header agentHeader = httpResponse.getFirstHeader("Server");
				        				String agentString = null;
				        				if(agentHeader != null)
				        					agentString = agentHeader.getValue();
				        				
				        				Log.io("DeviceDescription", url, s);
				        				result = UpnpDeviceDescription.parse(s, agentString);
				        				// Without a URLBase element, the description's own URL is
				        				// used as the base.
				        				if(result.getURLBase() == null)
				        					result.setURLBase(url);
				        			} finally {
				        				instream.close();
				        			}
				        		}
					        } catch (ClientProtocolException e) {
	                        	UpnpException u = new UpnpException("Error fetching UPNP Device Info for " + url, e);
	                        	Log.error(u);
				        		requestInProgress = false;
	        					markLocationAsInvalid(url);
	                        	throw u; 
					        } catch (IOException e) {
					        	UpnpException u = new UpnpException("Error fetching UPNP Device Info for " + url, e);
					        	Log.error(e);
	        					markLocationAsInvalid(url);
	                        	throw u; 
				            } finally {
				            	httpClient.getConnectionManager().shutdown();
				            }
		            	}
		        		
		            	// Runs on server.callbackHandler. An exception thrown while publishing is
		            	// logged, so the handler keeps running.
		            	public void onComplete(Exception e) {
				        	requestInProgress = false;
				        	if(e != null) {
	        					markLocationAsInvalid(url);
				        		Log.error("Error fetching " + url, e);
				        		startDeviceInfoRequest();		// try again with the next URL.
				        	} else if(server.devicesByID.get(deviceID) == DeviceInfo.this) {
				        		try {
			        			setUpnpDeviceDescription(result);
				        		// Notify subscriptions that we have updated device information.
					                server.PublishOnlineDevice(DeviceInfo.this);
					            } catch(Throwable t) {
					            	Log.error("PublishOnlineDevice:", t);
					            }
					        }
		            	}
		        	});
	            }
            }
         }
      }
      
      public class Location {
    	  public String url;
    	  public boolean isValid;
    	  
    	  public Location(String url) {
    		  this.url = url;
    		  isValid = true;
    	  }
      }
      
      public Location[] getLocations() {
        Location[] result = new Location[locations.size()];
    	return locations.toArray(result);
      }
      
      public String getFirstValidAddress() {
    	String result = null;
        for(Location location: locations) {
    		if(location.isValid) {
    			result = location.url;
    			break;
    		}
        }
        return result;
      }
      
      public void markLocationAsInvalid(String url) {
    	  for(Location location: locations) {
    		  if(location.url.equals(url)) {
    			  location.isValid = false;
    			  break;
    		  }
    	  }
      }
      
      /**
       * The first boot ID seen is only recorded; a later, different one reports a reconnect.
       * Notifications without a boot ID never do.
       */
      public boolean hasDeviceReconnected(SsdpNotification notification) {
    	  boolean result = false;
    	  if(notification.getBootID() != null) {
    		  if(bootID == null) {
    			  bootID = notification.getBootID();
    		  } else if(!bootID.equals(notification.getBootID())){
    			  result = true;
    		  }
    	  }
    	  return result;
      }
   }

   public interface WebServerAddressChangedListener {
      void onWebServerAddressChanged(InetAddress[] addresses, int portNumber);
   }
      
   public void setServiceState(int newValue) {
      // Acts only on a change. Tasks are told the new state first, which reschedules them on
      // SEARCHING_STATE; then threads and locks are adjusted.
      if(serviceState != newValue) {
         serviceState = newValue;
         Log.debug("UpnpServiceState=" + serviceState);
         
         // Notify all the subscriptions about the updated state.
         synchronized(scheduledActivities) {
            long now = SystemClock.uptimeMillis();
            scheduledActivities.lockIterator();
            for(ScheduledTask subscription: scheduledActivities)
               subscription.setServiceState(now, serviceState);
            scheduledActivities.unlockIterator();
         }
    
         switch(serviceState) {
         case IDLE_STATE:
        	stopThread();
            break;
         case DISCONNECTED_STATE:	// network disconnected.  dispose of all socket resources.
         case ROAMING_STATE:
        	stopThread();
        	releaseMulticastLocksImmediately();
			break;
        case SEARCHING_STATE:
            try {
				startThread();
			} catch(Exception e) {
				Log.error("Failed to start UPNP Browser socket thread.", e);
			}
			break;
        case FAILOVER_STATE:
        	stopThread();
        	break;
        case RECOVER_FROM_FAILOVER_STATE:
	        break;
        // READY_STATE only takes the multicast lock; threads started under SEARCHING_STATE keep
        // running.
        case READY_STATE:
        	aquireMulticastLocks();
        	break;
         }
      }
   }
   
   private void stopHttpServer() {
	   Log.debug("Stopping server.");
	   if(upnpServer != null) {
		   removeBroadcastNotifications();
		   upnpServer.shutdown();
		   upnpServer = null;
	   }
	   fireWebServerBaseAddressesChanged(null, 0);
	   releaseLocks(MEDIA_SERVER_LOCK | CONTENT_LOCK);
   }
   
   private void removeBroadcastNotifications() {
	   // Tasks are collected under the list lock, and their onRemove runs after it is released.
	   // onRemove schedules byebye packets through addTask.
	   ArrayList<BroadcastNotificationTask> shutdownTasks = new ArrayList<BroadcastNotificationTask>();
       synchronized(scheduledActivities) {   
    	   scheduledActivities.lockIterator();
	       for(ScheduledTask task: scheduledActivities) {
	    	   if(task instanceof BroadcastNotificationTask) {
	    		   BroadcastNotificationTask t = (BroadcastNotificationTask)task;
	    		   shutdownTasks.add(t);
	    		   scheduledActivities.remove(task);
	    	   }
	       }
	       scheduledActivities.unlockIterator();
       }
       for(BroadcastNotificationTask broadcastNotificationTask: shutdownTasks) {
      	   broadcastNotificationTask.onRemove(this);
       }
   }

   private void startBroadcastNotifications() {
	   if(upnpServer != null) {
           // Every restart of the announcements uses a new boot ID. One task is created per server
           // address, hosted device and SSDP qualifier; for example, 2 addresses × 1 device × 3
           // qualifiers = 6 tasks. All are due at the next scheduler pass and each starts with a
           // byebye.
           upnpServer.generateNewBootID();
           synchronized(scheduledActivities) {
	           for(InetAddress address: ipAddresses) {
	        	   String baseUri = "http://" + address.getHostAddress() + ":" + upnpServer.getPortNumber();
	        	   for(IUpnpHostedDevice device: upnpServer.getDevices()) {
	        		   String[] ssdpQualifiers = device.getSsdpQualifiers();
	        		   for(int i = 0; i < ssdpQualifiers.length; i++) {
	      				   scheduledActivities.add(new BroadcastNotificationTask(device, baseUri, ssdpQualifiers[i], IPV4_SSDP_SOCKETADDRESS, false));	      					
	        		   }
	        	   }
	           }
           }
           try {
        	   startThread();	// the tasks run on the SSDP threads, which only a watch started otherwise
           } catch(UpnpException e) {
        	   Log.error("Failed to start SSDP threads.", e);
           }
       }
   }

   private void stopLockTimer() {
	   handler.removeCallbacks(lockTimer);
   }

   private void startLockTimer() {
	   stopLockTimer();
	   handler.postDelayed(lockTimer, 10000);	// timeout after 10 seconds
   }

   /**
    * lockFlags records why the Wi-Fi and wake locks are held. The locks themselves are created
    * only when the first reason is added to an empty set. For example, CONTENT_LOCK then
    * MEDIA_SERVER_LOCK gives flags 2 then 3, and only the first call acquires.
    */
   private void acquireLocks(int lockFlag) {
	   if((lockFlags & lockFlag) == 0) {
		   int initialState = lockFlags;
		   lockFlags |= lockFlag;
		   if(initialState == 0) {			   
			   stopLockTimer();
			   if(wifiLock == null) {
				   wifiLock = wifiManager.createWifiLock("2player HttpServer");
				   wifiLock.setReferenceCounted(true);
				   wifiLock.acquire();
			   }
			   if(wakeLock == null) {
				   wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "2player HTTPServer");
				   wakeLock.setReferenceCounted(true);
				   wakeLock.acquire();
			   }
		   }
	   }
   }

   /**
    * Releases both locks right away and clears every reason flag.
    */
   private void cancelLocks() {
	   stopLockTimer();
	   lockFlags = 0;
	   if(wakeLock != null) {
		   wakeLock.release();
		   wakeLock = null;
	   }
	   if(wifiLock != null) {
		   wifiLock.release();
		   wifiLock = null;
	   }
   }

   /**
    * Clearing the last reason does not release the locks at once. That happens when the 10 s lock
    * timer calls cancelLocks, which also clears all flags.
    */
   private void releaseLocks(int lockFlag) {
	   if((lockFlags & lockFlag) != 0) {
		   lockFlags &= ~lockFlag;
		   if(lockFlags == 0) {
			   startLockTimer();
		   }
	   }
   }

   public void setSupportedAudioFormats(int value) {
	   if(upnpServer != null)
		   upnpServer.setSupportedAudioFormats(value);
   }
   
   /**
    * Any running server is stopped first, so at most one exists. On failure the half-started
    * server is shut down and the watchdog is not started. CONTENT_LOCK is always taken;
    * MEDIA_SERVER_LOCK only while the media server is enabled.
    */
   private void startHttpServer() {
	   stopHttpServer();	// fail safe.
		// Initialize the HTTP server.
	   try {     
	   		upnpServer = new UpnpServer(context, 0);
	   		upnpServer.setMediaServerEnabled(getMediaServerEnabled(), getMediaRendererEnabled());
			removeBroadcastNotifications();
			   		   		
	   		upnpServer.open();
			upnpServer.setWebServerBaseAddresses(ipAddresses, upnpServer.getPortNumber());
			fireWebServerBaseAddressesChanged(ipAddresses, upnpServer.getPortNumber());

			if(Log.isDebugLogLevel()) {
				NetworkWatcher.dumpNetworkAddresses();
			}
			
			if(ipAddresses == null || ipAddresses.length == 0) {
				Log.debug("No active server addresses.");
			} else {
				for(InetAddress t: ipAddresses)
					Log.debug("Server Address:" + t.getHostAddress() + ":" + upnpServer.getPortNumber());
			}
			
			if(getMediaServerEnabled() || getMediaRendererEnabled())
				startBroadcastNotifications();
			
			acquireLocks(CONTENT_LOCK);
			
			if(getMediaServerEnabled()) {
				acquireLocks(MEDIA_SERVER_LOCK);
			}
		} catch(Exception e) {
			Log.error("HTTP Server failed to start.", e);
			if(upnpServer != null) {
				try {
					upnpServer.shutdown();
				} catch(Exception e2) {
					
				}
				upnpServer = null;
			}
			return;
		}
	    
		// Make sure we are getting watchdog timer ticks.
		startWatchdogTimer();
   }
   
   /**
    * Guarded by multicastLock, so repeated calls hold one lock and one DISCOVERY_LOCK reason. The
    * sleep listener is registered only while the lock is held.
    */
   private void aquireMulticastLocks() {
	   // The multicast lock lets us receive SSDP multicast traffic.
   	 	if(multicastLock == null) {
			acquireLocks(DISCOVERY_LOCK);
			multicastLock = wifiManager.createMulticastLock("twoplayer.UpnpBrowser");
			multicastLock.setReferenceCounted(true);
			multicastLock.acquire();
			sleepModeWatcher.setOnResumeFromSleepListener(this);
    	 }
   }

   private void releaseMulticastLocksImmediately() {
	   // Release the multicast lock.
	   if(multicastLock != null) {
		   multicastLock.release();
		   multicastLock = null;
		   sleepModeWatcher.setOnResumeFromSleepListener(null);
		   releaseLocks(DISCOVERY_LOCK);
	   }
   }
   
   // Active devices expire a little while from now, which gives them time to announce themselves again rather than pulling the rug out all at once.
   private void resetDeviceTimeout() {
	   synchronized(devicesByID) { 
		   // Active devices get 10 s from now; for example, uptime 100000 ms gives 110000 ms. This
		   // can shorten a longer timeout, and updateDevices extends it again when the device
		   // re-announces. Devices without a description keep their timeout.
		   long deviceTimeout = SystemClock.uptimeMillis() + 10000;
	       for(DeviceInfo deviceInfo: devicesByID.values()) {
	          if(deviceInfo.getIsActive()) {
	    		  deviceInfo.deviceTimeout = deviceTimeout;
	          }
	       }
       }
   }

   // Removes devices whose timeout has expired. Nothing is removed in failover state.
   private void checkForStaleDevices() {

	   if(serviceState != FAILOVER_STATE) {
		   long now = SystemClock.uptimeMillis();
		   ArrayList<DeviceInfo> deadServices = null;

		   synchronized(devicesByID) { 
			   for(DeviceInfo deviceInfo: devicesByID.values()) {
				   if(deviceInfo.deviceTimeout < now) {
					   boolean removeDevice = false;
					   // in idle state active devices are preserved.
					   boolean preserveServer = (serviceState == IDLE_STATE && deviceInfo.getIsActive());
					   if(!preserveServer) {
						   removeDevice = true;
					   }
					   if(removeDevice) {
						   if(deadServices == null) {
							   deadServices = new ArrayList<DeviceInfo>();
						   }
						   deadServices.add(deviceInfo);
					   }
				   }
			   }
		   }

		   // Dead devices are collected first and removed after the loop, because removeDevice
		   // deletes entries from devicesByID. In IDLE_STATE only inactive devices are collected.
		   if(deadServices != null) {
			   for(DeviceInfo deviceInfo: deadServices) {
				   deviceInfo.setIsActive(false);
				   removeDevice(deviceInfo);
			   }
		   }
	   }
   }
   
   private void startWatchdogTimer() {
	   mHandler.postDelayed(watchdogTick, WATCHDOG_INTERVAL); 
   }
   
   private void stopWatchdogTimer() {
	   mHandler.removeCallbacks(watchdogTick);
   }

   // Subscribers (usually UpnpBroadcastObserver instances) are notified of device changes
   // through onDeviceUpdated and removeDevice.
   private void onDeviceUpdated(DeviceInfo device) {
	   synchronized(scheduledActivities) {
		   scheduledActivities.lockIterator();
		   try {
			   for(ScheduledTask activity: scheduledActivities) {
				   if(Subscription.class.isInstance(activity)) {
					   Subscription subscription = (Subscription)activity;
					   subscription.onDeviceUpdated(device);
				   }
			   }
		   } finally {
			   scheduledActivities.unlockIterator();
		   }
	   }
   }

   /**
    * The description is dropped and subscribers are notified before the device leaves devicesByID.
    */
   private void removeDevice(DeviceInfo device) {
       synchronized(scheduledActivities) { 
           device.setIsActive(false);
           scheduledActivities.lockIterator();
           try {
        	   for(ScheduledTask activity: scheduledActivities) {
        		   if(Subscription.class.isInstance(activity)) {
        			   ((Subscription)activity).onDeviceRemoved(device);
        		   }
        	   }
           } finally {
        	   scheduledActivities.unlockIterator();
           }
           String deviceID = device.getDeviceUniqueName(); 
           if(devicesByID.containsKey(deviceID)) {
               devicesByID.remove(deviceID);
           }
       }
   }

   private void updateDevices(SsdpNotification notification) {
	   
	   // Announcements whose location lies in the 127.0.0 loopback range are ignored entirely.
	   String location = notification.getLocation();
	   if(location != null && location.contains("//127.0.0"))
		   return;
		   
       String deviceID = notification.getDeviceUniqueName();
       try {
	       synchronized(devicesByID) {
	    	   DeviceInfo device = devicesByID.get(deviceID);
	           if(device != null) {
	        	   if(notification.isBroadcast)
	        		   device.onBroadcastReceived();
	        	   // A byebye or a changed boot ID removes the device and notifies subscribers.
	        	   // For an alive with a new boot ID, the block below then recreates the device as
	        	   // new within the same call.
	        	   if(!notification.getDeviceAdded()) {
	        		   removeDevice(device);
	        		   Log.info("Device removed: " + deviceID);
	        		   device = null;
	        	   } else if(device.hasDeviceReconnected(notification)) {
	        		   Log.info("Device changed address: " + deviceID);
	   		           removeDevice(device);
				       device = null;
	        	   } else {
		        	   boolean changed = device.addNotification(notification);
		               if(changed) {
		            	   // The notification added a device type, service or location.
		                   Log.info("Device changed: " + deviceID);
		                   PublishOnlineDevice(device);
	
		               } 
	        	   }
	           }
	           // A new device reaches subscribers only once its description is fetched, since
	           // PublishOnlineDevice ignores devices without one.
	           if(device == null && notification.getDeviceAdded()) {
	               device = new DeviceInfo(this, notification);
			       devicesByID.put(device.getDeviceUniqueName(), device);
			       device.addLocation(notification.getLocation());
			       if(notification.isBroadcast)
			    	   device.onBroadcastReceived();

		   	       Log.info("Device added: " + deviceID);
	               PublishOnlineDevice(device);
	           }
	           if(device != null) {
				   // A missing max-age (0) counts as 1800 s. The timeout is only ever extended
				   // here; for example, max-age 1800 at uptime 50000 ms gives 50000 + 1800000 =
				   // 1850000 ms.
				   long timeResult = notification.getExpirationTimeout();
				   if(timeResult == 0)
					   timeResult = 1800;
			       timeResult = SystemClock.uptimeMillis() + 1000 * timeResult; 
			       if(timeResult > device.deviceTimeout)
					   device.deviceTimeout = timeResult;
	           }
		   }
       } catch(Exception e) {
          Log.error(new Exception("Invalid SSDP Packet.", e));
       }
   }

   /**
    * Subscribers never see a device until startDeviceInfoRequest has stored a description for it.
    */
   protected void PublishOnlineDevice(DeviceInfo myDevice) {
      // add to subscriptions.
      if(myDevice.upnpDeviceDescription != null) {
         Log.debug("Device updated: " + myDevice.upnpDeviceDescription.friendlyName + "/" + myDevice.getDeviceUniqueName());
         onDeviceUpdated(myDevice);
      }
   }
      
   /**
    * Subscriptions are matched by observer identity. Devices they still hold are reported removed
    * after the list lock is released. An exception from the observer stops the reporting for that
    * subscription.
    */
   public void unwatch(UpnpBroadcastObserver callback) {
      ArrayList<Subscription> removedSubscriptions = new ArrayList<Subscription>();
      synchronized(scheduledActivities) {     
		  scheduledActivities.lockIterator();
		  try {
			  for(ScheduledTask task: scheduledActivities) {
				 if(task instanceof Subscription) {
					 Subscription subscription = (Subscription)task;
					 if(subscription.callback == callback) {
						 removedSubscriptions.add(subscription);
						 scheduledActivities.remove(task);
					 }
				 }
			  }
		  } finally {
			  scheduledActivities.unlockIterator();
		  }
      }
    
	  for(Subscription subscription: removedSubscriptions) {
		  // make sure to notify the observer (if he hasn't been notified)
		  DeviceInfo[] a = new DeviceInfo[subscription.devices.size()];
		  DeviceInfo[] deviceInfoChangedArray = subscription.devices.toArray(a);
		  subscription.devices.clear();
		  try {
			  for(DeviceInfo device: deviceInfoChangedArray) {
				  subscription.callback.onDeviceRemoved(device.getDeviceUniqueName());
			  }
		  } catch(Throwable t) {
			  // Can not emit onDeviceRemoved.
		  }
	  }
   }
   
   // The packet is parsed on the thread pool; the result is handled on the callback handler.
   private void ProcessSsdpPacket(Boolean isBroadcast, final DatagramPacket packet) {
	  final boolean myIsBroadcast = isBroadcast;
      ThreadPool.execute(new AsyncOperation(callbackHandler) {
    	 SsdpNotification result;
    	 
    	 public void onComplete(Exception e) {
    		 if(e != null) {
    			 Log.error(e);
    		 } else if(result != null) {
    			 if(result.isSearchRequest()) {
    				 UpnpBroadcastServer.this.ProcessSearchRequest(result);
    			 } else {
    				 updateDevices(result);
    			 }
    		 }
    	 }
    	 
         public void run() throws Exception {
        	 result = ProcessNotify(myIsBroadcast, packet);    	      
         }
      });
   }

   /**
    * Prefix match: returns the first SSDP qualifier of the device that starts with the search
    * target. Returns null when there is none or no server is running.
    */
   private String getMatchingNotificationType(IUpnpHostedDevice device, String searchTarget) {
	   if(upnpServer != null) {
		   String[] ssdpQualifiers = device.getSsdpQualifiers();
		   for(int i = 0; i < ssdpQualifiers.length; i++) {
			   String q = ssdpQualifiers[i];
			   if(q.startsWith(searchTarget))
				   return q;
		   }
	   }
	   return null;
   }
   
   /**
    * Process an SSDP search request.
    * A reply is scheduled for every hosted device that has an SSDP qualifier starting with the search target.
    */
   private void ProcessSearchRequest(SsdpNotification result) {
	   // Search requests are answered only while the media server is enabled; a renderer-only
	   // setup sends no replies. One reply task is scheduled per server address. A null upnpServer
	   // ends in the catch below.
	   if(result.isSearchRequest() && mediaServerEnabled) {
		   try {
			   String searchType = result.getST();
			   for(IUpnpHostedDevice device: upnpServer.getDevices()) {
				   String notificationType = getMatchingNotificationType(device, searchType);
			   				   
				   if(notificationType != null) {
					   int mx = result.getMX();
					   if(mx == 0)
						   mx = 3;
	
		    	   	   SocketAddress replyAddress = result.getSenderAddress(); 
								
					   // Schedule a random delay between 0 and MX-seconds as the mechanism that allows the server to reply over time and avoid flooding the client in responses.
		               for(InetAddress address: ipAddresses) {
		            	   if(upnpServer != null) {
			            	   String baseUri = "http://" + address.getHostAddress() + ":" + upnpServer.getPortNumber();
			            	   QueryResponseTask task = new QueryResponseTask(device, baseUri, notificationType, replyAddress);
			            	   // The reply delay is random in [0, MX*1000) ms; for MX 3 that is 0
			            	   // to 2999 ms. A negative MX makes nextInt throw, which the catch
			            	   // below logs.
			            	   task.nextExecutionTime = SystemClock.uptimeMillis() + queryRandom.nextInt(mx * 1000);
			            	   addTask(task);
		            	   }
		               }
				   }
			   }
		   } catch(Throwable t) {
			   // not expected.
			   Log.debug("Unable to send SSDP reply.", t);
		   }
	   }
   }
   
   Random queryRandom = new Random();
   StringBuilder ssb = new StringBuilder(1024);
   Charset utf8Charset = Charset.forName("UTF-8");
   
   private void sendQueryResponse(IUpnpHostedDevice device, String baseUri, SocketAddress replyAddress, String notificationType) throws IOException {
   	   MulticastSocket broadcastReceiver = getBroadcastReceiver();
	   
   	   // Nothing is sent unless the multicast socket is open, even though the reply goes out on
   	   // localSocket as a unicast datagram to the searcher.
   	   if(broadcastReceiver != null) {
	      try {
	    	 if(device.getDeviceEnabled()) {
	    		String bootID = device.getBootID();
	    		String deviceUSN = device.getDeviceUSN();
	    		DatagramPacket packet;
	    		
	    		// ssb is shared by every packet builder and guarded by its own monitor. The packet
	    		// owns its own byte array, so the send below happens after the builder is
	    		// released.
	    		synchronized(ssb) {
	 		       	ssb.setLength(0);
		       
	 		       	String date = HttpDateFormatter.format(new Date());
		       
				    ssb.append("HTTP/1.1 200 OK\r\n");
		 		    ssb.append("LOCATION: ").append(baseUri).append(device.getDeviceDescriptionURL()).append("\r\n");
		 		    ssb.append("SERVER: Android/2.0 UPnP/1.1 DLNADOC/1.50 TwoPlayer/1.0\r\n");
		 		    // Extension header field.
		 		    ssb.append("EXT: " + "\r\n");
		 		    ssb.append("DATE: ").append(date).append("\r\n");
		 		    ssb.append("CACHE-CONTROL: " + "max-age=1800").append("\r\n");
		 		    ssb.append("ST: ").append(notificationType).append("\r\n");
		 		    ssb.append("USN: ").append(deviceUSN).append("::").append(notificationType).append("\r\n");
		 		    ssb.append("OPT:\"http://schemas.upnp.org/upnp/1/0/\"; ns=01\r\n");
		 		    ssb.append("01-NLS:").append(bootID).append("\r\n");			// Boot ID should match the value earlier advertised to the control point.
		 		    ssb.append("\r\n");
			 		
			        CharBuffer b = CharBuffer.wrap(ssb);
			        ByteBuffer buffer = utf8Charset.encode(b);
			        
			        // The backing array can be longer than the encoded text, so the packet length
			        // comes from buffer.limit().
			        byte[] data = buffer.array();
			        packet = new DatagramPacket(data, 0, buffer.limit(), replyAddress);
	    		}
	
        	    // Yield synchronized block for send operation.
	            localSocket.send(packet);
	    	 } 
	      } catch (Throwable t) {
	         Log.debug(t);
	      }
	   }
   }
   
   /**
    * Schedules an SSDP "BYE BYE" notification for the device.
    */
   public void scheduleByeByeNotification(IUpnpHostedDevice device, SocketAddress replyAddress, String notificationType) throws IOException {
  	   // The byebye is built now and queued as a ByeByeNotificationTask; nothing is queued unless
  	   // the multicast socket is open.
  	   MulticastSocket broadcastReceiver = getBroadcastReceiver();
	   if(broadcastReceiver != null) {
	      try {
	    	 byte[] data;
	    	 synchronized(ssb) {
		       	ssb.setLength(0);

	    		String bootID = device.getBootID();
	    		String deviceUSN = device.getDeviceUSN();

			    ssb.append("NOTIFY * HTTP/1.1\r\n");
			    ssb.append("Host:239.255.255.250:1900\r\n");
			    ssb.append("NT:").append(notificationType).append("\r\n");
			    ssb.append("NTS: ssdp:byebye\r\n");
				ssb.append("USN:").append(deviceUSN).append("::").append(notificationType).append("\r\n");
			    ssb.append("OPT:\"http://schemas.upnp.org/upnp/1/0/\"; ns=01\r\n");
			    ssb.append("01-NLS:").append(bootID).append("\r\n");			// Boot ID should match the value earlier advertised to the control point.
			    ssb.append("\r\n");
        
		        CharBuffer b = CharBuffer.wrap(ssb);
				ByteBuffer buffer = utf8Charset.encode(b);
		      
				data = buffer.array();
				// ByeByeNotificationTask sends mData.length bytes, so the array is trimmed to
				// buffer.limit(). The encoder's backing array can be longer than the encoded text.
				if(data.length != buffer.limit()) {
					byte[] t = new byte[buffer.limit()];
					for(int i = 0; i < t.length; i++)
						t[i] = data[i];
					data = t;
				}
	  
				scheduleSend(data, replyAddress);
	    	 }
	      } catch (Throwable t) {
		         Log.debug(t);
	      }
	  }
   }

   private void addTask(ScheduledTask task) {
	   synchronized(scheduledActivities) { 
		   scheduledActivities.add(task);
	   }
   }
   
   // Schedule a single send operation.
   private void scheduleSend(byte[] data, SocketAddress replyAddress) {
	   ByeByeNotificationTask task = new ByeByeNotificationTask(data, replyAddress);
	   addTask(task);
   }
   
   /**
    * isAlive is forced false for a disabled device, so such a device only ever gets a byebye. An
    * alive carries LOCATION and CACHE-CONTROL. Both go out on the multicast socket to
    * replyAddress.
    */
   private void sendNotification(IUpnpHostedDevice device, String baseUri, SocketAddress replyAddress, String notificationType, boolean isAlive) throws IOException {
	   isAlive &= device.getDeviceEnabled();
	   
 	   MulticastSocket broadcastReceiver = getBroadcastReceiver();
	   if(broadcastReceiver != null) {
	      try {
	    	 DatagramPacket packet;
	    	 synchronized(ssb) {
		       	ssb.setLength(0);
		       	if(device.getDeviceEnabled() && isAlive) {
					String serverAddress = baseUri;
		    		String bootID = device.getBootID();
		    		String deviceDescriptor = device.getDeviceDescriptionURL();
		    		String deviceUSN = device.getDeviceUSN();
		
				    ssb.append("NOTIFY * HTTP/1.1\r\n");
				    ssb.append("Host:239.255.255.250:1900\r\n");
				    ssb.append("NT:").append(notificationType).append("\r\n");
				    ssb.append("NTS:ssdp:alive");
				    ssb.append("\r\n");
				    ssb.append("LOCATION:").append(serverAddress).append(deviceDescriptor).append("\r\n");
				    ssb.append("USN:").append(deviceUSN).append("::").append(notificationType).append("\r\n");
				    ssb.append("CACHE-CONTROL:max-age=1800\r\n");
				    ssb.append("SERVER: Android/2.0 UPnP/1.1 DLNADOC/1.50 TwoPlayer/1.0\r\n");
				    ssb.append("OPT:\"http://schemas.upnp.org/upnp/1/0/\"; ns=01\r\n");
				    ssb.append("01-NLS:").append(bootID).append("\r\n");			// Boot ID should match the value earlier advertised to the control point.
				    ssb.append("\r\n");

		    	 } else {
		    		String bootID = device.getBootID();
		    		String deviceUSN = device.getDeviceUSN();

		    		ssb.append("NOTIFY * HTTP/1.1\r\n");
		    		ssb.append("Host:239.255.255.250:1900\r\n");
		   			ssb.append("NT:").append(notificationType).append("\r\n");
				    ssb.append("NTS: ssdp:byebye\r\n");
					ssb.append("USN:").append(deviceUSN).append("::").append(notificationType).append("\r\n");
					if(isAlive) {
						ssb.append("OPT:\"http://schemas.upnp.org/upnp/1/0/\"; ns=01\r\n");
	    				ssb.append("01-NLS:").append(bootID).append("\r\n");			// Boot ID should match the value earlier advertised to the control point.
					}
				    ssb.append("\r\n");
		    	 }
		         CharBuffer b = CharBuffer.wrap(ssb);
			     ByteBuffer buffer = utf8Charset.encode(b);
			        
			     byte[] data = buffer.array();
			     packet = new DatagramPacket(data, 0, buffer.limit(), replyAddress);
	    	}
	    	   
	    	broadcastReceiver.send(packet);
	      } catch (Throwable t) {
	         Log.debug(t);
	      }
	   }
   }
   
   /**
    * Stops the scheduler, the unicast thread and the multicast socket, then releases the multicast
    * lock.
    */
   private void stopThread() {
	   stopSchedulerThread();

	   // The unicast socket is closed before subscriptionThread is joined. Closing it makes the
	   // thread's blocked receive throw SocketException and end its loop; without that, join would
	   // wait forever.
	   if(localSocket != null) {
		   localSocket.close();
		   localSocket = null;
       }
       
	   if(subscriptionThread != null) {
		   try {
		      subscriptionThread.join();
		   } catch(Exception x_x) {
		      // it'll happen...
		   }
		   subscriptionThread = null;
       }
	   closeBroadcastSocket();
   	   releaseMulticastLocksImmediately();
   }

   /**
    * The socket is detached under broadcastReceiverLock, so only one caller closes it and the
    * multicast thread sees null and returns. Leaving the group and closing are attempted
    * independently.
    */
   private void closeBroadcastSocket() {
	   MulticastSocket x;
	   synchronized(broadcastReceiverLock) {
		   x = x_broadcastReceiver;
		   x_broadcastReceiver = null;
	   }
	   if(x != null) {
		   try {
			   InetAddress group = InetAddress.getByName(IPV4_SSDPADDRESS);
			   try {
				   x.leaveGroup(group);
			   } catch(Throwable t) {
				   Log.debug("Leaving multicast group.", t);
			   }
			   try {
				   x.close();
			   } catch(Throwable t) {
				   Log.debug("Closing multicast socket.", t);
			   }
		   } catch(Throwable t) {
			   Log.debug(t);
		   }
	   }
   }

   /**
    * Compares raw bytes. Addresses of different lengths, such as IPv4 and IPv6, differ; two nulls
    * are equal, one null is not.
    */
   private static boolean areAddressesEqual(InetAddress v1, InetAddress v2) {
	   boolean result = false;
	   if(v1 != null && v2 != null) {
		   byte[] b1 = v1.getAddress();
		   byte[] b2 = v2.getAddress();
		   if(b1.length == b2.length) {
			   result = true;
			   for(int i = 0; i < b1.length; i++) {
				   if(b1[i] != b2[i]) {
					   result = false;
				   }
			   }
		   }
	   } else if(v1 == v2) {
		   result = true;
	   }
	   return result;
   }
   
   // returns true if there is a difference between the two arrays of addresses
   // basically a list equals.
   private boolean addressesChanged(InetAddress a1[], InetAddress a2[]) {
	   // Order is ignored, so [A, B] against [B, A] counts as unchanged. With equal lengths, only
	   // the presence of each a1 entry in a2 is checked.
	   boolean result = true;
	   if(a1.length == a2.length) {
		   for(InetAddress v1: a1) {
			   boolean matched = false;
			   for(InetAddress v2: a2) {
				   if(areAddressesEqual(v1, v2)) {
					   matched = true;
					   break;
				   }
			   }
			   if(!matched)
				   return result;
		   }
		   result = false;
	   }
	   return result;
   }

   /**
    * Starts as an empty array rather than null because addressesChanged reads its length.
    */
   InetAddress[] ipAddresses = new InetAddress[0];

   public void onNetworkChanged(String networkID, int flags, InetAddress[] ipAddresses) { 
	   // Nothing happens when the address set is the same.
	   boolean hasNetworkChanged = addressesChanged(ipAddresses, this.ipAddresses);
	   if(hasNetworkChanged) {
		   if(Log.isDebugLogLevel()) {
			   Log.debug("networkID: " + networkID + " Connection flags:" + flags);
		   }
		   this.ipAddresses = ipAddresses;

		   if((NetworkWatcher.NETWORK_ROAMING & flags) != 0) {
		       // when roaming we just need to wait for the network to come back.
		       stopHttpServer();
		       setServiceState(ROAMING_STATE);
		       isConnected = false;
		   } else {
			   // With no addresses, the state changes before the server stops. Devices get the
			   // short 10 s timeout instead of being dropped at once.
			   isConnected = ipAddresses.length != 0;
			   if(!isConnected) {
				   isConnected = false;
				   setServiceState(DISCONNECTED_STATE);
				   stopHttpServer();
				   resetDeviceTimeout();
			   } else {
				   // isConnected must be true before SEARCHING_STATE is entered below, because
				   // startThread does nothing while it is false.
				   isConnected = true;
	       	 		// Just came online.  Shut down any pre-existing services.
   			 	   startHttpServer();
				   if(hasSubscriptions()) {
		       		  // Just came online.  Give active devices a short timeout,
		       		  // so devices that disappeared while the device was off-line are purged.
			          setServiceState(RECOVER_FROM_FAILOVER_STATE);
			          resetDeviceTimeout();
				      // The switch to RECOVER_FROM_FAILOVER_STATE just before this makes it a real
				      // change even if the state already was SEARCHING_STATE. As a result, every
				      // task is rescheduled and startThread runs.
				      setServiceState(SEARCHING_STATE);
				   }
			   }
		   }
	   }
   }
   
   private boolean hasSubscriptions() {
	   boolean result = false;
	   synchronized(scheduledActivities) { 
		   scheduledActivities.lockIterator();
		   for(ScheduledTask activity: scheduledActivities) {
			   if(activity instanceof Subscription) {
				   result = true;
				   break;
			   }
		   }
		   scheduledActivities.unlockIterator();
	   }
	   return result;
   }
   
   private void startThread() throws UpnpException {
      // Only one set of threads: a connection is required and no unicast thread may exist yet.
      if(isConnected && subscriptionThread == null) {         
    	 Log.debug("Starting multicast thread...");
         try {
       	    aquireMulticastLocks();
       	    x_broadcastReceiver = openBroadcastSocket();
            Thread multicastThread = new Thread() {
            	public void run() {
        			boolean done = false;
        			while(!done) {
        				try {
        					// Each receive gets a fresh buffer because the packet is parsed later
        					// on a pool thread. Reusing one buffer would let the next receive
        					// overwrite bytes that are still being parsed.
        					DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        					
        					// receive times out after BROADCAST_RECEIVER_TIMEOUT (15 s), so the
        					// loop regularly rechecks whether the socket was closed.
        					boolean readTimeout = false;
        					MulticastSocket broadcastReceiver = getBroadcastReceiver();
        					if(broadcastReceiver != null) {
        						try {
        							broadcastReceiver.receive(packet);
        							if(!mock) {
        								ProcessSsdpPacket(true, packet);
        							}
        						} catch(SocketTimeoutException e) {
        							readTimeout = true;
        						}
        						if(readTimeout || renewBroadcastSocket) {
        							renewBroadcastSocket = false;
        							synchronized(broadcastReceiverLock) {
        								// The socket itself is kept.
        							}
        						}
        					} else {
        						// The socket has been closed.
        						return;
        					}
        				} catch(InterruptedIOException e) {
        					done = true;
        					Log.debug("Multicast socket listener interrupted. " + Utility.getSingleLineExceptionMessage(e));
        				} catch(SocketException e) {
        					done = true;
        					Log.debug("Multicast socket exception. " + Utility.getSingleLineExceptionMessage(e));
        				} catch (Exception e) {
        					Log.error("Invalid broadcast packet: " + Utility.getSingleLineExceptionMessage(e));
        				} catch(Throwable t) {
        					Log.error("Invalid broadcast packet: " + Utility.getSingleLineExceptionMessage(t));
        					
        				}
        			}
        			Log.debug("SSDP Broadcast receiver thread exiting.");
            	}
            };
            multicastThread.setName("SSDP Multicast");
            multicastThread.setPriority(Thread.NORM_PRIORITY + 2);
            multicastThread.start();
            
			// SendQuery sends M-SEARCH from this socket, so unicast replies arrive here and are
			// read by subscriptionThread.
			localSocket = new DatagramSocket();
			
            subscriptionThread = new Thread() {
            	public void run() {
					boolean done = false;
					while(!done) {
						// Fresh buffer per receive for the same reason as the multicast listener:
						// the packet is handed to another thread.
						DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
						try {
							if(localSocket != null) {
								localSocket.receive(packet);
								if(!mock)
								 ProcessSsdpPacket(false, packet);
							} else
								break;
						} catch(InterruptedIOException e) {
							done = true;
						} catch(SocketException e) {
							done = true;
						} catch (Exception e) {
							Log.error("Malformed reply packet: " + e.getMessage());
						}
					}
					Log.debug("SSDP Reply receiver thread exiting.");
            	}
            };
            subscriptionThread.setName("SSDP Unicast");
            subscriptionThread.start();
            
            schedulerThread = new Thread() {
            	public void run() {
        	         runScheduler();
            	}
            };
            schedulerThread.setName("SSDP Scheduler");
            schedulerThread.setPriority(Thread.NORM_PRIORITY - 1);
            schedulerThread.start();
            
         } catch(Exception e) {
        	throw new UpnpException("Failed to start watch thread.", e);      	 
         }
      }
   }
   
   /**
    * Bound to the SSDP port 1900 and joined to the SSDP group. TTL 4 applies to notifications sent
    * on this socket. On failure the socket is closed and the exception rethrown.
    */
   private MulticastSocket openBroadcastSocket() throws IOException {
	   MulticastSocket broadcastReceiver = null;
       try {
			InetAddress group = InetAddress.getByName(IPV4_SSDPADDRESS);
			broadcastReceiver = new MulticastSocket(1900);
			broadcastReceiver.setBroadcast(true);
			broadcastReceiver.setSoTimeout(BROADCAST_RECEIVER_TIMEOUT);
			broadcastReceiver.setReuseAddress(true);
			broadcastReceiver.setTimeToLive(4);
			broadcastReceiver.joinGroup(group);
	   	    Log.debug("Multicast group joined.");
        } catch(IOException e) {
           Log.error("Failed to open broadcast socket.", e);
           Utility.safeClose(broadcastReceiver);
           broadcastReceiver = null;
           throw e;
        }
	   return broadcastReceiver;
   }
   
   /**
    * Returns the interface owning the given non-loopback IPv4 address; returns null if there is
    * none or on any error.
    */
   private NetworkInterface getNetworkInterface(InetAddress address) {
	   try {
		   Log.debug("Network update ----");
		   Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
		   while (en.hasMoreElements()) {
			   NetworkInterface intf = en.nextElement();
			   Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
			   while (enumIpAddr.hasMoreElements()) {
				    InetAddress inetAddress = enumIpAddr.nextElement();
				    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
				        if(areAddressesEqual(inetAddress, address)) {
				        	return intf;
				        }
				    }
			   }
		   }
        } catch (Exception ex) { 
        }
        return null;
   }
  
   /**
    * The interrupt ends the scheduler's sleep and its loop; the thread is not joined.
    */
   private void stopSchedulerThread() {
	   if(schedulerThread != null) {
		   schedulerThread.interrupt();
		   schedulerThread = null;
	   }
   }
   
   /**
    * Runs on schedulerThread until interrupted. Each pass executes at most one task: the one with
    * the earliest nextExecutionTime before now. A pass sleeps 250 to 749 ms first unless the pass
    * before it executed a task, so tasks that are due go out back to back, and the burst of
    * announcements that every start queues does not hold search replies past their MX. In
    * FAILOVER_STATE nothing runs, but the loop keeps sleeping.
    */
   private void runScheduler() {
	   boolean executed = false;
	   while(true) {
	      int sleepInterval = r.nextInt(500) + 250;
		  try {
			  Thread.sleep(executed ? 0 : sleepInterval);
		  } catch (InterruptedException e) {
				// normal termination
				break;
		  }
	      long now = SystemClock.uptimeMillis();
	      long bestTime = now;
	      ScheduledTask bestSubscription = null;
	      // Grab the subscription with the nearest execution.
	      synchronized(scheduledActivities) { 
		      scheduledActivities.lockIterator();
		      for(ScheduledTask subscription: scheduledActivities) {
		    	  // The comparison is strictly less than bestTime, which starts at now. A task due
		    	  // exactly now waits for the next pass, and a task at 0 wins over all others.
		    	  if(subscription.nextExecutionTime < bestTime) {
		    		  bestSubscription = subscription; 
		    		  bestTime = subscription.nextExecutionTime;
		    	  }
		      }
		      scheduledActivities.unlockIterator();
	      }
		      
	      // Execute the task that is due first.
		  // Nothing is executed in failover state.
	      executed = bestSubscription != null && serviceState != FAILOVER_STATE;
	      if(executed) {
	          try {
	        	  bestSubscription.execute(this);
	          } catch(UpnpException e) {
	             Log.error("Error executing subscription.", e);
	          }
	          
	          // The executed task is rescheduled from the same "now", together with any task whose
	          // ScheduledTask.deviceQuery is non-null and equal to its own. A task whose execute
	          // threw is still rescheduled, and onceOnly tasks are removed.
	          synchronized(scheduledActivities) { 
				  // Increment all the queries that match the search QUERY.
	        	  String query = bestSubscription.deviceQuery;
				  scheduledActivities.lockIterator();
				  for(ScheduledTask subscription: scheduledActivities) {
					 if(subscription == bestSubscription || (subscription.deviceQuery != null && Utility.compareStrings(subscription.deviceQuery, query))) {
						 subscription.incrementTime(now);
					 }
				  }
				  scheduledActivities.unlockIterator();
				  
				  // Remove the current scheduled device query.
				  if(bestSubscription.onceOnly) {
					  scheduledActivities.remove(bestSubscription);
				  }
	          }
	      }     
      }
   }
   
   /**
    * Known active devices are reported before the subscription joins the schedule. Its
    * nextExecutionTime is 0, so the first M-SEARCH goes out at the next scheduler pass. Any
    * failure, including one thrown by the callback, is rethrown as UpnpException.
    */
   public void watch(String deviceDescriptor, UpnpBroadcastObserver callback) throws UpnpException {
	   try {
		   if(Log.isDebugLogLevel()) {
			   Log.debug("Adding subscription: " + deviceDescriptor);
		   }
		   if(isConnected) {
			   startThread();
		   }
		   Subscription subscription = new Subscription(deviceDescriptor, callback);
		   // Report the devices we already know about.
		   Collection<DeviceInfo> values = devicesByID.values();
		   for(DeviceInfo device: values) {
			   if(device.getIsActive()) {
				   subscription.onDeviceUpdated(device);
			   }
		   }
		   addTask(subscription);
	   } catch(Exception e) {
		   throw new UpnpException("Can't open SSDP broadcast socket.", e);
	   }
   }
   
   // Parses an incoming SSDP packet. Returns null for packets that we ignore.
   private SsdpNotification ProcessNotify(boolean isBroadcastPacket, DatagramPacket packet) {
	   Log.inputEvent("ssdp", packet.getData(), 0, packet.getLength());
	   String queryResponse;
	   try {
		   queryResponse = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
	   } catch(UnsupportedEncodingException e) {
		   Log.error("Malformed HTTP packet: " + e.getMessage());
		   return null;
	   }
	   StringReader reader = new StringReader(queryResponse);
	   try {
		   HttpHeaders headers = new HttpHeaders(reader);
		   SsdpNotification notification;
		   // NOTIFY and 200 responses from our own devices are dropped. M-SEARCH is kept only when
		   // a hosted device matches its search target. Any other message yields null.
		   if(headers.getVerb().contentEquals("NOTIFY")) {
			   notification = new SsdpNotification(packet.getSocketAddress(), headers);
			   // Ignore our own announcements.
			   if(isMyDevice(notification.getDeviceUniqueName()))
				   return null;
			   notification.setIsBroadcastPacket(isBroadcastPacket);
			   return notification;
		   }
		   if(headers.getVerb().contentEquals("HTTP/1.1") && headers.getResult() == 200) {
			   notification = new SsdpNotification(packet.getSocketAddress(), headers);
			   notification.setIsBroadcastPacket(isBroadcastPacket);
			   if(isMyDevice(notification.getDeviceUniqueName()))
				   notification = null;
			   return notification;
		   }
		   if(headers.getVerb().contentEquals("M-SEARCH")) {
			   notification = new SsdpNotification(packet.getSocketAddress(), headers);
			   notification.setIsBroadcastPacket(isBroadcastPacket);
			   if(!isValidSearchTarget(notification))
				   notification = null;
			   return notification;
		   }
	   } catch(Exception e) {
		   Log.error(new UpnpException("Invalid SDDP message.", e));
	   }
	   return null;
   }
   
   private boolean isMyDevice(String deviceID) {
	   // Uses the USNs captured in the constructor; later changes to the configured USNs are not
	   // seen here.
	   for(int i = 0; i < myDeviceUIDs.length; i++) {
		   if(Utility.compareStrings(myDeviceUIDs[i], deviceID))
			   return true;
	   }
	   return false;
   }
   
   // True if one of our hosted devices matches the search target.
   private boolean isValidSearchTarget(SsdpNotification notification) {
	   boolean result = false;
	   String searchTarget = notification.getST();
	   if(!Utility.isNullOrEmpty(searchTarget) && upnpServer != null) {
		   for(IUpnpHostedDevice device: upnpServer.getDevices()) {
			   if(getMatchingNotificationType(device, searchTarget) != null) {
				   result = true;
				   break;
			   }
		   }
	   }
	   return result;
   }
   
   private abstract class ScheduledTask {
	   // criteria
	   public String deviceQuery;						// HTTP SSDP query
	   public String broadcastFilter;					// Outgoing SSDP filter

	   // state.
	   boolean onceOnly;								// Some tasks will only be executed once.
       int queriesSent;									// number of times this task has been executed.
       /**
        * Left at 0, the task is due at the next scheduler pass.
        */
       public long nextExecutionTime;					// tells us when to execute this query. a long-value of 0 gives this query top precedence.
       public abstract boolean QueryMatchesNotification(SsdpNotification notification);	// This method is not used anymore.

	   public abstract void execute(UpnpBroadcastServer upnpBrowser) throws UpnpException;
	   public abstract void incrementTime(long now);
       /**
        * Entering SEARCHING_STATE restarts every task: the counter is cleared and the task becomes
        * due within 0-99 ms. For a BroadcastNotificationTask this also means the next send is a
        * byebye again. Other states leave the schedule untouched.
        */
       public void setServiceState(long time, int state) {
	       switch(state) {
	       case SEARCHING_STATE: 
	          queriesSent = 0;
	          nextExecutionTime = time + r.nextInt(100); // the task gets fired off within 100ms.
	          break;
	       }
       }
   }
   
   private class QueryResponseTask extends ScheduledTask {
	   private IUpnpHostedDevice device;
	   private SocketAddress replyAddress;
	   private String baseUri;

	   public QueryResponseTask(IUpnpHostedDevice device, String baseUri, String ssdpQualifier, SocketAddress replyAddress) {
		   this.device = device;
		   this.baseUri = baseUri;
		   // The scheduler removes this task after its single run; incrementTime leaves its time
		   // unchanged.
		   onceOnly = true;
		   
		   deviceQuery = null;
		   broadcastFilter = ssdpQualifier;
		   this.replyAddress = replyAddress;
	   }
	   
	   public boolean QueryMatchesNotification(SsdpNotification notification) {
		   return false;
	   }
	   
       public void execute(UpnpBroadcastServer upnpBrowser) throws UpnpException {
	      try {
	    	 upnpBrowser.sendQueryResponse(device, baseUri, replyAddress, broadcastFilter);
	      } catch(IOException e) {
	     	 throw new UpnpException("Error sending UPNP broadcast.", e);
	      }
	   }

       // The nextExecutionTime is left the same.  When the query is actually executed it will be deleted and it's timer will be ignored.
       public void incrementTime(long now) {
       }
   }
   
   private class BroadcastNotificationTask extends ScheduledTask {
	   private IUpnpHostedDevice device;
	   private SocketAddress replyAddress;
	   private String baseUri;
	   boolean sentByeBye;

	   public BroadcastNotificationTask(IUpnpHostedDevice device, String baseUri, String ssdpQualifier, SocketAddress replyAddress, boolean onceOnly) {
		   this.device = device;
		   this.onceOnly = onceOnly;
		   
		   deviceQuery = null;
		   this.baseUri = baseUri;
		   broadcastFilter = ssdpQualifier;
		   this.replyAddress = replyAddress;
	   }
	   
	   /**
	    * A byebye is scheduled only if the task has run at least once, since queriesSent is
	    * incremented after every execution.
	    */
	   public void onRemove(UpnpBroadcastServer upnpBrowser) {
		   // Only announce the departure if the device was announced.
		   if(queriesSent != 0) {
			   try {
				   upnpBrowser.scheduleByeByeNotification(device, replyAddress, broadcastFilter);
			   } catch(IOException e) {
			   }
		   }
	   }
	   
	   public boolean QueryMatchesNotification(SsdpNotification notification) {
		   return false;
	   }

       /**
        * queriesSent is 0 on the first run after creation or after a SEARCHING_STATE reset, so
        * each sequence starts with a byebye and sends alive afterwards. sentByeBye is set only
        * when the device is found disabled on a later run.
        */
       public void execute(UpnpBroadcastServer upnpBrowser) throws UpnpException {
	      try {
	    	 // The first notification is a byebye; alive notifications follow.
	    	 boolean isAlive = queriesSent != 0;
	    	 upnpBrowser.sendNotification(device, baseUri, replyAddress, broadcastFilter, isAlive);
	         if(queriesSent != 0 && !device.getDeviceEnabled()) {
	            sentByeBye = true;
	         }
	      } catch(IOException e) {
	     	 throw new UpnpException("Error sending UPNP broadcast.", e);
	      }
	   }
       
       // Restarts the notification sequence.
       private void resetTimeouts(long now) {
    	   queriesSent = 0;
    	   sentByeBye = false;
		   nextExecutionTime = now + 100 + (r.nextInt(1000));
       }
       
       // The first notifications are sent in quick succession, then repeated about once a minute while the media server is enabled.
       public void incrementTime(long now) {
		   // Worked schedule: a byebye first, then an alive 100-2099 ms later, another after
		   // 6000-7999 ms, then one every 60000-79999 ms while mediaServerEnabled. With only the
		   // renderer enabled, the task sends one byebye and two alives and then parks at
		   // Long.MAX_VALUE. After a byebye caused by a disabled device, it parks at
		   // Integer.MAX_VALUE.
		   queriesSent++;
		   // If we have sent a bye-bye remove the query.
			 if(sentByeBye) {
				 // the task will be basically dormant and be a candidate for pruning.
				 nextExecutionTime = Integer.MAX_VALUE;
			 } else if(queriesSent == 1) {
				 // we just sent a single notification.
				 nextExecutionTime = now + 100 + (r.nextInt(2000));
			 } else if(queriesSent == 2) {
				 // we just sent 2 notifications.
				 nextExecutionTime = now + 6000 + (r.nextInt(2000));
			 } else if(mediaServerEnabled) {
				 // while we publish the media server we alive notify on a semi-regular basis.
				 nextExecutionTime = now + 60000  + (r.nextInt(20000));
			 } else
				 nextExecutionTime = Long.MAX_VALUE;
       }
   }
   
   private class ByeByeNotificationTask extends ScheduledTask {
	   byte[] mData;	// immutable packet data.
	   SocketAddress mAddress;

	   public ByeByeNotificationTask(byte[] data, SocketAddress address) {
		   // The packet is sent once, as soon as the scheduler runs.
		   mData = data;
		   mAddress = address;
		   nextExecutionTime = 0;
		   onceOnly = true;
	   }
	   
	   public boolean QueryMatchesNotification(SsdpNotification notification) {
		   return false;
	   }

       /**
        * Sent once on localSocket. Failures are only logged, so the scheduler still removes the
        * task.
        */
       public void execute(UpnpBroadcastServer upnpBrowser) throws UpnpException {
	      try {
	    	 DatagramPacket packet = new DatagramPacket(mData, 0, mData.length, mAddress);
	    	 localSocket.send(packet);
	      } catch(Throwable t) {
	     	 Log.debug(t);
	      }
	   }

       /**
        * When the task's time is incremented we do nothing.
        */
       public void incrementTime(long now) {
       }
   }

   private class Subscription extends ScheduledTask {
	  public UpnpBroadcastObserver callback;
      /**
       * This field hides ScheduledTask.deviceQuery. SendQuery and SearchMatches read this one;
       * code holding a ScheduledTask reference reads the base field.
       */
      public String deviceQuery;

      public ArrayList<DeviceInfo> devices;
      
      public Subscription(String deviceDescriptor, UpnpBroadcastObserver callback) {
    	 devices = new ArrayList<DeviceInfo>();
         deviceQuery = deviceDescriptor;
         this.callback = callback;
      }

      public void execute(UpnpBroadcastServer upnpBrowser) throws UpnpException {
		  upnpBrowser.SendQuery(this, queriesSent == 0);
	  }
      
      public boolean QueryMatchesNotification(SsdpNotification notification) {
         return deviceQuery != null && deviceQuery.equals(notification.getServiceName());
      }

      public void onDeviceUpdated(DeviceInfo device) {    	  
    	 synchronized(devices) {
	         // Each device is reported once per subscription, and only if it matches the query.
	         // The callback runs while the devices lock is held.
	         if(!devices.contains(device) && SearchMatches(deviceQuery, device)) {
	            devices.add(device);
	            UpnpDeviceDescription upnpDescription = device.upnpDeviceDescription;
	            ClientDeviceInfo deviceInfo = new ClientDeviceInfo(upnpDescription);
	            callback.onDeviceAdded(deviceInfo);
	         }
    	 }
      }
      
      public void onDeviceRemoved(DeviceInfo device) {
    	 synchronized(devices) {
	         if(devices.contains(device)) {
	            devices.remove(device);
	            callback.onDeviceRemoved(device.getDeviceUniqueName());
	         }
   	     }
      }
      
      // This is called to check for membership of certain triggers to figure out if the device info will match the trigger.
      private boolean SearchMatches(String deviceDescriptor, DeviceInfo device) {
         // ssdp:all matches every device; uuid:, device and service targets match by prefix. Any
         // other descriptor, and null, matches nothing.
         boolean result = false;
         if(deviceDescriptor != null) {
            if(deviceDescriptor.equals("ssdp:all"))
               result = true;
            else if(deviceDescriptor.startsWith("uuid:"))
               result = device.getDeviceUniqueName().startsWith(deviceDescriptor);
            else if(deviceDescriptor.startsWith("urn:schemas-upnp-org:device:"))
               result = device.hasMatchingDeviceType(deviceDescriptor);
            else if(deviceDescriptor.startsWith("urn:schemas-upnp-org:service:"))
               result = device.hasMatchingServiceType(deviceDescriptor);
         }
         return result;
      }
      
      /**
       * The second query goes out 1000-2999 ms after the first, later ones every 20000-29999 ms.
       */
      public void incrementTime(long now) {
	  	  queriesSent++;
		  if(queriesSent == 1)
			 nextExecutionTime = now + 1000 + (r.nextInt(2000));
		  else
		     nextExecutionTime = now + 20000  + (r.nextInt(10000));
	  }
   }
   
   public interface UpnpBroadcastObserver {
      public void onDeviceAdded(ClientDeviceInfo deviceInfo);

      public void onDeviceRemoved(String deviceId);
   }
   
   private void SendQuery(Subscription bestSubscription, boolean firstTime) throws UpnpException {
	   // MX is 1 on the first query and 3 afterwards.
	   int mx = firstTime ? 1 : 3;		// scan in three seconds.
	   String query = String.format(Locale.US, MSearchFormatString, mx, bestSubscription.deviceQuery);
	   Charset UTF_8 = Charset.forName("UTF8");
       ByteBuffer buffer = UTF_8.encode(query);

       try {
          // A closed or null localSocket surfaces as UpnpException.
          DatagramPacket packet = new DatagramPacket(buffer.array(), buffer.limit(), IPV4_SSDP_SOCKETADDRESS);
          
          localSocket.send(packet);
       } catch (Throwable t) {
          throw new UpnpException("Failed to send UPD datagram.", t);
       }
   }
    
    public void dispose() {
  	    httpRequestThreadPool.shutdown(false);
 		stopWatchdogTimer();
		stopThread();
		releaseMulticastLocksImmediately();
    
	    // Devices are copied first because removeDevice deletes entries from devicesByID.
	    ArrayList<DeviceInfo> a = new ArrayList<DeviceInfo>();
	        
	    for(DeviceInfo device: devicesByID.values()) {
	       a.add(device);
	    }
	    
	    for(DeviceInfo device: a) {
	       this.removeDevice(device);
	    }
	    
		// shutdown the internal web server.
		stopHttpServer();
		
		// Locks are released now instead of waiting for the lock timer started by stopHttpServer.
		cancelLocks();       
	}

	private void onWebServerAddressesChanged(InetAddress[] addresses, int portNumber) {
	   if(webServerAddressChangedListener != null) {
	      webServerAddressChangedListener.onWebServerAddressChanged(addresses, portNumber);
	   }
	}

	public void setOnWebServerAddressChanged(WebServerAddressChangedListener listener) {
	   webServerAddressChangedListener = listener;
	}

	private void fireWebServerBaseAddressesChanged(InetAddress[] addresses, int portNumber) {
		webServerBaseAddresses = addresses;
		webServerPortNumber = portNumber;
	    if(webServerAddressChangedListener != null) {
	    	webServerAddressChangedListener.onWebServerAddressChanged(webServerBaseAddresses, portNumber);
	    }
    }

	/**
	 * The restart regenerates the boot ID and restarts the announcements.
	 */
	public void OnMediaServerNameChanged() {
  		stopHttpServer();
		startHttpServer();
	}

	private void resetBroadcastTasks() {
	   synchronized(scheduledActivities) {     
		   long now = SystemClock.uptimeMillis();
		   scheduledActivities.lockIterator();
		   try {
			   for(ScheduledTask subscription: scheduledActivities) {
				   if(subscription instanceof BroadcastNotificationTask) {
					   BroadcastNotificationTask t = (BroadcastNotificationTask)subscription;
					   t.resetTimeouts(now);
				   }
			   }
		   } finally {
			   scheduledActivities.unlockIterator();
		   }
	   }
	}

	public void setMediaServerEnabled(boolean value, boolean mediaRendererEnabled) {
		// Acts only on a change. Existing announcement tasks are removed, with a byebye where they
		// had already announced. New ones are created when either role is enabled.
		if(this.mediaServerEnabled != value || this.mediaRendererEnabled != mediaRendererEnabled) {
			this.mediaServerEnabled = value;
			this.mediaRendererEnabled = mediaRendererEnabled;
			if(upnpServer != null) {
				removeBroadcastNotifications();	
				upnpServer.setMediaServerEnabled(value, mediaRendererEnabled);
				
				if(value || mediaRendererEnabled)
					startBroadcastNotifications();
			}
		}
	}

	public boolean getMediaServerEnabled() {
		return mediaServerEnabled;
	}

	private Object broadcastReceiverLock = new Object();
	
	public boolean getMediaRendererEnabled() {
		return mediaRendererEnabled;
	}

	@Override
	public void onResumeFromSleep() {
		// Only flags the event; the multicast listener clears renewBroadcastSocket after its next
		// receive or timeout.
		numberOfSleeps++;
		renewBroadcastSocket = true;
	}
}
