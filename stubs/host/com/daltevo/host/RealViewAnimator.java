package com.daltevo.host;

// Android's own ViewAnimator (ViewSwitcher, ViewFlipper) in place of Robolectric's default shadow, which
// keeps the shown child in a field of its own and flips visibilities without the in and out
// animations: ViewSwitcher.getNextView() then still reads Android's untouched index and hands back
// the child on show. Set for every run in robolectric.properties.

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
