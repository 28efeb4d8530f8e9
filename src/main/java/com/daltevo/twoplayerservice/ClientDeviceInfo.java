/*
 * Holds the identity, model and service endpoints of a UPnP device, and can cross component
 * boundaries as a Parcelable. An instance is built in one of three ways: from a parsed device
 * description, as a single cached entry for the local device, or from a parcel. writeToParcel and
 * CREATOR must read and write the same fields in the same order. The service list is written after
 * a count, with -1 meaning a null list. The model checks classify particular devices by comparing
 * modelUrl, and for one check modelName too, against fixed strings.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.common.TwoPlayerHttpClient;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.twoplayer2.R;
import com.daltevo.upnp.UpnpDeviceDescription;
import com.daltevo.upnp.UpnpServiceDescription;

public class ClientDeviceInfo implements Parcelable {

	private final static String MEDIACENTER_MODEL_URL = "http://go.microsoft.com/fwlink/?LinkId=105926";
	private final static String ROKU_SOUNDBRIDGE_MODEL_URL = "http://www.rokulabs.com/products/soundbridge";
	private final static String FRITZ_WLAN_REPEATER_NG_MODEL_URL = "http://fritz.repeater";
	private final static String TIZZBIRD_MODEL_URL = "http://www.tizzbird.com";
	private final static String GALAXY_TAB_SERVER_MODEL_URL = "http://www.sec.co.kr";
	private final static String PHILIPS_STREAMIUM_MODEL_URL = "http://www.philips.com";
	private final static String WDTVLIVE_MODEL_URL="http://www.wdtvlive.com/";
	
	/**
	 * Uses an exact content match, so a trailing difference gives false; a null modelUrl also
	 * gives false.
	 */
	public boolean isWDTvLive(){
		return getModelUrl()!=null&& WDTVLIVE_MODEL_URL.contentEquals(getModelUrl());
	}
	
	public boolean IsMediaPlayerDevice() {
		return (getModelUrl() != null && MEDIACENTER_MODEL_URL.contentEquals(getModelUrl()));
	}

	public boolean IsGalaxyTabServer() {
		return (getModelUrl() != null && GALAXY_TAB_SERVER_MODEL_URL.contentEquals(getModelUrl()));
	}
	
	/**
	 * Created on the first call to getLocalDeviceInfo and returned on every later call, so only
	 * the first caller's context is used.
	 */
	private static ClientDeviceInfo sLocalDeviceInfo;
	
	/**
	 * Builds the local-device entry from resources and Build.MODEL; serviceInfos is left null, so
	 * parceling this instance writes -1 as the service count.
	 */
	public static ClientDeviceInfo getLocalDeviceInfo(Context context) {
		if (sLocalDeviceInfo == null) {
			// Build.MODEL ends up in modelName, which is what getDeviceFriendlyName returns.
			String manufacturer = Build.MODEL;
			ClientDeviceInfo info = new ClientDeviceInfo();
			// This sentinel ID is what isLocalDevice compares against, and it survives parceling.
			info.deviceID = "$localDevice$";
			info.friendlyName = context.getString(R.string.local_device_display_name);
			info.userAgent = TwoPlayerHttpClient.getUpnpUserAgentString();
			info.modelName = manufacturer;
			// The icon is given as "res:" followed by a resource ID rather than as a network URL.
			info.iconUri = "res:" + LocalMediaItemProvider.getLocalDeviceIconID(context);
			// This model URL matches none of the model constants, so every device-model check
			// returns false for the local device.
			info.modelUrl = "local://./";
			sLocalDeviceInfo = info;
		}
		return sLocalDeviceInfo;
	}
	
	/**
	 * Used by getLocalDeviceInfo and CREATOR, which fill the fields directly.
	 */
	private ClientDeviceInfo() {}
	private String deviceID;
	private String friendlyName;
	private String userAgent;
	/**
	 * Set only from a parcel and written back to one; getDeviceFriendlyName returns modelName, not
	 * this field.
	 */
	private String deviceFriendlyName;
	private String iconUri;
	private String modelUrl;
	private String manufacturer;
	private String manufacturerUrl;
	private String modelName;
	private String modelNumber;
	private String urlBase;
	
	/**
	 * The fields are package-private and are filled by the description constructor and by CREATOR.
	 */
	public static class ServiceInfo {
		String serviceType;
		String serviceUrl;
		String scpdUrl;
		String eventSubUrl;
		
		public String getServiceType() {
			return serviceType;
		}
		
		public String getServiceUrl() {
			return serviceUrl;
		}
		
		public String getScpdUrl() {
			return scpdUrl;
		}
		
		public String getEventSubUrl() {
			return eventSubUrl;
		}
	}
	
	/**
	 * Null for the local-device instance and after reading a -1 count; otherwise holds one entry
	 * per service, and may be empty.
	 */
	ServiceInfo[] serviceInfos;
	
	public ClientDeviceInfo(UpnpDeviceDescription deviceDescription) {
		this.deviceID = deviceDescription.getUDN();
		this.friendlyName = deviceDescription.getFriendlyName();
		this.userAgent = deviceDescription.getUserAgent();
		this.manufacturer = deviceDescription.getManufacturer();
		this.manufacturerUrl = deviceDescription.getManufacturerURL();
		this.modelName = deviceDescription.getModelName();
		this.modelNumber = deviceDescription.getModelNumber();
		this.urlBase = deviceDescription.getURLBase();
		// Passes 48 to getIconUrl; the resulting URL is stored as iconUri.
		this.iconUri = deviceDescription.getIconUrl(48);
		this.modelUrl = deviceDescription.getModelURL();
		UpnpServiceDescription[] descs = deviceDescription.getServiceDescriptions();
		// Creates one ServiceInfo per service description, in the same order, so index i mirrors
		// descs[i].
		this.serviceInfos = new ServiceInfo[descs.length];
		for (int i=0; i<serviceInfos.length; i++) {
			ServiceInfo info = new ServiceInfo();
			info.serviceType = descs[i].getServiceType();
			info.serviceUrl = descs[i].getControlURL();
			info.scpdUrl = descs[i].getScpdURL();
			info.eventSubUrl = descs[i].getEventSubURL();
			serviceInfos[i] = info;
		}
	}
	
	public static Creator<ClientDeviceInfo> CREATOR = new Creator<ClientDeviceInfo>() {

		public ClientDeviceInfo createFromParcel(Parcel source) {
			ClientDeviceInfo info = new ClientDeviceInfo();
			info.deviceID = source.readString();
			info.friendlyName = source.readString();
			info.userAgent = source.readString();
			info.deviceFriendlyName = source.readString();
			info.iconUri = source.readString();
			info.modelUrl = source.readString();
			info.manufacturer = source.readString();
			info.manufacturerUrl = source.readString();
			info.modelName = source.readString();
			info.modelNumber = source.readString();
			info.urlBase = source.readString();
			int nServices = source.readInt();
			// A count of -1 leaves serviceInfos null. For example, a count of 2 is followed by 8
			// strings: four per service, read as type, control URL, SCPD URL and event URL.
			if (nServices != -1) {
				info.serviceInfos = new ServiceInfo[nServices];
				for (int i=0; i<nServices; i++) {
					ServiceInfo si = new ServiceInfo();
					si.serviceType = source.readString();
					si.serviceUrl = source.readString();
					si.scpdUrl = source.readString();
					si.eventSubUrl = source.readString();
					info.serviceInfos[i] = si;
				}
			}
			return info;
		}

		public ClientDeviceInfo[] newArray(int size) {
			return new ClientDeviceInfo[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getUserAgent() {
		return userAgent;
	}
	
	/**
	 * Get the device friendly name, which is the model name 
	 * (eg, "Archos TV").
	 * @return The model name.
	 */
	public String getDeviceFriendlyName() {
		return modelName;
	}
	
	public String getIconUri() {
		return iconUri;
	}
	
	/**
	 * Matches by prefix and returns the first hit in array order. For example, asking for
	 * "urn:schemas-upnp-org:service:AVTransport" finds a type ending in ":1". It returns null when
	 * no type matches.
	 */
	public ServiceInfo getServiceInfo(String type) {
		for (ServiceInfo serviceInfo : serviceInfos) {
			if (serviceInfo.serviceType.startsWith(type)) {
				return serviceInfo;
			}
		}
		return null;
	}
	
	public ServiceInfo[] getServiceInfo() {
		return serviceInfos;
	}
	
	/**
	 * Unlike getServiceInfo(String), this needs an exact type match, and it returns only the
	 * control URL or null.
	 */
	public String getServiceUrl(String serviceName) {
		for (ServiceInfo serviceInfo : serviceInfos) {
			if (serviceName.equals(serviceInfo.serviceType)) {
				return serviceInfo.serviceUrl;
			}
		}
		return null;
	}

	/**
	 * The field order here must match CREATOR exactly, or every later field is read into the wrong
	 * slot.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(deviceID);
		dest.writeString(friendlyName);
		dest.writeString(userAgent);
		dest.writeString(deviceFriendlyName);
		dest.writeString(iconUri);
		dest.writeString(modelUrl);
		dest.writeString(manufacturer);
		dest.writeString(manufacturerUrl);
		dest.writeString(modelName);
		dest.writeString(modelNumber);
		dest.writeString(urlBase);
		// A null list and an empty list stay distinct: null writes -1, and empty writes 0.
		if (this.serviceInfos == null) {
			dest.writeInt(-1);
		}
		else {
			dest.writeInt(serviceInfos.length);
			for (int i=0; i<serviceInfos.length; i++) {
				dest.writeString(serviceInfos[i].serviceType);
				dest.writeString(serviceInfos[i].serviceUrl);
				dest.writeString(serviceInfos[i].scpdUrl);
				dest.writeString(serviceInfos[i].eventSubUrl);
			}
		}
	}

	public boolean isLocalDevice() {
		// True only for the sentinel ID set by getLocalDeviceInfo, including parceled copies of
		// that instance.
		return deviceID.equals("$localDevice$");
	}

	public String getUrlBase() {
		return urlBase;
	}

	/**
	 * Get the model URL which is used to identify specific devices and 
	 * services.
	 * 
	 * @return The device model URL.
	 */
	public String getModelUrl() {
		return modelUrl;
	}

	/**
	 * Check whether the service is a Roku device.
	 * 
	 * @return <tt>true</tt> if the model URL indicates a Roku device,
	 * <tt>false</tt> otherwise.
	 */
	public boolean isRokuSoundbridge() {
		// A prefix match, unlike the exact matches used by the other model checks, so longer URLs
		// under that path also count.
		return (getModelUrl() != null && getModelUrl().startsWith(ROKU_SOUNDBRIDGE_MODEL_URL));
	}
	
	/**
	 * Check whether the service is a Fritz!Repeater device.
	 * 
	 * @return <tt>true</tt> if the model URL indicates a Fritz!Repeater device,
	 * <tt>false</tt> otherwise.
	 */
	public boolean isFritzRepeater() {
		return (getModelUrl() != null && getModelUrl().equals(FRITZ_WLAN_REPEATER_NG_MODEL_URL));
	}
	
	/**
	 * Check whether the service is a TiZZBiRD device.
	 * 
	 * @return <tt>true</tt> if the model URL indicates a TiZZBiRD device,
	 * <tt>false</tt> otherwise.
	 */
	public boolean isTizzbird() {
		return (getModelUrl() != null && getModelUrl().equals(TIZZBIRD_MODEL_URL));
	}
	
	/**
	 * Check whether the service is a Philips Streamium device.
	 * 
	 * @return <tt>true</tt> if the model URL and model name indicate a Philips Streamium device,
	 * <tt>false</tt> otherwise.
	 */
	public boolean isPhilipsStreamium() {
		// Both the model URL and the model name must match exactly; a null in either gives false.
		return ((modelUrl != null) && modelUrl.equals(PHILIPS_STREAMIUM_MODEL_URL) && (modelName != null) && modelName.equals("NP"));
	}
}
