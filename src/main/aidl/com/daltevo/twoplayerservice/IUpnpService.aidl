package com.daltevo.twoplayerservice;

import com.daltevo.twoplayerservice.IUpnpDeviceSubscriptionCallback;
import com.daltevo.twoplayerservice.INetworkStatusObserver;

/** TwoPlayerService's binder: device discovery, network status and the hosted media server. */
interface IUpnpService {
	int getVersion();
	int subscribeToUpnpNotification(String deviceType, IUpnpDeviceSubscriptionCallback callback);
	boolean unsubscribeFromUpnpNotification(int handle);
	int addNetworkStatusObserver(INetworkStatusObserver observer);
	boolean removeNetworkStatusObserver(int handle);
	void updatePreferences(boolean allowRemoteUpnpControl, boolean enableServerWhenConnected, boolean enableServerWhenPluggedIn, String mediaServerName, String imagePlayerDelay);
	boolean getMediaServerStarted();
	void startMediaServer();
	void stopMediaServer();
	void setSupportedAudioFormats(int formats);
}
