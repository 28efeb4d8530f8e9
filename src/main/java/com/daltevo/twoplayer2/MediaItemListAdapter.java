/*
 * Feeds an Android list or grid view with rows built from a MediaItemList and keeps them in step
 * with it: the adapter registers as an Observer on the list and calls notifyDataSetChanged on each
 * change. Typing in a filter builds a second list of title matches, which then becomes the list
 * that positions refer to. A boolean array tracks which positions are checked in edit mode, and
 * the delete and move operations rewrite the list and that array together. Fast scrolling uses
 * one-character sections and binary searches over item titles, which must already be sorted.
 */
package com.daltevo.twoplayer2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.daltevo.common.Utility;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.xcontrols.UrlImageView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MediaItemListAdapter extends BaseAdapter implements Observer, SectionIndexer {
	private String filter;
	private String[] subFilters;
	/**
	 * The list that positions, counts and rows refer to. It is the same object as originalList
	 * unless a filter has swapped in a separate list holding the matches.
	 */
	MediaItemList list;
	public boolean showTrackNumbers;
	
	/**
	 * These values index both layout arrays. In edit mode getItemViewType adds
	 * VIEW_LAYOUT_IDS.length (8), so types 8 to 15 are the checkbox-wrapped variants.
	 */
	private static final int VIEW_TYPE_folder_media_list_item = 0;
	private static final int VIEW_TYPE_error_media_list_item = 1;
	private static final int VIEW_TYPE_status_message_media_list_item = 2;
	private static final int VIEW_TYPE_image_media_list_item = 3;
	private static final int VIEW_TYPE_album_media_list_item = 4;
	private static final int VIEW_TYPE_album_track_media_list_item = 5;
	private static final int VIEW_TYPE_track_media_list_item = 6;
	private static final int VIEW_TYPE_device_media_list_item = 7;
	
	private static int[] VIEW_LAYOUT_IDS = {
			R.layout.folder_media_list_item,
			R.layout.error_media_list_item,
			R.layout.status_message_media_list_item,
			R.layout.image_media_list_item,
			R.layout.album_media_list_item,
			R.layout.album_track_media_list_item,
			R.layout.track_media_list_item,
			R.layout.device_media_list_item
	};

	/**
	 * Uses the same indices as VIEW_LAYOUT_IDS. The error, status message, album track and device
	 * entries reuse the list layouts in grid mode.
	 */
	private static int[] GRID_VIEW_LAYOUT_IDS = {
		R.layout.grid_folder_media_list_item,
		R.layout.error_media_list_item,
		R.layout.status_message_media_list_item,
		R.layout.grid_image_media_list_item,
		R.layout.grid_album_media_list_item,
		R.layout.album_track_media_list_item,
		R.layout.grid_track_media_list_item,
		R.layout.device_media_list_item
	};

	
	/**
	 * The unfiltered list passed to setMediaItemList, which updateFilter scans to build the
	 * filtered list.
	 */
	MediaItemList originalList;
	boolean isLocalList;
	
	boolean isIndexable = true;
	String[] fastScrollSections;
	
	private boolean editable;
	private boolean mGridMode;
	
	/**
	 * Checked state by position in list. updateSelectedArray can only grow it, so flags for old
	 * positions stay in place after the list changes.
	 */
	boolean[] selected;
	boolean albumCoverMode;
	
	Context context;
	
	private AbsListView.RecyclerListener mRecycleListener = new AbsListView.RecyclerListener() {
	    /**
	     * Indicates that the specified View was moved into the recycler's scrap heap. The view is not displayed
	     * on screen any more and any expensive resource associated with the view should be released.
	     */
		public void onMovedToScrapHeap(View view) {
	    }
	};
	
	public MediaItemListAdapter(Context context) {
		this.context = context;
		
		// Each character becomes one section, and the leading space makes section 0 a blank. For
		// example, an alphabet of "ABC" gives the sections " ", "A", "B" and "C".
		String sections = " " + context.getString(R.string.fast_scroll_alphabet);
		fastScrollSections = new String[sections.length()];
		for (int i = 0; i < sections.length(); i++) {
			fastScrollSections[i] = new String(sections.substring(i, i + 1));
		}
	}
	
	/**
	 * Counts only the first originalList.size() flags, so stale flags beyond the end of the list
	 * are not counted.
	 */
	public int getSelectedItemCount() {
		int nSelected = 0;
		
		if (selected == null || originalList == null) return 0;
		
		for (int i = 0; i < originalList.size(); i++) {
			if (selected[i]) nSelected++;
		}
		
		return nSelected;
	}
	
	/**
	 * Returns the new state of the flag. A missing array or an out-of-range position changes
	 * nothing and returns false.
	 */
	public boolean toggleSelect(int position) {
		if (selected == null || position < 0 || position >= selected.length) return false;
		boolean newValue = selected[position] == false;
		selected[position] = newValue;
		return newValue;
	}
	
	public boolean getEditable() {
		return editable;
	}
	
	/**
	 * The notify forces getView to rebuild rows, so they gain or lose the checkbox wrapper.
	 */
	public void setEditable(boolean value) {
		editable = value;
		this.notifyDataSetChanged();
	}
	
	public void setMediaItemList(MediaItemList list) {
		// The old list is detached first so that its later changes no longer refresh this adapter.
		if (this.list != null) {
			this.list.deleteObserver(this);
		}
		
		this.list = list;
		
		if (list != null) {
			// Grows the flag array to at least list.size() + 2 entries and keeps the existing
			// flags.
			updateSelectedArray(list.size() + 1);
			list.addObserver(this);
		}
		
		// Makes the unfiltered list visible again. The stored subFilters are not applied here.
		this.originalList = this.list = list;
		this.notifyDataSetChanged();
	}
	
	public void shutdown() {
		this.setMediaItemList(null);
	}
	
	/**
	 * The != check compares references, so passing the same String instance again does nothing.
	 * The text is split on runs of spaces, so "Blue  moon" gives ["blue", "moon"]. A leading space
	 * gives an empty first word, and an empty word matches every title.
	 */
	@SuppressLint("DefaultLocale")
	public void setFilter(String filter) {
		if (filter != this.filter) {
			if (filter.length() == 0) {
				subFilters = null;
			}
			else {
				subFilters = filter.toLowerCase().split(" +");
				for (int i = 0; i < subFilters.length; i++) {
					subFilters[i] = subFilters[i].trim();
				}
			}
			
			updateFilter();
		}
	}
	
	/**
	 * When there is no filter, the original list is shown again. Otherwise the match list is
	 * rebuilt, and the adapter notifies only when the matches differ from what is shown now.
	 */
	private void updateFilter() {
		if (subFilters == null) {
			list = originalList;
			notifyDataSetChanged();
			return;
		}
		
		if (originalList != null) {
			boolean needsUpdate = false;
			
			if (list == originalList) {
				// A new list that keeps the parent media item of the original. Without it, the
				// clear and addAll calls below would empty originalList itself.
				list = new MediaItemList(list.getMediaItem());
			}
			ArrayList<MediaItem> items = new ArrayList<>();
			for (int i = 0; i < originalList.size(); i++) {
				MediaItem item = originalList.get(i);
				if (this.matches(item, subFilters)) {
					items.add(item);
				}
			}
			
			// Compares items by reference in order, so the same matches in the same order cause no
			// refresh.
			if (list.size() != items.size()) {
				needsUpdate = true;
			}
			else {
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i) != items.get(i)) {
						needsUpdate = true;
						break;
					}
				}
			}
			
			if (needsUpdate) {
				list.clear();
				list.addAll(items);
				notifyDataSetChanged();
			}
		}
		else {
			list = null;
			notifyDataSetChanged();
		}
	}
	
	public boolean isEnabled(int position) {
		MediaItem item = (MediaItem)getItem(position);
		
		// Null positions and message rows (content type ".message...") cannot be clicked.
		if (item == null || item.getContentType().startsWith(".message")) return false;
		return true;
	}
	
	/**
	 * Every word must appear somewhere in the lower-cased title, in any order. For example, the
	 * title "Blue Moon" with ["moon", "bl"] matches. An empty filters array matches every item.
	 */
	@SuppressLint("DefaultLocale") public boolean matches(MediaItem item, String[] filters) {
		String title = item.getTitle().toLowerCase();
		for (int i = 0; i < filters.length; i++) {
			if (title.contains(filters[i]) == false) return false;
		}
		
		return true;
	}
	
	public Context getContext() {
		return context;
	}

	public int getCount() {
		return list == null ? 0 : list.size();
	}

	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}
	
	public boolean getSelected(int position) {
		return selected[position];
	}

	public boolean hasStableIds() {
		return true;
	}
	
	public long getItemId(int position) {
		// Returns -1 for a missing list, an out-of-range position or a null item, and the item's
		// own ID otherwise.
		if (list == null || position >= list.size() || position < 0) return -1;

		MediaItem item = list.get(position);
		if (item == null) return -1;

		return item.getID();
	}
	
	public int getItemViewType(int position) {
		MediaItem item = (MediaItem)getItem(position);
		int t = getItemViewType(item);
		// For example, an album row in edit mode gets type 4 + 8 = 12.
		if (editable) t += VIEW_LAYOUT_IDS.length;
		return t;
	}
	
	private int getItemViewType(MediaItem item) {
	
		// The literals 0, 1 and 2 equal the folder, error and status message constants. The order
		// of the checks matters: ".message.error" must be tested before other ".message" types.
		// Types that match no prefix fall back to the folder row.
		if (item == null) return 0;
	
		String contentType = item.getContentType();
		if (contentType.startsWith(".message")) {
			return contentType.startsWith(".message.error") ? 1 : 2;
		}
		else if (contentType.startsWith("object.item.imageItem")) {
			return VIEW_TYPE_image_media_list_item;
		}
		else if (contentType.startsWith("object.container.album.musicAlbum")) {
			return VIEW_TYPE_album_media_list_item;
		}
		else if (contentType.startsWith("object.item.audioItem")) {
			// An audio item becomes an album track row only when the list's own parent media item
			// is a music album.
			return list != null && list.getMediaItem().getContentType().startsWith("object.container.album.musicAlbum") ? VIEW_TYPE_album_track_media_list_item : VIEW_TYPE_track_media_list_item;
		}
		else if (contentType.startsWith("object.container.device")) {
			return VIEW_TYPE_device_media_list_item;
		}
		else {
			return 0;
		}
	}

	
	private int getViewLayoutID(MediaItem item) {
		int viewType = getItemViewType(item);
		
		// Album cover mode overrides everything else. Grid mode only swaps in the layout from the
		// other array at the same index.
		return (albumCoverMode ? R.layout.album_tile_list_item : (mGridMode ? GRID_VIEW_LAYOUT_IDS[viewType] : VIEW_LAYOUT_IDS[viewType]));
	}
	
	/**
	 * The 8 base types plus their 8 edit-mode variants.
	 */
	public int getViewTypeCount() {
		return VIEW_LAYOUT_IDS.length * 2;
	}
	
	private void updateSelectedArray(int size) {
		// Grows the array to size + 1 when size reaches its length, and copies the old flags. For
		// example, a length of 5 with a size of 5 gives a new length of 6.
		if (selected == null || size >= selected.length) {
			boolean[] s = new boolean[size + 1];
			if (selected != null) {
				for (int i = 0; i < selected.length; i++) {
					s[i] = selected[i];
				}
			}
			
			selected = s;
		}
	}
	
	private void setItemChecked(int position, boolean checked) {
		selected[position] = checked;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (selected == null || position >= selected.length) {
			// Makes sure getSelected(position) is in range: growing to position + 1 entries covers
			// the position.
			updateSelectedArray(position);
		}
		
		MediaItem item = (MediaItem)getItem(position);
		
		int viewID = getViewLayoutID(item);
		// The view id encodes the layout and edit mode, so only matching views are reused.
		int ulid = viewID;
		// The +100 offset keeps a wrapped edit-mode row from matching a plain row inflated from
		// the same layout.
		if (editable) ulid+=100;
		
		// A recycled view with a different layout or mode is thrown away and a new one is
		// inflated.
		if (view != null && view.getId() != ulid) {
			view = null;
		}
		
		if (view == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(viewID, parent, false);
			
			if (editable) {
				LinearLayout wrapper = (LinearLayout)vi.inflate(R.layout.edit_checkbox_list_item_wrapper, parent, false);
				// A width of 0 with weight 1 lets the row take the space left beside the checkbox.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				
				view.setLayoutParams(lp);
				wrapper.addView(view);
				
				view = wrapper;
			}
			
			// The ID is set on the outer view, which is the wrapper in edit mode, because that is
			// the view the check above sees when it is recycled.
			view.setId(ulid);
		}
		
		if (editable) {
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.selectCheckbox);
			
			checkBox.setChecked(getSelected(position));
		}
		
		// Each layout has a different set of these child views, so every use below first checks
		// for null.
		UrlImageView iconView = (UrlImageView)view.findViewById(R.id.fileIconView);
		TextView titleTextView = (TextView)view.findViewById(R.id.titleView);
		TextView subtitleTextView = (TextView)view.findViewById(R.id.subtitleView);
		ImageView nowPlayingIconView = (ImageView)view.findViewById(R.id.nowPlayingIcon);
		
		if (item == null) {
			if (iconView != null) {
				iconView.setMediaItem(null);
			}
			if (titleTextView != null) {
				titleTextView.setText("");
			}
			if (subtitleTextView != null) {
				subtitleTextView.setText("");
			}
		}
		else {
			if (iconView != null) {
				String iconURL = item.getIconUrl();
				// An item without an icon URL clears the image, so a recycled row does not keep
				// the previous item's icon.
				if (iconURL != null) {
					iconView.setMediaItem(item);
				}
				else {
					iconView.setMediaItem(null);
				}
			}
			
			if (showTrackNumbers) {
				TextView trackNumberView = (TextView)view.findViewById(R.id.trackNumberView);
				if (trackNumberView != null) {
					int index = item.getTrackNumber();
					// A number of 2000 or more is shown as disc/track, so 2005 becomes "2/5." and
					// 1012 becomes "12.".
					String id = index >= 2000 ? (index / 1000) + "/" + (index % 1000) + "." : (index % 1000) + ".";
					
					trackNumberView.setText(id);
					trackNumberView.setVisibility(View.VISIBLE);
				}

				if (titleTextView != null) {
					String title = item.getTitle(getContext());
					
					long duration = item.getDuration();
					// A duration of 0 adds nothing to the title. Any other value is appended in
					// parentheses.
					if (duration != 0) {
						title += " (" + Utility.millisecondsToDisplayDuration(duration) + ")";
					}
					
					titleTextView.setText(title);
				}
			}
			else {
				if (titleTextView != null) titleTextView.setText(item.getTitle(getContext()));
			}
			
			if (subtitleTextView != null) {
				subtitleTextView.setText(item.getSubTitle(getContext()));
			}
		}
		
		if (nowPlayingIconView != null) {
			boolean nowPlaying = item != null && item.getNowPlaying();
			
			// INVISIBLE keeps the icon's space, so the rows stay aligned.
			nowPlayingIconView.setVisibility(nowPlaying ? View.VISIBLE : View.INVISIBLE);
		}
		
		return view;
	}

	public void update(Observable observable, Object data) {
		// Called by the observed list. Any change to it redraws every row.
		this.notifyDataSetChanged();
	}
	
	public void clearSelection() {
		if (selected == null) return;
		
		boolean changed = false;
		
		for (int i = 0; i < selected.length; i++) {
			// Notifies only when at least one flag was set.
			changed |= selected[i];
			selected[i] = false;
		}
		
		if (changed) {
			this.notifyDataSetChanged();
		}
	}

	public void deleteSelected() {
		// All edits are made between lockUpdates and unlockUpdates.
		list.lockUpdates();
		
		int nEntries = list.size();
		
		int ix = 0;
		// ix counts the items kept so far, and earlier removals shift later items down to ix, so
		// remove(ix) deletes the current item. The flags are packed in the same pass. For example,
		// [F, T, F] removes index 1 and then copies flag 2 into slot 1.
		for (int i = 0; i < nEntries; i++) {
			if (selected[i]) {
				list.remove(ix);
			}
			else {
				selected[ix] = selected[i];
				ix++;
			}
		}
		for (int i = ix; i < nEntries; i++) selected[i] = false;
		
		list.unlockUpdates();
	}
	
	/**
	 * Gathers the selected items, in order, into one block. The block is placed one unselected
	 * item below where the last selected item was, and only that block stays selected.
	 */
	public void moveSelectedItemsDown() {
		int nSelected = this.getSelectedItemCount();
		int iSelected = 0;
		MediaItem[] selectedItems = new MediaItem[nSelected];
		
		list.lockUpdates();
		
		int listSize = list.size();
		
		int selectedRange = -1;
		
		for (int i = 0; i < listSize; i++) {
			if (this.getSelected(i)) {
				selectedItems[iSelected++] = list.get(i);
				selectedRange = i;
			}
		}
		
		if (selectedRange == -1) {
			list.unlockUpdates();
			return;
		}

		int ix = 0;
		for (int i = 0; i < listSize; i++) {
			if (selected[i]) {
				list.remove(ix);
			}
			else {
				ix++;
			}
		}
		
		// Let n be the number of selected items. After removal the list has listSize - n items, so
		// this works out to (selectedRange - n) + 2: one more than the number of unselected items
		// before the last selected one. For example, in [a, b, c, d, e] with b selected, this
		// gives 4 - 4 + 2 = 2, and the list becomes [a, c, b, d, e].
		int destOffset = list.size() - (listSize - selectedRange) + 2;
		// When the last selected item was already at the end, the result goes past the list, so
		// the block is placed at the end instead.
		if (destOffset > list.size()) destOffset = list.size();

		ix = destOffset;
		for (int i = 0; i < selectedItems.length; i++) {
			list.add(ix++, selectedItems[i]);
		}
		
		for (int i = 0; i < destOffset; i++) selected[i] = false;
		for (int i = destOffset; i < destOffset + selectedItems.length; i++) selected[i] = true;
		for (int i = destOffset + selectedItems.length; i < list.size(); i++) selected[i] = false;
		
		list.unlockUpdates();
	}
	

	/**
	 * Gathers the selected items into one block and puts it one place before the first selected
	 * position. For example, [a, b, c, d, e] with c and e selected becomes [a, c, e, b, d], with
	 * positions 1 and 2 selected.
	 */
	public void moveSelectedItemsUp() {
		int nSelected = this.getSelectedItemCount();
		int iSelected = 0;
		MediaItem[] selectedItems = new MediaItem[nSelected];
		
		list.lockUpdates();
		
		int listSize = list.size();
		
		int selectedStart = -1;
		
		for (int i = 0; i < listSize; i++) {
			if (this.getSelected(i)) {
				selectedItems[iSelected++] = list.get(i);
				if (selectedStart == -1) selectedStart = i;
			}
		}
		
		if (selectedStart == -1) {
			list.unlockUpdates();
			return;
		}
		
		int ix = 0;
		for (int i = 0; i < listSize; i++) {
			if (selected[i]) {
				list.remove(ix);
			}
			else {
				ix++;
			}
		}
		
		int destOffset = selectedStart - 1;
		// When the block already starts at position 0, it stays at the top.
		if (destOffset < 0) destOffset = 0;
		
		ix = destOffset;
		for (int i = 0; i < selectedItems.length; i++) {
			list.add(ix++, selectedItems[i]);
		}
		
		for (int i = 0; i < destOffset; i++) selected[i] = false;
		for (int i = destOffset; i < destOffset + selectedItems.length; i++) selected[i] = true;
		for (int i = destOffset + selectedItems.length; i < list.size(); i++) selected[i] = false;
		
		list.unlockUpdates();
	}
	

	/**
	 * selectedRange here only detects that nothing is selected. The block always ends up after all
	 * the unselected items.
	 */
	public void moveSelectedItemsToEnd() {
		int nSelected = this.getSelectedItemCount();
		int iSelected = 0;
		MediaItem[] selectedItems = new MediaItem[nSelected];

		list.lockUpdates();

		int listSize = list.size();

		int selectedRange = -1;

		for (int i = 0; i < listSize; i++) {
			if (this.getSelected(i)) {
				selectedItems[iSelected++] = list.get(i);
				selectedRange = i;
			}
		}

		if (selectedRange == -1) {
			list.unlockUpdates();
			return;
		}

		int ix = 0;
		for (int i = 0; i < listSize; i++) {
			if (selected[i]) {
				list.remove(ix);
			}
			else {
				ix++;
			}
		}

		int destOffset = list.size();

		ix = destOffset;
		for (int i = 0; i < selectedItems.length; i++) {
			list.add(ix++, selectedItems[i]);
		}

		for (int i = 0; i < destOffset; i++) selected[i] = false;
		// Every position from destOffset to the end now holds a moved item, so all of them are
		// marked selected.
		for (int i = destOffset; i < list.size(); i++) selected[i] = true;

		list.unlockUpdates();
	}
	

	/**
	 * With nothing selected, the list is left unchanged and every flag is cleared.
	 */
	public void moveSelectedItemsToStart() {
		int nSelected = this.getSelectedItemCount();
		int iSelected = 0;
		MediaItem[] selectedItems = new MediaItem[nSelected];

		list.lockUpdates();

		int listSize = list.size();

		for (int i = 0; i < listSize; i++) {
			if (this.getSelected(i)) {
				selectedItems[iSelected++] = list.get(i);
			}
		}


		int ix = 0;
		for (int i = 0; i < listSize; i++) {
			if (selected[i]) {
				list.remove(ix);
			}
			else {
				ix++;
			}
		}

		int destOffset = 0;

		ix = destOffset;
		for (int i = 0; i < selectedItems.length; i++) {
			list.add(ix++, selectedItems[i]);
		}

		for (int i = 0; i < selectedItems.length; i++) selected[i] = true;
		for (int i = selectedItems.length; i < list.size(); i++) selected[i] = false;

		list.unlockUpdates();
	}

	
	public void setGridMode(boolean value) {
		// Does not notify. The change takes effect the next time the rows are rebuilt.
		mGridMode = value;
	}
	
	private boolean getGridMode() {
		return mGridMode;
	}
	
	public void setRecycleEventSource(AbsListView listView) {
		// Sets or clears the list view's recycler listener. Only one listener can be set, so the
		// remove call clears whatever listener is installed.
		listView.setRecyclerListener(mRecycleListener);
	}

	public void removeRecycleEventSource(AbsListView listView) {
		listView.setRecyclerListener(null);
	}
	
	/**
	 * Indexer
	 */
	
	public int getPositionForSection(int section) {
		// Binary search for the first item that does not sort before the section text, which
		// assumes the titles are sorted. A title that starts with the section text compares as 0,
		// which moves the upper bound down. For example, with the titles [Apple, Banana, Cherry]
		// and section "B", the result is 1. A section past the end returns the item count.
		if (isIndexable == false) return -1;
		if (section >= fastScrollSections.length) return getCount();
		
		String sectionText = fastScrollSections[section];
		
		// Local lists compare MediaStore.Audio.keyFor keys on both sides, so their sort order and
		// the searched text use the same keys.
		if (isLocalList) sectionText = MediaStore.Audio.keyFor(sectionText);
		
		if (list == null) return 0;
		
		int lowIndex = 0;
		int highIndex = getCount();
		
		int compare = 0;
		
		while (lowIndex < highIndex) {
			int index = (lowIndex + highIndex) / 2;
			MediaItem item = list.get(index);
			String itemText = item.getTitle();
			if (isLocalList) itemText = MediaStore.Audio.keyFor(itemText);
			
			compare = itemText.startsWith(sectionText) ? 0 : (sectionText.compareTo(itemText));
			
			if (compare > 0) {
				lowIndex = index + 1;
			}
			else {
				highIndex = index;
			}
		}
		
		return lowIndex;
	}
	
	/**
	 * Finds the last section whose text sorts at or before the item's title. The rounded-up
	 * midpoint keeps the loop moving when the low and high bounds are adjacent. For example,
	 * "Banana" with the sections " ", "A", "B" and "C" gives 2.
	 */
	public int getSectionForPosition(int position) {
		if (isIndexable == false) return -1;
		if (list == null) return 0;
		
		MediaItem item = list.get(position);
		String itemText = item.getTitle();
		
		if (isLocalList) itemText = MediaStore.Audio.keyFor(itemText);
		
		int lowSection = 0;
		int highSection = fastScrollSections.length - 1;
		int compare = 0;
		
		while (lowSection < highSection) {
			int section = (lowSection + highSection + 1) / 2;
			
			String sectionText = fastScrollSections[section];
			
			if (isLocalList) sectionText = MediaStore.Audio.keyFor(sectionText);
			
			// An item starting with the section text counts as at or after that section, which
			// moves lowSection up.
			compare = itemText.startsWith(sectionText) ? 0 : (sectionText.compareTo(itemText));
			
			if (compare > 0) {
				highSection = section - 1;
			}
			else {
				lowSection = section;
			}
		}
		
		return lowSection;
	}
	
	public Object[] getSections() {
		// Returns the one-character section strings, or null when fast scrolling is turned off for
		// this list.
		if (isIndexable == false) return null;
		
		if (isIndexable) return fastScrollSections;
		return null;
	}
	
	public void setMediaItem(MediaItem mediaItem) {
		// Both flags are reset first, so a null media item leaves a non-local, indexable list. For
		// local device items, LocalMediaItemProvider.isIndexableNode decides from the node ID.
		isLocalList = false;
		isIndexable = true;
		
		if (mediaItem != null) {
			isLocalList = mediaItem.isLocalDevice();
			if (isLocalList) {
				isIndexable = LocalMediaItemProvider.isIndexableNode(mediaItem.getNodeID());
			}
		}
	}
	
	public void setAlbumCoverMode(boolean value) {
		// Every row then uses the album tile layout, whatever its type and whether grid mode is
		// on. This does not notify.
		albumCoverMode = value;
	}
}
