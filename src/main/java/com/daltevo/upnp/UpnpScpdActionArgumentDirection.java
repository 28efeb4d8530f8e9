/*
 * Argument direction; the parser maps only the exact text "out" to Out.
 */
package com.daltevo.upnp;

public enum UpnpScpdActionArgumentDirection {
	In,
	Out,
}
