package com.ixlevia.photostudio.data;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.ixlevia.photostudio.app.AppContextProvider;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

/**
 * The photo being edited: its file, the working bitmap the editors show and draw on, the size of
 * the full image, its EXIF orientation (the type) and the operations to replay on the full image.
 */
public class BitmapFiles {

    private final PhotoPath path;
    private Bitmap bitmap;
    private int width;
    private int height;
    private int type;
    private Vector<Operation> operations = new Vector<>();

    public BitmapFiles(PhotoPath path, int width, int height, int type) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.type = type;
    }

    /**
     * Decodes from the file path when there is such a file, else from the content uri. Null when
     * neither decodes (or, with inJustDecodeBounds, always; the bounds are in options).
     */
    public static Bitmap decodeBitmap(String path, String uri, ContentResolver resolver, BitmapFactory.Options options) {
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            return BitmapFactory.decodeFile(path, options);
        }
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        try (InputStream in = resolver.openInputStream(Uri.parse(uri))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        }
    }

    /** The EXIF orientation of the photo, ExifInterface.ORIENTATION_NORMAL when it has none. */
    public static int readOrientation(PhotoPath path, ContentResolver resolver) {
        try {
            ExifInterface exif;
            if (!TextUtils.isEmpty(path.getPath()) && new File(path.getPath()).exists()) {
                exif = new ExifInterface(path.getPath());
            } else {
                try (InputStream in = resolver.openInputStream(Uri.parse(path.getUri()))) {
                    exif = new ExifInterface(in);
                }
            }
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    public PhotoPath getPath() {
        return path;
    }

    /**
     * Decodes the photo file, as stored (no EXIF turn), at exactly width x height, sampling down
     * first as far as that size allows.
     */
    public Bitmap loadBitmap(int width, int height) {
        ContentResolver resolver = AppContextProvider.getContext().getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeBitmap(path.getPath(), path.getUri(), resolver, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = decodeBitmap(path.getPath(), path.getUri(), resolver, options);
        if (decoded == null) {
            throw new IllegalStateException("Cannot decode " + path);
        }
        if (decoded.getWidth() == width && decoded.getHeight() == height) {
            return decoded;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        decoded.recycle();
        return scaled;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean hasBitmap() {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * The bitmap becomes the working image. pixels, when given, are its new content (rows of the
     * bitmap's width) and are written into it.
     */
    public void setBitmap(Bitmap bitmap, int[] pixels) {
        if (bitmap != null && pixels != null) {
            bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getType() {
        return type;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    public void setOperations(Vector<Operation> operations) {
        this.operations = operations;
    }

    /**
     * The EXIF turn has been recorded as an operation, so the photo counts as upright from now on
     * and the turn is not added twice.
     */
    public void onOperationAdded() {
        type = ExifInterface.ORIENTATION_NORMAL;
    }
}
