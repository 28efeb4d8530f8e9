/*
 * A SeekBar subclass with only the three standard view constructors, each passing its arguments to
 * SeekBar; it adds no behaviour.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekBarEx extends SeekBar {

	public SeekBarEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SeekBarEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekBarEx(Context context) {
		super(context);
	}

}
