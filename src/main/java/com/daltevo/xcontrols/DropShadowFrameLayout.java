/*
 * Frame layout whose background is the dropshadow nine-patch, loaded once at construction.
 * getBounds copies that drawable's padding insets, not a size, into the caller's rect, which tells
 * callers how far content sits inside the shadow.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.daltevo.twoplayer2.R;

public class DropShadowFrameLayout extends FrameLayout {
	NinePatchDrawable ninePatchDrawable;
	Rect ninePatchPadding;
	boolean ninePatchValid;

	int lastWidth;
	int lastHeight;

	public DropShadowFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DropShadowFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DropShadowFrameLayout(Context context) {
		super(context);
		init();
	}

	private final void init() {
		// The cast requires the resource to be a nine-patch; any other drawable type throws
		// ClassCastException.
		ninePatchDrawable = (NinePatchDrawable) getContext().getResources()
				.getDrawable(R.drawable.dropshadow);
		ninePatchPadding = new Rect();
		ninePatchDrawable.getPadding(ninePatchPadding);

		this.setBackgroundDrawable(ninePatchDrawable);
	}

	public void getBounds(Rect ninePatchBounds) {
		ninePatchBounds.set(ninePatchPadding);
	}
}
