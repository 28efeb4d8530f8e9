/*
 * Shows network media servers and their folders as an expandable tree, flattened into list rows,
 * where the user picks what to sync. When attached, the view binds to TwoPlayerService and
 * subscribes to ContentDirectory device notifications. Binder callbacks are posted through a
 * Handler so the adapter's lists are changed only on the handler's thread. The adapter keeps
 * rootEntries as the tree roots and data as the visible rows in depth-first order. Unloaded
 * containers are fetched on a private thread pool, with a loading row shown until the result
 * replaces it. Selections are written and read through SyncList, both to the settings file and to
 * a temporary file used across instance-state save and restore.
 */
package com.daltevo.twoplayer2;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltevo.asyncio.AsyncOperation;
import com.daltevo.asyncio.PrivateThreadPool;
import com.daltevo.common.Utility;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.IMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.MediaProvider;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.IUpnpDeviceSubscriptionCallback;
import com.daltevo.twoplayerservice.IUpnpService;
import com.daltevo.twoplayerservice.TwoPlayerService;
import com.daltevo.xcontrols.UrlImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.SAXException;

public class FilePickerView extends ListView {
	/**
	 * Owns all tree and row state; the view only forwards events and file paths to it.
	 */
	private FilePickerAdapter filePickerAdapter;
	/**
	 * Set only after linkToDeath succeeds, so disconnect unlinks only a recipient that was
	 * actually linked.
	 */
	private IBinder twoPlayerServiceBinder;
	protected IUpnpService twoPlayerService;
	/**
	 * Linked to the service binder in onServiceConnected and unlinked in
	 * disconnectFromTwoPlayerService.
	 */
	private IBinder.DeathRecipient binderDeathRecipient = new IBinder.DeathRecipient() {				
		public void binderDied() {
			finish();
		}};
	/**
	 * Runs container loads off the UI thread; created in initialize and shut down when the view is
	 * detached.
	 */
	private PrivateThreadPool threadPool;
	/**
	 * Created without a Looper argument, so it posts to the thread that constructed the view;
	 * binder and load callbacks use it to reach that thread.
	 */
	private Handler handler = new Handler();
	
