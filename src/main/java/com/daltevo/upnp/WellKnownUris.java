/*
 * String constants for UPnP identifiers: the SSDP search targets that match all devices or only
 * root devices, the device type URNs for media servers and renderers, and the service type URNs
 * for AV transport, rendering control, connection management, content directory, two router WAN
 * services and a vendor media receiver registrar.
 */
package com.daltevo.upnp;

public class WellKnownUris
{
    /**
     * SSDP search target that matches every device and service.
     */
    public static final String AllDevices = "ssdp:all";

    public static final String RootDevice = "upnp:rootdevice";

    public static final String MediaServerDevice = "urn:schemas-upnp-org:device:MediaServer:1";
    public static final String MediaRendererDevice = "urn:schemas-upnp-org:device:MediaRenderer:1";

    public static final String AVTransportService = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String RenderingControlService = "urn:schemas-upnp-org:service:RenderingControl:1";
    public static final String ConnectionManagerService = "urn:schemas-upnp-org:service:ConnectionManager:1";

    public static final String ContentDirectoryService = "urn:schemas-upnp-org:service:ContentDirectory:1";

    public static final String RouterLayer3Forwarding = "urn:schemas-upnp-org:service:Layer3Forwarding:1";
    public static final String RouterWANCommonInterfaceConfig = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";

    public static final String MsMediaReceiverRegistrar = "urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1";
}
