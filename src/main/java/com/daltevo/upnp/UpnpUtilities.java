/*
 * Static helpers that read an input stream as UTF-8 text, and return the device's Wi-Fi IP address
 * in the integer form WifiInfo.getIpAddress gives, or 0 when no Wi-Fi manager or connection info
 * is available.
 */
package com.daltevo.upnp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class UpnpUtilities
{
    public static final Charset UTF8;

    /**
     * Every line ends with '\r' whatever its original terminator was, including the last line. For
     * example, "a\nb" gives "a\rb\r", and an empty stream gives "".
     */
    public static String readStream(InputStream inputStream) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, UTF8), 8192);
        String line = null;
        while ((line = br.readLine()) != null)
        {
            sb.append(line);
            sb.append('\r');
        }
        return sb.toString();
    }

    public static int getWifiAddress(Context context)
    {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null)
        {
            WifiInfo wifiInfo = wm.getConnectionInfo();
            if (wifiInfo != null)
                return wifiInfo.getIpAddress();
        }
        return 0;
    }

    /**
     * Sets UTF8 when the class loads, before readStream can use it.
     */
    static
    {
        UTF8 = Charset.forName("UTF-8");
    }
}
