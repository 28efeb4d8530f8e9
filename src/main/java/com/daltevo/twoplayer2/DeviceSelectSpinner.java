package com.daltevo.twoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltevo.common.Utility;
import com.daltevo.media.MediaItem;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.INetworkStatusObserver;
import com.daltevo.twoplayerservice.IUpnpDeviceSubscriptionCallback;
import com.daltevo.twoplayerservice.NetworkWatcher;
import com.daltevo.xcontrols.UrlImageView;

import java.util.Vector;

/**
 * Position 0 always holds the local device, added in init and kept first because add inserts
 * others from index 1. Discovered devices follow, sorted by friendly name. With only the local
 * device listed, a status message row is shown at position 1.
 */
public class DeviceSelectSpinner extends Spinner
{
	Handler forgroundHandler = new Handler();
	String selectedDevice = "$localDevice$";
	ClientDeviceAdapter adapter;
	ClientDeviceInfo currentSelection;
	String deviceClass;
	private OnDeviceSelectedListener onDeviceSelectedListener;
	int subscriptionHandle;
	boolean inRemove;
	DataModelFragment dataModelFragment;
	int networkObserverHandle;

	
	public interface OnDeviceSelectedListener
	{
		void onDeviceSelected(ClientDeviceInfo deviceInfo, boolean userAction);
	}
	
