/*
 * Shows the root list of media sources: an optional local-storage item at index 0, then networked
 * content directory devices sorted by title, then at most one status message item at the end.
 * mediaItemList and deviceIDs are kept parallel, with the local item taking an empty ID, so an
 * index found in one list removes the same device from the other. Network-status reports are
 * posted to the handler's thread, and a background loader decides whether media exists on local
 * storage. onCreateView builds fresh lists and registers the observers, and onDestroyView
 * unregisters them and stops the searching timer.
 */
package com.daltevo.twoplayer2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.INetworkStatusObserver;
import com.daltevo.twoplayerservice.NetworkWatcher;

import java.util.ArrayList;

public class RootListViewFragment extends Fragment implements 
LoaderManager.LoaderCallbacks<Boolean> 
{
    /**
     * Loader ID passed to initLoader and matched in onCreateLoader.
     */
    private static final int STORAGE_CHECK_LOADER = 1;
    
    
    /**
     * True when the local-storage item occupies index 0 of both mediaItemList and deviceIDs;
     * device searches then start at index 1.
     */
    boolean useLocalStorage;
    TwoPlayer2Activity activity;
    
    IMediaListView listView;

	/**
     * Device IDs for each item in the root media folder.
     */
    ArrayList<String> deviceIDs = new ArrayList<String>();
    
    /**
     * Zero means no message. The value is kept even while mediaItemList is null, so onCreateView
     * can apply it later.
     */
    int statusMessage;  /*Resource ID for an optional status message*/

    /**
     * Posted by startSearchingTimer. After the delay it replaces the searching message with the
     * roaming or no-devices message, or with none if a device has appeared.
     */
    Runnable statusMessageRunnable = new Runnable()
	{
		@Override public void run() 
		{
			updateStatusMessage();
		}
	};

	/**
	 * Status message items always sit after every device entry and have no matching deviceIDs
	 * entry.
	 */
	private MediaItemList mediaItemList;

	/*Flag used to indicate that the network status indicated that we are roaming off the network.*/
	boolean mRoaming;

	private Context context;

	/**
	 * Bound to the looper of the thread that constructs the fragment; runnables posted here run on
	 * that thread.
	 */
	Handler handler = new Handler();
	
	
  	@Override
	public void onAttach(Activity activity) 
  	{
  		// The cast throws ClassCastException for any other host activity.
  		this.activity = (TwoPlayer2Activity)activity;
  	    context = activity.getApplicationContext();
        super.onAttach(activity);
  	}

  	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
  		super.onActivityCreated(savedInstanceState);
    }
  	
  	@Override
	public void onDetach() 
	{
		super.onDetach();
		// Cleared so that onItemSelected skips its call once the fragment is detached.
		activity = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A recreated fragment receives this bundle in onCreate, where a non-null bundle skips the
		// searching timer.
		outState.putInt("dummy", 1);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
		
		{
			super.onCreate(savedInstanceState);
		}

		// Only a fresh start shows the searching message; the timer's runnable later swaps it for
		// the final message.
		if (savedInstanceState == null)
		{
			startSearchingTimer();
		}
		else
		{	// XXX what do we do here to handle state restoration 
			// When this runs before the first onCreateView, mediaItemList is still null, so only
			// the statusMessage field is set.
			updateStatusMessage();
		}
    }


	/**
	 * Ensures appropriate status message has been assigned to the list according to 
	 * media item count. 
	 */
	private void updateStatusMessage() 
	{	
		// Clearing first means that when a network device is visible, no message remains at all.
		removeStatusMessages();

		if (!isNetworkDeviceVisible())
		{
			if (mRoaming)
			{
				setStatusMessage(R.string.network_is_roaming_status_message);
			}
			else
			{
				setStatusMessage(R.string.no_network_devices_found_status_message);
			}
		}
	}


	private void startSearchingTimer() 
	{
		setStatusMessage(R.string.searching_for_network_devices_status_message);
		// 10*1000 ms gives ten seconds of searching before updateStatusMessage decides the final
		// message.
		handler.postDelayed(statusMessageRunnable, 10*1000);
	}
	
	
	private void stopSearchingTimer()
	{
		removeStatusMessages();
		handler.removeCallbacks(statusMessageRunnable);
		
	}

	public void ErrorMessage(Exception exception)
	{
		
		Log.error(exception);
	}



	/**
	 * When useLocalStorage is set, deviceIDs holds the empty-ID local entry, so a size of 1 means
	 * only the local device. For example, local plus one server gives size 2 and true.
	 */
	public boolean isNetworkDeviceVisible() 
	{
		if (!useLocalStorage)
		{
			return deviceIDs.size() > 0;
		}
		return deviceIDs.size() > 1;
    } 


	/**
	 * Removed any status messages from the list. 
	 */
	public void removeStatusMessages() 
	{
		// The list is null before onCreateView; only the field is reset then.
		if (mediaItemList != null)
		{
			for (int i=0; i<mediaItemList.size(); i++)
			{
				MediaItem mediaItem = mediaItemList.get(i);
				if (mediaItem.isStatusMessage())
				{
					mediaItemList.remove(i);
					// Steps back so the item that shifted into slot i is checked too. With [A, S1,
					// S2], removing S1 at index 1 moves S2 to index 1, which the next pass then
					// removes.
					i--;
				}
			}
		}
		this.statusMessage = 0;
	}



	/**
	 * Sets a status message for the list. Will remove an existing status message.
	 * @param statusMessage Resource ID for the message to show. 
	 */
	private void setStatusMessage(int statusMessage) 
	{
		removeStatusMessages();
		this.statusMessage = statusMessage;
		// A zero ID only clears. With no list yet, the ID stays in the field for onCreateView to
		// apply.
		if (mediaItemList != null && statusMessage != 0)
		{
			MediaItem mediaItem = MediaItem.createStatusMessage(statusMessage);
			mediaItemList.add(mediaItem);
		}
	}


	/**
	 * Set the roaming state that we save.
	 * @param isRoaming New roaming state to set. 
	 */
	private void setRoaming(boolean isRoaming) 
	{
		// Only a change refreshes the message, so repeated reports with the same roaming bit do
		// nothing.
		if (mRoaming != isRoaming)
		{
			mRoaming = isRoaming;
			
			updateStatusMessage();
		}
	}

	
	/**Observes networked content directory devices. Added devices are inserted into the
	 * root list in alphabetical order; removed devices are taken out of it.  
	 */
	private DataModelFragment.ContentDirectoryDeviceObserver contentDirectoryObserver = new
			DataModelFragment.ContentDirectoryDeviceObserver()
	{
		@Override
		public void onDeviceAdded(String deviceID, ClientDeviceInfo clientDeviceInfo)
		{	
			// Removing any entry with the same ID first makes a repeated add replace the device
			// rather than duplicate it. That removal may post the no-devices message, which the
			// next call clears.
			onDeviceRemoved(deviceID);
			
			// Status items must go before the scan and insert: they sit after the devices and are
			// absent from deviceIDs, so leaving one could misalign the indices of the two lists.
			removeStatusMessages();
			
			MediaItem item = new MediaItem(deviceID, clientDeviceInfo.getFriendlyName(), clientDeviceInfo.getIconUri(), "0", "container");

			
			// Figure out where to insert this item.
			int myIndex = useLocalStorage ? 1 : 0;
			String myTitle = item.getTitle();
			// Starts past the local item and stops at the first title that sorts after this one,
			// ignoring case. For example, with local, Beta, Delta, a new Charlie passes Beta and
			// stops at Delta, giving index 2. A null title also stops the scan.
			for (; myIndex < mediaItemList.size(); myIndex++)
			{
				MediaItem pcMediaItem = mediaItemList.get(myIndex);

				String pcTitle = pcMediaItem.getTitle();
				if (pcTitle == null || myTitle.compareToIgnoreCase(pcTitle) < 0)
				{
					break;
				}
			}
			mediaItemList.add(myIndex, item);
			// Using the same index as mediaItemList keeps the two lists parallel.
			deviceIDs.add(myIndex, clientDeviceInfo.getDeviceID());
			
			// A size of 1 means this device is the only item, so focus moves to the now non-empty
			// list.
			if (mediaItemList.size() == 1) setFocusToList();
		}


		@Override
		public void onDeviceRemoved(String deviceID)
		{
			// Check for and remove the device.
			int deviceIndex = useLocalStorage ? 1 : 0;
			// The search starts after the local entry, so the empty local ID is never matched. An
			// unknown ID leaves deviceIndex equal to the size, and nothing is removed.
			while (deviceIndex < deviceIDs.size() && !deviceIDs.get(deviceIndex).equals(deviceID))
			{
				deviceIndex++;
			}
			if (deviceIndex < deviceIDs.size())
			{
				mediaItemList.remove(deviceIndex);
				deviceIDs.remove(deviceIndex);
				
			}

			// Runs even when nothing was removed, so the no-devices message is set again whenever
			// no network device remains.
			if (!isNetworkDeviceVisible())
			{
				setStatusMessage(R.string.no_network_devices_found_status_message);
			}
		}

	};
	
	/**
	 * Handle returned by addNetworkStatusObserver, zero when not registered; onDestroyView uses it
	 * to unregister.
	 */
	private int networkStatusObserverHandle;


    /**
     * Observes network status changes and updates the roaming state and status message. 
     */
	private INetworkStatusObserver.Stub networkStatusObserver = new INetworkStatusObserver.Stub() 
	{
		@Override
		public void onNetworkStatusChanged(String myDeviceID, final int networkStatus) 
				throws RemoteException 
		{
			// Handle network status change on UI thread
			handler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					// The roaming bit is tested on every report, but setRoaming refreshes the
					// message only when the bit flips.
					setRoaming(((networkStatus & NetworkWatcher.NETWORK_ROAMING) != 0));
					
					// When none of the connected flags are set, the message is recomputed: roaming
					// or no-devices, unless a network device is still listed.
					if ((networkStatus & (NetworkWatcher.CONNECTED_FLAGS)) == 0)
					{
						updateStatusMessage();
					}

				}
			});
		}
		
		@Override	public void onWebServerAddressChanged(String[] urls, int port) 
				throws RemoteException	{	//nop 

		}

		@Override
		public void onMediaServerStarted(boolean success) throws RemoteException
		{	// nop
		}

	};
	

	private DataModelFragment serviceLifetimeFragment;
	
	/**
	 * Only _ID is fetched, since the loader needs to know only whether any row exists.
	 */
	private static String[] countProjection = { MediaStore.MediaColumns._ID };

	
	/**
	 * Called by Android to provide the user interface for this fragment. 
	 * @param savedInstanceState Ignored. 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		boolean useStoredLocalContent = Utility.useLocalStorage(getActivity());
		
		mediaItemList = new MediaItemList();
		deviceIDs = new ArrayList<String>();
		// The new lists have no local item yet, also when the view is made again (back from the stack).
		useLocalStorage = false;
		// When local storage is forced on, no content check runs. Otherwise the last saved result
		// is shown at once, and the loader may change it later.
		if (useStoredLocalContent)
		{
			setUseLocalStorage(useStoredLocalContent);
		}
		else
		{
			setUseLocalStorage(getLocalStorageDefault());
			startLocalStorageCheck();
		}

		serviceLifetimeFragment = DataModelFragment.getInstance(context, getFragmentManager());
		serviceLifetimeFragment.addContentDirectoryDeviceObserver(contentDirectoryObserver);
		
		// Registered here and removed in onDestroyView, so the lists these callbacks edit exist
		// while they are registered.
		networkStatusObserverHandle = serviceLifetimeFragment.addNetworkStatusObserver(networkStatusObserver);

		View view = null;
		
		// Google TV gets the grid layout. Both layouts must hold an R.id.mediaListView view
		// implementing IMediaListView, or the cast fails.
		if (Utility.isGoogleTv(getActivity()))
		{
			view = inflater.inflate(R.layout.media_grid_view_fragment, container, false);
		
			listView = (IMediaListView)view.findViewById(R.id.mediaListView);
		}
		else
		{
			view = inflater.inflate(R.layout.media_list_view_fragment, container, false);
			listView = (IMediaListView)view.findViewById(R.id.mediaListView);
		}
		fixUpFocus(listView);
		listView.setOnMediaItemSelectedListener(new IMediaListView.OnMediaItemSelectedListener()
		{
			@Override
			public void onItemSelected(int pos, MediaItem mediaItem) 
			{
				if (activity != null)
					activity.onMediaItemSelected(mediaItemList, mediaItem);
			}
			
			@Override
			public boolean onItemLongClicked(int pos, MediaItem mediaItem) 
			{
				return activity.onMediaItemLongClicked(mediaItemList, mediaItem);
			}

			@Override
			public void onEditSelectionChanged(int selectionCount)
			{
			}
		});
		
		
		
		if (Utility.isGoogleTv(getActivity()))
		{			
			final View v = (View) listView;
			v.requestFocus();
			// Focus is requested now and again from a posted runnable, which runs after this
			// method has returned.
			handler.post(new Runnable()
			{
				@Override public void run()
				{
					v.requestFocus();
				}
			});
		}
		
        
		serviceLifetimeFragment = 
			DataModelFragment.getInstance(context, getFragmentManager());

		// The list is handed over before the message is set, so the status item is added to the
		// list the view already shows.
		listView.setMediaItemList(mediaItemList);
		// Applies any message set before the list existed, such as the searching message from
		// onCreate. A view made again had its message cleared by onDestroyView: it is worked out anew.
		if (statusMessage != 0)
			setStatusMessage(statusMessage);
		else
			updateStatusMessage();
		
		setFocusToList();
		
		return view;
	}


	private void fixUpFocus(IMediaListView listView)
	{
		if (getActivity() instanceof TwoPlayer2Activity)
		{
			TwoPlayer2Activity.fixUpFocus(getActivity(), listView);
		}
	}


	private void startLocalStorageCheck()
	{
		// The storage check runs only above API level 11; below that, the saved preference alone
		// decides.
		if (Build.VERSION.SDK_INT > 11)
		{
			// Check for media content on the local storage
			getLoaderManager().initLoader(STORAGE_CHECK_LOADER, null, this);
		}
		
	}


	private void setUseLocalStorage(boolean useLocalStorage)
	{
		// An unchanged value does nothing, so the local item is never added twice or removed when
		// absent.
		if (this.useLocalStorage != useLocalStorage)
		{	
			this.useLocalStorage = useLocalStorage;
		
			if (useLocalStorage)
			{
				// The empty ID at index 0 matches the start index of 1 used by the device
				// searches.
				deviceIDs.add(0, "");
				mediaItemList.add(0, LocalMediaItemProvider.getLocalMediaDeviceItem(getActivity()));
			}
			else
			{
				deviceIDs.remove(0);
				mediaItemList.remove(0);
			}
			
			if (listView != null)
			{	// Update the list with the new/removed local device item.
				listView.setMediaItemList(mediaItemList);
			}
		}
	}


	private void setLocalStorageDefault(boolean useLocalStorage)
	{
		SharedPreferences sp = Utility.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("hasLocalContent", useLocalStorage);
		// commit writes synchronously and returns whether it succeeded; the return value is not
		// used here.
		editor.commit();
	}
	
	private boolean getLocalStorageDefault()
	{	
		// Defaults to false when nothing has been saved yet, so a first run starts without the
		// local item.
		return Utility.getDefaultSharedPreferences(getActivity()).getBoolean("hasLocalContent", false);
	}
	

	@Override
	public void onStart()
	{	
		super.onStart();  

		setFocusToList();
	}

	@Override
	public void onDestroyView()
	{
		// Removes the pending runnable so it cannot change the status message after the view is
		// gone.
		stopSearchingTimer();
		if (serviceLifetimeFragment != null)
		{
			if (networkStatusObserverHandle != 0)
			{
				serviceLifetimeFragment.removeNetworkStatusObserver(networkStatusObserverHandle);
				networkStatusObserverHandle = 0;
			}
			serviceLifetimeFragment.removeContentDirectoryDeviceObserver(contentDirectoryObserver);
			serviceLifetimeFragment = null;
		}
		// The list is detached from the view before being dropped; the next onCreateView builds
		// new lists.
		listView.setMediaItemList(null);
		listView = null;
		super.onDestroyView();
	}

	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	

	private void setFocusToList()
	{
		// Focus is only moved when not in touch mode.
		if (listView != null && !listView.isInTouchMode())
		{	
			((View)listView).requestFocusFromTouch();
		}
	}


	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args)
	{
		// Any other ID gets null.
		if (id == STORAGE_CHECK_LOADER)
		{	
			return new StorageCheckLoader(getActivity());
		}
		return null;
	}

	/**
	 * Runs the MediaStore queries off the UI thread and yields true or false, or null when the
	 * cancelled flag is set.
	 */
	private static class StorageCheckLoader extends AsyncTaskLoader<Boolean>
	{
		private boolean cancelled;
		/**
		 * Last result, delivered again on the next start.
		 */
		private Boolean result;
		ContentResolver contentResolver;
		
		public StorageCheckLoader(Context context)
		{
			super(context);
			contentResolver = getContext().getContentResolver();
		}

		@Override
		public Boolean loadInBackground()
		{
			result = searchForContent();
			if (cancelled)
			{
				result = null;
			}
			return result;
		}

		
		/**
		 * Each query asks for at most one row through the sort order's LIMIT 1, so count ends at 0
		 * or 1. Audio is filtered by musicSelector; video and images are not. The cancelled flag
		 * is checked before each query.
		 */
		private boolean searchForContent()
		{
			boolean localContentFound = false;
			
			/*Check for music first, then videos, then images; stop at the first
			 * content found. 
			 */
			if (cancelled) return false;
			int count = 0;
			Cursor cl = contentResolver.query(
			  		MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					RootListViewFragment.countProjection, 
					LocalMediaItemProvider.musicSelector, 
					null, "_id LIMIT 1");
			try 
	    	{
		  	    while (cl.moveToNext()) 
		  	    {
		    		++count;
				}
			}
			finally
			{
				Utility.safeClose(cl);
			}
				
	        if (count != 0)
	        {
	        	localContentFound = true;
	        }
			else
			{
				if (cancelled) return false;

				Cursor cl2 = contentResolver.query(
				  		MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
						RootListViewFragment.countProjection, 
						null, 
						null, "_id LIMIT 1");
				try
				{
					if (cl2.moveToNext())
					{
						++count;
					}
				}
				finally
				{
					Utility.safeClose(cl2);
				}
		        if (count != 0)
		        {
		        	localContentFound = true;
		        }
		        else
		        {   // No music or videos found
		    		if (cancelled) return false;

					Cursor cl3 = contentResolver.query(
					  		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
							RootListViewFragment.countProjection, 
							null, 
							null, "_id LIMIT 1");
					try 
			    	{
				  	    while (cl3.moveToNext()) 
				  	    {
				    		++count;
						}
					}
					finally
					{
						Utility.safeClose(cl3);
					}
					if (count != 0)
					{
						localContentFound = true;
					}
		        }
		    }
			return localContentFound;
		}

		@Override
		public boolean cancelLoad()
		{
			return super.cancelLoad();
		}

		@Override
		protected void onStartLoading()
		{
			// A cached result is delivered at once, but forceLoad still reruns the search, so
			// later storage changes are picked up.
			if (result != null)
			{
				deliverResult(result);
			}

			forceLoad();        
		}
		
		@Override
		protected void onStopLoading()
		{
    		cancelLoad();
		}
	}
	
    @Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean hasLocalContent)
	{
		// A null result comes from a cancelled load and changes nothing.
		if (hasLocalContent != null)
		{
			boolean found= (boolean)hasLocalContent;
			// The preference is written only when the result differs from what is shown, which
			// came from that same preference in onCreateView.
			if (found != useLocalStorage)
			{
				setLocalStorageDefault(found);
			}

			setUseLocalStorage(found);
		}
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader)
	{
	}


}
