/*
 * Shows a thumbnail for a media item, fetched from a shared thumbnail cache once the view is
 * attached and has a size. A new item, attaching, or a layout change cancels any pending cache
 * request and starts one sized to the view; detaching only cancels. URLs with a "res:" prefix load
 * a drawable directly, and others go through the cache. The cache callback substitutes a
 * type-based drawable when no bitmap arrives, then either plays the optional load animation or
 * clears the background.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.ThumbnailCache;
import com.daltevo.twoplayer2.R;

public class UrlImageView extends ImageView {
	ThumbnailCache cache;
	private boolean attachedToWindow;
	MediaItem mediaItem;
	ThumbnailCache.RequestCompleteCallback imageCallback;
	private boolean cacheEnable = true;

	public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public UrlImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public UrlImageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		try {
			// If the lookup throws, cache stays null and the error is only logged.
			cache = ThumbnailCache.getInstance(getContext());
		} catch (Exception e) {
			Log.error("Failed to get thumbnail cache.", e);
		}
	}

	public void setLoadAnimation(Animation animation) {
		loadAnimation = animation;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A new size makes the pending request's width and height stale, so it is cancelled and
		// reissued.
		if (changed) {
			stopRequest();
			startRequest();
		}
	}

	private void startRequest() {
		// Before attaching, or with no item, nothing is fetched; onAttachedToWindow or
		// setMediaItem calls this again later.
		if (attachedToWindow && mediaItem != null) {
			int w = getWidth();
			int h = getHeight();
			// A zero dimension borrows the other, so a view laid out as 100 by 0 requests 100 by
			// 100; only when both are zero is no request made.
			if (h == 0)
				h = w;
			if (w == 0)
				w = h;
			if (w != 0 || h != 0) {
				String url = mediaItem.getIconUrl();
				if (Utility.isNullOrEmpty(url)) {
					// No icon URL: fall back to a built-in drawable resource.
					int type = MediaItem.getMediaItemTypeFromContentType(mediaItem.getContentType());
					switch (type) {
					case MediaItem.AUDIO_ITEM_TYPE:
						url = LocalMediaItemProvider.BLANK_ALBUM_ICON_URL;
						break;
					case MediaItem.VIDEO_ITEM_TYPE:
						url = LocalMediaItemProvider.BLANK_VIDEO_ICON_URL;
						break;
					case MediaItem.IMAGE_ITEM_TYPE:
						url = LocalMediaItemProvider.BLANK_IMAGE_ICON_URL;
						break;
					default:
						url = LocalMediaItemProvider.BLANK_ICON_URL;
						break;
					}
				}
				if (url.startsWith("res:")) {
					// Parses the text after the four-character "res:" prefix as a resource ID; a
					// non-numeric suffix throws NumberFormatException.
					int resourceID = Integer.parseInt(url.substring(4));
					setImageResource(resourceID);
				} else {
					if (imageCallback != null) {
						// A request already pending for the same URL is kept rather than
						// restarted.
						if (Utility.compareStrings(url, requestedURL)) {
							return;
						}
						Log.error("Requesting cancelled" + ":" + requestedURL);
						cache.cancelRequest(imageCallback);
						imageCallback = null;
					}
					// Captures the item at request time, so a later setMediaItem does not change
					// which fallback icon the callback picks.
					final MediaItem myMediaItem = mediaItem;
					requestedURL = mediaItem.getIconUrl();
					imageCallback = new ThumbnailCache.RequestCompleteCallback() {
						@Override
						public void onRequestComplete(Bitmap bitmap) {
							// Cleared first so stopRequest will not try to cancel a request that
							// has already finished.
							imageCallback = null;
							if (bitmap == null) {
								int rid;
								switch (myMediaItem.getItemType()) {
								case MediaItem.AUDIO_ITEM_TYPE:
									rid = R.drawable.ic_album;
									break;
								case MediaItem.VIDEO_ITEM_TYPE:
									rid = R.drawable.ic_video;
									break;
								case MediaItem.IMAGE_ITEM_TYPE:
									rid = R.drawable.ic_image;
									break;
								default:
									rid = R.drawable.ic_blank;
									break;
								}
								bitmap = BitmapFactory.decodeResource(getResources(), rid);
							}
							// Without animation, the translucent backdrop set by setMediaItem is
							// cleared instead.
							if (animateLoad && loadAnimation != null) {
								startAnimation(loadAnimation);
							} else {
								setBackgroundColor(0);
							}
							setImageBitmap(bitmap);
						}
					};
					cache.requestBitmap(mediaItem, w, h, cacheEnable, imageCallback);
				}
			}
		}
	}

	private void stopRequest() {
		if (imageCallback != null) {
			cache.cancelRequest(imageCallback);
			imageCallback = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachedToWindow = true;
		startRequest();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attachedToWindow = false;
		stopRequest();
	}

	@Override
	public void setImageResource(int idResource) {
		// Cancels any pending cache request so its result cannot overwrite this image.
		stopRequest();
		super.setImageResource(idResource);
		setBackgroundColor(0);
	}

	boolean animateLoad;
	Animation loadAnimation;
	String requestedURL;

	public void setMediaItem(MediaItem mediaItem, boolean animate) {
		// Equivalent items leave the current image, request and animate flag untouched.
		if (areEquivalent(mediaItem, this.mediaItem)) {
			return;
		}
		animateLoad = animate;
		stopRequest();
		// A null item gives -1, which falls to the default branch and only clears the image.
		int itemType = mediaItem == null ? -1 : MediaItem.getMediaItemTypeFromContentType(mediaItem.getContentType());
		switch (itemType) {
		case MediaItem.AUDIO_ITEM_TYPE:
			setImageDrawable(null);
			// A faint translucent black backdrop, alpha 0x20, shows while album art loads.
			setBackgroundColor(0x20000000);
			break;
		case MediaItem.CONTAINER_ITEM_TYPE:
			setImageDrawable(null);
			// Album containers get the backdrop only when no load animation is set.
			if (loadAnimation == null && mediaItem.getContentType().endsWith("musicAlbum")) {
				setBackgroundColor(0x20000000);
			}
			break;
		default:
			setImageDrawable(null);
			break;
		}

		this.mediaItem = mediaItem;
		startRequest();
	}

	/**
	 * Two nulls are equivalent and one null is not; otherwise device ID, node ID and icon URL must
	 * all match.
	 */
	private static boolean areEquivalent(MediaItem mediaItem1, MediaItem mediaItem2) {
		if (mediaItem1 == null) {
			if (mediaItem2 == null) {
				return true;
			} 
			return false;
		} 
		if (mediaItem2 == null) {
			return false;
		}
		if(!mediaItem1.getDeviceID().equals(mediaItem2.getDeviceID())) {
			return false;
		} else if (!mediaItem1.getNodeID().equals(mediaItem2.getNodeID())) {
			return false;
		} else if (!Utility.compareStrings(mediaItem1.getIconUrl(), mediaItem2.getIconUrl())) {
			return false;
		}
		return true;
	}

	public void setMediaItem(MediaItem mediaItem) {
		this.setMediaItem(mediaItem, false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (Throwable e) {
		}
	}

	public Parcelable getMediaItem() {
		return mediaItem;
	}

	public void setCacheEnable(boolean b) {
		cacheEnable = b;
	}
}
