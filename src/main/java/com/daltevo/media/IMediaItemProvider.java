/*
 * Declares the contract for sources that list, search and fetch track metadata for media items on
 * a device. Listing works from a device item or from a device ID and parent ID. Track metadata
 * comes as a blocking call or through a callback that receives either an exception or the
 * metadata. Interim results go to a registered listener, and cancel is a separate hook with no
 * arguments.
 */
package com.daltevo.media;

import android.content.Context;

import com.daltevo.twoplayerservice.ClientDeviceInfo;

public interface IMediaItemProvider
{
	MediaItemList getMediaItemList(Context context, MediaItem deviceItem) throws Exception;
	MediaItemList getMediaItemList(Context context, String deviceID, String parentID) throws Exception;
	MediaItemList search(Context context, MediaItem deviceItem, String term) throws Exception;
	TrackMetadata getTrackMetadata(Context context, ClientDeviceInfo clientDeviceInfo, String trackID) throws Exception;
	void getTrackMetadata(Context context, ClientDeviceInfo clientDeviceInfo, String trackID, TrackMetadataCallback trackMetadataListener);
	void setInterimResultsListener(InterimResultsListener interimResultsListener);
	void cancel();

	public interface TrackMetadataCallback
	{
		void onGetTrackMetadata(Exception e, TrackMetadata trackMetadata);
	}
	
	public interface InterimResultsListener
	{
		void onInterimResults(MediaItemList interimResults);
	}
}
