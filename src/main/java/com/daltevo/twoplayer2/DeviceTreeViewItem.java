package com.daltevo.twoplayer2;

import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.xcontrols.TreeViewItem;

/**
 * A tree node for one media server, labelled with its friendly name. Its content starts at the
 * server's root container "0".
 */
public class DeviceTreeViewItem extends TreeViewItem
{
	private final ClientDeviceInfo deviceInfo;

	public DeviceTreeViewItem(ClientDeviceInfo deviceInfo)
	{
		this.deviceInfo = deviceInfo;
		setText(deviceInfo.getFriendlyName());
	}

	public String getDeviceID()
	{
		return deviceInfo.getDeviceID();
	}

	@Override public boolean isContainer() {return true;}
	@Override public String getNodeID() {return "0";}
	@Override public String getPath() {return "/";}
	@Override public String getContentType() {return "container";}
	@Override public String getServiceUrl() {return deviceInfo.getUrlBase();}
	@Override public int getIconResourceID() {return R.drawable.tv_generic_network_device;}
	@Override public String getIconUrl() {return deviceInfo.getIconUri();}
}
