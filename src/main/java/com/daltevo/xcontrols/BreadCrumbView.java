/*
 * Draws a horizontal trail of text crumbs joined by a spacer and reports taps on crumbs, by index,
 * to a listener. pushCrumb, popCrumb and setCurrentCrumb edit the shared displaySegments list and
 * ask for a redraw and relayout. On every draw, onDraw runs layoutSegments on the padded bounds,
 * which sets each segment's visible, compacted, left and width fields, and then draws from those
 * fields. When the trail is too wide, the last crumb is shortened with an ellipsis character; if
 * that is not enough, middle crumbs are hidden behind an ellipsis marker. Touch hit-testing reads
 * the positions left by the most recent draw, and the crumb texts survive instance-state save and
 * restore.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.daltevo.twoplayer2.R;

import java.util.Vector;

public class BreadCrumbView extends View
{
	/**
	 * Appended to a shortened last crumb; its measured width is reserved both when layoutSegments
	 * truncates and when onDraw cuts the text.
	 */
	private static final String ELLIPSIS_CHAR = "\u2026";

	public static interface OnItemSelectedListener
	{
		void onItemSelected(int index);
	}

	int fontSize = 22;
	float density;
	private TextPaint mTextPaint;

	/**
	 * Drawn between adjacent visible crumbs; its width, measured with mTextPaint, is the gap used
	 * in measuring, in layout, in drawing and in hit slop.
	 */
	private static String spacerText = "  >  ";
	/**
	 * Drawn in place of one or more hidden crumbs; layoutSegments leaves this much width before
	 * the next visible crumb.
	 */
	private static String ellipsisText = " ... ";

	private TextPaint mSpacerPaint;
	private Paint transparentPaint;

	/**
	 * Crumbs in order, root first, with the last entry as the current one; the position fields are
	 * only meaningful after a draw.
	 */
	Vector<DisplaySegment> displaySegments = new Vector<DisplaySegment>();

	/**
	 * Reused by every onDraw to hold the area inside the padding.
	 */
	Rect rcBounds = new Rect();

	public BreadCrumbView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init();
	}

	public BreadCrumbView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}

	public BreadCrumbView(Context context)
	{
		super(context);

		init();
	}

	/**
	 * Both paints take the size so spacers match crumbs; relayout is needed because the measured
	 * width and height depend on text metrics.
	 */
	public void setTextSize(float textSize)
	{
		mTextPaint.setTextSize(textSize);
		mSpacerPaint.setTextSize(textSize);
		invalidate();
		requestLayout();
	}

	/**
	 * Crumbs and separators share the typeface and the size from breadcrumb_text_size but differ
	 * in color; the local fontSize hides the field of the same name.
	 */
	private void init()
	{
		transparentPaint = new Paint(0);
		transparentPaint.setColor(0xe00000);

		float fontSize = getContext().getResources().getDimension(R.dimen.breadcrumb_text_size);

		Typeface tf = Typeface.DEFAULT;

		mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		mTextPaint.setTypeface(tf);
		mTextPaint.setTextSize(fontSize);
		mTextPaint.setColor(0xff224894);

		mSpacerPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		mSpacerPaint.setTypeface(tf);
		mSpacerPaint.setTextSize(fontSize);
		mSpacerPaint.setColor(0xff202020);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Wanted width is the crumb text widths plus one spacer between each pair: crumbs of 40,
		// 60 and 50 px with a 20 px spacer give 40+20+60+20+50 = 190 px before padding. A null
		// segment or null text still adds its spacer. Height is one line of text.
		float sepWidth = mTextPaint.measureText(spacerText);
		float totalTextHeight = mTextPaint.descent() - mTextPaint.ascent();
		float totalTextWidth = 0;

		if (displaySegments != null)
		{
			boolean firstPass = true;
			for (DisplaySegment segment : displaySegments)
			{
				if (!firstPass)
				{
					totalTextWidth += sepWidth;
				}

				firstPass = false;
				if (segment != null)
				{
					if (segment.displayText != null)
						totalTextWidth += mTextPaint.measureText(segment.displayText);
				}
			}
		}

		totalTextHeight += getPaddingTop() + getPaddingBottom();

		// Rounded up so fractional text width is not lost to whole pixels.
		int w = (int) FloatMath.ceil(totalTextWidth + getPaddingLeft() + getPaddingRight());
		int h = (int) FloatMath.ceil(totalTextHeight);

		w = clampMeasure(w, widthMeasureSpec);
		h = clampMeasure(h, heightMeasureSpec);

		setMeasuredDimension(w, h);
	}

	/**
	 * Applies the parent's constraint: AT_MOST caps the wanted size (190 against a 150 limit gives
	 * 150), EXACTLY takes the spec size whatever was wanted, and UNSPECIFIED keeps the wanted
	 * size.
	 */
	private static int clampMeasure(int value, int measureSpec)
	{
		int result = value;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		switch (specMode)
		{
			case MeasureSpec.AT_MOST:
			{
				result = Math.min(value, specSize);
			}
			break;
			case MeasureSpec.EXACTLY:
			{
				result = specSize;
			}
			break;
			case MeasureSpec.UNSPECIFIED:
			{
				// This is fine, just use the value
				result = value;
			}
			break;
		}

		return result;
	}

	/**
	 * Appends a crumb after the current one; both size and drawing change, so it both invalidates
	 * and requests layout.
	 */
	public void pushCrumb(String displayText)
	{
		displaySegments.add(new DisplaySegment(displayText));
		invalidate();
		requestLayout();
	}

	public void popCrumb()
	{
		// An empty trail is left as is.
		if (displaySegments.size() == 0)
			return;

		displaySegments.remove(displaySegments.size() - 1);
		invalidate();
		requestLayout();
	}

	/**
	 * Keeps crumbs 0 through index and drops the rest; index 1 on a five-crumb trail leaves two.
	 */
	public void setCurrentCrumb(int index)
	{
		displaySegments.setSize(index + 1);
		invalidate();
		requestLayout();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// Expects the Bundle from onSaveInstanceState: texts under "nodes" replace the list only
		// when present, and the parent's state under "s" is passed on.
		Bundle savedState = (Bundle) state;

		String[] strings = savedState.getStringArray("nodes");
		if (strings != null)
		{
			displaySegments.setSize(0);
			for (int i = 0; i < strings.length; i++)
				pushCrumb(strings[i]);
		}

		Parcelable superState = savedState.getParcelable("s");
		super.onRestoreInstanceState(superState);
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		// Saves the crumb texts in order under "nodes" and the parent's state under "s" when there
		// is one, so onRestoreInstanceState can rebuild both.
		Bundle result = new Bundle();

		String[] strings = new String[displaySegments.size()];
		for (int i = 0; i < displaySegments.size(); i++)
		{
			strings[i] = displaySegments.get(i).displayText;
		}

		result.putStringArray("nodes", strings);

		Parcelable superState = super.onSaveInstanceState();
		if (superState != null)
			result.putParcelable("s", superState);
		return result;
	}

	/**
	 * Three stages: place every crumb inline from the left; if that overflows, shorten the last
	 * crumb; if it still overflows, hide middle crumbs. The results are stored in each segment for
	 * onDraw and getCrumbAtPoint.
	 */
	private void layoutSegments(Rect r)
	{
		float leftBound = (float) r.left;
		float rightBound = (float) r.right;

		float cursor = leftBound;
		float sepWidth = mTextPaint.measureText(spacerText);
		float ellipsesWidth = mTextPaint.measureText(ellipsisText);

		boolean firstPass = true;
		// Each pass resets visible and compacted, so nothing carries over from an earlier layout
		// at another size.
		for (DisplaySegment segment : displaySegments)
		{
			if (!firstPass)
			{
				cursor += sepWidth;
			}

			firstPass = false;
			float textWidth = mTextPaint.measureText(segment.displayText);
			segment.visible = true;
			segment.compacted = false;
			segment.left = cursor;
			cursor += textWidth;
			segment.width = textWidth;
		}

		if (cursor > rightBound)
		{
			// The last crumb may shrink to no less than a third of the width. Example: 300 px
			// available, a 180 px last crumb and a 350 px total give a 100 px floor, so 80 px may
			// be cut; 50 px is needed, the crumb becomes 130 px minus the ellipsis character, and
			// the total of 300 px fits.
			int maxFinalSegmentWidth = (r.right - r.left) / 3;
			if (displaySegments.size() > 0)
			{
				DisplaySegment finalSegment = displaySegments.get(displaySegments.size() - 1);
				if (finalSegment.width > maxFinalSegmentWidth)
				{
					float maxAmountWeCanTruncate = finalSegment.width - maxFinalSegmentWidth;
					if (maxAmountWeCanTruncate > 0)
					{
						float amountWeNeedToTruncate = cursor - rightBound;
						if (amountWeNeedToTruncate > maxAmountWeCanTruncate)
							amountWeNeedToTruncate = maxAmountWeCanTruncate;

						if (amountWeNeedToTruncate > 0)
						{
							finalSegment.width -= amountWeNeedToTruncate;

							// Now, we need to take into account the fact that
							// we're
							// drawing an ellipsis on the end when we decide how
							// much to truncate.

							finalSegment.width -= mTextPaint.measureText(ELLIPSIS_CHAR);
							finalSegment.compacted = true;

							cursor -= amountWeNeedToTruncate;
						}
					}
				}
			}
		}

		// Still too wide, so visibility is worked out again from scratch.
		if (cursor > rightBound)
		{

			for (DisplaySegment segment : displaySegments)
			{
				segment.visible = false;
			}

			// It does not all fit. Show the first segment, the last one if
			// there is room, and as many of the segments before the last as
			// fit; hidden segments are replaced with an ellipsis.

			float leftBoundary = leftBound;
			float rightBoundary = rightBound;

			if (displaySegments.size() >= 2)
			{
				DisplaySegment segmentFirst = displaySegments.get(0);
				segmentFirst.visible = true;
				segmentFirst.left = leftBoundary;
				// Space for the marker after the first crumb is reserved, in case the crumbs after
				// it are hidden.
				leftBoundary += segmentFirst.width + ellipsesWidth;

				DisplaySegment segmentLast = displaySegments.get(displaySegments.size() - 1);
				// The last crumb is shown only if it fits after the first crumb and the marker;
				// because the test is strict less-than, an exact fit is refused.
				if (leftBoundary + segmentLast.width < rightBoundary)
				{
					segmentLast.left = rightBoundary - segmentLast.width;
					rightBoundary -= segmentLast.width;
					segmentLast.visible = true;
				}

				// Try to get the remaining segments to be visible
				// from back to front, start at length - 2, up to and including
				// 1
				for (int i = displaySegments.size() - 2; i > 0; i--)
				{
					DisplaySegment segment = displaySegments.get(i);
					// Each middle crumb needs its width plus a spacer, and the first one that does
					// not fit ends the loop, so the middle crumbs shown form one unbroken run at
					// the back of the trail.
					float left = rightBoundary - segment.width - sepWidth;
					if (left < leftBoundary)
						break;
					segment.left = left;
					rightBoundary = left;
					segment.visible = true;
				}

				// Now assign the rest of the segments progressively from left
				// to right

				float left = leftBound;

				boolean fEllipsesAfterThis = false;
				boolean fTextPreceeds = false;
				// The passes above only chose visibility. This one packs the visible crumbs again
				// from the left, with an ellipsis gap before a crumb that follows hidden ones and
				// a spacer before a crumb that follows a visible one. onDraw uses the same rule,
				// so its markers land in these gaps.
				for (int i = 0; i < displaySegments.size(); i++)
				{
					DisplaySegment segment = displaySegments.get(i);
					if (segment.visible)
					{
						if (fEllipsesAfterThis)
						{
							left += ellipsesWidth;
						}
						else if (fTextPreceeds)
						{
							left += sepWidth;
						}
						segment.left = left;
						left += segment.width;
						fTextPreceeds = true;
						fEllipsesAfterThis = false;
					}
					else
					{
						fEllipsesAfterThis = true;
						fTextPreceeds = false;
					}
				}

			}
			else if (displaySegments.size() == 1)
			{
				// A lone crumb stays at the left even when too wide; it was already eligible for
				// shortening above.
				DisplaySegment segment = displaySegments.get(0);
				segment.visible = true;
				segment.left = leftBoundary;
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		rcBounds.set(this.getPaddingLeft(), this.getPaddingTop(), this.getWidth() - this.getPaddingRight(), this.getHeight() - this.getPaddingBottom());

		canvas.drawRect(0, 0, getWidth(), getHeight(), transparentPaint);

		if (displaySegments != null)
		{
			// Layout is redone on every draw, so positions follow the current size and crumbs.
			layoutSegments(rcBounds);

			float sepWidth = mTextPaint.measureText(spacerText);
			float ellipsesWidth = mTextPaint.measureText(ellipsisText);

			boolean fEllipsesAfterThis = false;
			boolean fTextPreceeds = false;
			// The baseline is placed so the ascent-to-descent box of the line is centered
			// vertically in the padded area.
			float y = rcBounds.top - mTextPaint.ascent();
			float textHeight = (mTextPaint.descent() - mTextPaint.ascent());
			float extraSpace = rcBounds.height() - textHeight;

			y += extraSpace / 2.0F;

			for (DisplaySegment segment : displaySegments)
			{
				if (segment.visible)
				{
					if (fEllipsesAfterThis)
					{
						// The marker or spacer fills the gap layoutSegments left to the crumb's
						// left.
						canvas.drawText(ellipsisText, segment.left - ellipsesWidth, y, mSpacerPaint);
					}
					else if (fTextPreceeds)
					{
						canvas.drawText(spacerText, segment.left - sepWidth, y, mSpacerPaint);
					}

					if (segment.compacted)
					{
						// A shortened crumb is cut to fit between its left edge and the right
						// bound, with room kept for the ellipsis character, which is drawn right
						// after the kept prefix.
						float drawWidth = rcBounds.right - segment.left - mTextPaint.measureText(ELLIPSIS_CHAR);
						int ellipsisPoint = this.findEllipsisPoint(mTextPaint, segment.displayText, drawWidth);
						canvas.drawText(segment.displayText, 0, ellipsisPoint, segment.left, y, mTextPaint);
						float textRightSide = segment.left + mTextPaint.measureText(segment.displayText, 0, ellipsisPoint);
						canvas.drawText(ELLIPSIS_CHAR, textRightSide, y, mTextPaint);
					}
					else
					{
						canvas.drawText(segment.displayText, segment.left, y, mTextPaint);
					}
					fTextPreceeds = true;
					fEllipsesAfterThis = false;
				}
				else
				{
					fEllipsesAfterThis = true;
					fTextPreceeds = false;
				}
			}
		}
	}

	/**
	 * Binary search for a character count whose prefix width is at most drawWidth while one more
	 * character reaches or passes it; if the range closes without such a match, the lower bound is
	 * returned, and an empty string gives 0. The parameter hides the field of the same name.
	 */
	private int findEllipsisPoint(TextPaint mTextPaint, String text, float drawWidth)
	{
		int lower = 0;
		int upper = text.length() - 1;

		while (upper > lower)
		{
			int mid = ((lower + upper) - 1) / 2;

			float within = mTextPaint.measureText(text, 0, mid);
			float belowOneMore = mTextPaint.measureText(text, 0, mid + 1);

			if (within > drawWidth)
			{
				upper = mid - 1;
			}
			else if (belowOneMore < drawWidth)
			{
				lower = mid + 1;
			}
			else
			{
				return mid;
			}
		}

		return lower;
	}

	/**
	 * One crumb's text plus its layout results in pixels; width can be less than the measured text
	 * after shortening.
	 */
	private static class DisplaySegment
	{
		public String displayText;
		public boolean visible;
		public boolean compacted;
		public float left;
		public float width;

		public DisplaySegment(String text)
		{
			displayText = text;
		}
	}

	/**
	 * Movement in pixels past which a press no longer counts as a tap.
	 */
	static final int TOUCH_SLOP = 15;
	static final int IDLE_TOUCH_STATE = 0;
	static final int DOWN_TOUCH_STATE = 1;

	int touchState;
	PointF touchStartPoint;

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A tap is a down on a crumb and then an up on a crumb with no move beyond TOUCH_SLOP; the
		// index reported is the crumb under the up point, which may differ from the one pressed.
		// Returning true on down asks for the rest of the gesture.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				if (touchState == IDLE_TOUCH_STATE)
				{
					PointF pt = new PointF(event.getX(0), event.getY(0));
					int item = getCrumbAtPoint(pt);
					if (item != -1)
					{
						touchStartPoint = pt;
						touchState = DOWN_TOUCH_STATE;
						return true;
					}
				}

				break;
			}

			case MotionEvent.ACTION_UP:
			{
				if (touchState == DOWN_TOUCH_STATE)
				{
					touchState = IDLE_TOUCH_STATE;
					PointF pt = new PointF(event.getX(0), event.getY(0));
					int item = getCrumbAtPoint(pt);
					if (item != -1)
					{
						click(item);
						return true;
					}
				}

				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				if (touchState == DOWN_TOUCH_STATE)
				{
					PointF pt = new PointF(event.getX(0), event.getY(0));

					PointF delta = new PointF(pt.x - touchStartPoint.x, pt.y - touchStartPoint.y);
					// Moving too far drops the tap, so the later up is ignored.
					if (delta.length() > TOUCH_SLOP)
					{
						touchState = IDLE_TOUCH_STATE;
					}
				}

				break;
			}

			case MotionEvent.ACTION_CANCEL:
			{
				touchState = IDLE_TOUCH_STATE;
				break;
			}
		}

		return false;
	}

	public boolean canGoUp()
	{
		return displaySegments.size() > 1;
	}

	/**
	 * Reports the crumb before the current one to the listener, just as tapping it would; the
	 * crumb list itself is not changed here. Returns false with fewer than two crumbs.
	 */
	public boolean goUp()
	{
		if (!canGoUp())
			return false;

		click(displaySegments.size() - 2);
		return true;
	}

	private void click(int item)
	{
		if (itemSelectedListener != null)
		{
			itemSelectedListener.onItemSelected(item);
		}
	}

	private OnItemSelectedListener itemSelectedListener;

	public void setOnItemSelectedListener(OnItemSelectedListener listener)
	{
		this.itemSelectedListener = listener;
	}

	/**
	 * Returns the index of the first visible crumb whose widened span holds x, so where slop zones
	 * overlap the earlier crumb wins, and -1 when y is outside the view or nothing matches. A 31
	 * px spacer gives 15 px of slop, cut to whole pixels.
	 */
	private int getCrumbAtPoint(PointF pt)
	{
		int result = -1;
		if (pt.y < 0 || pt.y >= this.getHeight())
			return result;

		float buffer = mTextPaint.measureText(spacerText);

		// Allow a slop of half a spacer to either side of each
		// segment, as viable click targets

		int extraBuffer = (int) (buffer / 2f);

		for (int i = 0; i < displaySegments.size(); i++)
		{
			DisplaySegment segment = displaySegments.get(i);
			if (segment.visible)
			{
				if (pt.x >= segment.left - extraBuffer)
				{
					if (pt.x < segment.left + segment.width + extraBuffer)
					{
						return i;
					}
				}
			}
		}

		return result;
	}
}
