/*
 * Acts as the unlabelled root of the device tree. The local device is added first and stays at
 * index 0, and network devices follow it in case-insensitive order of their labels. Children are
 * added and removed explicitly through addDevice and removeDevice.
 */
package com.daltevo.twoplayer2;

import android.content.Context;

import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.xcontrols.TreeViewItem;

/**
 * A virtual root node that holds the local device and networked devices as children.
 */
public class RootTreeViewItem extends TreeViewItem
{
	/*----------------------------------------------------------------------------------
	 * CONSTRUCTORS
	 *--------------------------------------------------------------------------------*/
	
	public RootTreeViewItem(Context context)
	{
		// Added while there are no children, so the local device lands at index 0, which both
		// addDevice and removeDevice skip.
		addDevice(ClientDeviceInfo.getLocalDeviceInfo(context));
	}
	
	
	
	
	/*----------------------------------------------------------------------------------
	 * INHERITED METHODS
	 *--------------------------------------------------------------------------------*/

	@Override protected void onDelayLoadChildren() {}
	@Override public String getServiceUrl() {return null;}
	@Override public String getNodeID() {return null;}
	@Override public String getContentType() {return "container";}
	@Override public int getIconResourceID() {return R.drawable.ic_launcher;}
	@Override public boolean isContainer() {return true;}
	@Override public String getPath()
	{
		return "/";
	}
	
	/*----------------------------------------------------------------------------------
	 * NEW METHODS
	 *--------------------------------------------------------------------------------*/
	 
	public void addDevice(ClientDeviceInfo clientDeviceInfo)
	{
		TreeViewItem tv = new DeviceTreeViewItem(clientDeviceInfo);		
		String label = tv.getText();
		
		int destIndex = 0;
		// With children present, the scan starts at 1 and stops before the first label that sorts
		// later. For example, with local, Beta, Delta, a new Charlie stops at index 2.
		if (getChildCount() != 0)
		{
			TreeViewItem[] cachevi = getChildren();
			destIndex = 1;
			while (destIndex < getChildCount())
			{
				DeviceTreeViewItem dvi = (DeviceTreeViewItem)cachevi[destIndex];
				if (label.compareToIgnoreCase(dvi.getText()) < 0)
				{
					break;
				}		
				++destIndex;
			}
		}
		addChild(tv, destIndex);	
	}


	public void removeDevice(String networkDeviceID)
	{
		TreeViewItem[] cachevi = getChildren();
		// Starting at 1 keeps the local device from being removed. Only the first match is
		// removed, and an unknown ID removes nothing.
		int destIndex = 1;
		while (destIndex < cachevi.length)
		{
			DeviceTreeViewItem dvi = (DeviceTreeViewItem)cachevi[destIndex];
			if (dvi.getDeviceID().equals(networkDeviceID))
			{
				removeChild(destIndex);
				break;
			}		
			++destIndex;
		}
	}
}
