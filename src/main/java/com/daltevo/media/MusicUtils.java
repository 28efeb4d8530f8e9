/*
 * Loads album art from the MediaStore album art provider and decodes bitmaps near a requested
 * size. Both public loaders go through decode, which reads the image bounds, decodes with
 * subsampling and then scales down to fit. A width or height of zero or less skips both sizing
 * steps and gives the full-size image.
 */
package com.daltevo.media;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.daltevo.common.Utility;

import java.io.FileDescriptor;

/**
 * Album art from MediaStore and sampled bitmap decoding.
 */
public class MusicUtils {
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    public static Bitmap getThumbnailArtwork(Context context, int albumId, int width, int height) {
        return getArtworkQuick(context, albumId, width, height);
    }

    /**
     * The album's art scaled to fit width x height; null when the album has none.
     */
    public static Bitmap getArtworkQuick(Context context, int albumId, int width, int height) {
        // A negative id stands for no album, so no query is made.
        if (albumId < 0)
            return null;
        ParcelFileDescriptor pfd = null;
        try {
            // The album id is appended to the art URI. Any failure to open or decode ends in the
            // catch below and gives null.
            pfd = context.getContentResolver().openFileDescriptor(ContentUris.withAppendedId(ALBUM_ART_URI, albumId), "r");
            return pfd == null ? null : decode(null, pfd.getFileDescriptor(), width, height);
        } catch (Exception e) {
            return null;
        } finally {
            // Closes the descriptor on every path; the bitmap is fully decoded before this runs.
            Utility.safeClose(pfd);
        }
    }

    public static Bitmap loadBitmap(String path, int width, int height) {
        return decode(path, null, width, height);
    }

    public static boolean nullableEquals(CharSequence a, CharSequence b) {
        return Utility.compareStrings(a, b);
    }

    /**
     * Reads the bounds, decodes with the largest power-of-two subsample that stays at least
     * width x height, then scales down to fit. Decodes the file at path unless fd is given.
     */
    private static Bitmap decode(String path, FileDescriptor fd, int width, int height) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        if (fd != null)
            BitmapFactory.decodeFileDescriptor(fd, null, opt);
        else
            BitmapFactory.decodeFile(path, opt);
        // Bounds that cannot be read mean the data is not a decodable image.
        if (opt.outWidth <= 0 || opt.outHeight <= 0)
            return null;
        int sample = 1;
        // Example: a 1000x800 image with target 200x200. Sample 2 gives 500x400, which is still
        // large enough, and sample 4 gives 250x200, also enough. Sample 8 would give 125x100, so
        // the loop stops at 4.
        while (width > 0 && height > 0 && opt.outWidth / (sample * 2) >= width && opt.outHeight / (sample * 2) >= height)
            sample *= 2;
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = sample;
        Bitmap b = fd != null ? BitmapFactory.decodeFileDescriptor(fd, null, opt) : BitmapFactory.decodeFile(path, opt);
        if (b == null || width <= 0 || height <= 0)
            return b;
        // Continuing the example: min(200/250, 200/200) = 0.8, so 250x200 becomes 200x160.
        float scale = Math.min((float) width / b.getWidth(), (float) height / b.getHeight());
        // Images are never enlarged.
        if (scale >= 1)
            return b;
        Bitmap scaled = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)), Math.max(1, Math.round(b.getHeight() * scale)), true);
        // createScaledBitmap can return its input, so only a distinct source is recycled.
        if (scaled != b)
            b.recycle();
        return scaled;
    }
}
