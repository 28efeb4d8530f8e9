/*
 * Shows an album's cover image with its title, album, artist, year and a timer line. Children sit
 * side by side when the view is wider than tall, and are stacked otherwise. setAlbum sets the font
 * size, takes ownership of an AlbumData, fills the text views and registers for timer updates.
 * onMeasure sizes the children only while measureChanged is set, and onLayout places them inside a
 * border-inset frame shifted by a small random offset. A handler-posted runnable repeatedly
 * requests layout so that offset drifts by at most one pixel per axis; timer text arriving during
 * an animation is held and applied when the animation ends.
 */
package com.daltevo.twoplayer2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltevo.xcontrols.DropShadowFrameLayout;

import java.util.Random;

/**
 * Implements the AlbumData listener so the current album can push timer text changes and
 * bitmap-release notices to this view.
 */
public class AudioPlayerTrackView extends ViewGroup implements AudioPlayerSwitcherView.AlbumData.TimerTextChangedListener {

	private OnAnimationEndedListener mOnAnimationEndedListener;

	/**
	 * Owned by this view: released and cleared when replaced in setAlbum or on detach from the
	 * window.
	 */
	AudioPlayerSwitcherView.AlbumData data;	
	private ImageView albumImageView;
	private TextView titleTextView;
	private TextView albumTextView;
	private TextView artistTextView;
	private TextView yearTextView;
	private TextView positionTextView;
	private DropShadowFrameLayout imageFrame;
	

	/**
	 * Cached from the album data; measure and layout use its width and height for aspect ratio and
	 * its hasAlpha() to decide whether the shadow frame is shown.
	 */
	Bitmap imageBitmap;
	
	int lastWidthMeasureSpec = -1;
	int lastHeightMeasureSpec = -1;
	
	Handler handler = new Handler();
	
	/**
	 * Delay in milliseconds between offset nudges, 420000 ms being seven minutes.
	 */
	int BURN_IN_DELAY = 420000;
	/**
	 * Border as a fraction of the smaller side, e.g. a 1000x600 view gets a 60 px border on every
	 * edge.
	 */
	static final float BORDER_SIZE = 0.1f;
	Random random;
	int jitterX;
	int jitterY;
	boolean jitterSet;
	/**
	 * Jitter range as a fraction of the border, e.g. a 60 px border gives a 12 px range.
	 */
	static final float BURN_IN_JITTER = 0.2f;
	boolean changeBurnInOffset;

	/**
	 * Only acts when no layout is already pending, then always reposts itself, so it keeps running
	 * until stopBurnInTimer removes it.
	 */
	Runnable burnInRunnable = new Runnable() {

		@Override
		public void run() {
			// Setting changeBurnInOffset makes the next onLayout step the jitter, and both flags
			// force children to be measured and laid out again.
			if (!isLayoutRequested())
			{
				layoutChanged = true;
				measureChanged = true;
				changeBurnInOffset = true;
				requestLayout();
				invalidate();
			}
			handler.postDelayed(burnInRunnable, BURN_IN_DELAY);
		}
	};

	public AudioPlayerTrackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AudioPlayerTrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AudioPlayerTrackView(Context context) {
		super(context);
		init();
	}

	/**
	 * Child order decides drawing order, so the shadow frame is added before the image and is
	 * drawn beneath it.
	 */
	private void init() {
		
		random = new Random();
		
		layoutChanged = true;
		measureChanged = true;
		
		imageFrame = new DropShadowFrameLayout(getContext());
		imageFrame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(imageFrame);
		
		albumImageView = new ImageView(getContext());
		albumImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		albumImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(albumImageView);

		titleTextView = new TextView(getContext());
		addView(titleTextView);

		albumTextView = new TextView(getContext());
		addView(albumTextView);

		artistTextView = new TextView(getContext());
		addView(artistTextView);

		yearTextView = new TextView(getContext());
		addView(yearTextView);
		
		positionTextView = new TextView(getContext());
		addView(positionTextView);
		
		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Thin.ttf");

		setTextAttributes(titleTextView, typeface);
		setTextAttributes(albumTextView, typeface);
		setTextAttributes(artistTextView, typeface);
		setTextAttributes(positionTextView, typeface);
		setTextAttributes(yearTextView, typeface);

		positionTextView.setSingleLine();
		titleTextView.setMaxLines(3);
		albumTextView.setMaxLines(4);
		artistTextView.setMaxLines(4);
		yearTextView.setMaxLines(1);
	}
	
