/*
 * Builds User-Agent strings that carry a shortened Android release number, and makes Apache HTTP
 * clients set to HTTP 1.1 with UTF-8 content, connect and read timeouts, and no expect-continue
 * handshake. Both agent strings take their version from the same release parser, so they always
 * report the same number.
 */
package com.daltevo.common;

import android.os.Build;

import java.lang.ref.WeakReference;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class TwoPlayerHttpClient
{
    public static String getUserAgentString()
    {
        return "TwoPlayer/1.0 (Unix; U; Android " + getAndroidVersion() + "; en-us; generic)UPnP/1.1, TwoPlayer/2.0 ";
    }
    
    public static String getUpnpUserAgentString()
    {
        return "Android/" + getAndroidVersion() + 
                ", UPnP/1.1, TwoPlayer/2.0 ";
    }
    
    /**
     * Keeps digits and at most one dot, stopping at a second dot or any other character: "4.4.2"
     * gives "4.4", "5.0-rc" gives "5.0", "11" gives "11", and an empty release gives an empty
     * string.
     */
    private static String getAndroidVersion()
    {
        String androidVersion = Build.VERSION.RELEASE;
        StringBuilder version = new StringBuilder();
        int nDecimals = 0;
        for(int i= 0; i<androidVersion.length(); i++) {
            char c = androidVersion.charAt(i);
            if(c == '.') {
                nDecimals++;
                if (nDecimals == 2)
                    break;
                else
                    version.append(c);
            } else if(c >= '0' && c <= '9') {
                version.append(c);
            } else
                break;
        }
        
        return version.toString();
    }
    
    public static HttpClient create()
    {
        // Defaults are 5000 ms to connect and 25000 ms to wait between data packets.
        return create(5000, 25000);
    }

    public static HttpClient create(int connectTimeoutMs, int dataTimeoutMs)
    {
        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");

        
        // Both timeouts are in milliseconds, and zero means no timeout in this library.
        HttpConnectionParams.setConnectionTimeout(params, connectTimeoutMs);
        HttpConnectionParams.setSoTimeout(params, dataTimeoutMs);
        // With expect-continue off, request bodies are sent at once instead of first waiting for a
        // 100 Continue reply from the server.
        params.setBooleanParameter("http.protocol.expect-continue", false);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        final SocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        
        DefaultHttpClient client = new DefaultHttpClient(params);
        // Sets the same flag again, this time on the parameters the client itself holds.
        client.getParams().setBooleanParameter("http.protocol.expect-continue", false);

        return client;
    }

    static WeakReference<HttpClient> instance;

    static Object objLock = new Object();
}
