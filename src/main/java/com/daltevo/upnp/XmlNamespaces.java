/*
 * Namespace URIs for SOAP envelopes and UPnP service description documents.
 */
package com.daltevo.upnp;

public class XmlNamespaces
{
    public static final String SoapEnvelopeNamespace = "http://schemas.xmlsoap.org/soap/envelope/";

    public static final String UpnpServiceNamespace = "urn:schemas-upnp-org:service-1-0";
}
