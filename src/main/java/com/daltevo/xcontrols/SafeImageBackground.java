/*
 * Draws one bitmap cropped around its centre so that it fills the view at the bitmap's aspect
 * ratio. The image comes from a file path, from a URL fetched asynchronously through
 * ThumbnailCache, or from a resource ID, and reloadBitmap tries them in that order. Loading
 * happens only while attached: onAttachedToWindow loads and sizes the bitmap, and
 * onDetachedFromWindow cancels any pending request and recycles it. sourceRect and destRect are
 * recomputed when the bitmap or the view size changes, and onDraw reads them.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import com.daltevo.common.Utility;
import com.daltevo.media.ThumbnailCache;

import java.io.IOException;

public class SafeImageBackground extends View {
    
    String filePath;
    String url;
    Bitmap bitmap;
    int bitmapID;
    Paint bitmapPaint;
    Rect sourceRect;
    RectF destRect;
    /**
     * Marks the pending ThumbnailCache request so it can be cancelled; while it is non-null,
     * setUrl does not request the same URL again.
     */
    private ThumbnailCache.RequestCompleteCallback requestCompleteCallback;
    private boolean attachedToWindow;
    Animation inAnimation;
    
    public SafeImageBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public SafeImageBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public SafeImageBackground(Context context) {
        super(context);
        init();
    }
    
    private void init() {
        setWillNotDraw(false);
        bitmapPaint = new Paint();
        bitmapPaint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }
    
    /**
     * Only records the ID. reloadBitmap decodes it, on attach or from setFilePath, and only when
     * no file path or URL is set.
     */
    public void setBitmap(int resourceID) {
        this.bitmapID = resourceID;
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        reloadBitmap();
        updateSourceRect();
    }
    
    /**
     * Nothing loads while detached, and each branch keeps an existing bitmap instead of decoding
     * again.
     */
    private void reloadBitmap() {
        if (attachedToWindow) {
            if (filePath != null) {
                if (null == bitmap) {
                    bitmap = BitmapFactory.decodeFile(filePath);
                }
                updateSourceRect();
            } else if (url != null) {
                setUrl(url);
            } else if (bitmapID != 0) {
                if (null == bitmap) {
                    bitmap = BitmapFactory.decodeResource(getContext().getResources(), bitmapID);
                    updateSourceRect();
                }
            }
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
        cancelBitmapRequest();
        // Pixels are freed while detached. With the bitmap and the request both cleared,
        // reattaching lets reloadBitmap fetch or decode the image again.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
    
    /**
     * Recycles the previous bitmap before taking the new one, so this view owns any bitmap passed
     * here; null just clears the image.
     */
    private void setBitmap(Bitmap value) {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        
        bitmap = value;
        updateSourceRect();
        invalidate();
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateSourceRect();
    }
    
    // Crops the bitmap centrally so that it fills the view while keeping its aspect ratio.
    private void updateSourceRect() {
        // Skipped until there is both a bitmap and a laid-out size; onLayout calls this again once
        // the view has one.
        if ((bitmap != null) && (getWidth() != 0) && (getHeight() != 0)) {
            float xRatio = (float) getWidth() / (float) bitmap.getWidth();
            float yRatio = (float) getHeight() / (float) bitmap.getHeight();
            
            float bestRatio;
            // The larger ratio makes the scaled bitmap cover the view, and the excess is cropped.
            // A 200x100 view over a 400x400 bitmap gives ratios 0.5 and 0.25, so the source is
            // 400x200 starting at y 100.
            if (xRatio > yRatio) {
                bestRatio = xRatio;
            } else {
                bestRatio = yRatio;
            }
            
            int newWidth = Math.round(this.getWidth() / bestRatio);
            int newHeight = Math.round(this.getHeight() / bestRatio);
            int newX = (bitmap.getWidth() - newWidth) / 2;
            int newY = (bitmap.getHeight() - newHeight) / 2;
            sourceRect = new Rect(newX, newY, newWidth + newX, newHeight + newY);
            
            destRect = new RectF(0, 0, getWidth(), getHeight());
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, sourceRect, destRect, bitmapPaint);
        }
    }
    
    /**
     * An IOException from getInstance is ignored, and the callback is cleared either way.
     */
    private void cancelBitmapRequest() {
        if (requestCompleteCallback != null) {
            try {
                ThumbnailCache thumbnailCache = ThumbnailCache.getInstance(getContext());
                thumbnailCache.cancelRequest(requestCompleteCallback);
            } catch (IOException e) {
            }
            requestCompleteCallback = null;
        }
    }
    
    /**
     * The argument is a local file path. Clearing url and the bitmap first lets reloadBitmap
     * decode the new file now if attached, or else on attach.
     */
    public void setFilePath(String url) {
        cancelBitmapRequest();
        setBitmap(null);
        this.filePath = url;
        this.url = null;
        bitmap = null;
        reloadBitmap();
    }
    
    /**
     * Clearing filePath gives the URL priority in reloadBitmap. A request starts when
     * compareStrings reports a different URL, or for the same URL when nothing is loaded or
     * pending, as after a detach.
     */
    public void setUrl(String url) {
        filePath = null;
        if (!Utility.compareStrings(this.url, url)) {
            requestBitmap(url);
        } else if ((bitmap == null) && (requestCompleteCallback == null)) {
            requestBitmap(url);
        }
        this.url = url;
    }
    
    /**
     * A null url cancels and clears without starting a new request.
     */
    private void requestBitmap(String url) {
        cancelBitmapRequest();
        setBitmap(null);
        if (url != null) {
            try {
                ThumbnailCache thumbnailCache = ThumbnailCache.getInstance(getContext());
                requestCompleteCallback = new ThumbnailCache.RequestCompleteCallback() {
                    @Override
                    public void onRequestComplete(Bitmap bitmap) {
                        // Swaps in the delivered bitmap and then plays inAnimation, if one is set,
                        // so the image animates in.
                        SafeImageBackground.this.setBitmap(bitmap);
                        if (inAnimation != null) {
                            SafeImageBackground.this.startAnimation(inAnimation);
                        }
                    }
                };
                thumbnailCache.requestBitmap(url, 640, 640, requestCompleteCallback);
            } catch (IOException e) {
            }
        }
    }

    public void setInAnimation(Animation inAnimation) {
        this.inAnimation = inAnimation;
    }
}
