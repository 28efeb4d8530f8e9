package com.daltevo.twoplayerservice;

/** The status is made of the NetworkWatcher flags. */
oneway interface INetworkStatusObserver {
	void onNetworkStatusChanged(String networkID, int networkStatus);
	void onWebServerAddressChanged(in String[] addresses, int port);
	void onMediaServerStarted(boolean started);
}
