package com.daltevo.twoplayerservice;

import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.IForegroundPlayerServices;
import com.daltevo.twoplayerservice.IPlayerStateObserver;

/** LocalPlayerService's binder. Not oneway: callers rely on the order of their calls. */
interface IPlayerService {
	int getVersion();
	void play();
	void stop();
	void stopIfHasFocus();
	void upnpStopCommand();
	void pause();
	int addPlayerStateObserver(IPlayerStateObserver callback);
	boolean removePlayerStateObserver(int observerHandle);
	void setPlaybackMode(int playbackMode);
	void nextTrack();
	void previousTrack();
	void seek(long positionMs);
	void seekToTrack(int track);
	void setSupportedAudioFormats(int flags);
	void setVolume(int volume);
	void updateTrackQueue(in MediaItem[] trackQueue, int firstTrackPosition, long positionInMillis, boolean playImmediately);
	void setDevice(in ClientDeviceInfo deviceInfo, boolean isUserAction);
	void setPlayerAttached(boolean value);
	IForegroundPlayerServices getForegroundPlayerServices();
	void saveVideoPosition(String deviceID, String nodeID, String title, int position, int duration);
	int getSavedVideoPostion(String deviceID, String nodeID, String title);
	int getMaxVolume();
	int getVolume();
	void setAVTransport(in MediaResource mediaResource, String didlMetadata, int resumeState);
	void onForegroundUpnpError(int upnpErrorCode, String upnpErrorMessage);
	void reset();
	boolean isSupportedMimeType(String mimeType);
	void setNextAVTransportURI(in MediaResource mediaResource, String recordMetadata);
	void volumeUp();
	void volumeDown();
	void addReference();
	void releaseReference();
	void toggleMute();
	void setMute(boolean isMuted);
	void joystickChange(float x, float y);
}
