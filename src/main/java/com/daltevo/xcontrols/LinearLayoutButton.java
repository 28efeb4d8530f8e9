package com.daltevo.xcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.daltevo.twoplayer2.R;

/**
 * A LinearLayout that acts as one button: clickable, focusable, with the button selector as its
 * background unless the layout gives one.
 */
public class LinearLayoutButton extends LinearLayout {
	public LinearLayoutButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setFocusable(true);
		if (getBackground() == null)
			setBackgroundResource(R.drawable.linear_layout_button_holo_light);
	}
}
