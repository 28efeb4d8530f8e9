/*
 * Inherits every behavior unchanged from the Honeycomb implementation.
 */
package com.daltevo.common;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class IcsPlatformUtilities extends HoneycombPlatformUtilities {

}
