package com.daltevo.twoplayer2;

import android.view.animation.Animation;

import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;

/**
 * The list or grid control that shows a MediaItemList, with an edit mode in which items are
 * checked, moved and deleted. The last three methods are the View methods callers reach through
 * this interface.
 */
public interface IMediaListView
{
	public interface OnMediaItemSelectedListener
	{
		void onItemSelected(int position, MediaItem mediaItem);
		boolean onItemLongClicked(int position, MediaItem mediaItem);
		void onEditSelectionChanged(int numberSelected);
	}

	void setOnMediaItemSelectedListener(OnMediaItemSelectedListener listener);
	void setMediaItemList(MediaItemList mediaItemList);
	void setMediaItem(MediaItem mediaItem);
	void setEditable(boolean editable);
	void setSearchMode(boolean value);
	void setColumnCount(int columnCount);
	void clearSelection();
	void deleteSelected();
	void moveSelectedItemsUp();
	void moveSelectedItemsDown();
	void moveSelectedItemsToStart();
	void moveSelectedItemsToEnd();

	void setVisibility(int visibility);
	void startAnimation(Animation animation);
	boolean isInTouchMode();
}
