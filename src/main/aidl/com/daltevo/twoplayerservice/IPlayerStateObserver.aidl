package com.daltevo.twoplayerservice;

import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;

/** LocalPlayerService calls these while holding its observer lock, so all but the one with a result are oneway. */
interface IPlayerStateObserver {
	oneway void updateProgress(long positionMs, long trackLengthMs);
	oneway void onReadyStateChanged(boolean ready);
	oneway void updateState(in PlayerState state);
	oneway void onMetadataChanged(in PlayerMetadata metadata);
	oneway void onPlayerError(String message);
	oneway void onVolumeChanged(int volumeType, boolean mute, int volume, int maxVolume);
	oneway void onOutputDeviceChanged(String deviceID);
	boolean onRequestUserInterface(int mediaType, boolean localDevice);
	oneway void onUpnpStopCommand();
}
