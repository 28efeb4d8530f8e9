/*
 * Shows a MediaItemList as a thumbnail grid through a MediaItemListAdapter built at construction,
 * and sizes its columns from the list length and the view height. Clicks and long clicks either
 * toggle selection in edit mode or go to an OnMediaItemSelectedListener. After each layout and
 * while visible, the view observes its list, so list changes re-run the column calculation.
 * setMediaItemList sorts the list in place before giving it to the adapter, and the move methods
 * reorder the adapter's selected items, then scroll the moved item into view.
 */
package com.daltevo.twoplayer2;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;

import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

public class MediaItemGridView extends GridView implements IMediaListView
{
	public MediaItemGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init();
	}

	public MediaItemGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}

	public MediaItemGridView(Context context)
	{
		super(context);

		init();
	}

	private boolean editable = false;

	public boolean getEditable()
	{
		return editable;
	}

	/**
	 * Does nothing when the value is unchanged. Otherwise it pushes the flag to the adapter and
	 * recalculates columns, because edit mode forces a single column.
	 */
	public void setEditable(boolean value)
	{
		if (editable != value)
		{
			editable = value;
			if (mAdapter != null)
			{
				mAdapter.setEditable(editable);
				updateColumnCount();
			}
		}
	}

	OnMediaItemSelectedListener itemSelectedListener;
	public void setOnMediaItemSelectedListener(OnMediaItemSelectedListener listener)
	{
		itemSelectedListener = listener;
	}

	public boolean getShowTrackNumbers()
	{
		return ((MediaItemListAdapter)getAdapter()).showTrackNumbers;
	}

	public void setShowTrackNumbers(boolean value)
	{
		((MediaItemListAdapter)getAdapter()).showTrackNumbers = value;
	}

	private void init()
	{
		setCacheColorHint(0);
		setLongClickable(true);

		mAdapter = new MediaItemListAdapter(getContext());
		mAdapter.setGridMode(true);

		setAdapter(mAdapter);
		mAdapter.setEditable(getEditable());

		// In edit mode a tap toggles the item's selection, but only when the cell holds a select
		// checkbox, and reports the new selected count. Outside edit mode the tap goes to the
		// listener. Positions with no item are ignored.
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MediaItemListAdapter fsa = (MediaItemListAdapter)getAdapter();
				MediaItem mi = (MediaItem)fsa.getItem(position);
				if (mi != null)
				{
					if (editable)
					{
						CheckBox checkbox = (CheckBox)view.findViewById(R.id.selectCheckbox);
						if (checkbox != null)
						{
							boolean selected = fsa.toggleSelect(position);
							checkbox.setChecked(selected);
				
							int selectedCount = fsa.getSelectedItemCount();

							if (itemSelectedListener != null)
							{
								itemSelectedListener.onEditSelectionChanged(selectedCount);
							}
						}
					}
					else
					{
						if (itemSelectedListener != null)
						{
							itemSelectedListener.onItemSelected(position, mi);
						}
					}
				}
			}
		});

		// Matches the click handling, but consumes the event in edit mode by returning true. With
		// no item, or outside edit mode with no listener, it returns false so the long press is
		// not consumed.
		super.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				MediaItemListAdapter fsa = (MediaItemListAdapter)getAdapter();
				MediaItem mi = (MediaItem)fsa.getItem(position);
				if (mi != null)
				{
					if (editable)
					{
						CheckBox checkbox = (CheckBox)view.findViewById(R.id.selectCheckbox);
						if (checkbox != null)
						{
							boolean selected = fsa.toggleSelect(position);
							checkbox.setChecked(selected);
				
							int selectedCount = fsa.getSelectedItemCount();

							if (itemSelectedListener != null)
							{
								itemSelectedListener.onEditSelectionChanged(selectedCount);
							}
						}
					}
					else
					{
						if (itemSelectedListener != null)
							return itemSelectedListener.onItemLongClicked(position, mi);
						else
							return false;
					}

					return true;
				}
				else
                {
				    return false;
                }
			}
		});
	}

	@Override
	public void setCacheColorHint(int color) {
		super.setCacheColorHint(color);
	}

	@Override
	public void setColumnCount(int columnCount)
	{
	}

	/**
	 * Starts at -1, which no real count equals, so the first calculation always calls
	 * setNumColumns. Later calls only apply a count that differs.
	 */
	int currentNumColumns = -1;

	// Picks a column count (1 to 3) from the number of items and how many rows fit on screen.
    private void updateColumnCount()
	{
		// Does nothing while a layout is pending. onLayout calls this again after laying out.
		if (!isLayoutRequested())
		{
			int listSize = 0;
			if (mediaItemList != null)
				listSize = mediaItemList.size();	

			float displayDensity = getResources().getDisplayMetrics().density;

			int thumbSize = getContext().getResources().getDimensionPixelSize(R.dimen.grid_thumbnail_image_size);
			// Adds 4 * 2 dp of padding around each thumbnail. Example: thumb 100px at density 2
			// gives box 116. A 600px height gives 5 rows, and 12 items give (12 + 4) / 5 = 3
			// columns, while 7 items give 2.
			int boxSize = (int)(thumbSize + (4 * 2 * displayDensity));

			int fillSize = getHeight();

			int rowsPerScreen = fillSize / boxSize;
			if (rowsPerScreen < 1)
				rowsPerScreen = 1;
			// Ceiling division: the fewest columns that hold every item within one screen of rows.
			// An empty list gives 0, which is raised to 1 below.
			int numColumns = (listSize + rowsPerScreen - 1) / rowsPerScreen;

			if (numColumns == 0)
				numColumns = 1;

			if (numColumns >= 3)
				numColumns = 3;

			if (editable)
				numColumns = 1;

			if (currentNumColumns != numColumns)
			{
				currentNumColumns = numColumns;
				setNumColumns(numColumns);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// After each layout this re-observes the current list, so observation picks up again after
		// it was dropped while hidden.
		super.onLayout(changed, left, top, right, bottom);

		updateColumnCount();

		observeList(mediaItemList);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);

		// Only this view's own visibility counts. When hidden it stops observing, so list changes
		// no longer trigger column updates.
		if (changedView == this)
		{
			if (visibility == View.VISIBLE)
				observeList(mediaItemList);
			else
				observeList(null);
		}
	}

	// The observed list triggers a column count update whenever it changes.

	MediaItemList observedList;

	private Observer mediaListObserver = new Observer()
	{
		@Override
		public void update(Observable observable, Object data)
		{
			updateColumnCount();
		}
	};

	Handler handler = new Handler();

	/**
	 * Swaps observation from the previous list to the new one. It removes the old observer first,
	 * so at most one list drives updates, and passing the same list again does nothing.
	 */
	private void observeList(MediaItemList l)
	{
		if (l != observedList)
		{
			if (observedList != null)
				observedList.deleteObserver(mediaListObserver);

			observedList = l;

			if (observedList != null)
				observedList.addObserver(mediaListObserver);
		}
	}

	@Override public void setMediaItem(MediaItem mi) {}

	// Album tracks are sorted by track number; photo lists are sorted by date.
	public void setMediaItemList(MediaItemList list)
	{
		// Enable / disable track number
		mediaItemList = list;

		observeList(list);

		MediaItemListAdapter adapter = (MediaItemListAdapter)getAdapter();

		if (adapter != null)
		{
			updateColumnCount();

			setShowTrackNumbers(areTrackNumbersRequired(list));

			if (getShowTrackNumbers())
			{
				// Sorts ascending by track number, with null items first. areTrackNumbersRequired
				// has already ruled out zero and repeated numbers.
				list.sort(new Comparator<MediaItem>() {
					@Override
					public int compare(MediaItem m1, MediaItem m2)
					{
						int retval = 0;
						if (m1 == null)
						{
							if (m2 != null)
								retval = -1;
						}
						else if (m2 == null)
							retval = 1;
						else
						{
							int t1 = m1.getTrackNumber();
							int t2 = m2.getTrackNumber();

							if (t1 < t2)
								retval = -1;
							else if (t1 > t2)
								retval = 1;
							else
								retval = 0;
						}

						return retval;
					}
				});
			}
			else if (isPhotos(list))
			{
				list.sort(new Comparator<MediaItem>() {
					@Override
					public int compare(MediaItem m1, MediaItem m2)
					{
						int retval = 0;
						if (m1 == null)
						{
							if (m2 != null)
								retval = -1;
						}
						else if (m2 == null)
							retval = 1;
						else
						{
							String d1 = m1.getDate();
							String d2 = m2.getDate();

							// Dates are compared as plain strings, and a missing date counts as
							// empty, so undated photos sort before dated ones.
							if (d1 == null)
								d1 = "";
							if (d2 == null)
								d2 = "";

							retval = d1.compareTo(d2);
                            if (retval == 0)
                                retval = 0;
						}

						return retval;
					}
				});
			}

			// The adapter receives the list after it has been sorted in place, so it shows the
			// sorted order. A null list reaches here unsorted, since both checks return false for
			// null.
			adapter.setMediaItemList(list);
		}
	}

	// True when the list is non-empty and every item has item type 2.
	private static boolean isPhotos(MediaItemList list)
	{
		boolean result = false;

		if (list != null && list.size() != 0)
		{
			result = true;

			for (MediaItem mi : list)
			{
				if (mi.getItemType() != MediaItem.IMAGE_ITEM_TYPE)
				{
					result = false;
					break;
				}
			}
		}

		return result;
	}


	/**
	* Returns true if the list's media item is an audio album and every track in the list
	* has a non-zero track number that does not repeat.
	*/
	private static boolean areTrackNumbersRequired(MediaItemList list)
	{
		boolean retval = false;

		if (list != null && list.getMediaItem() != null)
		{
			if (list.getMediaItem().isAudioAlbum())
			{
				// Set true before the loop, so an audio album whose list is empty also reports
				// true.
				retval = true;

				// Collects the numbers seen so far. The first repeat or zero ends the loop with
				// false.
				HashSet<Integer> trackNumbers = new HashSet<Integer>();
	
				for (MediaItem mi : list)
				{
					int trackNumber = mi.getTrackNumber();
	
					if (trackNumber == 0)
					{
						retval = false;
						break;
					}
	
					if (trackNumbers.contains(trackNumber))
					{
						retval = false;
						break;
					}
	
					trackNumbers.add(trackNumber);
	
					retval = true;
				}
			}
		}

		return retval;
	}


	MediaItemListAdapter mAdapter;
	private MediaItemList mediaItemList;
	private boolean searchMode;

	public void filterEntries(String filter)
	{
		MediaItemListAdapter fsa = (MediaItemListAdapter)getAdapter();
		if (fsa != null)
			fsa.setFilter(filter);
	}

	@Override
	public void clearSelection()
	{
		mAdapter.clearSelection();

		// Reports zero selected only in edit mode, matching the click handler, which reports
		// counts only while editing.
		if (editable && itemSelectedListener != null)
			itemSelectedListener.onEditSelectionChanged(0);
	}

	@Override
	public void deleteSelected()
	{
		mAdapter.deleteSelected();

		if (editable && itemSelectedListener != null)
			itemSelectedListener.onEditSelectionChanged(0);
	}

	private static int MAX_SAFE_SCROLL_ON_FROYO = 20;

	@Override
	public void moveSelectedItemsUp()
	{
		// After the move, scrolling targets the first item that is still selected.
		mAdapter.moveSelectedItemsUp();

		int movedTo = -1;
		for (int i=0; i<mAdapter.getCount(); i++)
		{
			if (mAdapter.getSelected(i))
			{
				movedTo = i;
				break;
			}
		}

		bringIntoView(movedTo);
	}

	private void bringIntoView(final int movedTo)
	{
		// Posted through the handler, so the scroll runs after this call returns instead of inside
		// the reorder.
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				if (movedTo >= 0)
				{
					// Near or above the top edge, the scroll aims one row above the item, clamped
					// at 0. Example: item 0 with first visible 30 gives distance 30. That exceeds
					// MAX_SAFE_SCROLL_ON_FROYO, so it jumps with setSelection instead of smooth
					// scrolling.
					if (movedTo-1 <= getFirstVisiblePosition())
					{
						int scrollTo = movedTo-1;
						if (scrollTo < 0)
							scrollTo = 0;

						int scrollAmount = getFirstVisiblePosition() - scrollTo;

						if (scrollAmount > MAX_SAFE_SCROLL_ON_FROYO)
						{
							setSelection(scrollTo);
							setSelection(movedTo);
						}
						else
							smoothScrollToPosition(scrollTo);
					}
					else if (movedTo+1 >= getLastVisiblePosition())
					{
						// Aims one past the item, clamped to the last adapter position and then to
						// 0 for an empty adapter. The distance is measured from the last visible
						// position to the item.
						int scrollTo = movedTo+1;
						if (scrollTo >= mAdapter.getCount())
							scrollTo = mAdapter.getCount()-1;

						if( scrollTo < 0 )
							scrollTo = 0;

						int scrollAmount = movedTo - getLastVisiblePosition();

						if (scrollAmount > MAX_SAFE_SCROLL_ON_FROYO)
						{
							setSelection(scrollTo);
							setSelection(movedTo);
						}
						else
							smoothScrollToPosition(scrollTo);
					}
				}
			}
		});
	}

	@Override
	public void moveSelectedItemsDown()
	{
		mAdapter.moveSelectedItemsDown();

		// Unlike the move up, this keeps the last selected position, so scrolling follows the
		// lowest moved item.
		int movedTo = -1;
		for (int i=0; i<mAdapter.getCount(); i++)
		{
			if (mAdapter.getSelected(i))
			{
				movedTo = i;
			}
		}

		bringIntoView(movedTo);
	}

	@Override
	public void moveSelectedItemsToEnd()
	{
		mAdapter.moveSelectedItemsToEnd();

		// Selected items now sit at the end, so this scrolls to the last position. An empty
		// adapter gives -1, and bringIntoView ignores it.
		bringIntoView(mAdapter.getCount()-1);
	}

	@Override
	public void moveSelectedItemsToStart()
	{
		mAdapter.moveSelectedItemsToStart();

		bringIntoView(0);
	}

	@Override
	public void setSearchMode(boolean value)
	{
		searchMode = value;
	}
}
