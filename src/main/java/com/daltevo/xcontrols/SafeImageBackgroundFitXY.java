/*
 * Draws one bitmap stretched over the whole view, ignoring its aspect ratio. The bitmap comes from
 * a URL fetched through ThumbnailCache or from a resource ID, and the URL takes priority.
 * Attaching to a window loads the image, and detaching cancels any pending request and recycles
 * the bitmap. Attachment is judged through getWindowToken rather than a stored flag.
 */
package com.daltevo.xcontrols;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import com.daltevo.common.Utility;
import com.daltevo.media.ThumbnailCache;

import java.io.IOException;

public class SafeImageBackgroundFitXY extends View {
    
    String url;
    Bitmap bitmap;
    int bitmapID;
    Paint bitmapPaint;
    Rect sourceRect;
    RectF destRect;
    private ThumbnailCache.RequestCompleteCallback requestCompleteCallback;
    Animation inAnimation;
    
    public SafeImageBackgroundFitXY(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public SafeImageBackgroundFitXY(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public SafeImageBackgroundFitXY(Context context) {
        super(context);
        init();
    }
    
    /**
     * On API 11 and later the view draws through a software layer using bitmapPaint; the TargetApi
     * annotation covers setLayerType, which runs only behind the SDK check.
     */
    @TargetApi(11)
    private void init() {
        setWillNotDraw(false);
        bitmapPaint = new Paint();
        bitmapPaint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        if( Build.VERSION.SDK_INT >= 11 ) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, bitmapPaint);
        }
    }
    
    /**
     * Decodes at once only when attached, meaning a window token exists, and when no URL is set;
     * otherwise the ID waits for onAttachedToWindow.
     */
    public void setBitmap(int resourceID) {
        this.bitmapID = resourceID;
        if ((getWindowToken() != null) && (url == null)) {
            setBitmap(BitmapFactory.decodeResource(getContext().getResources(), resourceID));
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (url != null) {
            setUrl(url);
        } else if (bitmapID != 0) {
            if (null == bitmap) {
                bitmap = BitmapFactory.decodeResource(getContext().getResources(), bitmapID);
            }
        }
        updateSourceRect();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelBitmapRequest();
        // With the bitmap recycled and the request dropped, a later attach requests the URL again
        // or decodes the resource again.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
    
    /**
     * Recycles the old bitmap, so this view owns whatever it is given; null clears the image.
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
    
    private void updateSourceRect() {
        if ((bitmap != null) && (getWidth() != 0) && (getHeight() != 0)) {
        	// Source is the whole bitmap and destination the whole view, so a 400x200 bitmap in a
        	// 300x300 view is squeezed horizontally and stretched vertically.
        	sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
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
     * Requests when compareStrings reports a new URL, or for the same URL when nothing is loaded
     * or pending; a null URL only cancels and clears.
     */
    public void setUrl(String url) {
        if (!Utility.compareStrings(this.url, url)) {
            requestBitmap(url);
        } else if ((bitmap == null) && (requestCompleteCallback == null)) {
            requestBitmap(url);
        }
        this.url = url;
    }
    
    private void requestBitmap(String url) {
        cancelBitmapRequest();
        setBitmap(null);
        if (url != null) {
            try {
                ThumbnailCache thumbnailCache = ThumbnailCache.getInstance(getContext());
                requestCompleteCallback = new ThumbnailCache.RequestCompleteCallback() {
                    @Override
                    public void onRequestComplete(Bitmap bitmap) {
                        SafeImageBackgroundFitXY.this.setBitmap(bitmap);
                        if (inAnimation != null) {
                            SafeImageBackgroundFitXY.this.startAnimation(inAnimation);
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
