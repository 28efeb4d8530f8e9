package com.daltevo.twoplayer2;

import android.content.Context;

import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.xcontrols.TreeViewItem;

/**
 * The tree node for this device's own media, with one folder per local media category.
 */
public class LocalDeviceTreeViewItem extends TreeViewItem
{
	private final Context context;

	public LocalDeviceTreeViewItem(Context context)
	{
		this.context = context.getApplicationContext();
		setText(context.getString(R.string.local_device_display_name));
	}

	@Override
	protected void onDelayLoadChildren()
	{
		addMenu(R.string.albums_node_label, LocalMediaItemProvider.AlbumsNodeID);
		addMenu(R.string.artists_node_label, LocalMediaItemProvider.ArtistsNodeID);
		addMenu(R.string.genres_node_label, LocalMediaItemProvider.GenreNodeID);
		addMenu(R.string.songs_node_label, LocalMediaItemProvider.TracksNodeID);
		addMenu(R.string.videos_node_label, LocalMediaItemProvider.VideosNodeID);
		addMenu(R.string.podcasts_node_label, LocalMediaItemProvider.PodcastsNodeID);
	}

	private void addMenu(int textID, String nodeID)
	{
		addChild(new MenuTreeViewItem(context, textID, LocalMediaItemProvider.LOCAL_SERVICE_URL, nodeID));
	}

	@Override public boolean isContainer() {return true;}
	@Override public String getNodeID() {return LocalMediaItemProvider.RootNodeID;}
	@Override public String getPath() {return "/";}
	@Override public String getContentType() {return "container";}
	@Override public String getServiceUrl() {return LocalMediaItemProvider.LOCAL_SERVICE_URL;}
	@Override public int getIconResourceID() {return LocalMediaItemProvider.getLocalDeviceIconID(context);}
}
