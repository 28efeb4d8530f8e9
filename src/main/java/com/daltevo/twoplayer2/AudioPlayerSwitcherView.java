/*
 * Shows the current track as one of two AudioPlayerTrackView pages in a ViewSwitcher and turns
 * between them with a cube rotation. The direction of the rotation depends on whether the playlist
 * position went down or up. setAlbum builds an AlbumData, fetches its cover through ThumbnailCache
 * when needed, then calls displayAlbum. displayAlbum either fills and shows the hidden page, or
 * parks the album in mPendingAlbum while a rotation runs or before the view has a nonzero size.
 * onLayout and onPlayerTrackAnimationEnded later post that parked album back to displayAlbum, and
 * setPosition pushes elapsed/total text into both the current and the parked album.
 */
package com.daltevo.twoplayer2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.daltevo.common.Utility;
import com.daltevo.media.ThumbnailCache;
import com.daltevo.xcontrols.CubeRotationAnimation;

import java.io.IOException;

public class AudioPlayerSwitcherView extends FrameLayout
		implements OnAnimationEndedListener {

	public final boolean TEST_MODE = false;
	/**
	 * Used whenever totalTime is zero or negative, and as the starting value of positionString.
	 */
	private static final String NOT_PLAYING_INDICATOR = "-:--/-:--";

	/**
	 * Becomes true only once onLayout sees a nonzero width and height; reset clears it, so albums
	 * queue until the next real layout.
	 */
	boolean hasLayout;

	private ViewSwitcher viewSwitcher;
	AlbumData currentAlbum;
	Handler handler = new Handler();
	private CubeRotationAnimation rotateOutFromLeftAnimation;
	private CubeRotationAnimation rotateOutFromRightAnimation;
	private CubeRotationAnimation rotateInFromLeftAnimation;
	private CubeRotationAnimation rotateInFromRightAnimation;
	private Animation fadeInAnimation;
	private Animation immediateOutAnimation;
	boolean attached;
	/**
	 * Holds at most one waiting album: a newer one replaces it, and the older one's bitmap is
	 * released.
	 */
	AlbumData mPendingAlbum;
	/**
	 * The first album after init or reset appears without any rotation.
	 */
	boolean firstAlbum = true;
	private boolean mAnimating;
	private int currentPlaylistPosition;
	private ThumbnailCache.RequestCompleteCallback bitmapRequest;
	/**
	 * Last album handed to requestBitmap; the callback drops results for any other album, so a
	 * late cover for a superseded track is ignored.
	 */
	private AlbumData requestedAlbum;
	String positionString = NOT_PLAYING_INDICATOR;
	boolean startPending;

	public AudioPlayerSwitcherView(Context context) {
		super(context);
		init();
	}

	public AudioPlayerSwitcherView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AudioPlayerSwitcherView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Rotates about the view's center over 900 ms; fill before and after keep the start and end
	 * angles applied outside the run.
	 */
	private CubeRotationAnimation makeRotationAnimation(float from, float to) {
		CubeRotationAnimation animation = new CubeRotationAnimation(from, to,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setFillBefore(true);
		animation.setFillAfter(true);
		animation.setDuration(900);
		return animation;
	}

	private void init() {
		// The incoming page goes 90 to 0 degrees while the outgoing one goes 0 to -90; the left
		// pair mirrors this for moving back in the playlist.
		rotateInFromRightAnimation = makeRotationAnimation(90, 0);
		rotateOutFromRightAnimation = makeRotationAnimation(0, -90);

		rotateInFromLeftAnimation = makeRotationAnimation(-90, 0);
		rotateOutFromLeftAnimation = makeRotationAnimation(0, 90);

		fadeInAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.fade_in);
		fadeInAnimation.setFillBefore(true);
		fadeInAnimation.setFillAfter(true);

		immediateOutAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.immediate_out);
		immediateOutAnimation.setFillBefore(true);
		immediateOutAnimation.setFillAfter(true);

		hasLayout = false;
		firstAlbum = true;

		addViewSwitcher();
	}

	private void addViewSwitcher() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.audio_player_switcher_view, this,
				false);
		viewSwitcher = (ViewSwitcher) v.findViewById(R.id.viewSwitcher);

		// The switcher builds its two children through makeView, so both pages are
		// AudioPlayerTrackView and the cast in getNextAlbumView holds.
		viewSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				return AudioPlayerSwitcherView.this.makeView();
			}
		});

		addView(v);
	}

	public AudioPlayerTrackView makeView() {
		AudioPlayerTrackView v = new AudioPlayerTrackView(getContext());
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		v.setLayoutParams(layoutParams);
		return v;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The switcher's width and height are passed to setAlbum on the track view, so pending
		// albums are held back until the size is real.
		if (getWidth() != 0 && getHeight() != 0) {
			hasLayout = true;
			if (!mAnimating && mPendingAlbum != null) {
				final AlbumData a = mPendingAlbum;
				mPendingAlbum = null;
				// Runs displayAlbum on a later message rather than inside the layout pass.
				handler.post(new Runnable() {
					@Override
					public void run() {
						displayAlbum(a);
					}
				});
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing this stops a rotation cut short by detaching from leaving the view queuing
		// albums forever.
		mAnimating = false;
		super.onDetachedFromWindow();
		attached = false;
		cancelBitmapRequest();
	}

	/**
	 * If the cache cannot be opened, the IOException is swallowed and bitmapRequest stays set.
	 */
	private void cancelBitmapRequest() {
		if (bitmapRequest != null) {
			try {
				ThumbnailCache cache = ThumbnailCache.getInstance(getContext());
				cache.cancelRequest(bitmapRequest);
				bitmapRequest = null;
			} catch (IOException e) {
				// do nothing
			}
		}
	}

	/**
	 * Example: A is showing and B arrives mid-rotation, so B is parked; C then arrives, so B is
	 * released and C parked; when the rotation ends, C is shown. The identity check stops an album
	 * from releasing its own bitmap when it is queued again.
	 */
	private void displayAlbum(AlbumData album) {
		if (mAnimating || !hasLayout) {
			if (mPendingAlbum != null && album != mPendingAlbum) {
				mPendingAlbum.release();
				mPendingAlbum = null;
			}
			mPendingAlbum = album;
		} else {
			this.currentAlbum = album;
			AudioPlayerTrackView nextView = getNextAlbumView();
			nextView.setAlbum(viewSwitcher.getWidth(),
					viewSwitcher.getHeight(), currentAlbum);
			showNextAlbumView(currentAlbum.getPlaylistPosition());
		}
	}

	/**
	 * Cancels any earlier request first, so only one callback is live. A fetch happens only when
	 * there is a URL and no bitmap yet, at 640 by 640; if the cache can't open or there is nothing
	 * to fetch, the album is shown at once.
	 */
	private void startBitmapRequest(final AlbumData album) {
		cancelBitmapRequest();
		if (album.getBitmapUrl() != null && album.getBitmap() == null) {
			ThumbnailCache cache;
			try {
				cache = ThumbnailCache.getInstance(getContext());
			} catch (IOException e) {
				// do nothing - degrade gracefully
				displayAlbum(album);
				return;
			}

			bitmapRequest = new ThumbnailCache.RequestCompleteCallback() {
				@Override
				public void onRequestComplete(Bitmap bitmap) {
					// A null bitmap from the cache is replaced by the default cover, so an album
					// that was fetched always ends with some bitmap.
					if (requestedAlbum == album) {
						if (bitmap == null) {
							bitmap = BitmapFactory.decodeResource(
									AudioPlayerSwitcherView.this.getResources(),
									R.drawable.default_cd_cover);
						}

						album.setBitmap(bitmap);
						bitmapRequest = null;
						displayAlbum(album);
					}
				}
			};

			requestedAlbum = album;
			cache.requestBitmap(album.getBitmapUrl(), 640, 640, bitmapRequest);
		} else {
			displayAlbum(album);
		}
	}

	/**
	 * Returns the page that is not on screen, which displayAlbum fills before showNext flips to
	 * it.
	 */
	private AudioPlayerTrackView getNextAlbumView() {
		AudioPlayerTrackView result = null;
		if (viewSwitcher != null) {
			result = (AudioPlayerTrackView) viewSwitcher.getNextView();
		}
		return result;
	}

	private void showNextAlbumView(int newPlaylistPosition) {
		AudioPlayerTrackView v = getNextAlbumView();

		// With no listener set, mAnimating stays false, so the next album can be shown straight
		// away.
		if (firstAlbum) {
			// skip animation
			viewSwitcher.setInAnimation(null);
			viewSwitcher.setOutAnimation(null);
			v.setOnAnimationEndedListener(null);
			mAnimating = false;
		} else {
			// Example: moving from position 5 to 3 rotates in from the left, while 3 to 5, or
			// staying on 5, rotates in from the right.
			if (currentPlaylistPosition > newPlaylistPosition) {
				viewSwitcher.setInAnimation(rotateInFromLeftAnimation);
				viewSwitcher.setOutAnimation(rotateOutFromLeftAnimation);
			} else {
				viewSwitcher.setInAnimation(rotateInFromRightAnimation);
				viewSwitcher.setOutAnimation(rotateOutFromRightAnimation);
			}

			mAnimating = true;
			// The listener sits on the incoming page; its end callback clears mAnimating and
			// drains the parked album.
			v.setOnAnimationEndedListener(this);
		}

		currentPlaylistPosition = newPlaylistPosition;
		viewSwitcher.showNext();
		firstAlbum = false;
	}

	@Override
	public void onPlayerTrackAnimationEnded(AudioPlayerTrackView view) {
		// Removing the listener first makes each rotation end only once; the mAnimating check
		// ignores callbacks arriving after reset or detach.
		view.setOnAnimationEndedListener(null);
		if (mAnimating) {
			mAnimating = false;
			if (hasLayout && mPendingAlbum != null) {
				final AlbumData a = mPendingAlbum;
				mPendingAlbum = null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						displayAlbum(a);
					}
				});
			}
		}
	}

	/**
	 * Calls where both title and album are null or empty are ignored. currentAlbum is set before
	 * the cover loads, so setPosition keeps its timer text current meanwhile.
	 */
	public void setAlbum(String title, String album, String artist,
			String year, String bitmapUrl, int playlistPosition) {

		if (!Utility.isNullOrEmpty(title) || !Utility.isNullOrEmpty(album)) {
			AlbumData d = new AlbumData(title, album, artist, year, bitmapUrl,
					playlistPosition);
			d.setTimerText(positionString);
			currentAlbum = d;
			startBitmapRequest(d);
		}
	}

	/**
	 * Times are in milliseconds and are divided by 1000 for display, so 65000 of 180000 formats
	 * seconds 65 and 180 joined by a slash. Albums are only touched when the string changes, which
	 * spares listeners a call on every tick.
	 */
	public void setPosition(long position, long totalTime) {
		String newPositionString;
		if (totalTime <= 0) {
			newPositionString = NOT_PLAYING_INDICATOR;
		} else {
			newPositionString = String.format("%s/%s",
					Utility.secondsToDisplayDuration(position / 1000),
					Utility.secondsToDisplayDuration(totalTime / 1000));
		}

		if (!newPositionString.equals(positionString)) {
			positionString = newPositionString;
			if (currentAlbum != null) {
				currentAlbum.setTimerText(positionString);
			}
			if (mPendingAlbum != null) {
				mPendingAlbum.setTimerText(positionString);
			}
		}
	}

	/**
	 * Throws away the switcher and builds a new one, so the next album shows without rotation and
	 * waits for a fresh nonzero layout.
	 */
	public void reset() {
		mAnimating = false;
		firstAlbum = true;
		hasLayout = false;
		this.removeAllViews();
		addViewSwitcher();
		requestLayout();
	}

	/**
	 * Holds one track's text, cover bitmap and timer text, and tells a single listener about timer
	 * changes and bitmap release.
	 */
	public static class AlbumData {

		private String title;
		private String album;
		private String artist;
		private String year;
		private String bitmapUrl;
		private Bitmap bitmap;
		private int playlistPosition;
		private String timerText;
		TimerTextChangedListener timerTextChangedListener;

		public AlbumData(String title, String album, String artist,
				String year, String bitmapUrl, int playlistPosition) {
			this.title = title;
			this.album = album;
			this.artist = artist;
			this.year = year;
			this.bitmapUrl = bitmapUrl;
			this.playlistPosition = playlistPosition;
		}

		public String getAlbum() {
			return album;
		}

		public String getArtist() {
			return artist;
		}

		public String getTitle() {
			return title;
		}

		public String getBitmapUrl() {
			return bitmapUrl;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public String getTimerText() {
			return timerText;
		}

		public String getYear() {
			return year;
		}

		public int getPlaylistPosition() {
			return playlistPosition;
		}

		public void setBitmapUrl(String bitmapUrl) {
			this.bitmapUrl = bitmapUrl;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		/**
		 * Recycles the bitmap and notifies the listener only when there was a bitmap to release.
		 */
		public void release() {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
				if (timerTextChangedListener != null) {
					timerTextChangedListener.onBitmapReleased();
				}
			}
		}

		public void setTimerTextChangedListener(
				TimerTextChangedListener timerTextChangedListener) {
			this.timerTextChangedListener = timerTextChangedListener;
		}

		public void setTimerText(String timerText) {
			// The listener fires only when Utility.compareStrings finds the new text different.
			if (!Utility.compareStrings(timerText, this.timerText)) {
				this.timerText = timerText;
				if (timerTextChangedListener != null) {
					timerTextChangedListener.onTimerTextChanged(timerText);
				}
			}
		}

		public static interface TimerTextChangedListener {
			public void onTimerTextChanged(String timerText);

			public void onBitmapReleased();
		}
	}
}
