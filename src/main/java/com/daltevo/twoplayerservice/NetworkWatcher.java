/*
 * Tracks the device's network connection and reports it as a bit set of flags, a network name and
 * the list of local IPv4 addresses. Construction, connectivity broadcasts and Wi-Fi Direct changes
 * all run the same two steps in this order. First, updateNetworkState rebuilds networkFlags and
 * ipAddresses from the platform. Then fireNetworkChange recomputes networkID when the connected
 * bits change and notifies the listener. A Wi-Fi network is named by its gateway's hardware
 * address, found in the kernel ARP table by the gateway's dotted IP. shutdown unregisters the
 * broadcast receiver and releases the Wi-Fi Direct watcher.
 */
package com.daltevo.twoplayerservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.daltevo.common.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

public class NetworkWatcher implements WifiDirectWatcher.OnWifiDirectConnectionChangedListener
{
	/**
	 * Each state is a distinct bit, so several can be ORed into one networkFlags value;
	 * CONNECTED_FLAGS (3) masks the two connected bits.
	 */
	public static int WIFI_CONNECTED = 1;
	public static int ETHERNET_CONNECTED = 2;
	public static int CONNECTED_FLAGS = WIFI_CONNECTED|ETHERNET_CONNECTED;
	public static int WIFI_CONNECTING = 4;
	public static int SEARCHING_FOR_DEVICES = 8;
	public static int NETWORK_ROAMING = 16;
	public static int ATTEMPTING_FAILOVER = 32;
	public static int MULTICAST_NOT_SUPPORTED = 64;
	/**
	 * Compared against NetworkInfo.getType() in updateNetworkState.
	 */
	static final int TYPE_ETHERNET = 9;
	static final int TYPE_WIMAX = 6;
	
	public interface NetworkChangeHandler
	{
		public abstract void onNetworkChanged();
	}
	