	public FilePickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public FilePickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public FilePickerView(Context context) {
		super(context);
		initialize();
	}
	/**
	 * Shared by all three constructors. The divider is removed and its height set to 0 so rows sit
	 * flush against each other.
	 */
	private void initialize() {
		filePickerAdapter = new FilePickerAdapter(this.getContext());
		setAdapter(filePickerAdapter);
		setDivider(null);
		setDividerHeight(0);
		threadPool = new PrivateThreadPool("FilePicker Service Thread", 1, 4);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Binding here pairs with the unbind in onDetachedFromWindow, so the service connection
		// lasts only while the view is on screen.
		connectToTwoPlayerService();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// The service is disconnected before the pool is shut down.
		disconnectFromTwoPlayerService();
		threadPool.shutdown(true);
		super.onDetachedFromWindow();
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		// The selection tree goes to a temporary file rather than into the Bundle. The
		// "stateSaved" flag records whether that write succeeded; on failure the user gets a
		// toast, the flag stays absent and restore skips the file.
		Bundle bundle = new Bundle();
		try {
			filePickerAdapter.saveSelection(SyncList.getTemporaryFile(getContext()));
			bundle.putBoolean("stateSaved", true);
		}
		catch (Exception e) {
			Toast toast = Toast.makeText(getContext(), getContext().getText(R.string.failed_to_save_sync_file_error) + " " + Utility.getSingleLineExceptionMessage(e), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();	
		}
		// ListView's own state is kept under "superState" so the base class can restore it, for
		// example the scroll position.
		Parcelable superState = super.onSaveInstanceState();
		if (superState != null)
			bundle.putParcelable("superState", superState);
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state != null) {
			// The cast assumes the state came from onSaveInstanceState above, which always returns
			// a Bundle.
			Bundle bundle = (Bundle)state;
			if (bundle.getBoolean("stateSaved")) {
				try {
					// Merged into whatever root entries already exist rather than replacing them.
					filePickerAdapter.loadSelection(SyncList.getTemporaryFile(getContext()));
				}
				catch (Exception e) {
					Toast toast = Toast.makeText(getContext(), getContext().getText(R.string.failed_to_load_sync_file_error) + " " + Utility.getSingleLineExceptionMessage(e), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();	
				}
			}
			Parcelable superState = bundle.getParcelable("superState");
			if (superState != null) {
				super.onRestoreInstanceState(superState);
			}
		}
	}

	private void finish() {
	}	

	
	
	// Device subscription.
	protected int deviceSubscriptionHandle;
	protected void onDeviceRemoved(String deviceID) {
		filePickerAdapter.onDeviceRemoved(deviceID);
	}
	protected void onDeviceAdded(ClientDeviceInfo deviceInfo) {
		filePickerAdapter.onDeviceAdded(deviceInfo);
	}
	
	/**
	 * These calls arrive on a binder thread; each one re-posts to handler so the adapter is never
	 * touched from that thread.
	 */
	protected IUpnpDeviceSubscriptionCallback deviceSubscriptionCallback = new IUpnpDeviceSubscriptionCallback.Stub() {
		@Override
		public void onDeviceAdded(final ClientDeviceInfo deviceInfo) throws RemoteException {
	        handler.post(new Runnable() {
	            @Override
				public void run() 
	        	{
	        		FilePickerView.this.onDeviceAdded(deviceInfo);
	        	}
	        });
		}

		@Override
		public void onDeviceRemoved(final String deviceID) throws RemoteException {
	        handler.post(new Runnable() {
	            @Override
				public void run() 
	        	{
	        		FilePickerView.this.onDeviceRemoved(deviceID);
	        	}
	        });
		}};

	
	private void connectToTwoPlayerService() {
		Intent intent = new Intent(this.getContext(), TwoPlayerService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; the connection result arrives
		// in serviceConnection.
		this.getContext().bindService(intent, serviceConnection , Context.BIND_AUTO_CREATE);
	}
	
	private void disconnectFromTwoPlayerService() {
		// Unsubscribe first while the interface is still usable, then unlink death, then unbind. A
		// RemoteException is ignored because the handle is reset either way.
		if (deviceSubscriptionHandle != 0  &&  twoPlayerService != null) {
			try {
				twoPlayerService.unsubscribeFromUpnpNotification(deviceSubscriptionHandle);
			} catch (RemoteException e) {	}

			deviceSubscriptionHandle = 0;
		}
		if (twoPlayerServiceBinder != null) {
			try {
				twoPlayerServiceBinder.unlinkToDeath(binderDeathRecipient, 0);
			}
			catch (Throwable t) {
				// There is a possibility that we'll get here if the service died, swallow
				// the exception since there's nothing that can be done at this point.
			}
			twoPlayerServiceBinder = null;
		}
		this.getContext().unbindService(serviceConnection);
	}
	
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			try {
				// If the binder is already dead, linkToDeath throws and the method returns before
				// twoPlayerService is set, so no calls reach a dead service.
				binder.linkToDeath(binderDeathRecipient, 0); 
				twoPlayerServiceBinder = binder;
			} catch (RemoteException e) {
				finish();
				return;
			}
			twoPlayerService = IUpnpService.Stub.asInterface(binder);
			try {
				// Only devices offering the ContentDirectory service type reach
				// deviceSubscriptionCallback. If the call throws, the handle keeps its earlier
				// value.
				deviceSubscriptionHandle = twoPlayerService.subscribeToUpnpNotification("urn:schemas-upnp-org:service:ContentDirectory:1", deviceSubscriptionCallback);		
			} catch (RemoteException e) {	
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// The service is gone, so the references are cleared without unsubscribing.
			deviceSubscriptionHandle = 0;
			twoPlayerServiceBinder = null;
			twoPlayerService = null;
		}};

	public void loadSettings() {
		// A missing file or any load failure is silently ignored, leaving the tree as it was.
		try {
			File file = SyncList.getFile(getContext());
			if (file.exists())
				filePickerAdapter.loadSelection(file);
		}
		catch (Exception e) {
		}
	}

	public void saveSettings()  {
		// Writes the whole root tree to the persistent sync file; a failure is shown to the user
		// as a toast.
		try {
			File file = SyncList.getFile(getContext());
			filePickerAdapter.saveSelection(file);
		}
		catch (Exception e) {
			Toast toast = Toast.makeText(getContext(), getContext().getText(R.string.failed_to_save_sync_file_error) + " " + Utility.getSingleLineExceptionMessage(e), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();	
		}
	}
		
	/**
	 * rootEntries holds one entry per device, ordered by text ignoring case. data holds the
	 * displayed rows: each root followed by the subtrees of its expanded entries, depth first.
	 * Each entry keeps its own children list, so a collapsed subtree keeps its state and can be
	 * spliced back into data without reloading.
	 */
	private class FilePickerAdapter extends BaseAdapter {
		ArrayList<SyncListEntry> rootEntries = new ArrayList<SyncListEntry>();
		ArrayList<SyncListEntry> data = new ArrayList<SyncListEntry>();
		/**
		 * Created on first use by getItem and reused afterwards.
		 */
		SyncListEntry noDeviceFoundMessageItem;
		private Context context;
		/**
		 * Devices currently announced by the service; a container can be loaded only if its device
		 * is listed here.
		 */
		private ArrayList<ClientDeviceInfo> knownDevices = new ArrayList<ClientDeviceInfo>();

		public FilePickerAdapter(Context context) {this.context = context;}
		public Context getContext() {return context;}

		public void saveSelection(File file) throws IOException {
			// The old file is deleted first so the new content fully replaces it.
			if (file.exists())
				file.delete();
			FileOutputStream outputStream = new FileOutputStream(file);
			try {
				saveSelection(outputStream);
			}
			finally {
				Utility.safeClose(outputStream);
			}
		}
		
		public void saveSelection(OutputStream outputStream) throws IOException {
			// Only rootEntries is saved, since every row in data is reachable from a root's
			// children.
			SyncList syncList = new SyncList(rootEntries);
			syncList.save(outputStream);
		}
		
		
		@Override
		public int getCount() {
			int count = data.size();
			// With no rows the count is 1, so the list shows the single no-device message row that
			// getItem returns for an empty data list.
			if (count == 0)
				count = 1;
			return count;
		}

		@Override
		public Object getItem(int position) {
			if (data.size() == 0) {
				if (noDeviceFoundMessageItem == null)
					noDeviceFoundMessageItem = makeNoDeviceFoundMessage();
				return noDeviceFoundMessageItem;
			}
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are not used, so every position reports -1.
			return -1;
		}

		public void toggleSelection(SyncListEntry filePickerEntry) {
			// Any state other than 2, including the partial state 1, becomes 2, and 2 becomes 0.
			// For example, 1 becomes 2 and 2 becomes 0. Only this entry changes; its children are
			// not touched here.
			int selectionState = filePickerEntry.getSelectionState();
			if (selectionState == 2)
				selectionState = 0;
			else
				selectionState = 2;
			filePickerEntry.setSelectionState(selectionState);
			notifyDataSetChanged();
		}
		
		public void expandEntry(SyncListEntry entry, boolean expand) {
			// Only containers expand. Collapsing removes rows from data but keeps entry.children.
			// Expanding reuses cached children when loaded; otherwise the device must be in
			// knownDevices, and if it is not, onEntryLoadError still shows the include-new row.
			if (entry.getMediaItemType() != MediaItem.CONTAINER_ITEM_TYPE) 
				return;
			if (!expand) {
				entry.setExpanded(false);
				removeEntryChildren(entry);
			}
			else {
				if (entry.isLoaded()) {
					addEntryChildren(entry);
				}
				else {
					ClientDeviceInfo deviceInfo = getClientDeviceInfo(entry.getDeviceID());
					if (deviceInfo == null) {
						Toast toast = Toast.makeText(getContext(), R.string.device_offline_error, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						onEntryLoadError(entry);
						return;
					}
					loadEntryChildren(entry, deviceInfo);
				}
			}
		}
		
		
		// Special nodes
		private SyncListEntry makeLoadingEntry() {
			// MESSAGE_ITEM_TYPE makes the row view hide the icon, expander and selection button,
			// and lets removeEntryMessage find and remove these rows.
			SyncListEntry loadingEntry = new SyncListEntry();
			loadingEntry.setText(getContext().getString(R.string.file_entry_loading_indicator));
			loadingEntry.setDidlContentType(".message");
			loadingEntry.setMediaItemType(MediaItem.MESSAGE_ITEM_TYPE);
			return loadingEntry;
		}
		
		private SyncListEntry makeNoDeviceFoundMessage() {
			// Built with the same message settings as the loading row; getItem shows it when no
			// rows exist.
			SyncListEntry noDeviceFoundEntry = new SyncListEntry();
			noDeviceFoundEntry.setText(getContext().getString(R.string.no_network_devices_found_status_message));
			noDeviceFoundEntry.setDidlContentType(".message");
			noDeviceFoundEntry.setMediaItemType(MediaItem.MESSAGE_ITEM_TYPE);
			return  noDeviceFoundEntry;
		}
			
		// Tree node and child management.
		private void loadEntryChildren(SyncListEntry entry, ClientDeviceInfo deviceInfo) {
			// Mark the parent as expanded and put in a loading indicator
			// while we load the real data.
			entry.setExpanded(true);
			// Entries that were never expanded may have no children list yet.
			if (entry.children == null)
				entry.children = new ArrayList<SyncListEntry>();
			// The loading row is added and the entry marked loaded before the fetch, so expanding
			// again while the fetch runs reuses the cached loading row instead of starting a
			// second load.
			entry.addChild(makeLoadingEntry());
			entry.setLoaded(true);
			addEntryChildren(entry);
			startAsynchronousLoad(entry, deviceInfo);
		}

		private void startAsynchronousLoad(final SyncListEntry entry, final ClientDeviceInfo deviceInfo) {
			AsyncOperation loadOp = new AsyncOperation() {
				// volatile because cancel may read it from another thread; it is cleared after the
				// fetch so a late cancel does not reach a finished provider.
				private volatile IMediaItemProvider provider;
				private MediaItemList result;
				
				@Override
				public void run() throws Exception {
					provider = MediaProvider.getMediaProvider(getContext(), deviceInfo.getDeviceID(), deviceInfo);
					// Identifies the container to list by the entry's device ID and node ID; the
					// other fields are left empty.
					MediaItem item = new MediaItem(
							entry.getDeviceID(),
							"",	"",
							entry.nodeID, "");
					
					provider.setInterimResultsListener(new IMediaItemProvider.InterimResultsListener() {						
						@Override
						public void onInterimResults(MediaItemList result) {
							publishInterrimResults(result);
						}
					});
					// Blocks on the pool thread; onComplete reads the stored result.
					result = provider.getMediaItemList(getContext(), item);
					provider = null;
				}

				@Override
				public boolean cancel(boolean mayInterruptIfRunning) {
					IMediaItemProvider lclProvider = provider;
					if (lclProvider != null)
						lclProvider.cancel();
					return super.cancel(mayInterruptIfRunning);
				}

				private void publishInterrimResults(MediaItemList result) {
					// Partial results are posted but dropped, so the tree changes only once, when
					// the full list arrives.
					handler.post(new Runnable() {						
						@Override
						public void run() {
							// Interim results are not applied to the tree.
						}
					});
				}

				@Override
				public void onComplete(Exception exception) {
					// On any error a message is shown unless the load was canceled, and
					// onEntryLoadError runs either way so the loading row does not remain.
					if (exception != null) {
						if (!wasCanceled()) {
							Toast toast = Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						onEntryLoadError(entry);
					}
					else {
						// loadComplete is true, so no loading row is appended after the new
						// children.
						setEntryChildren(entry, result, true);
					}
				}};
			threadPool.execute(loadOp);
		}
		
		/**
		 * Splices the entry's children into data just after the entry's row; if the entry is not
		 * in data, only its expanded flag changes. Expanded children bring their own subtrees
		 * through expandChild. For example, with the entry at index 3, children A (expanded, two
		 * children) and B: A goes to 4, A's children to 5 and 6, B to 7.
		 */
		private void addEntryChildren(SyncListEntry entry) {
			int count = 0;
			entry.setExpanded(true);
			int index = data.indexOf(entry);
			if (index < 0)
				return;
			int position = index + 1;
			
			while (count < entry.children.size()) {
				SyncListEntry child = entry.children.get(count);
				data.add(position++, child);
				if (child.isExpanded())
					position = expandChild(position, child);
				++count;
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Returns the position after the inserted subtree so the caller continues from there. It
		 * does not notify the list; addEntryChildren does that once at the end.
		 */
		private int expandChild(int position, SyncListEntry entry) {
			int count = 0;
			
			while (count < entry.children.size()) {
				data.add(position++, entry.children.get(count));
				if (entry.children.get(count).isExpanded())
					position = expandChild(position,  entry.children.get(count));
				++count;
			}
			
			return position;
		}
		
		private void removeEntryMessage(SyncListEntry entry) {
			if (entry.children == null)
				return;
			int i = 0;
			// Decrementing i after a removal makes the next pass check the element that shifted
			// into that slot. Only entry.children is edited, not data.
			while (i < entry.children.size()) {
				SyncListEntry child = entry.children.get(i);
				if (child.getMediaItemType() == MediaItem.MESSAGE_ITEM_TYPE) {
					entry.children.remove(i);
					--i;
				}
				++i;
			}
		}

		private void ensureIncludeNewItemsEntry(SyncListEntry entry) {
			// Only the last child is checked. If it is already an include-new row, its state
			// follows the entry's newItemsIncluded flag, except when the entry is in partial state
			// 1, which leaves it as it is. Otherwise a fresh include-new row is appended.
			if (entry.children == null || entry.children.size() == 0)
				;// No children, fall through to entry creation
			else {
				SyncListEntry includeNewItemsEntry;
				// Check to see if there's a terminator entry.
				includeNewItemsEntry = entry.children.get(entry.children.size() - 1);
				if (includeNewItemsEntry.getMediaItemType() == MediaItem.INCLUDE_NEW_ITEMS_ITEM_TYPE) {
					// Update the state of the new entry.
					if (entry.getSelectionState() != 1) 
						includeNewItemsEntry.setSelectionState(entry.isNewItemsIncluded() 
											? 2 : 0);
					return;
				}
			}
			SyncListEntry newItemsEntry = makeIncludeNewEntry(entry.isNewItemsIncluded());
			entry.addChild(newItemsEntry);
		}
		
		protected void onEntryLoadError(SyncListEntry entry) {
			// The rows are removed from data before the children list is edited, so rows and tree
			// stay in step. The entry is marked not loaded, so the next expand retries the fetch,
			// and is then re-expanded to show what remains.
			entry.setExpanded(false);
			removeEntryChildren(entry);
			removeEntryMessage(entry);
			ensureIncludeNewItemsEntry(entry);
			entry.setLoaded(false);
			entry.setExpanded(true);
			addEntryChildren(entry);
		}

		protected SyncListEntry makeIncludeNewEntry(boolean isNewItemsIncluded) {
			// Has empty device and node IDs and is marked present so it never dims; selection is 2
			// when new items are included, otherwise 0.
			SyncListEntry newEntry = new SyncListEntry();
			newEntry.text = getContext().getString(R.string.include_new_items_file_picker_entry);
			newEntry.didlContentType = "object.item";
			newEntry.mediaItemType = MediaItem.INCLUDE_NEW_ITEMS_ITEM_TYPE;
			newEntry.deviceID = "";
			newEntry.nodeID = "";
			newEntry.setPresent(true);
			newEntry.selectionState = isNewItemsIncluded ? 2 : 0;
			return newEntry;
		}
		
		protected void setEntryChildren(SyncListEntry entry, MediaItemList childList,
										boolean loadComplete) {
			ArrayList<SyncListEntry> oldChildren = entry.children;
			// Children are keyed by "deviceID#nodeID", so on reload the same SyncListEntry objects
			// are reused and their selection and expansion survive. For example, an old selected
			// child "dev#12" is re-added as the same object with refreshed icon and title. Unseen
			// items become new entries, already selected (2) if the parent includes new items.
			HashMap<String, SyncListEntry> oldChildMap = new HashMap<String, SyncListEntry>();
			
			// Copy the old children into a temporary map for retrieval.
			if (oldChildren != null) {
				for (SyncListEntry child : oldChildren) {
					oldChildMap.put(child.getDeviceID() + "#" + child.getNodeID(), child);
				}
			}
			
			// Remove any existing children from the entry and the tree.
			if (entry.children != null) {
				// The rows must leave data before the list is cleared, or orphan rows would remain
				// on screen. A collapsed entry has no rows, so there is nothing to remove.
				if (entry.isExpanded()) 
					removeEntryChildren(entry);
				entry.children.clear();
			}
			
			// Update/reuse existing children.
			for (MediaItem item : childList) {
				SyncListEntry child = oldChildMap.get(item.getDeviceID()  +  "#" + item.getNodeID());
				if (child != null) {
					// Found existing, update with latest server information.
					child.setIconURL(item.getIconUrl());
			        child.setText(item.getTitle());
			        entry.addChild(child);
				}
				else {
					SyncListEntry newEntry = new SyncListEntry(item);
					if (entry.isNewItemsIncluded())
						newEntry.selectionState = 2;
					entry.addChild(newEntry);
				}							
			}			
			
			// Add the Include New placeholder entry.
			entry.addChild(makeIncludeNewEntry(entry.newItemsIncluded));

			// Add a loading indicator if the load is not complete.
			if (!loadComplete)
				entry.addChild(makeLoadingEntry());
				
			// If this entry is still expanded, then populate the new nodes into the tree.
			if (entry.isExpanded()) 
				addEntryChildren(entry);


		}
		private void removeEntryChildren(SyncListEntry entry) {
			// Because data is depth first, the subtree is the run of rows after the entry whose
			// indent is deeper than the entry's. For example, an entry at index 4 with indent 1,
			// rows 5 and 6 at indent 2 and row 7 at indent 1 gives first 5 and last 7, so two rows
			// are removed by repeatedly removing at index 5.
			int first = data.indexOf(entry);
			int indentLevel = entry.getIndentLevel();
			++first;
			int last = first;
			while (last < data.size())  {
				SyncListEntry child = data.get(last);
				if (child.getIndentLevel() <= indentLevel)
					break;
				++last;
			}
			
			while (first < last) {
				data.remove(first);
				--last;
			}
			notifyDataSetChanged();

		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// All rows use the same view class, so a recycled convertView can always be cast and
			// rebound.
			FilePickerEntryView filePickerView = (FilePickerEntryView)convertView;
			if (filePickerView == null) {
				filePickerView = new FilePickerEntryView(this.getContext());
			}
			SyncListEntry filePickerEntry = (SyncListEntry)getItem(position);
			filePickerView.setFilePickerEntry(filePickerEntry);
			return filePickerView;
		}				

		/**
		 * Linear search; returns null when the device is not currently announced.
		 */
		public ClientDeviceInfo getClientDeviceInfo(String deviceID) {
			for (ClientDeviceInfo info : knownDevices) {
				if (info.getDeviceID(). equals(deviceID))
					return info;
			}
			return null;
		}
		
		public void onDeviceAdded(ClientDeviceInfo deviceInfo) {
			// Added without checking for an existing entry. A matching root, for example one
			// loaded from a saved selection while its device was offline, gets fresh icon and
			// name, and it and its visible rows are marked present; otherwise a new root is
			// inserted.
			knownDevices.add(deviceInfo);
			for (SyncListEntry entry : rootEntries) {
				if (entry.getDeviceID().equals(deviceInfo.getDeviceID())) {
					entry.setIconURL(deviceInfo.getIconUri());
					entry.setText(deviceInfo.getFriendlyName());
					entry.setPresent(true);
					for (SyncListEntry row : data) {
						if (deviceInfo.getDeviceID().equals(row.getDeviceID()))
							row.setPresent(true);
					}
					notifyDataSetChanged();
					return;
				}
			}
			// Not in the list, need to add it.
			SyncListEntry entry = new SyncListEntry(deviceInfo);
			addRootEntry(entry);
		}
		
		private void addRootEntry(SyncListEntry entry) {		
			// The new root goes before the first root whose text compares at or above its own,
			// ignoring case, so the row lands ahead of that root and its expanded subtree. For
			// example, with roots "Alpha" and "Delta", adding "beta" gives index 1, placed just
			// before Delta's row.
			int index = 0;
			
			// Find insertion point
			while (index < rootEntries.size()) {
				SyncListEntry oldEntry = rootEntries.get(index);
				if (oldEntry.getText().compareToIgnoreCase(entry.getText()) >= 0)
					break;
				++index;				
			}
			if (index >= rootEntries.size()) {
				// Add at the end.
				data.add(data.size(), entry);
			}
			else {
				SyncListEntry insertionEntry = rootEntries.get(index);
				int indexOf = data.indexOf(insertionEntry);
				data.add(indexOf, entry);
			}
			
			// Add to other list.
			rootEntries.add(index, entry);
			notifyDataSetChanged();
		}
		
		public void onDeviceRemoved(String deviceID) {
			// Every matching entry is removed; i is decremented so a duplicate that shifts into
			// the slot is also checked.
			for (int i = 0; i < knownDevices.size(); ++i) {
				if (knownDevices.get(i).getDeviceID().equals(deviceID)) {
					knownDevices.remove(i);
					--i;
				}
			}
			boolean changed = false;
			// Rows stay in the tree but are marked absent, so they dim and keep their selections.
			// Only rows currently in data are marked.
			for (int i = 0; i < data.size(); ++i) {
				SyncListEntry entry = data.get(i);
				if (deviceID.equals(entry.getDeviceID())) {
					entry.setPresent(false);
					changed = true;
				}
			}
			if (changed)
				notifyDataSetChanged();
		}

		public void loadSelection(File file) throws FileNotFoundException, SAXException {
			// The stream is closed even when parsing throws.
			FileInputStream inputStream = new FileInputStream(file);
			try {
				loadSelection(inputStream);
			}
			finally {
				Utility.safeClose(inputStream);
			}
		}
		
		public void loadSelection(InputStream inputStream) throws SAXException {
			SyncList syncList;
			// Saved roots with no matching device become offline roots using a generic device icon
			// resource. A matching root is collapsed, merged, then expanded again, so data is
			// rebuilt from the merged children.
			syncList = SyncList.load(inputStream);
			// Merge the saved lists into the matching device entries.
			ArrayList<SyncListEntry> nodes = syncList.getRootNodes();
			for (SyncListEntry entry : nodes) {
				SyncListEntry rootEntry = null;
				for (SyncListEntry tmp : rootEntries) {
					if (tmp.getDeviceID().equals(entry.getDeviceID())) {
						rootEntry = tmp;
						break;
					}
				}
				if (rootEntry == null) {
					entry.setIconURL("res:" + R.drawable.tv_generic_network_device);
					entry.setPresent(false);
					addRootEntry(entry);				
				}
				else {
					// Merge in the contents.
					boolean rootExpanded = rootEntry.isExpanded();
					if (rootExpanded)
						expandEntry(rootEntry, false);
					rootEntry.mergeLoadedEntry(entry);
					if (rootExpanded)
						expandEntry(rootEntry, true);
				}
			}			
		}


		/**
		 * Each row has three controls: an expander checkbox, a content panel whose click toggles
		 * the expander, and a selection button. settingValues stops the listeners from firing
		 * while setFilePickerEntry fills in values; without it, the setChecked call during binding
		 * would expand or collapse the entry.
		 */
		private class FilePickerEntryView extends FrameLayout {
			private View spacer;
			private CheckBox expando;
			private ImageButton selection;
			private UrlImageView iconView;
			private TextView textView;
			private SyncListEntry filePickerEntry;
			private LinearLayout contentPanel;
			boolean settingValues;


			public FilePickerEntryView(Context context) {
				super(context);
				
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(R.layout.file_picker_entry, this, true);
				spacer = findViewById(R.id.spacer);
				expando = (CheckBox)findViewById(R.id.expando);
				selection = (ImageButton)findViewById(R.id.selection);
				iconView = (UrlImageView)findViewById(R.id.iconView);
				textView = (TextView)findViewById(R.id.textView);
				contentPanel = (LinearLayout)findViewById(R.id.contentPanel);
				expando.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (!settingValues)
							expandEntry(filePickerEntry, isChecked);				
					}
				});
				contentPanel.setClickable(true);
				contentPanel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The expander is enabled only for containers, so clicks on other rows do
						// nothing.
						if (!settingValues && expando.isEnabled()) 
							expando.setChecked(!expando.isChecked());
					}});

				selection.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						if (!settingValues) {
							toggleSelection(filePickerEntry);
						}
					}
				});
			}


			@SuppressLint("NewApi")
			public void setFilePickerEntry(SyncListEntry filePickerEntry) {
				settingValues = true;
				this.filePickerEntry = filePickerEntry;
				String iconUrl = filePickerEntry.getIconURL();
				textView.setText(filePickerEntry.getText());
				if (filePickerEntry.mediaItemType == MediaItem.MESSAGE_ITEM_TYPE) {
					iconView.setVisibility(GONE);
					
					expando.setVisibility(INVISIBLE);
					expando.setEnabled(false);

					selection.setVisibility(GONE);
					selection.setEnabled(false);
				}
				else if (filePickerEntry.mediaItemType == MediaItem.CONTAINER_ITEM_TYPE) {
					MediaItem item = new MediaItem(
							filePickerEntry.deviceID,
							"",	iconUrl,
							null, filePickerEntry.getDidlContentType());
					if (!filePickerEntry.present && filePickerEntry.getDidlContentType().contains("$device$"))
						textView.setText(filePickerEntry.getText() + " " + getContext().getString(R.string.offline_device_file_picker_suffix));
					iconView.setMediaItem(item);
					iconView.setVisibility(VISIBLE);

					expando.setVisibility(VISIBLE);
					expando.setEnabled(true);

					selection.setVisibility(VISIBLE);
					selection.setEnabled(true);
				}
				else if (filePickerEntry.mediaItemType == MediaItem.INCLUDE_NEW_ITEMS_ITEM_TYPE) {
					iconView.setVisibility(GONE);
					
					expando.setVisibility(INVISIBLE);
					expando.setEnabled(false);

					selection.setVisibility(VISIBLE);
					selection.setEnabled(true);
				}
				else if (filePickerEntry.mediaItemType == MediaItem.UNKNOWN_DOCUMENT_ITEM_TYPE) {
					MediaItem item = new MediaItem(
							filePickerEntry.deviceID,
							"",	LocalMediaItemProvider.FILE_ICON_URL,
							null, filePickerEntry.getDidlContentType());

					iconView.setMediaItem(item);
					iconView.setVisibility(VISIBLE);

					expando.setVisibility(INVISIBLE);
					expando.setEnabled(false);

					selection.setVisibility(VISIBLE);
					selection.setEnabled(true);
				}
				else {
					MediaItem item = new MediaItem(
							filePickerEntry.deviceID,
							"",	filePickerEntry.getIconURL(),
							filePickerEntry.nodeID, filePickerEntry.getDidlContentType());

					iconView.setMediaItem(item);
					iconView.setVisibility(VISIBLE);

					expando.setVisibility(INVISIBLE);
					expando.setEnabled(false);

					selection.setVisibility(VISIBLE);
					selection.setEnabled(true);
				}
				
				switch (filePickerEntry.getSelectionState()) {
				case 0:
					selection.setImageResource(R.drawable.btn_check_off_holo_dark);
					break;
				case 1:
					selection.setImageResource(R.drawable.btn_check_tristate_holo_dark);
					break;
				case 2:
					selection.setImageResource(R.drawable.btn_check_on_holo_dark);
					break;
				}
				int imageWidth = iconView.getLayoutParams().width;
				int indentLevel = filePickerEntry.getIndentLevel();
				int indentWidth = (imageWidth * indentLevel) / 2;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indentWidth, 0);
				// Runs while settingValues is true, so restoring the expander state does not call
				// expandEntry.
				expando.setChecked(filePickerEntry.isExpanded());
				spacer.setLayoutParams(params);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (filePickerEntry.isPresent())
						setAlpha(1.0f);
					else
						setAlpha(0.35f);
				}
				
				// Cleared last so user input is handled again only after all values are set.
				settingValues = false;
			}			
		}
	}
}
