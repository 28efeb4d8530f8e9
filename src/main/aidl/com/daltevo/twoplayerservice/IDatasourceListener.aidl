package com.daltevo.twoplayerservice;

import com.daltevo.media.MediaResource;
import com.daltevo.media.TrackMetadata;

/** The video and image fragments' side of a local player; both post each call to a Handler. */
oneway interface IDatasourceListener {
	void onSetDatasource(in TrackMetadata trackMetadata, in MediaResource mediaResource, int position, int mediaPlayerState, boolean isUpnpOperation);
	void start();
	void pause();
	void seekTo(int positionMs);
	void stop();
	void onOuputDeviceChanged(String deviceID);
	void resume(in TrackMetadata trackMetadata, in MediaResource mediaResource, int position, int mediaPlayerState);
}
