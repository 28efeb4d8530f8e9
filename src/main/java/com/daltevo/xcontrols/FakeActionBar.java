/*
 * Lays its children out in one horizontal row, much like a LinearLayout with weights. onMeasure
 * measures each child against the available width with unbounded height. It sums widths, margins
 * and padding into totalMeasuredSpace and weights into totalWeight, and takes the tallest child as
 * the row height. onLayout reads both fields, so it relies on the measure pass before it. The
 * spare width is split among weighted children in proportion to weight, and each child is centred
 * vertically.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class FakeActionBar extends ViewGroup {
    /**
     * Scaled by density to give the padding added at both ends of the row; at 0 no padding is
     * applied.
     */
    final static int PADDING = 0;
    float density;

    int totalMeasuredSpace;
    double totalWeight;

    public FakeActionBar(Context context) {
        super(context);
        init();
    }

    private void init() {
         density = this.getContext().getResources().getDisplayMetrics().density;
    }

    public FakeActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public FakeActionBar(Context context, AttributeSet attrs, int defStyle ){
        super(context,attrs,defStyle);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int innerWidth;
        int innerPadding = (int)(density*PADDING);
        int totalSpace = 0;
        int maxBottom = 0;

        // In bounded modes, wrap and match children are capped at the inner width through AT_MOST;
        // an unspecified parent spec is passed through unchanged.
        int mockWidthSizeSpec = 0;
        switch( widthMode ) {
        case MeasureSpec.AT_MOST:
        case MeasureSpec.EXACTLY:
            innerWidth = widthSize - innerPadding * 2;
            mockWidthSizeSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST);
            break;
        case MeasureSpec.UNSPECIFIED:
            mockWidthSizeSpec = widthMeasureSpec;
            break;
        }
        // Wrap and match heights are measured unbounded, so the row height becomes the tallest
        // natural height; match-parent children are stretched to it in onLayout.
        int mockHeightSizeSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        totalSpace += innerPadding; // account for left padding
        totalWeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);

            LayoutParams lp = convertLayoutParams(v.getLayoutParams());

            int cwms = 0;
            switch( lp.width ) {
            case LayoutParams.MATCH_PARENT:
            case LayoutParams.WRAP_CONTENT:
                cwms = mockWidthSizeSpec;
                break;
            default:
                cwms = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                break;
            }

            int chms = 0;
            switch( lp.height ) {
            case LayoutParams.MATCH_PARENT:
            case LayoutParams.WRAP_CONTENT:
                chms = mockHeightSizeSpec;
                break;
            default:
                chms = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
                break;
            }

            v.measure(cwms,chms);
            int cachedHeight = v.getMeasuredHeight();
            if( cachedHeight > maxBottom )
                maxBottom = cachedHeight;

            int space = lp.leftMargin + v.getMeasuredWidth() + lp.rightMargin;
            totalWeight += lp.weight;
            totalSpace += space;
        }
        totalSpace += innerPadding; // account for right padding
        totalMeasuredSpace = totalSpace;

        // The row takes the full offered width in every mode; spare width is handed out in
        // onLayout, not here.
        int measuredWidth = widthSize;
        int measuredHeight = maxBottom;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Returns instance cast to type, or null when it is not an instance, which includes a null
     * instance.
     */
    public static <T> T as( Class<T> type, Object instance ) {
        return type.isInstance( instance ) ? type.cast( instance ) : null;
    }


	/**
	 * Lets children inflated from XML bring LinearLayout attributes such as layout_weight and
	 * margins into this class's LayoutParams.
	 */
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * Params already of this class are reused and margin params are copied with their margins; any
	 * other params get zero margins and zero weight. Copies are never set back on the child, so
	 * every measure and layout converts again.
	 */
	private LayoutParams convertLayoutParams(ViewGroup.LayoutParams lp) {
		return as(LayoutParams.class, lp) != null ? (LayoutParams) lp
				: as(MarginLayoutParams.class, lp) != null ? new LayoutParams(new LinearLayout.LayoutParams(
						(android.view.ViewGroup.MarginLayoutParams) lp))
						: new LayoutParams(lp);
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b ) {
        int innerPadding = (int)(density*PADDING);

        int maxHeight = this.getMeasuredHeight();

        // space left over for weighted children
        int ep =(r-l) - totalMeasuredSpace;

        // Each weighted child gets the difference between successive truncated cumulative shares
        // of ep, so the shares add up to ep with no rounding drift: ep 10 with three weights of 1
        // gives 3, 6 and 10, hence +3, +3 and +4. When the children overflow, ep is negative and
        // weighted children shrink.
        double weightCount = 0;
        int bonus = 0;
        int nextLeft = innerPadding;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            LayoutParams lp = convertLayoutParams(child.getLayoutParams());

            int height = 0;
            switch( lp.height ) {
            case LayoutParams.MATCH_PARENT:
                height = maxHeight;
                break;
            case LayoutParams.WRAP_CONTENT:
                height = child.getMeasuredHeight();
                break;
            default:
                height = lp.height;
                break;
            }
            // With a row height of 48 and a child height of 20, top is 14; match-parent children
            // get top 0.
            int top = (maxHeight - height) / 2;

            nextLeft += lp.leftMargin;

            int width = child.getMeasuredWidth();
            if( lp.weight != 0 ) {
                weightCount += lp.weight;
                int nextBonus = (int)(ep * weightCount / totalWeight);
                int theseBonus = nextBonus - bonus;
                bonus = nextBonus;

                width += theseBonus;
            }
            child.layout(nextLeft, top, nextLeft+width, top+height);

            nextLeft += width + lp.rightMargin;
        }
    }

    /**
     * Weight and margin fields come from LinearLayout's params; the copy constructors keep margins
     * by going through the MarginLayoutParams constructor.
     */
    public class LayoutParams extends LinearLayout.LayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(LinearLayout.LayoutParams source) {
            super((MarginLayoutParams) source);
        }

        public LayoutParams(LayoutParams source) {
            super((MarginLayoutParams) source);
        }

        public LayoutParams(ViewGroup.LayoutParams lp) {
            super(lp);
        }

    }

}
