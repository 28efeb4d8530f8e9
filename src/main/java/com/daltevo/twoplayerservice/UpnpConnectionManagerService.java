/*
 * Client wrapper for a device's UPnP ConnectionManager service. Queries go through invokeAction,
 * and reply arrays are read by position. Protocol info is split into source and sink lists,
 * connection IDs are parsed from one comma-separated string, and connection info fills a
 * seven-field holder.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;

import com.daltevo.twoplayer2.R;
import com.daltevo.upnp.UpnpException;
import com.daltevo.upnp.UpnpService;

public class UpnpConnectionManagerService extends UpnpService
	{
	public UpnpConnectionManagerService(Context context,ClientDeviceInfo deviceInfo) throws UpnpException
		{
        // Unlike the AVTransport and RenderingControl wrappers, this one always passes the bundled
        // description resource.
        super(context,deviceInfo, "urn:schemas-upnp-org:service:ConnectionManager:1",R.raw.connection_manager_scpd);
		}
	
	public ProtocolInfoResult getProtocolInfo() throws UpnpException
		{
		Object[] result = super.invokeAction("GetProtocolInfo");
        return new ProtocolInfoResult(result);
		}
	
	public int[] getCurrentConnectionIDs() throws UpnpException
		{
        Object[] result = invokeAction("GetCurrentConnectionIDs");
        // IDs arrive as one comma-separated string, e.g. "0,3" gives {0, 3}. An empty string
        // gives an empty array, and spaces around the IDs are ignored.
        String s = ((String)(result[0])).trim();
        if (s.length() == 0)
        	return new int[0];
        String[] t = s.split(",");
        int[] intResult = new int[t.length];
        for (int i = 0; i < t.length; ++i)
        	intResult[i] = Integer.parseInt(t[i].trim());
        return intResult;
		}
	
	public ConnectionInfo getCurrentConnectionInfo(int connectionID) throws UpnpException
		{
		Object[] result = invokeAction("GetCurrentConnectionInfo", connectionID);
        return new ConnectionInfo(result);
		}
	

	/**
	 * Slots in order are RcsID, AVTransportID, protocol info, peer connection manager, peer
	 * connection ID, direction and status. The three IDs are cast to Integer, and a bad cast is
	 * not wrapped in UpnpException.
	 */
	public class ConnectionInfo
		{
		private int rcsID;
		private int avTransportID;
		private String protocolInfo;
		private String peerConnectionManager;
		private int peerConnectionID;
		private String direction;
		private String status;

		ConnectionInfo(Object[] result)
			{
			rcsID = (Integer)result[0];
			avTransportID = (Integer)result[1];
			protocolInfo = (String)result[2];
			peerConnectionManager = (String)result[3];
			peerConnectionID = (Integer)result[4];
			direction = (String)result[5];
			status = (String)result[6];
			}

		public int getRcsID()
			{return rcsID;}

		public int getAvTransportID()
			{return avTransportID;}

		public String getProtocolInfo()
			{return protocolInfo;}

		public String getPeerConnectionManager()
			{return peerConnectionManager;}

		public int getPeerConnectionID()
			{return peerConnectionID;}

		public String getDirection()
			{return direction;}

		public String getStatus()
			{return status;}
		}
	
	
	
	public static class ProtocolInfoResult
		{
		String[] source;
		String[] sink;
		
		public ProtocolInfoResult(Object[] result)
			{
            // Splits on commas only, so entries keep any surrounding spaces. An empty string
            // yields a one-element array holding "".
            source = ((String)(result[0])).split(",");
            sink = ((String)result[1]).split(",");
			}
		
		public String[] getSource()
			{return source;}
		
		public String[] getSink()
			{return sink;}
		}
	}