	/**
	 * Each connectivity broadcast refreshes state before notifying, so the listener gets values
	 * gathered for this event.
	 */
	private BroadcastReceiver networkChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateNetworkState();
			fireNetworkChange();
		}
	};

	public interface ConnectionChangedListener
	{
		public abstract void onNetworkChanged( String networkName, int networkFlags, InetAddress [] addresses);
	}
	/**
	 * Called on every fireNetworkChange, whether or not anything changed.
	 */
	ConnectionChangedListener connectionChangedListener;
	WifiDirectWatcher wifiDirectWatcher;
	WifiManager wifiManager;
	private ConnectivityManager connectivityManager;
	/**
	 * Starts at -1, but the constructor's first updateNetworkState overwrites it.
	 */
	int networkFlags = -1;
	String networkID;

	/**
	 * The last connected bits seen by fireNetworkChange; -1 never equals a masked result, so the
	 * first call always computes networkID.
	 */
	int connectedFlags = -1;
	InetAddress [] ipAddresses = new InetAddress[]{};
	private Context context;

	public NetworkWatcher(Context context)
	{
		this.context = context;
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		IntentFilter networkChangedfilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver stays registered until shutdown.
		context.registerReceiver(networkChangedReceiver, networkChangedfilter);
		updateNetworkState();
		fireNetworkChange();
		// Wi-Fi Direct is watched only on API 14 and above; elsewhere wifiDirectWatcher stays null
		// and shutdown skips it.
		if (android.os.Build.VERSION.SDK_INT >= 14)
		{
			wifiDirectWatcher = new WifiDirectWatcher(context);
			wifiDirectWatcher.setOnWifiDirectConnectionChangedListener(this);
		}
	}
	
	/**
	 * A new listener gets the current state at once instead of waiting for the next change;
	 * passing null just clears it.
	 */
	public void setConnectionChangedListener(ConnectionChangedListener l)
	{
		connectionChangedListener = l;
		if (connectionChangedListener != null)
			connectionChangedListener.onNetworkChanged(networkID,networkFlags,ipAddresses);
	}

	public Context getContext()
	{
		return context;
	}

	protected void fireNetworkChange()
	{
		// Example: networkFlags 17 (Wi-Fi connected plus roaming) masks to 1. A later value that
		// also masks to 1 keeps the same networkID, while a change to 2 or 0 recomputes it.
		int connectedFlags = networkFlags&CONNECTED_FLAGS;
		
		if (this.connectedFlags != connectedFlags)
		{
			this.connectedFlags = connectedFlags;	
			
			if (connectedFlags != 0)
				refreshNetworkID(connectedFlags);
			else
				networkID = "NoConnection";
			
		}
		
		// The listener is called even when the connected bits are unchanged, because the roaming,
		// connecting or address state may still differ.
		if (connectionChangedListener != null)
			connectionChangedListener.onNetworkChanged(networkID,networkFlags,ipAddresses);
	}

	/**
	 * Wi-Fi wins when both the Wi-Fi and Ethernet bits are set; any other connected case is named
	 * "ETHERNET".
	 */
	private void refreshNetworkID(int connectedFlags)
	{
		if ((WIFI_CONNECTED & connectedFlags) != 0)
		{
			// identify the wifi network by the MAC address of its gateway
			if (wifiManager.getDhcpInfo() == null)
				networkID =  "wifi";
			else
			{
				// The DHCP gateway is an int with the lowest byte holding the first octet;
				// ipAddressToString turns it into the dotted form used in the ARP table.
				int gatewayAddress = wifiManager.getDhcpInfo().gateway;
				Log.debug("wifi gateway address: " + gatewayAddress);
				String macAddress = getMacAddress(gatewayAddress);
				// Falls back to "wifi" when the gateway is not in the ARP table or the table
				// cannot be read.
				if (macAddress == null)
					macAddress = "wifi";
				networkID = macAddress;
			}
		}
		else
		{
			networkID = "ETHERNET";
		}
	}
	
	/**
	 * Scans /proc/net/arp line by line for a row whose first column equals the gateway's dotted
	 * address, and returns that row's fourth whitespace-separated column; returns null at end of
	 * file or on any exception.
	 */
	private String getMacAddress(int gatewayAddress)
	{
	    final int MAC_RAW_SIZE = 120;
	    final int MAC_ADDR_SIZE = 80;
	    
		try
		{
			FileReader fileReader = new FileReader("/proc/net/arp");
			String gateway = ipAddressToString(gatewayAddress);
			
			char [] buffer = new char[MAC_RAW_SIZE];
			char [] mac = new char[MAC_ADDR_SIZE]; 
			
			try
			{
				BufferedReader reader = new BufferedReader(fileReader);
				
				// first line is headers
				int ch;
				// Skips the header row; a file with no newline at all is treated as an error and
				// yields null.
				do
				{
					ch = reader.read();
					if (ch == -1)
						throw new Exception("Parser error: /proc/net/arp.");
				} while (ch != '\n');
				
				while (true)
				{
					int pos = 0;
					ch = -1;
					// Reads at most 120 characters of the current line into buffer, stopping at a
					// newline or at end of file.
					while (pos < buffer.length)
					{
						ch = reader.read();

						if (ch == -1 || ch == '\n')
							break;
						
						buffer[pos++] = (char)ch;
					}
					if (ch == -1)
						break;
					
					// check for gateway
					for (pos = 0; pos < gateway.length(); pos++)
					{
						if (buffer[pos] != gateway.charAt(pos))
							break;
					}
					if (pos == gateway.length() && buffer[pos] == ' ')
					{	// found gateway!
						// These loops skip the gap after the IP, the next field, its gap, the
						// field after that and its gap, leaving pos at the start of the fourth
						// column.
						for ( ; buffer[pos] == ' ' && pos < buffer.length;pos++)
							;
						for ( ; buffer[pos] != ' ' && pos < buffer.length;pos++)
							;
						for ( ; buffer[pos] == ' ' && pos < buffer.length;pos++)
							;
						for ( ; buffer[pos] != ' ' && pos < buffer.length;pos++)
							;
						for ( ; buffer[pos] == ' ' && pos < buffer.length;pos++)
							;
						int macLen = 0;
						while (buffer[pos] != ' ' && pos < buffer.length)
						{
							mac[macLen++] = buffer[pos++];
						}
						
						return new String(mac,0, macLen);
					}
				}
			}
			finally
			{
				fileReader.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	    
		return null;
	}

	private String ipAddressToString(int gatewayAddress)
	{
		StringBuilder sb = new StringBuilder(16);
		sb.append(gatewayAddress&0xff);
		sb.append('.');
		sb.append((gatewayAddress>>8)&0xff);
		sb.append('.');
		sb.append((gatewayAddress>>16)&0xff);
		sb.append('.');
		sb.append((gatewayAddress>>24)&0xff);
		return sb.toString();
	}
	
	@TargetApi(9)
	private void updateNetworkState()
	{
		int flags = 0;
		
		// Builds flags from every network the platform reports; a WiMAX connection counts as
		// Wi-Fi.
		NetworkInfo [] networks = connectivityManager.getAllNetworkInfo();
		if (networks != null)
		{
			boolean isRoaming = false;
			
			for (NetworkInfo n : networks)
			{
				int networkType = n.getType();
				DetailedState state = n.getDetailedState();
				
				if (networkType == TYPE_WIMAX)
				{
					if (state == DetailedState.CONNECTED)
						flags |= WIFI_CONNECTED;
					else if (state == DetailedState.CONNECTING)
						flags |= WIFI_CONNECTING;
				}
				else if (networkType == ConnectivityManager.TYPE_WIFI)
				{
					if (state == DetailedState.CONNECTED)
						flags |= WIFI_CONNECTED;
					else if (state == DetailedState.CONNECTING)
						flags |= WIFI_CONNECTING;
				}
				else if (networkType == TYPE_ETHERNET)
				{
					if (state == DetailedState.CONNECTED)
						flags |= ETHERNET_CONNECTED;
				}
				
				// Roaming is noted from any connected network, but it becomes NETWORK_ROAMING only
				// when Wi-Fi is connected.
				if (n.isRoaming() && state == DetailedState.CONNECTED)
				{
					isRoaming = true;
					Log.debug("Network is roaming!");
				}
				n.isFailover();
			}
			
			if ((WIFI_CONNECTED & flags) != 0 && isRoaming)
			{
				flags |= NETWORK_ROAMING;
			}
		}
		
		// ok - now do addresses
		ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
		try
		{
			// API 9 and above read all interfaces; older versions ask WifiManager for the single
			// Wi-Fi address.
			if (android.os.Build.VERSION.SDK_INT >= 9)
			{
				IpAddressResult result = new IpAddressResult();
				getIpAddressesFromNetworkInterfaces(result);
				addresses = result.addresses;
				if (result.hasSuspectBroadcastSupport)
				{
					flags |= MULTICAST_NOT_SUPPORTED;
				}
			}
			else
			{
				addresses = getIpAddressFromWifiManager(flags);
			}
		}
		catch (Throwable t)
		{
			// Any failure while gathering addresses is logged, and the empty list created above is
			// kept, so flags are still stored.
			Log.error(t);
		}
		
		// Any local address marks Wi-Fi as connected even if no network reported it. For example,
		// an Ethernet-only device with an address ends with flags 3, and refreshNetworkID then
		// takes the Wi-Fi branch.
		if (addresses.size() != 0)
			flags |= WIFI_CONNECTED; 
		
		InetAddress [] t = new InetAddress[addresses.size()];
		ipAddresses = addresses.toArray(t);
		// networkFlags is replaced only here, after every bit has been added.
		networkFlags = flags;
	}
	
	/**
	 * The Wi-Fi IP is an int with the first octet in the low byte, so bytes[0] takes the lowest 8
	 * bits; a value of 0 means no address and gives an empty list.
	 */
	private ArrayList<InetAddress> getIpAddressFromWifiManager(int connectionFlags)
	{
		ArrayList<InetAddress> result = new ArrayList<InetAddress>();
		
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		int ipAddress = wifiInfo.getIpAddress();

		if (ipAddress != 0)
		{
			byte [] bytes = new byte[4];
			bytes[3] = (byte) ((ipAddress >> 24) & 0xff);
			bytes[2] = (byte) ((ipAddress >> 16) & 0xff);
			bytes[1] = (byte) ((ipAddress >> 8) & 0xff);
			bytes[0] = (byte) (ipAddress & 0xff);

			try
			{
				InetAddress address = Inet4Address.getByAddress(null,bytes);
				result.add(address);
			}
			catch (UnknownHostException e)
			{
			}
		}
		
		return result;
	}
	
	/**
	 * Lets getIpAddressesFromNetworkInterfaces return both the address list and the multicast
	 * warning from one call.
	 */
	private static class IpAddressResult
	{
		public ArrayList<InetAddress> addresses;
		public boolean hasSuspectBroadcastSupport;
	}
	
	@TargetApi(9)
	private void getIpAddressesFromNetworkInterfaces(IpAddressResult result)
	{
		ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
		// The list is attached to result before enumeration starts, so addresses found before an
		// exception are still returned.
		result.addresses = addresses;
		result.hasSuspectBroadcastSupport = false;
		
		try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();

	                // Keeps only non-loopback IPv4 addresses; interfaces that report no multicast
	                // support are dropped, except wlan0.
	                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
	                {
	                	if (intf.supportsMulticast())
	                		addresses.add(inetAddress);
	                	else
	                	{
	                		String name = intf.getName();
	                		if ("wlan0".equals(name))
	                		{
	                			// use wlan0 even without reported multicast support, but flag it
	                			addresses.add(inetAddress);
	                			result.hasSuspectBroadcastSupport = true;
	                		}
	                	}

	                }
	            }
	        }
	    } 
		catch (Exception ex)
		{
			Log.error(ex);
	    }
	}
	
	/**
	 * Debug aid that logs every interface and its non-loopback IPv4 addresses; any exception
	 * silently ends the dump.
	 */
	@SuppressLint("NewApi")
	public static void dumpNetworkAddresses()
	{
		try
		{
			Log.debug("Network update ----");
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            String name = intf.getDisplayName();
	            Log.debug("Network: " + name);
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();

	                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
	                {
	                	if (android.os.Build.VERSION.SDK_INT >= 9)
	                		Log.debug(" IP ADDRESS: " + inetAddress.getHostAddress() + " Supports multicast: " + intf.supportsMulticast());
	                	else
	                		Log.debug(" IP ADDRESS: " + inetAddress.getHostAddress());
	                }
	            }
	        }
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Undoes the constructor's registrations; the watcher's listener is cleared before release and
	 * the field is set to null afterwards.
	 */
	public void shutdown()
	{
		if (wifiDirectWatcher != null)
		{
			wifiDirectWatcher.setOnWifiDirectConnectionChangedListener(null);
			wifiDirectWatcher.release();
			wifiDirectWatcher = null;
		}
		
		context.unregisterReceiver(networkChangedReceiver);
	}

	/**
	 * Wi-Fi Direct changes go through the same refresh-then-notify steps as connectivity
	 * broadcasts.
	 */
	@Override
	public void onWifiDirectConnectionChanged()
	{
		updateNetworkState();
		fireNetworkChange();
	}
}