	private void setTextAttributes(TextView textView, Typeface typeface) {
		if (typeface != null) {
			textView.setTypeface(typeface);
		}
		// ARGB white at about 75% opacity.
		textView.setTextColor(0xc0ffffff);
		
		LayoutParams layoutParams  = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		textView.setLayoutParams(layoutParams);
	}

	/**
	 * Font size comes from the smaller of wid/25 (portrait) or hgt/15 (landscape), floored at 12
	 * px; e.g. 1280x720 gives 720/15 = 48 px, and the timer line gets 48*2/3 = 32 px.
	 */
	public void setAlbum(int wid, int hgt, AudioPlayerSwitcherView.AlbumData data) {
		
		measureChanged = true;
		layoutChanged = true;

		// The previous album's timer text is cleared and the album released before the new one is
		// taken, so only one album is held at a time.
		if (this.data != null)
		{
			this.data.setTimerText(null);
			this.data.release();
			this.data = null;
			imageBitmap = null;
		}
		
		int fontSize;
		if (hgt > wid)
			fontSize = wid / 25;
		else
			fontSize = hgt / 15;
		
		if (fontSize < 12)
			fontSize = 12;
		
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		albumTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		artistTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		yearTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		positionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 2 / 3);

		this.data = data;
		if (data != null)
		{
			setTextViewText(titleTextView, data.getTitle());
			setTextViewText(artistTextView, data.getArtist());
			setTextViewText(albumTextView, data.getAlbum());
			String year = data.getYear();
			if (year == null)
				year = "";
			setTextViewText(yearTextView, year);
			Bitmap bitmap = data.getBitmap();
			imageBitmap = bitmap;
			
			// Image height leaves room for two lines of text, e.g. hgt 720 and font 48 give 624.
			int hgt2 = hgt - fontSize * 2;
			
			if (bitmap != null)
			{
				// The long cast keeps height times bitmap width from overflowing int; a 500x500
				// bitmap with hgt2 624 gives width 624.
				int wid2 = (int) ((long) hgt2 * bitmap.getWidth() / bitmap.getHeight());

				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(wid2, hgt2);
				albumImageView.setLayoutParams(param);
				albumImageView.setImageBitmap(data.getBitmap());
				
				LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				Rect rc = new Rect();
				imageFrame.getBounds(rc);
				
				param2.rightMargin = fontSize;
				imageFrame.setLayoutParams(param2);
			}
			
			
			positionTextView.setText(data.getTimerText());
			positionTextView.invalidate();
			
			// From here on onTimerTextChanged receives this album's timer updates.
			data.setTimerTextChangedListener(this);
		}
		else
		{
			// With no album every text is blanked and the image removed; onMeasure and onLayout
			// then hide all children.
			albumImageView.setImageBitmap(null);
			titleTextView.setText("");
			artistTextView.setText("");
			albumTextView.setText("");
			positionTextView.setText("");
			yearTextView.setText("");
		}
		requestLayout();
		invalidate();
	}

	private void setTextViewText(TextView textView, String text) {
		if (text == null)
			text = "";
		textView.setText(text);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The timer is stopped first so the runnable cannot repost itself after the view leaves
		// the window.
		stopBurnInTimer();
		super.onDetachedFromWindow();
		if (this.data != null)
		{
			this.data.release();
			this.data = null;
		}
	}

	/**
	 * Measuring at exact zero gives the child no size, which is how this view hides a child
	 * without changing its visibility.
	 */
	private void measureInvisible(View view) {
		int zero = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);

		view.measure(zero, zero);
		
	}

	private void measureExactly(View view, int imgWidth, int imgHeight) {
		view.measure(MeasureSpec.makeMeasureSpec(imgWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imgHeight, MeasureSpec.EXACTLY));
	}

	private void startBurnInTimer() {
		// Removing any pending post first keeps at most one pending post; since onLayout calls
		// this each time, every layout restarts the full delay.
		stopBurnInTimer();
		handler.postDelayed(burnInRunnable, BURN_IN_DELAY);
	}

	private void stopBurnInTimer() {
		handler.removeCallbacks(burnInRunnable);
	}
	
	boolean measureChanged;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (widthMeasureSpec != lastWidthMeasureSpec || heightMeasureSpec != lastHeightMeasureSpec)
		{
			measureChanged = true;
			layoutChanged = true;
		}
		int wid = MeasureSpec.getSize(widthMeasureSpec);
		int hgt = MeasureSpec.getSize(heightMeasureSpec);

		int wmode = MeasureSpec.getMode(widthMeasureSpec);
		int hmode = MeasureSpec.getMode(heightMeasureSpec);
		
		if (wmode == MeasureSpec.UNSPECIFIED)
			wid = 200;
		if (hmode == MeasureSpec.UNSPECIFIED)
			hgt = 200;

		if (measureChanged)
		{
			measureChanged = false;

			int wid2 = wid;
			int hgt2 = hgt;

			if (data == null)
			{
				for (int i = 0; i < getChildCount(); i++)
					measureInvisible(getChildAt(i));
			}
			else
			{
				// E.g. 1000x600 gives a 60 px border, leaving an 880x480 area.
				int borderThickness = (int) (Math.min(wid2, hgt2) * BORDER_SIZE);
				
				// The title's pixel font size serves as the gap between image and text.
				int textHeight = (int) (titleTextView.getTextSize());
				
				hgt2 -= borderThickness * 2;
				wid2 -= borderThickness * 2;
							
				if (wid2 < 0)
					wid2 = 0;
				
				if (wid2 >= hgt2)
				{
					// landscape: image on the left, text beside it
					int hgt3 = hgt2;
					// Without a bitmap, the image area takes a third of the width.
					int wid3 = wid2 * 1 / 3;
					if (imageBitmap != null)
					{	
						int bitmapWid = imageBitmap.getWidth();
						int bitmapHeight = imageBitmap.getHeight();

						// cap bitmap width at 2/3 of total width
						wid3 = (int) ((long) hgt3 * bitmapWid / bitmapHeight);
						if (wid3 > wid2 * 2 / 3)
						{
							wid3 = wid2 * 2 / 3;
							hgt3 = (int) ((long) wid3 * bitmapHeight / bitmapWid);
						}

						measureExactly(albumImageView, wid3, hgt3);
						imageFrame.getBounds(ninePatchBounds);
						
						// Images with alpha get no shadow frame; otherwise the frame is the image
						// size plus the frame's own padding read by getBounds.
						if (imageBitmap.hasAlpha())
							measureInvisible(imageFrame);
						else
							measureExactly(imageFrame, ninePatchBounds.left + wid3 + ninePatchBounds.right, ninePatchBounds.top + hgt3 + ninePatchBounds.bottom);
					}
					else
					{
						measureInvisible(albumImageView);
						measureInvisible(imageFrame);
					}

					// space left for text
					int wid4 = wid2 - wid3 - textHeight;
					if (wid4 < 0)
						wid4 = 0;


					// Text views share the image height in this order, each subtracting what it
					// used, so the timer line and title win space first and later views drop to
					// zero size when nothing is left.
					int height = hgt3;
					height -= measureTextControl(positionTextView, wid4, height);
					height -= measureTextControl(titleTextView, wid4, height);
					height -= measureTextControl(albumTextView, wid4, height);
					height -= measureTextControl(artistTextView, wid4, height);
					height -= measureTextControl(yearTextView, wid4, height);

				}
				else
				{
					// In portrait the image height follows the bitmap aspect at full width, capped
					// at two thirds of the height; when capped, wid2 shrinks to keep the aspect,
					// which also narrows the text below.
					int hgt3 = 0;
					if (imageBitmap != null)
					{	
						int bitmapWid = imageBitmap.getWidth();
						int bitmapHeight = imageBitmap.getHeight();

						// cap bitmap height at 2/3 of total height
						hgt3 = (int) ((long) wid2 * bitmapHeight / bitmapWid);
						if (hgt3 > hgt2 * 2 / 3)
						{
							hgt3 = hgt2 * 2 / 3;
							wid2 = (int) ((long) hgt3 * bitmapWid / bitmapHeight);
						}

						measureExactly(albumImageView, wid2, hgt3);
						if (imageBitmap.hasAlpha())
							measureInvisible(imageFrame);
						else
						{
							imageFrame.getBounds(ninePatchBounds);
							measureExactly(imageFrame, ninePatchBounds.left + wid2 + ninePatchBounds.right, ninePatchBounds.top + hgt3 + ninePatchBounds.bottom);
						}
					}
					else
					{
						measureInvisible(albumImageView);
						measureInvisible(imageFrame);
					}

					// space left for text
					int height = hgt2 - hgt3 - textHeight;
					if (height < 0)
						height = 0;

					// The first four text views are narrowed by half a font size to match the left
					// indent that onLayout adds.
					height -= measureTextControl(positionTextView, wid2 - textHeight / 2, height);
					height -= measureTextControl(titleTextView, wid2 - textHeight / 2, height);
					height -= measureTextControl(albumTextView, wid2 - textHeight / 2, height);
					height -= measureTextControl(artistTextView, wid2 - textHeight / 2, height);
					height -= measureTextControl(yearTextView, wid2, height);
				}
			}
		}

		setMeasuredDimension(wid, hgt);
	}

	private int measureTextControl(TextView textControl, int wid, int height)
	{
		int delta = 0;
		if (textControl.getVisibility() != GONE)
		{
			int offsetY = (int) (textControl.getTextSize() / 2);
			
			textControl.measure(MeasureSpec.makeMeasureSpec(wid, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1200, MeasureSpec.AT_MOST));
			
			delta = textControl.getMeasuredHeight();
			
			if (delta + offsetY > height)
				delta = 0;

			if (delta == 0)
				measureInvisible(textControl);
			else
			{
				measureExactly(textControl, wid, delta);
				delta = textControl.getMeasuredHeight();
				if (delta != 0)
					delta += offsetY;
			}
		}
		else
			measureInvisible(textControl);
			
		return delta;
	}
	
	boolean layoutChanged;

	/**
	 * Places the child as an empty box 20 px above and left of the given point.
	 */
	private void layoutInvisible(View view, int left, int top) {
		view.layout(left - 20, top - 20, left - 20, top - 20);
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		if (changed)
		{
			layoutChanged = true;
			jitterSet = false;
		}

		layoutChanged = false;
		
		int wid = 0;
		int hgt = 0;
		
		if (data == null)
		{
			for (int i = 0; i < getChildCount(); i++)
			{
				View v = getChildAt(i);
				layoutInvisible(v, l, t);
			}
		}
		else
		{
			int fontSize = (int) titleTextView.getTextSize();

			int borderThickness = (int) (Math.min(r - l, b - t) * BORDER_SIZE);
			
			int wid2 = r - l;
			int hgt2 = b - t;
			rcFrame.set(l + borderThickness, t + borderThickness, r - borderThickness, b - borderThickness);
			int jitter = (int) (borderThickness * BURN_IN_JITTER);
			
			// jitter is never negative, and nextInt needs a positive bound, hence the zero check.
			if (jitter != 0)
			{
				if (!jitterSet)
				{
					// E.g. jitter 12: each offset starts anywhere in 0..11, and subtracting
					// jitter/2 later shifts the frame by -6..5 px.
					jitterX = random.nextInt(jitter);
					jitterY = random.nextInt(jitter);
					jitterSet = true;
				}
				else if (changeBurnInOffset)
				{
					changeBurnInOffset = false;
					// Each timer tick moves each offset by -1, 0 or +1, clamped to 0..jitter-1, so
					// content drifts slowly instead of jumping.
					int t2 = random.nextInt(3);
					jitterX += t2 - 1;
					if (jitterX < 0)
						jitterX = 0;
					if (jitterX >= jitter)
						jitterX = jitter - 1;
					t2 = random.nextInt(3);
					jitterY += t2 - 1;
					if (jitterY < 0)
						jitterY = 0;
					if (jitterY >= jitter)
						jitterY = jitter - 1;
				}
				
				rcFrame.offset(jitterX - jitter / 2, jitterY - jitter / 2);
			}
			
			// A frame with no positive width or height collapses to a point at its top-left so the
			// children get no negative sizes.
			if (rcFrame.width() <= 0)
				rcFrame.set(rcFrame.left, rcFrame.top, rcFrame.left, rcFrame.top);
			if (rcFrame.height() <= 0)
				rcFrame.set(rcFrame.left, rcFrame.top, rcFrame.left, rcFrame.top);

			if (wid2 >= hgt2)
			{
				wid = rcFrame.width() / 3;
				hgt = rcFrame.height();
				if (imageBitmap != null)
				{
					wid = albumImageView.getMeasuredWidth();
					hgt = albumImageView.getMeasuredHeight();
					albumImageView.layout(rcFrame.left, rcFrame.top, rcFrame.left + wid, rcFrame.top + hgt);

					if (imageBitmap.hasAlpha())
						layoutInvisible(imageFrame, rcFrame.left, rcFrame.top);
					else
					{
						imageFrame.getBounds(imageFrameBounds);
						imageFrame.layout(rcFrame.left - imageFrameBounds.left, rcFrame.top - imageFrameBounds.top, rcFrame.left + wid + imageFrameBounds.right, rcFrame.top + hgt + imageFrameBounds.bottom);
					}
				}
				else
				{
					layoutInvisible(albumImageView, l, t);
					layoutInvisible(imageFrame, l, t);
				}
				
				// Text starts one font size right of the image.
				int left = rcFrame.left + wid + fontSize;
				int right = rcFrame.right;
				if (right < left)
					right = left;
				int top = rcFrame.top;
				int bottom = rcFrame.top + hgt;
				
				// The timer line is pinned to the bottom of the image area; the other texts fill
				// downward from the top above it.
				int hgt2b = positionTextView.getMeasuredHeight();
				positionTextView.layout(left, bottom - hgt2b, right, bottom + 1);
				
				bottom -= hgt2b;
				top += onLayoutText(titleTextView, left, top, right, bottom, fontSize);
				top += onLayoutText(albumTextView, left, top, right, bottom, fontSize);
				top += onLayoutText(artistTextView, left, top, right, bottom, fontSize);
				top += onLayoutText(yearTextView, left, top, right, bottom, fontSize);
				
			} else {
				// In portrait the image is right-aligned, since a height cap may have made it
				// narrower than the frame.
				int left = rcFrame.left;
				int top = rcFrame.top;

				if (imageBitmap != null)
				{
					wid = albumImageView.getMeasuredWidth();
					hgt = albumImageView.getMeasuredHeight();
					albumImageView.layout(rcFrame.right - wid, rcFrame.top, rcFrame.right, rcFrame.top + hgt);

					if (imageBitmap.hasAlpha())
						layoutInvisible(imageFrame, l, t);
					else
					{
						imageFrame.getBounds(imageFrameBounds);
						imageFrame.layout(rcFrame.right - wid - imageFrameBounds.left, rcFrame.top - imageFrameBounds.top, rcFrame.right + imageFrameBounds.right, rcFrame.top + hgt + imageFrameBounds.bottom);						
					}
					left = rcFrame.right - wid;
				}
				else
				{
					layoutInvisible(albumImageView, l, t);
					layoutInvisible(imageFrame, l, t);
				}
				
				// The text column starts half a font in from the image's left edge, matching the
				// width reduction in onMeasure.
				left += fontSize / 2;
				int right = rcFrame.right;
				if (right < left)
					left = right;
				// Text starts one font size below the image.
				top = rcFrame.top + hgt + fontSize;
				int bottom = rcFrame.bottom;
				
				top += onLayoutText(titleTextView, left, top, right, bottom, fontSize);
				top += onLayoutText(albumTextView, left, top, right, bottom, fontSize);
				top += onLayoutText(artistTextView, left, top, right, bottom, fontSize);
				top += onLayoutText(yearTextView, left, top, right, bottom, fontSize);

				int hgt2b = positionTextView.getMeasuredHeight();
				// The timer line follows the last shown text.
				positionTextView.layout(left, top, right, top + hgt2b);
			}
		}
		
		// Each layout restarts the offset timer.
		startBurnInTimer();
	}

	private int onLayoutText(TextView textControl, int left, int top, int right, int bottom, int fontSize) {
		// Returns the vertical space used, the measured height plus half a font of spacing, or 0
		// when the view is gone or was measured to zero height.
		int delta = 0;
		
		if (textControl.getVisibility() == View.GONE)
			layoutInvisible(textControl, left, top);
		else
		{
			int hgt = textControl.getMeasuredHeight();
			if (hgt == 0)
				layoutInvisible(textControl, left, top);
			else
			{
				textControl.layout(left, top, right, top + hgt);
				delta = hgt + fontSize / 2;
			}
		}
		return delta;
	}
	

	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
			
	}
	
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		isAnimating = false;		
		
		if (positionTextView != null && mPositionText != null)
		{
			positionTextView.setText(mPositionText);
			positionTextView.invalidate();
		}
		
		if (mOnAnimationEndedListener != null)
			mOnAnimationEndedListener.onPlayerTrackAnimationEnded(this);
	}
	

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
		isAnimating = true;
	}
	
	@Override
	@ViewDebug.ExportedProperty(category = "drawing")
	public boolean isOpaque() {
		return true;
	}
	
	private boolean isAnimating;
	/**
	 * Latest timer text, stored even while animating so onAnimationEnd can show it.
	 */
	String mPositionText;
	
	/**
	 * Scratch rectangles reused by measure and layout passes rather than allocated per call.
	 */
	Rect ninePatchBounds = new Rect();
	Rect rcFrame = new Rect();
	Rect imageFrameBounds = new Rect();

	@Override
	public void onTimerTextChanged(String position) {
		mPositionText = position;
		if (positionTextView != null && !isAnimating)
		{
			positionTextView.setText(position);
			positionTextView.invalidate();
		}
	}

	public void setOnAnimationEndedListener(OnAnimationEndedListener listener) {
		mOnAnimationEndedListener = listener;
	}

	@Override
	public void onBitmapReleased() {
		if (albumImageView != null)
		{
			try {
				albumImageView.setImageDrawable(null);
			} catch (Throwable t) {}
		}		
	}

}
