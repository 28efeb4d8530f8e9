/*
 * Presents media items as a scrolling list whose rows come from a MediaItemListAdapter built in
 * init, and passes taps and long presses to an OnMediaItemSelectedListener. The editable flag
 * decides whether a press toggles a row's selection in the adapter or reports the item as chosen.
 * setMediaItemList orders a complete album by track number and an all-picture list by date before
 * handing it to the adapter. The move methods reorder selected rows in the adapter, then
 * bringIntoView posts a scroll through the handler to keep the moved row visible.
 */
package com.daltevo.twoplayer2;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

public class MediaItemListView extends ListView implements IMediaListView
{
	/**
	 * While true, presses toggle row selection instead of reporting the item; setEditable keeps
	 * the adapter's own edit mode in step with it.
	 */
	private boolean 	editable = false;
	Handler				handler = new Handler();
	private boolean 	searchMode;
	
///////////////////////////////////////////////////////////////////////////////
// MediaItemListView()
//////////////////////////////////////////////////////////////////////////////

	public MediaItemListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MediaItemListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MediaItemListView(Context context) {
		super(context);
		init();
	}

	MediaItemListAdapter			mAdapter;
	IMediaListView.OnMediaItemSelectedListener	itemSelectedListener;

	public boolean getEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		if (this.editable != editable)
		{
			this.editable = editable;
			if (mAdapter != null)
				mAdapter.setEditable(editable);
		}
	}
	public void setOnMediaItemSelectedListener(OnMediaItemSelectedListener l)
	{
		itemSelectedListener = l;
	}
	
	public boolean getShowTrackNumbers()
	{
		return ((MediaItemListAdapter)getAdapter()).showTrackNumbers;
	}
	
	public void setShowTrackNumbers(boolean showTrackNumbers)
	{
		((MediaItemListAdapter)getAdapter()).showTrackNumbers = showTrackNumbers;
	}

	private void init()
	{
		this.setCacheColorHint(0);
		this.setFastScrollEnabled(true);
		this.setLongClickable(true);
		mAdapter = new MediaItemListAdapter(getContext());
		this.setAdapter(mAdapter);
		// Syncs the new adapter with the starting value, since setEditable forwards only changes.
		mAdapter.setEditable(getEditable());

		// set up a listener to hear the user press a track
		this.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, 
					View view, int position, long id)
			{
				MediaItemListAdapter fsa = 
						(MediaItemListAdapter)MediaItemListView.this.getAdapter();
				
				MediaItem mi = (MediaItem)fsa.getItem(position);
				if (mi != null)
				{
					if (itemSelectedListener != null)
						itemSelectedListener.onItemLongClicked(position, mi);
				}
				return true;
			}
		} );


		// In edit mode a tap flips the row's selection in the adapter, ticks its checkbox to match
		// and reports the new selected count; otherwise the tapped item is reported.
		setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				MediaItemListAdapter fsa = 
						(MediaItemListAdapter)MediaItemListView.this.getAdapter();
				
				MediaItem mi = (MediaItem)fsa.getItem(position);
				if (mi != null)
				{
					if (editable)
					{
						CheckBox selectCB = 
								(CheckBox)view.findViewById(R.id.selectCheckbox);
						// A row without a selectCheckbox view is ignored: no toggle and no count.
						if (selectCB != null)
						{
							boolean selected = fsa.toggleSelect(position);
							selectCB.setChecked(selected);
							int numberSelected = fsa.getSelectedItemCount();
							
							if (itemSelectedListener != null)
								itemSelectedListener.onEditSelectionChanged(numberSelected);
						}

					}
					else
					{		
						if (itemSelectedListener != null)
							itemSelectedListener.onItemSelected(position, mi);
					}

				}
			}
		});

		// In edit mode a long press toggles selection like a tap and is consumed; otherwise the
		// listener's return value decides whether the press is consumed.
		this.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view,
					int position, long id)
			{
				MediaItemListAdapter fsa = 
						(MediaItemListAdapter)MediaItemListView.this.getAdapter();
				
				MediaItem mi = (MediaItem)fsa.getItem(position);
				if (mi != null)
				{
					if (editable)
					{
						CheckBox selectCB = 
								(CheckBox)view.findViewById(R.id.selectCheckbox);
						if (selectCB != null)
						{
							boolean selected = fsa.toggleSelect(position);
							selectCB.setChecked(selected);
							int numberSelected = fsa.getSelectedItemCount();
							
							if (itemSelectedListener != null)
								itemSelectedListener.onEditSelectionChanged(numberSelected);
						}

						return true;
					}
					else
					{
						if (itemSelectedListener != null)
							return itemSelectedListener.onItemLongClicked(position, mi);
					}
				}
				// No item at the position, or no listener: the long press is left unconsumed.
				return false;
			}
		});
	}
	
	@Override
	protected void onDisplayHint(int hint)
	{
		super.onDisplayHint(hint);

		// the adapter only recycles views through this view while it is visible
		if (hint == View.VISIBLE)
		{
			mAdapter.setRecycleEventSource(this);
		}
		else
		{
			mAdapter.setRecycleEventSource(null);
		}
	}
	public void setMediaItemList(MediaItemList mediaItemList)
	{
		MediaItemListAdapter fsa = (MediaItemListAdapter)getAdapter();
		if (fsa != null)
		{	
			// Stored on the adapter first, because getShowTrackNumbers reads it back from there to
			// choose the sort.
			setShowTrackNumbers(areTrackNumbersRequired(mediaItemList));

			if (getShowTrackNumbers())
			{
				// Ascending track number, null items first; tracks 3, 1, 2 become 1, 2, 3. The <
				// and > tests stay correct for any int values, which a subtraction would not.
				mediaItemList.sort(new Comparator<MediaItem>()
				{
					@Override
					public int compare(MediaItem arg0, MediaItem arg1)
					{
						int comparison = 0;
						if (arg0 == null)
						{
							if (arg1 != null)
								comparison = -1;
						}
						else if (arg1 == null)
						{
							comparison = 1;
						}
						else
						{
							int trackNumber0 = arg0.getTrackNumber();
							int trackNumber1 = arg1.getTrackNumber();

							if (trackNumber0 < trackNumber1)
								comparison = -1;
							else if (trackNumber0 > trackNumber1)
								comparison = 1;
						}
						return comparison;
					}					
				} );
			}
			else if (isPhotos(mediaItemList))
			{
				// Dates compare as plain strings, a null date counting as empty, so undated
				// pictures sort ahead of dated ones; null items come first.
				mediaItemList.sort(new Comparator<MediaItem>()
				{
					@Override
					public int compare(MediaItem arg0, MediaItem arg1)
					{
						int comparison = 0;
						if (arg0 == null)
						{
							if (arg1 == null)
								comparison = 0;
							else
								comparison = -1;
						}
						else if (arg1 == null)
						{
							comparison = 1;
						}
						else
						{
							String date0 = arg0.getDate();
							String date1 = arg1.getDate();					

							if (date0 == null)
								date0 = "";
							
							if (date1 == null)
								date1 = "";
							
							comparison = date0.compareTo(date1);
							if (comparison == 0)
								comparison = 0;
						}
						return comparison;
					}					
				} );
			}

			// A null list skips both sorts, since neither test passes for null, and still reaches
			// the adapter.
			fsa.setMediaItemList(mediaItemList);
		}
	}
	
	// true only if the list is non-empty and every item is a picture (item type 2)
	private static boolean isPhotos(MediaItemList mediaItemList)
	{
		boolean isPhotos = false; 
		if ( (mediaItemList != null) && (mediaItemList.size() != 0) )
		{
			isPhotos = true;
			Iterator<MediaItem> iterator = mediaItemList.iterator();
			while (iterator.hasNext() )
			{
				MediaItem mediaItem = iterator.next();
				if (mediaItem.getItemType() != MediaItem.IMAGE_ITEM_TYPE)
				{
					isPhotos = false;
					break;
				}
			}
		}
		
		return isPhotos;
	}

	/**
	 * True only when the list's own MediaItem is an audio album and every entry has a nonzero,
	 * unique track number: 1, 2, 3 gives true, while 1, 2, 2 stops false at the third entry. An
	 * album with no entries keeps the initial true.
	 */
	private static boolean areTrackNumbersRequired(MediaItemList mediaItemList)
	{
		boolean trackNumbersRequired = false;
		if ( (mediaItemList != null) && (mediaItemList.getMediaItem() != null) )
		{
			if (mediaItemList.getMediaItem().isAudioAlbum() )
			{
				trackNumbersRequired = true;
				HashSet<Integer> trackNumberHash = new HashSet<Integer>();
				Iterator<MediaItem> iterator = mediaItemList.iterator();
				while (iterator.hasNext() )
				{
					MediaItem mediaItem = iterator.next();
					int trackNumber = mediaItem.getTrackNumber();
					if (trackNumber == 0)
					{
						trackNumbersRequired = false;
						break;
					}
					else if (trackNumberHash.contains(trackNumber) )
					{
						trackNumbersRequired = false;
						break;
					}
					else
					{
						trackNumberHash.add(trackNumber);
						trackNumbersRequired = true;
					}
				}
			}
		}
		
		return trackNumbersRequired;
	}

	public void filterEntries(String filterString)
	{
		MediaItemListAdapter fsa = (MediaItemListAdapter)this.getAdapter();
		if (fsa != null)
		{	
			fsa.setFilter(filterString);
		}
	}
	
	@Override
	public void clearSelection()
	{
		// Zero is reported only in edit mode, the only mode in which the tap handler reports
		// selection counts.
		mAdapter.clearSelection();
		if ( (editable) && (itemSelectedListener != null) )
		{
			itemSelectedListener.onEditSelectionChanged(0);
		}
	}

	@Override
	public void deleteSelected()
	{
		mAdapter.deleteSelected();
		if ( (editable) && (itemSelectedListener != null) )
		{
			itemSelectedListener.onEditSelectionChanged(0);
		}
	}
	
	@Override
	public void moveSelectedItemsUp()
	{
		mAdapter.moveSelectedItemsUp();
		
		// Topmost selected row after the move, or -1 when nothing is selected, which bringIntoView
		// ignores.
		int firstSelectedItem = -1;
		for (int i = 0; i < mAdapter.getCount(); ++i)
		{
			if ( mAdapter.getSelected(i) )
			{
				firstSelectedItem = i;
				break;
			}
		}

		bringIntoView(firstSelectedItem);
	}
	
	/**
	 * Distance in positions above which bringIntoView jumps with setSelection instead of smooth
	 * scrolling.
	 */
	private static int MAX_SAFE_SCROLL_ON_FROYO = 20;
	
	/**
	 * Scrolls so the row at position shows with one neighbour beside it, deferred through the
	 * handler; negative positions and rows already well inside the visible range cause no scroll.
	 */
	private void bringIntoView(final int position)
	{
		// need to force the scroll into view
		handler.post(new Runnable()
		{
			public void run()
			{
				if (position >= 0)
				{	
					// Row at or above the top: aim one above, clamped to 0. Position 50 with first
					// visible 80 gives target 49 and distance 31, so it jumps; position 10 with
					// first visible 12 smooth-scrolls the 3 rows to 9.
					if (position - 1 <= getFirstVisiblePosition())
					{
						int targetPosition = position - 1;
						if (targetPosition < 0)
							targetPosition = 0;

						int scrollLength = getFirstVisiblePosition() - targetPosition;
						if (scrollLength > MAX_SAFE_SCROLL_ON_FROYO)
						{
							// Selecting the target and then the row itself lands the row in view
							// at once.
							setSelection(targetPosition);
							setSelection(position);
						}
						else
						{
							smoothScrollToPosition(targetPosition);
						}
					}
					else if (position + 1 >= getLastVisiblePosition())
					{
						// Row at or below the bottom: aim one below, clamped to the last index;
						// the distance is measured to the row, not the target. Position 40, last
						// visible 15 and 100 items give target 41 and distance 25, so it jumps.
						int targetPosition = position + 1;
						if (targetPosition >= mAdapter.getCount() )
							targetPosition = mAdapter.getCount() - 1;
						if (targetPosition < 0)
							targetPosition = 0;

						int scrollLength = position - getLastVisiblePosition();
						
						// long distances jump directly instead of smooth scrolling
						if (scrollLength > MAX_SAFE_SCROLL_ON_FROYO)
						{
							setSelection(targetPosition);
							setSelection(position);
						}
						else
						{
							smoothScrollToPosition(targetPosition);
						}
					}
				}
			}
		} );
	}

	@Override
	public void moveSelectedItemsDown()
	{
		mAdapter.moveSelectedItemsDown();

		// No break: the scan ends holding the bottommost selected row.
		int lastSelectedItem = -1;
		for (int i = 0; i < mAdapter.getCount(); ++i)
		{
			if ( mAdapter.getSelected(i) )
			{
				lastSelectedItem = i;
			}
		}

		bringIntoView(lastSelectedItem);
	}

	@Override
	public void moveSelectedItemsToEnd()
	{
		mAdapter.moveSelectedItemsToEnd();
		bringIntoView(mAdapter.getCount() - 1);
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

	@Override
	public void setMediaItem(MediaItem mediaItem)
	{
		if (mAdapter != null)
			mAdapter.setMediaItem(mediaItem);
	}
	
	public void setColumnCount(int columnCount)
	{
		// ignore
	}

}
