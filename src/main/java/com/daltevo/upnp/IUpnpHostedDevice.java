/*
 * Contract for a device served by this program: it reports its description URL and SSDP identity,
 * can be switched on or off, receives the web server addresses, port and audio format flags, and
 * answers GET, POST, SUBSCRIBE and UNSUBSCRIBE requests.
 */
package com.daltevo.upnp;

import com.daltevo.httpserver.HttpErrorException;

import java.net.InetAddress;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpResponse;

public interface IUpnpHostedDevice
{
    public String getDeviceDescriptionURL();
    public String getDeviceUSN();
    public String[] getSsdpQualifiers();
    public String getBootID();
    public void setDeviceEnabled(boolean value);
    public boolean getDeviceEnabled();
    public void setWebServerAddresses(InetAddress[] addresses, int webPort);
    public void setSupportedAudioFormats(int formatFlags);

    /**
     * Each handler gets the response object along with the request and returns an HttpEntity,
     * reporting failure as HttpErrorException; only POST may also throw InterruptedException.
     */
    public HttpEntity handleGet(String urlPath, HttpRequest request, HttpResponse response) throws HttpErrorException;
    public HttpEntity handlePost(String urlPath, HttpRequest request, BasicHttpResponse response) throws HttpErrorException, InterruptedException;
    public HttpEntity handleSubscribe(HttpRequest request, BasicHttpResponse response) throws HttpErrorException;
    public HttpEntity handleUnsubscribe(HttpRequest request, BasicHttpResponse response) throws HttpErrorException;
}
