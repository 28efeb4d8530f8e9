/*
 * Presents media items as a vertical grid whose cells come from a MediaItemListAdapter set to
 * album-cover mode in init, and passes taps and long presses to an OnMediaItemSelectedListener.
 * The editable flag picks between toggling a cell's selection in the adapter and reporting the
 * item. setMediaItemList sorts a complete album by track number; other lists are passed on
 * unsorted. After the move methods reorder selected cells in the adapter, bringIntoView posts a
 * deferred scroll through the handler so the moved cell stays on screen.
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
import java.util.Iterator;

public class MediaItemVerticalGridView extends GridView implements IMediaListView
{
	/**
	 * Selects the press behaviour in the listeners below; setEditable keeps the adapter's edit
	 * mode equal to it.
	 */
	private boolean 	editable = false;
	Handler				handler = new Handler();
	private boolean 	searchMode;
	
///////////////////////////////////////////////////////////////////////////////
// MediaItemVerticalGridView()
//////////////////////////////////////////////////////////////////////////////

	public MediaItemVerticalGridView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MediaItemVerticalGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MediaItemVerticalGridView(Context context) {
		super(context);
		init();
	}

	MediaItemListAdapter				mAdapter;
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
		mAdapter.setAlbumCoverMode(true);
		this.setAdapter(mAdapter);
		mAdapter.setEditable(getEditable());

		// set up a listener to hear the user press a track
		this.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, 
					View view, int position, long id)
			{
				MediaItemListAdapter fsa = 
						(MediaItemListAdapter)MediaItemVerticalGridView.this.getAdapter();
				
				MediaItem mi = (MediaItem)fsa.getItem(position);
				if (mi != null)
				{
					if (itemSelectedListener != null)
						itemSelectedListener.onItemLongClicked(position, mi);
				}
				return true;
			}
		} );


		// Edit mode: toggle the cell in the adapter, mirror the result on its checkbox and report
		// the selected count. Otherwise report the item as chosen. Positions without an item do
		// nothing.
		setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				MediaItemListAdapter fsa = 
						(MediaItemListAdapter)MediaItemVerticalGridView.this.getAdapter();
				
				MediaItem mi = (MediaItem)fsa.getItem(position);
				if (mi != null)
				{
					if (editable)
					{
						CheckBox selectCB = 
								(CheckBox)view.findViewById(R.id.selectCheckbox);
						// Cells lacking a selectCheckbox view are skipped without changing the
						// selection.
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

		// Long press: in edit mode it toggles like a tap and returns true; otherwise it returns
		// whatever the listener returns.
		this.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view,
					int position, long id)
			{
				MediaItemListAdapter fsa = 
						(MediaItemListAdapter)MediaItemVerticalGridView.this.getAdapter();
				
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
				// False here leaves the press unconsumed, e.g. when no listener is set.
				return false;
			}
		});
	}
	
	@Override
	protected void onDisplayHint(int hint)
	{
		super.onDisplayHint(hint);

		// the adapter only recycles views through this view while it is visible
		if (hint == GridView.VISIBLE)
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
			// Must precede getShowTrackNumbers, which reads the flag back from the adapter.
			setShowTrackNumbers(areTrackNumbersRequired(mediaItemList));

			if (getShowTrackNumbers())
			{
				// Orders by ascending track number with null items first, e.g. tracks 2, 3, 1
				// become 1, 2, 3.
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

			// Reached for every list, sorted or not; a null list is never sorted because the track
			// test returns false for it.
			fsa.setMediaItemList(mediaItemList);
		}
	}
	

	/**
	 * Checks that the list's own MediaItem is an audio album and that its entries carry distinct
	 * nonzero track numbers. The set records numbers seen so far, so tracks 4, 7, 4 stop with
	 * false at the second 4, and a 0 ends the scan at once. An empty album list returns true.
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
		// The listener is told zero only while editing, matching the counts the tap handler sends.
		mAdapter.clearSelection();
		if ( (editable) && (itemSelectedListener != null) )
		{
			itemSelectedListener.onEditSelectionChanged(0);
		}
	}

	@Override
	public void deleteSelected()
	{
		// Nothing is selected after deletion, hence the zero count.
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
		
		// Scroll target is the first selected cell after the move; -1 if none, which bringIntoView
		// skips.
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
	 * Position distance that switches bringIntoView from smooth scrolling to an immediate jump.
	 */
	private static int MAX_SAFE_SCROLL_ON_FROYO = 20;
	
	/**
	 * Runs later on the handler's thread and scrolls only when the target is at or beyond an edge
	 * of the visible range, aiming one position past it so a neighbour shows too.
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
					// Near the top: target is position - 1, floored at 0, and the distance is
					// counted from the first visible position; position 5 with first visible 30
					// gives target 4 and distance 26, over 20, so it jumps.
					if (position - 1 <= getFirstVisiblePosition())
					{
						int targetPosition = position - 1;
						if (targetPosition < 0)
							targetPosition = 0;

						int scrollLength = getFirstVisiblePosition() - targetPosition;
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
					else if (position + 1 >= getLastVisiblePosition())
					{
						// Near the bottom: target is position + 1, capped at the last index; the
						// distance runs from the last visible position to the cell, so position 12
						// with first visible 0, last visible 11 and at least 14 items gives 1 and
						// smooth-scrolls to 13.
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

		// Keeps the last match, i.e. the bottommost selected cell.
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
		// An empty adapter gives -1 here, so the posted scroll does nothing.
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
	
	public void setColumnCount(int value)
	{
		// ignore
	}

}