	/**
	 * Called by the system when a new device shows up, or a device disappears.
	 * We keep a list of these so we can present them to the user if he wants to
	 * change his rendering device.
	 */
	IUpnpDeviceSubscriptionCallback callback = new IUpnpDeviceSubscriptionCallback.Stub()
	{
		@Override
		public void onDeviceAdded(final ClientDeviceInfo deviceInfo) throws RemoteException 
		{
			// Binder callbacks arrive off the UI thread, so adapter and selection changes are
			// posted to the handler.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					adapter.add(deviceInfo);
					// See if this was our preferred startup device.
					int index = adapter.getIndex(selectedDevice);
					if(index != -1)
					{
						// currentSelection is set before setSelection, so the resulting
						// onItemSelected sees an unchanged device and the listener is not notified
						// again.
						currentSelection = (ClientDeviceInfo)adapter.getItem(index);
						if(DeviceSelectSpinner.this.getSelectedItemPosition() != index)
							setSelection(index, true);
					}
				}
			});
		}
		
		@Override
		public void onDeviceRemoved(final String deviceID) throws RemoteException
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// if we are removing the selected device we must set the selection to
					// the local device.
					inRemove = true;
					// While inRemove is set, onItemSelected and fireItemSelected ignore the
					// selection changes the adapter triggers as the entry is taken out.
					int selIndex = getSelectedItemPosition();
					
					int removedIndex = adapter.remove(deviceID);
					if(removedIndex == -1)
					{
						inRemove = false;
						return;
					}
					int newSelIndex;
					// Example: with the selection at 3 and the removed entry at 1, the new
					// selection is 2. Removing the selected device falls back to 0, the local
					// device.
					if(removedIndex == selIndex)
						newSelIndex = 0;
					else if(selIndex > removedIndex)
						newSelIndex = selIndex - 1;
					else
						newSelIndex = selIndex;
					inRemove = false;

					// See if the position has been de-selected.
					if(getSelectedItemPosition() != newSelIndex)
					{
		        		// The listener is told here with userAction false, before setSelection.
		        		// The onItemSelected that follows then finds currentSelection already
		        		// matching and does not fire a second time.
		        		Object obj = getItemAtPosition(newSelIndex);
		        		if(obj instanceof ClientDeviceInfo)
		        			fireItemSelected((ClientDeviceInfo)obj, false);
		        		setSelection(newSelIndex, true);
					}
				}
			});
		}
		
	};
	
	/**
	 * Read only when a callback runs, which happens after subscription and so after field
	 * initialization.
	 */
	Handler handler = new Handler();
	
	/**
	 * The Adapter that lists the devices.
	 *
	 */
	private class ClientDeviceAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		String statusMessage;
		String connectingMessage;
		Vector<ClientDeviceInfo> values = new Vector<ClientDeviceInfo>();

	    public ClientDeviceAdapter(Context context) 
	    {
	        mInflater = LayoutInflater.from(context);
	    }
	    
	    public void setStatusMessage(String message)
	    {
	    	// The message is only shown if we have no other devices, so only refresh in that case.
	    	if(message != statusMessage)
	    	{
	    		statusMessage = message;
	    		// A size of 1 means only the local device is listed, the only case where the
	    		// status row is displayed.
	    		if(values.size() == 1)
	    			notifyDataSetChanged();
	    	}
	    }

	    /**
	     * Add the item to the list, sorted by friendly name after the first entry.
	     * @param item
	     * Any existing item with the same device ID is removed first.
	     * @return The index at which the item was inserted.
	     */
	    public int add(ClientDeviceInfo item)
	    {
	    	// If the item already exists, then we remove it.
	    	remove(item.getDeviceID());
	    	
	    	// Insertion starts at 1 so the local device stays first; only an empty list puts the
	    	// new item at 0. Example: adding "garage" to [local, "Den", "Kitchen"] inserts at 2,
	    	// since "Kitchen" is the first name comparing greater, ignoring case.
	    	int index = 1;
	    	if(values.size() != 0)
	    	{
		        // Look for the correct insertion point.
		        for(index = 1; index < values.size(); index++)
		        {
		        	ClientDeviceInfo di = values.get(index);
		        	if(di.getFriendlyName().compareToIgnoreCase(item.getFriendlyName()) > 0)
		        		break;
		        }
	    	}
	    	else
	    		index = 0;

	        values.insertElementAt(item, index);
	        
	        // Force refresh of the data.
	        notifyDataSetChanged();
	        return index;
	    }

	    /**
	     * Remove the items with the specified device ID.
	     * @param deviceID
	     * @return The index of the removed item, or -1 if none was found.
	     */
	    public int remove(String deviceID)
	    {
	    	boolean found = false;
	    	int pos = -1;
	    	for(int i = 0; i < values.size(); i++)
	    	{
	    		ClientDeviceInfo clientDeviceInfo = values.get(i);
	    		if(clientDeviceInfo.getDeviceID().equals(deviceID))
	    		{
	    			found = true;
	    			pos = i;
	    			values.remove(i);
	    			// Step back so the element shifted into slot i is also checked. pos ends as
	    			// the index of the last match removed.
	    			i--;
	    		}
	    	}

	    	// Force refresh of the data.
	    	if(found)
	    		notifyDataSetChanged();
	    	return pos;
	    }	    
	    
	    @Override
	    public boolean isEnabled(int position)
	    {
		    // All items except the status message can be selected.
	    	return !isStatusMessage(position);
	    }
	    
		@Override
		public int getCount() 
		{
			// The phantom entry makes the count one larger than values. Position 1 must go through
			// isStatusMessage before values is indexed.
			int cnt = values.size();
			// If there is a status message and no other devices, add
			// a phantom entry.
			if(cnt == 1 && statusMessage != null)
				cnt++;
		    return cnt;
		}

		public int getIndex(String deviceID)
		{
			for(int i = 0; i < values.size(); i++)
			{
				ClientDeviceInfo cdi = values.get(i);
				if(cdi.getDeviceID().equals(deviceID))
					return i;
			}
			return -1;
		}
		
		@Override
		public Object getItem(int position) 
		{
	        // Returns the status String for the phantom row and a ClientDeviceInfo otherwise, so
	        // callers test with instanceof.
	        return isStatusMessage(position) ? statusMessage : values.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
		    return position;
		}
		
		private boolean isStatusMessage(int position)
		{
	        return values.size() == 1 && position == 1;			
		}

	    /**
	     * Get a View that displays the data at the specified position in the data set. You can either
	     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
	     * parent View (GridView, ListView...) will apply layout parameters using
	     * {@link android.view.ViewGroup.LayoutParams#MATCH_PARENT} and
	     * {@link android.view.ViewGroup.LayoutParams#WRAP_CONTENT}.
	     * 
	     * @param position
	     *            The position of the item within the adapter's data set of the item
	     *            whose view we want.
	     * @param convertView
	     *            The old view to reuse, if possible. Note: You should check that this view is
	     *            non-null and of an appropriate type before using. If it is not possible to convert
	     *            this view to display the correct data, this method can create a new view.
	     * @param parent
	     *            The parent that this view will eventually be attached to
	     * @return A View corresponding to the data at the specified position.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
    		// While a connecting message is set, the closed spinner shows that message for every
    		// position instead of the device.
    		if(!isStatusMessage(position) && connectingMessage == null)
	        {
		        // Reuse the view only if it has the expected child views.
		        TextView deviceTextView = null;
		        // Recycled views may come from the other layout. A view is reused only when it
		        // contains the text view this branch needs.
		        if(convertView != null)
		        	deviceTextView = (TextView) convertView.findViewById(R.id.deviceTextView);
		        if(deviceTextView == null)
		        {
		            convertView = mInflater.inflate(R.layout.device_list_item, parent, false);
		            deviceTextView = (TextView) convertView.findViewById(R.id.deviceTextView);
		        }
	
		        
		        ClientDeviceInfo data = values.get(position);

		        TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
		        nameTextView.setText(data.getFriendlyName());
		        deviceTextView.setText(data.getDeviceFriendlyName());
		        UrlImageView deviceImageView = (UrlImageView) convertView.findViewById(R.id.deviceImageView);
		        MediaItem item = new MediaItem(data.getDeviceID(), "", 
		        		data.getIconUri(), "$DEVICE", "object.container.$device$");
		        deviceImageView.setMediaItem(item);
	        }
	        else
	        {
		        TextView text = null;
		        if(convertView != null)
		        	text = (TextView) convertView.findViewById(R.id.messageTextView);
		        if(text == null)
		        {
		            convertView = mInflater.inflate(R.layout.device_list_dropdown_message, parent, false);
		            text = (TextView) convertView.findViewById(R.id.messageTextView);
		        }
		        
		        if(connectingMessage != null)
		        	text.setText(connectingMessage);
		        else
		        {
			        // Display status message.
			        String message = (String)getItem(position);
			        if(message == null)
			        	message = "";
			        text.setText(message);
		        }
	        }
	        
	        return convertView;
	    }
	    
	    /**
	     * Get a View that displays the data at the specified position in the data set. You can either
	     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
	     * parent View (GridView, ListView...) will apply layout parameters using
	     * {@link android.view.ViewGroup.LayoutParams#MATCH_PARENT} and
	     * {@link android.view.ViewGroup.LayoutParams#WRAP_CONTENT}.
	     * 
	     * @param position
	     *            The position of the item within the adapter's data set of the item
	     *            whose view we want.
	     * @param convertView
	     *            The old view to reuse, if possible. Note: You should check that this view is
	     *            non-null and of an appropriate type before using. If it is not possible to convert
	     *            this view to display the correct data, this method can create a new view.
	     * @param parent
	     *            The parent that this view will eventually be attached to
	     * @return A View corresponding to the data at the specified position.
	     */

	    public View getDropDownView(int position, View convertView, ViewGroup parent) 
	    {
	    	if(isStatusMessage(position))
	    	{
		        TextView text = null;
		        if(convertView != null)
		        	text = (TextView) convertView.findViewById(R.id.messageTextView);
		        if(text == null)
		        {
		            convertView = mInflater.inflate(R.layout.device_list_message, parent, false);
		            text = (TextView) convertView.findViewById(R.id.messageTextView);
		        }
		        
		        // Display status message.
		        String message = (String)getItem(position);
		        if(message == null)
		        	message = "";
		        text.setText(message);
	    	}
	    	else
	    	{
		        // Reuse the view only if it has the expected child views.
		        TextView nameTextView = null;
		        if(convertView != null)
		        	nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
		        if(nameTextView == null)
		        {
		            convertView = mInflater.inflate(R.layout.device_dropdown_item, parent, false);
		            nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
		        }
		
		        ClientDeviceInfo data = values.get(position);
		
		        nameTextView.setText(data.getFriendlyName());
		        TextView deviceTextView = (TextView) convertView.findViewById(R.id.deviceTextView);
		        deviceTextView.setText(data.getDeviceFriendlyName());
		        UrlImageView deviceImageView = (UrlImageView) convertView.findViewById(R.id.deviceImageView);
		        MediaItem item = new MediaItem(data.getDeviceID(), "", 
		        		data.getIconUri(), "$DEVICE", "object.container.$device$");
		        deviceImageView.setMediaItem(item);
	    	}
	        
	        return convertView;
	    }
		
		public void setConnectingMessage(String connectingMessage)
		{
			if(!Utility.compareStrings(connectingMessage, this.connectingMessage))
			{
				this.connectingMessage = connectingMessage;
				notifyDataSetChanged();
			}
		}
	}    
    
	private INetworkStatusObserver.Stub networkObserver = new INetworkStatusObserver.Stub()
	{
		@Override 
		public void onNetworkStatusChanged(String networkID, int networkStatus) throws RemoteException 
		{
			setNetworkStatus(networkID, networkStatus);
		}       
	      
		@Override 
		public void onWebServerAddressChanged(String[] address, int port) throws RemoteException {}
	    
		@Override 
		public void onMediaServerStarted(boolean success) throws RemoteException {}
	};

	public DeviceSelectSpinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public DeviceSelectSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public DeviceSelectSpinner(Context context) 
	{
		super(context);
		init();
	}

	public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener)
	{
		onDeviceSelectedListener = listener;
	}
	
	/**
	 * Compares by reference, so selecting the same object again is ignored. Selections made during
	 * a removal are ignored too.
	 */
	private void fireItemSelected(ClientDeviceInfo deviceInfo, boolean userInitiated)
	{
		// Ignore item selections that occur while we are removing items.
		if(!inRemove && currentSelection != deviceInfo)
		{
			currentSelection = deviceInfo;
			if(onDeviceSelectedListener != null)
				onDeviceSelectedListener.onDeviceSelected(currentSelection, userInitiated);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Context context = getContext();
		float dense = context.getResources().getDisplayMetrics().density;
		// Width is forced to 180 dp whatever the parent's spec, e.g. 360 px at density 2.0; height
		// measuring is unchanged.
		int w = (int)(180 * dense);
		super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
	}
	
	
	private void init()
	{
		adapter = new ClientDeviceAdapter(getContext());
		setAdapter(adapter);
		ClientDeviceInfo item = ClientDeviceInfo.getLocalDeviceInfo(getContext());
		adapter.add(item);
		currentSelection = item;
		setBackgroundResource(R.drawable.spinner_ab_holo_light);
		setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id)
			{
				// Ignore item selections that occur while we are removing items.
				if(!inRemove)
				{
	        		Object obj = parent.getItemAtPosition(position);
	        		if(obj instanceof ClientDeviceInfo)
	        			fireItemSelected((ClientDeviceInfo)obj, true);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{}
		});		
	}
	
	/**
	 * The ID is stored even when the device is not listed yet. onDeviceAdded selects it once it
	 * appears.
	 */
	public void setSelectedDevice(String deviceID)
	{
		// If the device has not changed, then do nothing.
		if(!Utility.compareStrings(selectedDevice, deviceID))
		{
			// Save it so we can select it when it becomes available in the adapter.
			selectedDevice = deviceID;
			
			// Select it immediately if it is available.
			int index = adapter.getIndex(selectedDevice);
			if(index != -1)
			{
				currentSelection = (ClientDeviceInfo)adapter.getItem(index);
				if(super.getSelectedItemPosition() != index)
					super.setSelection(index);
			}
		}
	}
	
	public void setDeviceClass(String deviceClass)
	{
		// A handle of 0 means no subscription. Without a data model the device class is only
		// stored, and setDataModel subscribes with it later.
		if(subscriptionHandle != 0)
		{
			dataModelFragment.unsubscribeFromUpnpNotification(subscriptionHandle);
			subscriptionHandle = 0;
		}
		
		this.deviceClass = deviceClass;
		if(dataModelFragment != null)
			subscriptionHandle = dataModelFragment.subscribeToUpnpNotification(deviceClass, callback);
	}

	public void setDataModel(DataModelFragment dataModelFragment)
	{
		// The subscription and observer on the old data model are released before any are made on
		// the new one, so only one source delivers callbacks.
		if(this.dataModelFragment != dataModelFragment)
		{
			if(this.dataModelFragment != null)
			{
				if(subscriptionHandle != 0)
				{
					this.dataModelFragment.unsubscribeFromUpnpNotification(subscriptionHandle);
					subscriptionHandle = 0;
				}
				
				if(networkObserverHandle != 0)
				{
					this.dataModelFragment.removeNetworkStatusObserver(networkObserverHandle);
					networkObserverHandle = 0;
				}
			}
			
			this.dataModelFragment = dataModelFragment;
			if(this.dataModelFragment != null)
			{
				if(deviceClass != null)
					subscriptionHandle = this.dataModelFragment.subscribeToUpnpNotification(deviceClass, callback);
		        
		        networkObserverHandle = this.dataModelFragment.addNetworkStatusObserver(networkObserver);
			}
		}
	}
	
    /**
     * Called from networkObserver on a binder thread; the work is posted to the UI thread.
     */
    protected void setNetworkStatus(String networkID, final int status)
    {
		// Update the status message on the UI thread.
    	handler.post(new Runnable()
    	{
			@Override
			public void run()
			{
		    	boolean connected = (status & NetworkWatcher.CONNECTED_FLAGS) != 0;
		    	boolean atempingFailover = (status & NetworkWatcher.ATTEMPTING_FAILOVER) != 0;
		    	boolean wifiConnecting = (status & NetworkWatcher.WIFI_CONNECTING) != 0;
		    	boolean roaming = (status & NetworkWatcher.NETWORK_ROAMING) != 0;
		    	
		    	String message;
		    	// Checked in priority order: roaming, then connected, then failover, then Wi-Fi
		    	// connecting. Connected gives the "no network devices" text because the row only
		    	// shows when no other device is listed.
		    	if(roaming)
		    		message = getContext().getString(R.string.roaming_dropdown_status_message);
		    	else if(connected)
		    		message = getContext().getString(R.string.no_network_devices_dropdown_status_message);
		    	else if(atempingFailover)
		    		message = getContext().getString(R.string.attempting_failover_dropdown_status_message);
		    	else if(wifiConnecting)
		    		message = getContext().getString(R.string.connecting_dropdown_status_message);
		    	else
		    		message = getContext().getString(R.string.no_network_connection_dropdown_status_message);

		    	adapter.setStatusMessage(message);
			}
    	});
    }

	public void setMessage(String message)
	{
		adapter.setStatusMessage(message);
	}
	
	public void setConnectingMessage(String connectingMessage)
	{
		adapter.setConnectingMessage(connectingMessage);
	}
	
}
