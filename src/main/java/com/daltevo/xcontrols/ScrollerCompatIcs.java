/*
 * Keeps the API 14 Scroller.getCurrVelocity call in its own class, marked TargetApi(14).
 */
package com.daltevo.xcontrols;

import android.annotation.TargetApi;
import android.widget.Scroller;

@TargetApi(14)
class ScrollerCompatIcs {
    public static float getCurrVelocity(Scroller scroller) {
        return scroller.getCurrVelocity();
    }
}
