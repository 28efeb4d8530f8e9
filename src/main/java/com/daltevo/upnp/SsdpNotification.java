/*
 * Pulls SSDP fields from the headers of one received message. These are the alive or byebye state
 * from NTS, the device and service names from USN, the boot id, location, MX, ST and the cache
 * lifetime in seconds. Missing or unparsable headers leave defaults: added true, MX 0, lifetime
 * one hour.
 */
package com.daltevo.upnp;

import java.net.SocketAddress;

public class SsdpNotification {
	private String verb;
  int mx;
  boolean isBroadcast;
  Boolean deviceAdded;
  String hostAddress;
  String deviceUniqueName;
  String serviceName;
  String location;
  String bootID;
  String st;
  HttpHeaders headers;
  int expirationTimeout = 30 * 60;
  SocketAddress senderAddress;
  
  public SsdpNotification(SocketAddress senderAddress, HttpHeaders headers) {
  	this.senderAddress = senderAddress;
    this.verb = headers.getVerb();
  	
    String strMX, strExpirationTimeout;
    
    this.headers = headers;
    // With no NTS header, such as in a search response, the device counts as added; any NTS other
    // than "ssdp:alive" means removed.
    deviceAdded = true;
    String NTS = headers.getHeader("NTS");
    if( NTS != null ) {
      deviceAdded = NTS.equals("ssdp:alive");
    }
    hostAddress = headers.getHeader("HOST");

    String USN = headers.getHeader("USN");
    if( USN != null ) {
      // "uuid:x::urn:y" gives device "uuid:x" and service "urn:y"; with no "::" the service is "".
      // Interning lets equal names share one instance.
      String [] split = USN.split("::");
      deviceUniqueName = split[0].intern();
      serviceName = "";
      if( split.length > 1 ) {
        serviceName = split[1].intern();
      }
    }
    
    // The NLS extension header is tried first, then BOOTID.UPNP.ORG.
    bootID = headers.getExtensionHeader("http://schemas.upnp.org/upnp/1/0/", "NLS");
    if (bootID == null) {
      bootID = headers.getHeader("BOOTID.UPNP.ORG");
    }
    location = headers.getHeader("LOCATION");
    strMX = headers.getHeader("MX");
    if( strMX != null ) {
      try {
        // A non-numeric MX leaves mx at 0.
        mx = Integer.parseInt(strMX);
      } catch(Exception e) {
      }
    }
    st = headers.getHeader("ST");
    strExpirationTimeout = headers.getHeader("CACHE-CONTROL");
    // The lifetime defaults to one hour when CACHE-CONTROL is missing or unparsable.
    expirationTimeout = 60*60;
    if( strExpirationTimeout != null ) {
      try {
        // "max-age=1800" yields 1800; without '=', indexOf gives -1 and the whole trimmed value is
        // parsed.
        expirationTimeout = Integer.parseInt(strExpirationTimeout.substring(strExpirationTimeout.indexOf('=') + 1).trim());
      } catch(Exception e) {
      }
    }   
  }
  
  public SocketAddress getSenderAddress() {
  	return senderAddress;
  }
  
  public String getST() {
    return st;
  }
  
  public int getMX() {
    return mx;
  }
  
  public String getVerb() {
	  return verb;
  }

  public boolean isSearchRequest() {
  	return verb.equals("M-SEARCH");
  }

  public boolean getIsBroadcastPacket() {
    return isBroadcast;
  }
  
  public void setIsBroadcastPacket(boolean value) {
    isBroadcast = value;
  }
  
  public HttpHeaders getHeaders() {
    return headers;
  }
  
  public Boolean getDeviceAdded() {
    return deviceAdded;
  }

  public String getHostAddress() {
    return hostAddress;
  }
  
  public String getDeviceUniqueName() {
    return deviceUniqueName;
  }
  
  public String getServiceName() {
    return serviceName;
  }
  
  public String getLocation() {
    return location;
  }
  
  public String getBootID() {
    return bootID;
  }
  
  public int getExpirationTimeout() {
    return expirationTimeout;
  }
}
