/*
 * Chooses the provider that serves a media item or device: the playlist provider for the playlist
 * device, a new local provider for the local device, and otherwise a UPnP provider built from the
 * device's info.
 */
package com.daltevo.media;

import android.content.Context;

import com.daltevo.twoplayer2.DataModelFragment;
import com.daltevo.twoplayer2.R;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.upnp.UpnpException;

public class MediaProvider {
	/**
	 * Remote devices are looked up in the data model by device ID; an unknown device fails with a
	 * localized error message.
	 */
	public static IMediaItemProvider getMediaProvider(Context context, DataModelFragment model, MediaItem mediaItem) throws Exception {
		IMediaItemProvider ms;
		if (mediaItem.isPlaylistDevice())
			ms = PlaylistMediaProvider.getInstance(context);
		else if (mediaItem.isLocalDevice())
			ms = new LocalMediaItemProvider();
		else {
			ClientDeviceInfo deviceInfo = model.getContentDirectoryDeviceInfo(mediaItem.getDeviceID());
			if (deviceInfo == null)
				throw new Exception(context.getString(R.string.device_not_found_error));
			ms = new UpnpMediaProvider(context, deviceInfo);
		}
		return ms;
	}
	
	public static boolean isPlaylistDevice(String deviceId) {
		return deviceId.equals(PlaylistMediaProvider.PLAYLIST_PROVIDER_DEVICE_ID);
	}
	
	/**
	 * Same choice keyed by device ID, with the remote device's info supplied by the caller instead
	 * of looked up.
	 */
	public static IMediaItemProvider getMediaProvider(Context context, String deviceId, ClientDeviceInfo deviceInfo) throws UpnpException {
		IMediaItemProvider ms;
		if (isPlaylistDevice(deviceId))
			ms = PlaylistMediaProvider.getInstance(context);
		else if ("$localDevice$".equals(deviceId))
			ms = new LocalMediaItemProvider();
		else
			ms = new UpnpMediaProvider(context, deviceInfo);
		return ms;
	}
}
