/*
 * Decodes images from a PhotoPath, or from a drawable resource when the path is null or empty, in
 * two passes. A bounds-only decode picks a sample size, either a power of two or a rounded ratio,
 * and then a full decode can write into a bitmap the caller supplies. decodeScaledFitReuse and
 * decodeScaledMax then resize the result to a box or to a longest side, and fall back to the
 * unscaled bitmap when resizing fails. A failed decode is retried once without the reuse bitmap.
 * getImageSize runs only the bounds pass.
 */
package com.ixlevia.photostudio.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.BitmapFiles;
import com.ixlevia.photostudio.data.PhotoPath;

public class BitmapLoader {

    /**
     * Returns 1 when both sides already fit in scaledSize, else the larger rounded ratio; for
     * 4000x3000 and 1000 that is max(round(3.0), round(4.0)) = 4, and the result need not be a
     * power of two.
     */
    public static int calculateScale(BitmapFactory.Options options, int scaledSize) {
        int photoH = options.outHeight;
        int photoW = options.outWidth;
        if (photoH <= scaledSize && photoW <= scaledSize) {
            return 1;
        }
        return Math.max(Math.round(photoH / (float) scaledSize), Math.round(photoW / (float) scaledSize));
    }

    // Returns the sample size one step below the first one that fits the requested bounds
    private static int calculateSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {

        int photoH = options.outHeight;
        int photoW = options.outWidth;

        // inSampleSize trails nextSampleSize by one doubling, so the loop returns the last factor
        // at which both sides still exceeded the request, and it stops as soon as either side
        // fits. Example: 4000x3000 for 1000x1000 gives 2000x1500 at 2 and 1000x750 at 4, so 2 is
        // returned.
        int inSampleSize = 1;
        int nextSampleSize = 1;
        while (photoH > reqHeight && photoW > reqWidth) {
            inSampleSize = nextSampleSize;
            nextSampleSize *= 2;
            photoH = options.outHeight / nextSampleSize;
            photoW = options.outWidth / nextSampleSize;
        }

        return inSampleSize;
    }

	/**
	 * Same decode and fit, with no bitmap to reuse.
	 */
	public static Bitmap decodeScaledFit(PhotoPath photoPath, int imageResId, int reqWidth, int reqHeight, boolean fill) {
		return decodeScaledFitReuse(photoPath, imageResId, reqWidth, reqHeight, fill, null);
	}

