/*
 * Client wrapper for a device's UPnP RenderingControl service. Its volume and mute getters and
 * setters pass the instance ID and channel to invokeAction. getMaxVolume reads the allowed maximum
 * of the Volume state variable from the loaded service description, without a request to the
 * device.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;

import com.daltevo.twoplayer2.R;
import com.daltevo.upnp.UpnpException;
import com.daltevo.upnp.UpnpScpdStateVariable;
import com.daltevo.upnp.UpnpService;

public class UpnpRenderingControlService extends UpnpService
	{
	public UpnpRenderingControlService(Context context, ClientDeviceInfo deviceInfo,boolean loadMinimalSCPD) throws UpnpException
		{
        super(context,deviceInfo, "urn:schemas-upnp-org:service:RenderingControl:1",loadMinimalSCPD ? R.raw.minimal_rendering_control_scpd : 0);
		}

	/**
	 * Returns 0 when there is no Volume variable, no range, no maximum, or a maximum that is not
	 * an integer; for example, maximum "100" gives 100.
	 */
	public int getMaxVolume()
		{
		int result = 0;
		UpnpScpdStateVariable stateVariableDescription = super.getStateVariableDescription("Volume");
		if (stateVariableDescription != null)
			if (stateVariableDescription.allowedValueRange != null)
				if (stateVariableDescription.allowedValueRange.maximum != null)
					{
					try {result = Integer.parseInt(stateVariableDescription.allowedValueRange.maximum);} catch (Throwable e) {}
					}
		return result;
		}

	
	public boolean getMute(int instanceID,String channel) throws UpnpException
		{
		Object[] result = invokeAction("GetMute", instanceID,channel);
		// Slot 0 must hold a Boolean; the cast checks the type and unboxes it.
		return ((boolean)result[0]);
		}

	
	public int getVolume(int instanceID,String channel) throws UpnpException
		{
		Object[] result = invokeAction("GetVolume", instanceID,channel);
		return ((int)(Integer)result[0]);
		}

	
	public void setVolume(int instanceID,String channel, int volume) throws UpnpException
		{
		invokeAction("SetVolume", instanceID,channel,volume);
		}

	
	public void setMute(int instanceID,String channel, boolean mute) throws UpnpException
		{
		invokeAction("SetMute", instanceID,channel,mute);
		}
	}
