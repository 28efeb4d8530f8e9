/*
 * Sizes and centres its first child at the ratioWidth:ratioHeight aspect ratio, 800:1280 unless
 * setRatio changes it, inside whatever space the frame gets. This leaves equal bands at the sides
 * or at top and bottom. FrameLayout first measures and lays out all children normally, and both
 * overrides then redo the first child with the same fit.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ScaledRatioFrame extends FrameLayout {

    int ratioWidth = 800;
    int ratioHeight = 1280;

    public ScaledRatioFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScaledRatioFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaledRatioFrame(Context context) {
        super(context);
    }

    /**
     * Takes effect on the next measure and layout, since this method triggers neither. Both values
     * serve as divisors, so neither may be zero.
     */
    public void setRatio(int width, int height) {
        this.ratioWidth = width;
        this.ratioHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int maxWidth = this.getMeasuredWidth();
        int maxHeight = this.getMeasuredHeight();

        View view = this.getChildAt(0);
        if (view != null) {
            // Full height is tried first. At 800:1280 in a 1000x1000 frame the width is 625, which
            // fits and is centred at left 187. In a 500x1000 frame 625 is too wide, so the width
            // becomes 500 and the height 1280*500/800 = 800.
            int measuredWidth = (ratioWidth * maxHeight) / ratioHeight;
            if (measuredWidth > maxWidth) {
                measuredWidth = maxWidth;

                int measuredHeight = (ratioHeight * measuredWidth) / ratioWidth;
                int heightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
                int widthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);

                view.measure(widthSpec, heightSpec);
            } else {
                int measuredHeight = maxHeight;
                int widthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);

                view.measure(widthSpec, heightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom ) {
        super.onLayout(changed, left, top, right, bottom);
        View view = this.getChildAt(0);
        if (view != null) {
            int maxWidth = right - left;
            int maxHeight = bottom- top;
            int measuredWidth = (ratioWidth * maxHeight) / ratioHeight;
            int childLeft, childTop, childWidth, childHeight;
            if (measuredWidth > maxWidth) {
                childWidth = maxWidth;
                childHeight = (ratioHeight * childWidth) / ratioWidth;

                childLeft = 0;
                // In the 500x1000 case the child is centred at top (1000-800)/2 = 100.
                childTop = (maxHeight-childHeight)/2;

            } else {
                childWidth = measuredWidth;
                childHeight = maxHeight;

                childTop = 0;
                childLeft = (maxWidth - childWidth) / 2;
            }
            view.layout(childLeft,childTop, childLeft+childWidth, childTop+childHeight);
        }
    }

}