    /**
     * Loads the thumb from file and scale to fit bounds
     *
     * @param photoPath Path to the file
     * @param reqWidth  Target width
     * @param reqHeight Target height
     * @param reuse     Bitmap that will be reused
     * @return loaded bitmap
     */
    public static Bitmap decodeScaledFitReuse(PhotoPath photoPath, int imageResId, int reqWidth, int reqHeight, boolean fill, Bitmap reuse) {
        Bitmap bitmap = null;
        String path = null;
        String filename = null;
        // The first pass sets inJustDecodeBounds, so only outWidth and outHeight are filled and no
        // pixels are allocated.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        ContentResolver cr = AppContextProvider.getContext().getContentResolver();
        // A non-empty PhotoPath is read through BitmapFiles with its path and URI, otherwise the
        // drawable imageResId is used; every later decode repeats the same choice.
        if (photoPath != null && !photoPath.isEmpty()) {
            path = photoPath.getPath();
            filename = photoPath.getUri();
			BitmapFiles.decodeBitmap(path, filename, cr, bounds);
        } else {
            BitmapFactory.decodeResource(AppContextProvider.getContext().getResources(), imageResId, bounds);
        }

        int sampleSize = calculateSampleSize(bounds, reqWidth, reqHeight);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // inBitmap asks the decoder to write into reuse, and the decoder can only reuse mutable
        // bitmaps, hence inMutable.
        opts.inBitmap = reuse;
        opts.inMutable = true;
        try {
            if (photoPath != null && !photoPath.isEmpty()) {
				bitmap = BitmapFiles.decodeBitmap(path, filename, cr, opts);
            } else {
                bitmap = BitmapFactory.decodeResource(AppContextProvider.getContext().getResources(), imageResId, opts);
            }
			// A null result while reusing is treated like the decoder's IllegalArgumentException,
			// so both reach the retry below.
			if (reuse != null && bitmap == null) {
				throw new IllegalArgumentException();
			}
        } catch (IllegalArgumentException e) {
            // The retry drops inBitmap but keeps the same sample size, so a fresh bitmap is
            // allocated.
            opts.inBitmap = null;
			if (photoPath != null && !photoPath.isEmpty()) {
				bitmap = BitmapFiles.decodeBitmap(path, filename, cr, opts);
			} else {
				bitmap = BitmapFactory.decodeResource(AppContextProvider.getContext().getResources(), imageResId, opts);
			}
        }

        if (bitmap != null) {
            if (bitmap != reuse) {
                // A bitmap decoded into reuse belongs to the caller and is not passed to
                // hackBitmap again.
                HackBitmapFactory.hackBitmap(bitmap);
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // coef1 and coef2 are the per-axis ratios to the target. With fill, each axis maps
            // exactly to reqWidth and reqHeight, which may distort the image. Otherwise the
            // smaller ratio is used, so one side matches and the other overflows: 2000x1500 to
            // 1000x1000 gives coef 1.5 and 1333x1000.
            float coef1 = w / (float) reqWidth;
            float coef2 = h / (float) reqHeight;

            int sizeX, sizeY;
            if (fill) {
                sizeX = (int) (w / coef1);
                sizeY = (int) (h / coef2);
            } else {
                float coef = Math.min(coef1, coef2);
                sizeX = (int) (w / coef);
                sizeY = (int) (h / coef);
            }

            // The int casts truncate and can leave a side one pixel short, so both sides are
            // raised to at least the requested size.
            if (sizeX < reqWidth) sizeX = reqWidth;
            if (sizeY < reqHeight) sizeY = reqHeight;

            Bitmap result = null;
            try {
                // An exact size match returns the decoded bitmap without copying.
                if (bitmap.getWidth() == sizeX && bitmap.getHeight() == sizeY) return bitmap;

                result = Bitmap.createScaledBitmap(bitmap, sizeX, sizeY, true);
                // Once the scaled copy exists, the source is freed and the copy gets the same
                // hackBitmap treatment as a freshly decoded bitmap.
                HackBitmapFactory.free(bitmap);
                HackBitmapFactory.hackBitmap(result);
            } catch (IllegalArgumentException iae) {
                if (photoPath != null) {
                    photoPath.toString();
                }
                result = bitmap;
            } catch (OutOfMemoryError oome) {
                result = bitmap;
            }
            return result;
        }
        return null;
    }

    public static Bitmap decodeScaledMax(PhotoPath photoPath, int imageResId, int maxSize, Bitmap reuse) {
        Bitmap bitmap = null;

        String path = null;
        String filename = null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        ContentResolver cr = AppContextProvider.getContext().getContentResolver();

        // With a null or empty photoPath the bounds stay 0x0, so calculateScale returns 1 and the resource
        // decodes at full size. As in the other methods, an empty path falls back to the resource.
        if (photoPath != null && !photoPath.isEmpty()) {
            path = photoPath.getPath();
            filename = photoPath.getUri();
			BitmapFiles.decodeBitmap(path, filename, cr, bounds);
        }

        // Rounding can leave the decoded image larger than maxSize before resizing: a 1400-pixel
        // side with maxSize 1000 rounds to 1 and is decoded at full size.
        int sampleSize = calculateScale(bounds, maxSize);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inMutable = true;

        // Without reuse, inBitmap keeps its default and the decoder allocates a new bitmap.
        if (reuse != null) {
            opts.inBitmap = reuse;
        }

        try {
            if (photoPath != null && !photoPath.isEmpty()) {
				bitmap = BitmapFiles.decodeBitmap(path, filename, cr, opts);
            } else {
                bitmap = BitmapFactory.decodeResource(AppContextProvider.getContext().getResources(), imageResId, opts);
            }
			if (reuse != null && bitmap == null) {
				throw new IllegalArgumentException();
			}
        } catch (IllegalArgumentException e) {
            opts.inBitmap = null;
			if (photoPath != null && !photoPath.isEmpty()) {
				bitmap = BitmapFiles.decodeBitmap(path, filename, cr, opts);
			} else {
				bitmap = BitmapFactory.decodeResource(AppContextProvider.getContext().getResources(), imageResId, opts);
			}
        }

        if (bitmap != null) {
            HackBitmapFactory.hackBitmap(bitmap);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // coef is the longest side over maxSize, so the longest side lands on maxSize and the
            // aspect ratio is kept: 2000x1500 at 1000 gives 1000x750. Smaller images are enlarged,
            // so 500x400 becomes 1000x800.
            float coef = Math.max(w, h) / (float) maxSize;

            int sizeX = (int) (w / coef);
            int sizeY = (int) (h / coef);

            Bitmap result = null;
            try {
                if (bitmap.getWidth() == sizeX && bitmap.getHeight() == sizeY) return bitmap;

                result = Bitmap.createScaledBitmap(bitmap, sizeX, sizeY, true);
                // On success the decoded source is freed and only the scaled copy is returned; on
                // OutOfMemoryError the source is returned unscaled.
                HackBitmapFactory.free(bitmap);
            } catch (OutOfMemoryError oome) {
                result = bitmap;
            }
            return result;
        }
        return null;
    }

    /**
     * Returns {width, height} from a bounds-only decode and picks the source the same way as the
     * decode methods, so no pixels are loaded.
     */
    public static int[] getImageSize(PhotoPath photoPath, int imageResId) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;

        ContentResolver cr = AppContextProvider.getContext().getContentResolver();
        if (photoPath != null && !photoPath.isEmpty()) {
			BitmapFiles.decodeBitmap(photoPath.getPath(), photoPath.getUri(), cr, bounds);
        } else {
            BitmapFactory.decodeResource(AppContextProvider.getContext().getResources(), imageResId, bounds);
        }

        return new int[]{bounds.outWidth, bounds.outHeight};
    }
}
