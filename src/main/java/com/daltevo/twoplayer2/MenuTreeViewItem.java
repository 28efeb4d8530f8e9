package com.daltevo.twoplayer2;

import android.content.Context;

import com.daltevo.xcontrols.TreeViewItem;

/**
 * A folder node labelled from a string resource, or with a given text such as an album's name. It
 * has no path and is identified only by its service URL and node ID.
 */
public class MenuTreeViewItem extends TreeViewItem
{
	private String nodeID;
	private String serviceURL;

	public MenuTreeViewItem(Context context, int textID, String serviceURL, String nodeID)
	{
		this.setText(context.getResources().getString(textID));
		this.nodeID = nodeID;
		this.serviceURL = serviceURL;
	}

	public MenuTreeViewItem(String text, String serviceURL, String nodeID)
	{
		this.setText(text);
		this.nodeID = nodeID;
		this.serviceURL = serviceURL;
	}
	
	@Override
	public boolean isContainer()
	{
		return true;
	}

	@Override
	public int getIconResourceID()
	{
		return R.drawable.tv_folder;
	}

	@Override
	public String getPath()
	{
		return null;
	}

	@Override
	public String getServiceUrl()
	{
		return serviceURL;
	}

	@Override
	public String getNodeID()
	{
		return nodeID;
	}

	@Override
	public String getContentType()
	{
		return "container";
	}

}
