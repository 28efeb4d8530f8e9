package com.daltevo.twoplayerservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.media.MediaItem;

/**
 * Identifies a media item used by the copy service.
 * 
 *
 */
public class CopyItem implements Parcelable {

	/**
	 * Create and initialize the object.
	 * 
	 * @param deviceID Identifies the device on which the media item originates.
	 * @param nodeID The node ID of the item on that device.
	 */
	public CopyItem(String deviceID, String nodeID) {
		this.deviceID = deviceID;
		this.nodeID = nodeID;
	}
	
	/**
	 * Create and initialize the object from a {@link MediaItem}.
	 * 
	 * @param item The media item to copy.
	 */
	public CopyItem(MediaItem item) {
		deviceID = item.getDeviceID();
		nodeID = item.getNodeID();
	}
	/**
	 * Leaves both IDs null, and they are written to a Parcel as null in that case.
	 */
	public CopyItem() {}
	
	private String deviceID;
	private String nodeID;
	
	/**
	 * Get the ID of the device on which the item originates.
	 * 
	 * @return The device ID.
	 */
	public String getDeviceID() {
		return deviceID;
	}
	
	/**
	 * Get the node ID of the item.
	 * 
	 * @return The item node ID.
	 */
	public String getNodeID() {
		return nodeID;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// deviceID must come before nodeID to match the read order in the Parcel constructor.
		dest.writeString(deviceID);
		dest.writeString(nodeID);
	}
	
	public static final Creator<CopyItem> CREATOR  = new Creator<CopyItem>() {

		@Override
		public CopyItem createFromParcel(Parcel in) {
			return new CopyItem(in);
		}

		@Override
		public CopyItem[] newArray(int size) {
			return new CopyItem[size];
		}
		
	};

	/**
	 * Reads fields in the same order writeToParcel writes them.
	 */
	private CopyItem(Parcel in) {
		deviceID = in.readString();
		nodeID = in.readString();
	}
	

}
