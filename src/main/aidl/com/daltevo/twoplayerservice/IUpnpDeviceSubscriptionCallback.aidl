package com.daltevo.twoplayerservice;

import com.daltevo.twoplayerservice.ClientDeviceInfo;

oneway interface IUpnpDeviceSubscriptionCallback {
	void onDeviceAdded(in ClientDeviceInfo deviceInfo);
	void onDeviceRemoved(String deviceID);
}
