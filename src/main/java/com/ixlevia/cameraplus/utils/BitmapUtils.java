/*
 * Static image helpers. They map EXIF orientation tags to degrees, scale a bitmap so its longer
 * side matches a size, read image bounds without decoding pixels, and fit a file's displayed size
 * into the screen. getScreenFitSize combines getImageDimensions and getExifRotation, and
 * getExifRotation uses getExifRotationDegrees.
 */
package com.ixlevia.cameraplus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import java.io.IOException;

public class BitmapUtils {
    /**
     * Only the three rotate tags map to degrees. Flip, transpose, normal and unknown values all
     * give 0.
     */
    public static int getExifRotationDegrees(int orientation) {
        int degrees = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;

        return degrees;
    }

    public static Bitmap scaleBitmapToFit(Bitmap src, int size) {
        Bitmap result = null;

        if (src != null) {
            if (src.isRecycled())
                return result;

            int h = src.getHeight();
            int w = src.getWidth();

            // Worked example with size 1000: 4000x3000 gives ratio 4.0 and 1000x750. A smaller
            // 500x250 gives ratio 0.5 and is enlarged to 1000x500.
            float ratio = (float) Math.max(w, h) / size;
            int x = (int) (w / ratio);
            int y = (int) (h / ratio);

            // When no scaling is needed, the source object itself is returned, so the caller must
            // not treat the result as a separate bitmap.
            if (src.getWidth() == x && src.getHeight() == y)
                result = src;
            else {
                try {
                    result = Bitmap.createScaledBitmap(src, x, y, true);
                }
                catch (OutOfMemoryError e) {
                    // If memory runs out, the unscaled source is returned, so the result can be
                    // larger than size.
                    result = src;
                }
                catch (Exception e) {
                    // Any other failure gives null.
                    result = null;
                }
            }
        }
        return result;
    }
    
    public static Point getScreenFitSize(Context context, String path) {
        Point size = getImageDimensions(path);
        int rotation = getExifRotation(path);
        // The sides are swapped so the size is the one shown after rotation.
        if (rotation == 90 || rotation == 270) {
            size = new Point(size.y, size.x);
        }
        int originalWidth = size.x;
        int originalHeight = size.y;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller ratio makes both sides fit the screen. For example, 3000x4000 on a 1080x1920
        // screen gives min(0.36, 0.48) = 0.36 and 1080x1440.
        float ratio = Math.min(metrics.widthPixels / (float) originalWidth, metrics.heightPixels / (float) originalHeight);

        return new Point((int) (originalWidth * ratio), (int) (originalHeight * ratio));
    }
    
    public static Point getImageDimensions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated, and decodeFile returns null
        // here. The size comes from the out fields.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        return new Point(options.outWidth, options.outHeight);
    }

    public static int getExifRotation(String path) {
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(path);
        } 
        catch (IOException e) {
            e.printStackTrace();
        }

        // Unreadable files are treated as not rotated
        if (exif == null) {
            return 0;
        }

        // A missing orientation tag defaults to ORIENTATION_NORMAL, which gives 0 degrees.
        return getExifRotationDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
    }
}
