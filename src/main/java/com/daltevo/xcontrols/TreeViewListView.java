/*
 * Shows the children of one tree item as a flat Android list, with text filtering. setTreeViewItem
 * builds a new adapter around the item and detaches the previous adapter's listener. The adapter
 * takes the item's list-view children and keeps the full set in originalItems. It shows in items
 * the subset that matches the current filter terms. Because the adapter installs itself as the
 * item's single OnChangedListener, changes to the item reload the rows and reapply the filter. Row
 * clicks and long clicks are mapped back to tree items and passed to one selection listener.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltevo.media.MediaItem;
import com.daltevo.twoplayer2.R;

import java.util.ArrayList;

public class TreeViewListView extends ListView {
	public interface OnTreeViewItemSelectedListener {
		public void onItemSelected(TreeViewItem item);
		public void onItemLongClicked(TreeViewItem item);
	}
	
	public TreeViewListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public TreeViewListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TreeViewListView(Context context) {
		super(context);
		init();
	}

	OnTreeViewItemSelectedListener itemSelectedListener;
	
	public void setOnTreeViewItemSelectedListener(OnTreeViewItemSelectedListener l) {
		itemSelectedListener = l;
	}
	
	private void init() {
		// A transparent hint of 0 turns off the list's solid-colour scroll cache, so the
		// background shows through while scrolling.
		setCacheColorHint(0);
		setLongClickable(true);
		this.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View v, int pos,
			                               long id) {
				TreeViewItemAdapter itemAdapter = (TreeViewItemAdapter) getAdapter();
				TreeViewItem treeItem = (TreeViewItem) itemAdapter.getItem(pos);
				// The item may handle the long press itself; otherwise the listener gets it, and
				// the press is consumed in every case.
				if (treeItem.onLongClick(getContext())) {
					return true;
				}
				if (itemSelectedListener != null) {
					itemSelectedListener.onItemLongClicked(treeItem);
					return true;
				}
				return true;
			}
		});
		this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position,
			                        long id) {
				TreeViewItemAdapter itemAdapter = (TreeViewItemAdapter) getAdapter();
				TreeViewItem item = (TreeViewItem) itemAdapter.getItem(position);
				if (itemSelectedListener != null) {
					itemSelectedListener.onItemSelected(item);
				}
			}
		});
	}
	
	TreeViewItem currentItem;
	TreeViewItemAdapter currentAdapter;
	
	public TreeViewItem getTreeViewItem() {
		return currentItem;
	}
	
	public void setTreeViewItem(TreeViewItem item) {
		currentItem = item;
		
		// Releases the old adapter's hold on its item's listener slot before replacing it.
		if (currentAdapter != null) {
			currentAdapter.unsubscribe();
			currentAdapter = null;
		}
		
		TreeViewItemAdapter newAdapter = new TreeViewItemAdapter(getContext(), item);
		
		this.setAdapter(newAdapter);
		
		currentAdapter = newAdapter;
		currentAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {

			}
		});
	}
	
	public void filterEntries(String text) {
		TreeViewItemAdapter itemAdapter = (TreeViewItemAdapter) getAdapter();
		if (itemAdapter != null) {
			itemAdapter.setFilter(text);
		}
	}
	
	public static class TreeViewItemAdapter extends BaseAdapter {

		/**
		 * items is what the list shows; originalItems is the unfiltered set that filtering starts
		 * from.
		 */
		TreeViewItem item;
		TreeViewItem[] items;
		TreeViewItem[] originalItems;
		Context context;
		
		public TreeViewItemAdapter(Context context, TreeViewItem parentItem) {
			this.context = context;
			setTreeViewItem(parentItem);
		}
		
		public void setTreeViewItem(TreeViewItem treeItem) {
			// An item has one listener slot, so the previous item is released, and this adapter
			// replaces any listener already on the new one.
			if (item != null) {
				item.setOnChangedListener(null);
			}
			item = treeItem;
			if (item == null) {
				items = new TreeViewItem[0];
			} else {
				items = item.getListViewChildren();
				
				item.setOnChangedListener(new TreeViewItem.OnChangedListener() {
					@Override
					public void onChanged(TreeViewItem item) {
						// Reloads the rows from the item and reapplies the filter, so edits to the
						// tree show with the filter still in force.
						items = item.getListViewChildren();
						originalItems = items;
						updateFilter();
						notifyDataSetChanged();
					}
				});
			}
			originalItems = items;
		}
		
		public void shutdown() {
			if (item != null) {
				item.setOnChangedListener(null);
			}
		}
		
		private String filter;
		public void setFilter(String value) {
			if (value == filter) {
				return;
			}
			// An empty value clears filtering. Otherwise the lowercased text is split on runs of
			// spaces into terms that must all occur. For "Ab  cd" the terms are ab and cd, so Abcd
			// matches and "Ab x" does not.
			if (value.length() == 0) {
				subFilters = null;
			} else {
				subFilters = value.toLowerCase().split(" +");
				for (int i = 0; i < subFilters.length; i++) {
					subFilters[i] = subFilters[i].trim();
				}
			}
			updateFilter();
		}
		
		private String[] subFilters;
		
		/**
		 * With no terms, the full set is shown and the list is always notified. Otherwise the list
		 * is notified only when the matching items differ, by reference or order, from those
		 * shown.
		 */
		final void updateFilter() {
			if (subFilters == null) {
				items = originalItems;
				notifyDataSetChanged();
				return;
			}
			ArrayList<TreeViewItem> list = new ArrayList<TreeViewItem>();
			
			for (int i = 0; i < originalItems.length; i++) {
				TreeViewItem item = originalItems[i];
				if (matches(originalItems[i], subFilters)) {
					list.add(item);
				}
			}
			
			boolean refreshRequired = false;
			
			if (items == null) {
				refreshRequired = true;
			} else if (items.length != list.size()) {
				refreshRequired = true;
			} else {
				for (int i = 0; i < items.length; i++) {
					if (items[i] != list.get(i)) {
						refreshRequired = true;
						break;
					}
				}
			}
			if (refreshRequired) {
				items = list.toArray(new TreeViewItem[list.size()]);
				notifyDataSetChanged();
			}
		}
		
		public boolean matches(TreeViewItem item, String[] subFilters) {
			// Case is ignored, and each term may appear anywhere in the text, in any order.
			String text = item.getText().toLowerCase();
			for (int i = 0; i < subFilters.length; i++) {
				String subfilter = subFilters[i];
				if (!text.contains(subfilter)) {
					return false;
				}
			}
			return true;
		}
		
		public void unsubscribe() {
			if (item != null) {
				item.setOnChangedListener(null);
			}
		}
		
		public Context getContext() {
			return context;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.length;
		}

		@Override
		public Object getItem(int index) {
			return items[index];
		}

		@Override
		public boolean hasStableIds() {
			return false; 
		}

		@Override
		public long getItemId(int index) {
			// Ids are positions, which shift when filtering changes, so stable ids are not
			// claimed.
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			View item = convertView;
			// Recycled rows are reused; new rows are inflated without a parent.
			if (item == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				item = inflater.inflate(R.layout.file_system_list_item, null);
			}
			
			UrlImageView iconView = (UrlImageView) item.findViewById(R.id.fileIconView);
			TextView tv = (TextView) item.findViewById(R.id.titleView);
			TreeViewItem treeItem = items[index];
	
			String iconUrl = treeItem.getIconUrl();
			if (iconUrl == null) {
				// Drops a recycled row's earlier item, which would load again on attach.
				iconView.setMediaItem(null);
				iconView.setImageResource(treeItem.getIconResourceID());
			} else {
				// A tree item holds no device id, and the local device has no service URL, so the
				// icon URL stands in for the device.
				iconView.setMediaItem(new MediaItem(iconUrl, treeItem.getText(), iconUrl, treeItem.getNodeID(), treeItem.getContentType()));
			}
			tv.setText(treeItem.getText());
			return item;
		}
	}

}
