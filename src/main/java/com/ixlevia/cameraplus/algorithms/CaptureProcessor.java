/*
 * Turns one captured photo, given as a Bitmap or as JPEG bytes, into a processed image and
 * optionally a saved JPEG. run() decodes the bytes if needed, center-crops to cropSize, and
 * applies the rotation and front-camera flips from settings. It then makes sure the bitmap is
 * ARGB_8888 and passes it to processBitmap, which filters it, stamps a template, notifies the
 * ProcessingCallback and saves it. The setters (enableFilter, setApplyTemplate, enableTransform,
 * setCollageMode, setMirror, setCropSize) must be called before execute() or startAsync(). Saving
 * goes through the static saveBitmap while the class lock is held, because the static
 * gpsCoordinates field is shared by all instances and is read by writeExif.
 */
package com.ixlevia.cameraplus.algorithms;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.format.DateFormat;
import android.util.Pair;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.data.FilterPackStore;
import com.ixlevia.cameraplus.data.StickerCookieExt;
import com.ixlevia.cameraplus.data.TemplateCookie;
import com.ixlevia.cameraplus.data.TextCookieExt;
import com.ixlevia.cameraplus.utils.CameraCapabilities;
import com.ixlevia.cameraplus.utils.GpsUtils;
import com.ixlevia.cameraplus.utils.IoUtils;
import com.ixlevia.cameraplus.utils.TemplateManager;
import com.ixlevia.cameraplus.visual.components.CollageTemplate;
import com.ixlevia.cameraplus.visual.components.CollageTemplates;
import com.ixlevia.cameraplus.visual.components.CameraViewfinder;
import com.ixlevia.cameraplus.visual.components.DateStyleDialogFragment;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;

@SuppressLint("NewApi")
public class CaptureProcessor implements Runnable {
    private Context context;
    private Bitmap bitmap;
    private byte[] jpegData;
    /**
     * Static; set from the saving processor's own coordinates while it holds the class lock
     * around saveBitmap. Index 0 is read as latitude and index 1 as longitude.
     */
    private static double[] gpsCoordinates;
    private double[] ownGpsCoordinates;

    private int filterId;
    private int[] filterParams;
    private ProcessingCallback listener;
    private int orientation;
    private int jpegQuality;
    private Pair<Integer, Integer> cropSize;
    private boolean collageMode;

    private boolean applyTemplateEnabled;
    private boolean filterEnabled;
    private boolean transformEnabled;
    private boolean saveToFile;
    private boolean mirror;

    /**
     * Starts from a bitmap that is already decoded, so run() skips the JPEG decode and works on
     * this object directly.
     */
    public CaptureProcessor(Context c, Bitmap bitmap, int w, int h, int filterId, int[] filterParams,
                            int jpegQuality, ProcessingCallback listener, int orientation, double[] gpsCoordinates) {
        this.bitmap = bitmap;
        this.context = c;
        this.filterId = filterId;
        this.jpegQuality = jpegQuality;
        this.listener = listener;
        this.orientation = orientation;
        this.filterParams = filterParams;
        this.ownGpsCoordinates = gpsCoordinates;
    }

    /**
     * Starts from JPEG bytes, which run() decodes into a mutable ARGB_8888 bitmap; only the array
     * reference is stored.
     */
    public CaptureProcessor(byte[] data,
                            int w,
                            int h,
                            Context ctx, int filterId,
                            int[] filterParams,
                            int jpegQuality,
                            ProcessingCallback listener, int orientation, double[] gpsCoordinates) {
        this.jpegData = data;
        this.context = ctx;
        this.filterId = filterId;
        this.jpegQuality = jpegQuality;
        this.listener = listener;
        this.orientation = orientation;
        this.filterParams = filterParams;
        this.ownGpsCoordinates = gpsCoordinates;
    }

    /**
     * Keeps the source bitmap alive: needRecycle is false, so the caller still owns the input.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree, Matrix matrix) {
        return rotateBitmap(bitmap, degree, matrix, false);
    }

    /**
     * Returns the input unchanged for degree 0 or a null bitmap. On OutOfMemoryError it also
     * returns the unrotated input, so a caller can only tell that rotation failed by checking
     * whether the result is the same object. A matrix passed in keeps its existing transform and
     * gets the rotation appended after it.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree, Matrix matrix, boolean needRecycle) {
        if (degree == 0 || bitmap == null) {
            return bitmap;
        }
        if (matrix == null) {
            matrix = new Matrix();
        }
        // Rotates about the center; createBitmap then sizes the result to the rotated bounds, so a
        // 90 degree turn of a 400x300 bitmap gives 300x400.
        matrix.postRotate(degree, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
        Bitmap bmp = null;
        try {
            bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can return the source itself, and recycling it in that case would
            // destroy the result.
            if (needRecycle && bitmap != bmp) {
                bitmap.recycle();
            }
        } catch (OutOfMemoryError e) {
            bmp = bitmap;
        }
        return bmp;
    }

    /**
     * The results of mkdirs are ignored, so a directory that could not be created only shows up as
     * a failure when the stream is opened.
     */
    private static File createJpegFile(String name) {
        File destination
                = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        destination.mkdirs();
        File cameraDir = new File(destination + "/Camera/");
        cameraDir.mkdirs();
        return new File(cameraDir, name + ".jpg");
    }

    /**
     * Picks one of two targets. An empty EXTERNAL_PATH override means a new timestamped file in
     * DCIM/Camera that is then added to the media store. Otherwise the override is treated as a
     * media content URI, opened for writing through the ContentResolver, and has its modified date
     * updated. Returns that file path or URI string, and throws FileNotFoundException when no
     * output stream could be opened.
     */
    private static String saveBitmap(Bitmap bitmap, final Context context, int orientation, int jpegQuality)
            throws FileNotFoundException {
        String photoPath;
        // The target of this save; both are closed when it ends.
        OutputStream outputStream = null;
        ParcelFileDescriptor descriptor = null;

        SettingsStore prefs = CameraApplication.getInstance().getPhotoStudioPrefs();
        try {
            if (prefs.getOverride("EXTERNAL_PATH").equals("")) {
                File nFile = createJpegFile("img_" + System.currentTimeMillis());
                photoPath = nFile.getAbsolutePath();
                outputStream = new FileOutputStream(nFile);
            } else {
                String filePath = prefs.getOverride("EXTERNAL_PATH");
                if (!filePath.contains("content://media")) {
                    filePath = "content://media" + filePath;
                }
                photoPath = filePath;
                Uri fileUri = Uri.parse(filePath);
                try {
                    final ContentResolver contentResolver = context.getContentResolver();
                    descriptor = contentResolver.openFileDescriptor(fileUri, "w");
                    if (descriptor != null) {
                        outputStream = new FileOutputStream(descriptor.getFileDescriptor());
                        // Stores the prefixed URI string back, so later reads of the override
                        // already carry the content scheme.
                        prefs.putString("EXTERNAL_PATH", fileUri.toString());
                    }
                } catch (Exception e) {
                    // A failed open leaves outputStream null, and the save fails below.
                    e.printStackTrace();
                }
            }

            if (outputStream == null) {
                throw new FileNotFoundException(photoPath);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream);

            // convert the capture orientation to the angle written into the exif data
            if (CameraApplication.isLandscapeDevice()) {
                if (orientation == -90 || orientation == 270) {
                    orientation = -180;
                } else if (orientation == 90) {
                    orientation = 0;
                }
            } else {
                if (orientation == 0 || orientation == 360) {
                    orientation = 90;
                } else if (orientation == 180) {
                    orientation = -90;
                }
            }
            // The override is still empty or non-empty exactly as it was above, because the only
            // write in between stores a non-empty URI.
            if (prefs.getOverride("EXTERNAL_PATH").equals("")) {
                writeExif(photoPath, orientation);
                CameraApplication.addToMediaStore(photoPath, System.currentTimeMillis(), orientation, gpsCoordinates);
            } else {
                // ExifInterface here takes a file path, so the content URI is first resolved to a
                // path.
                writeExif(CameraApplication.getFilePath(context, Uri.parse(photoPath)), orientation);
                CameraApplication.updateDateModified(Uri.parse(photoPath));
            }
        } finally {
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(descriptor);

        }
        return photoPath;
    }

    /**
     * The template comes from a random pick, from the stored TEMPLATE_UNIQUE_ID, or from the date
     * style chosen in DateStyleDialogFragment (0 none, 1 random, 2-13 one font or sticker). No
     * template means the bitmap is left untouched.
     */
    public static void applyTemplate(Context c, Bitmap bitmap, boolean rotate) {
        TemplateCookie cookie = null;
        int dateStyle = DateStyleDialogFragment.getSavedStyle();
        // The random date style or the RANDOM_UNIQUE_ID flag takes precedence over any stored
        // template id.
        if (dateStyle == 1 || AppContextProvider.getSettings().getBoolean("RANDOM_UNIQUE_ID")) {
            cookie = TemplateManager.getInstance().getRandomCookie();
        } else {
            try {
                if (AppContextProvider.getSettings().contains("TEMPLATE_UNIQUE_ID")) {
                    String id = AppContextProvider.getSettings().getOverride("TEMPLATE_UNIQUE_ID");
                    // A malformed stored id makes fromString throw. The key is then removed so
                    // later calls do not fail the same way, and the date-style fallback below
                    // still runs.
                    UUID uuid = UUID.fromString(id);
                    cookie = TemplateManager.getInstance().getCookieById(uuid);
                }
            } catch (IllegalArgumentException e) {
                AppContextProvider.getSettings().remove("TEMPLATE_UNIQUE_ID");
            }
            // The date style is used only when the stored id gave no template; styles 0 and 1
            // never reach this lookup.
            if (cookie == null && dateStyle > 1) {
                cookie = TemplateManager.getInstance().getCookieById(TemplateManager.getDateStyleId(dateStyle));
            }
        }

        if (cookie == null) {
            return;
        }

        // Only STICKER and TEXT cookies draw anything; any other type leaves the bitmap as it is.
        if (cookie.getType() == TemplateCookie.Type.STICKER) {
            StickerCookieExt cookieExt = (StickerCookieExt) cookie;
            if (cookieExt.isPng) {
                drawSticker(c, cookieExt, bitmap, rotate);
            } else {
                drawSvgSticker(c, cookieExt, bitmap, rotate);
            }
        } else if (cookie.getType() == TemplateCookie.Type.TEXT) {
            drawText(c, (TextCookieExt) cookie, bitmap, rotate);
        }
    }

    /**
     * Draws a PNG sticker near a corner, scaled to a sixth of the canvas height (of its width when
     * rotated), with a margin of 40 times the scale. If decoding returns null, the exception that
     * follows is caught and logged, and the bitmap stays unchanged.
     */
    private static void drawSticker(Context c, StickerCookieExt cookie, Bitmap bitmap, boolean rotated) {
        try {
            Bitmap mark = null;
            if (cookie.getResId() > 0) {
                mark = BitmapFactory.decodeResource(c.getResources(), cookie.getResId());
            } else {
                mark = BitmapFactory.decodeFile(cookie.getFilePath());
            }

            Canvas canvas = new Canvas(bitmap);

            Rect dstR;
            int iMarkWidth = mark.getWidth();
            int iMarkHeight = mark.getHeight();

            int scaleFactor = 6;
            // The integer division happens before the float division. For a 3000 px tall canvas
            // and a 200 px tall mark: 3000 / 6 = 500, and 500 / 200f gives a scale of 2.5, so
            // scaledHeight is 500 and the margin is 100.
            float scale = canvas.getHeight() / scaleFactor / (float) iMarkHeight;
            if (rotated) {
                scale = canvas.getWidth() / scaleFactor / (float) iMarkHeight;
            }

            int scaledWidth = (int) (iMarkWidth * scale);
            int scaledHeight = (int) (iMarkHeight * scale);

            int size = (int) (40 * scale);

            if (!CameraApplication.isLandscapeDevice()) {
                if (!rotated) {
                    // After rotate(-90) about the origin, a drawn point (x, y) lands at (y, -x) on
                    // the bitmap. This rect therefore covers bitmap x from width-scaledHeight-size
                    // to width-size and y from size to scaledWidth+size, turned a quarter turn.
                    canvas.rotate(-90);
                    dstR = new Rect(-scaledWidth - size, canvas.getWidth() - scaledHeight - size, -size,
                            canvas.getWidth() - size);
                } else {
                    dstR = new Rect(canvas.getWidth() - scaledWidth - size, canvas.getHeight() - scaledHeight - size,
                            canvas.getWidth() - size, canvas.getHeight() - size);
                }
            } else {
                if (!rotated) {
                    dstR = new Rect(canvas.getWidth() - scaledWidth - size, canvas.getHeight() - scaledHeight - size,
                            canvas.getWidth() - size, canvas.getHeight() - size);
                } else {
                    // Translating first and then rotating about the rect's own center turns the
                    // sticker in place, not around the canvas origin.
                    canvas.translate(0, canvas.getHeight() - scaledWidth);
                    dstR = new Rect(0, 0, scaledWidth, scaledHeight);
                    dstR.offset(-size, size);
                    canvas.rotate(90, dstR.centerX(), dstR.centerY());
                }
            }
            int isFlippedHorizontalyFactor = cookie.isFlipHorizontal() ? -1 : 1;
            int isFlippedVerticalFactor = cookie.isFlipVertical() ? -1 : 1;

            // Scaling by -1 about the rect center mirrors the sticker in place, so the flipped
            // mark still fills the same rect.
            canvas.scale(1f * isFlippedHorizontalyFactor, 1f * isFlippedVerticalFactor, dstR.centerX(), dstR.centerY());
            canvas.drawBitmap(mark, null, dstR, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stamps today's date in the locale's short date format: white text over a black shadow. The
     * font size is a twentieth of the shorter side. For a 4000x3000 bitmap that gives fontSize
     * 150, a shadow offset of 7, a bottom margin of 75 and a right margin of textWidth+75. The
     * cookie's asset font replaces the default one when its path is non-null.
     */
    private static void drawText(Context c, TextCookieExt cookie, Bitmap bitmap, boolean rotated) {
        try {
            String stamp = DateFormat.getDateFormat(c).format(new Date(System.currentTimeMillis()));
            int fontSize = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 20;
            Canvas cv = new Canvas(bitmap);

            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(fontSize);
            Paint shadowPaint = new Paint();
            shadowPaint.setAntiAlias(true);
            shadowPaint.setColor(Color.BLACK);
            shadowPaint.setTextSize(fontSize);

            String fontPath = cookie.getPath();
            if (fontPath != null) {
                Typeface typeFace = Typeface.createFromAsset(c.getAssets(), fontPath);
                textPaint.setTypeface(typeFace);
                shadowPaint.setTypeface(typeFace);
            }

            int textWidth = (int) textPaint.measureText(stamp);
            int offRight = textWidth + fontSize / 2;
            int offBot = fontSize / 2;

            int offset = fontSize / 20;
            int left = 0;
            int top = 0;
            if (!CameraApplication.isLandscapeDevice()) {
                if (!rotated) {
                    // Rotating about the center and then shifting by half the size difference
                    // makes the canvas act as a height-by-width surface. That is why left and top
                    // below are computed with width and height swapped.
                    cv.rotate(-90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                    cv.translate((bitmap.getWidth() - bitmap.getHeight()) >> 1,
                            (bitmap.getHeight() - bitmap.getWidth()) >> 1);

                    left = bitmap.getHeight() - offRight;
                    top = bitmap.getWidth() - offBot;
                } else {
                    left = bitmap.getWidth() - offRight;
                    top = bitmap.getHeight() - offBot;
                }
            } else {
                if (!rotated) {
                    left = bitmap.getWidth() - offRight;
                    top = bitmap.getHeight() - offBot;
                } else {
                    // In this case left and top stay 0: the text is drawn at the origin of the
                    // shifted frame, which has been turned a quarter turn about the text's
                    // horizontal midpoint.
                    cv.translate(-fontSize, cv.getHeight() - textWidth + fontSize);
                    cv.rotate(90, textWidth / 2, 0);
                }
            }
            // The shadow is drawn first so the white text paints over it.
            cv.drawText(stamp, left + offset, top + offset, shadowPaint);
            cv.drawText(stamp, left, top, textPaint);


        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sets the orientation tag from the angle: 90 gives ROTATE_90, plus or minus 180 gives
     * ROTATE_180, and -90 or 270 gives ROTATE_270. Any other angle, such as 0, leaves the tag
     * untouched. It also sets DateTime to the current time in the default locale's medium date and
     * long time format. Every exception is swallowed, so an EXIF failure never undoes an image
     * that has already been written.
     */
    private static void writeExif(String dstPath, int angle) {
        try {
            ExifInterface exifInterface = new ExifInterface(dstPath);
            String dateTime = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.LONG).format(new Date(System.currentTimeMillis()));
            if (angle == 90) {
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            } else if (Math.abs(angle) == 180) {
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
            } else if (angle == -90 || angle == 270) {
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
            }
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME, dateTime);

            if (CameraApplication.getInstance().getPhotoStudioPrefs().getBoolean("GEOTAGGING")) {
                // The coordinates come from the static field, which processBitmap sets just before
                // saving while it holds the class lock.
                if (gpsCoordinates != null && gpsCoordinates.length > 0) {
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GpsUtils.formatGpsCoordinate(gpsCoordinates[0]));
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GpsUtils.getLatitudeRef(gpsCoordinates[0]));

                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GpsUtils.formatGpsCoordinate(gpsCoordinates[1]));
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GpsUtils.getLongitudeRef(gpsCoordinates[1]));
                }
            }
            exifInterface.saveAttributes();
        } catch (Exception e) {
        }
    }

    /**
     * Same placement rules as drawSticker; only the vertical margin differs. Without a resource
     * id the sticker is the asset at the cookie's file path, as the date styles' stickers are.
     */
    private static void drawSvgSticker(Context c, StickerCookieExt cookie, Bitmap bitmap, boolean rotated) {
        try {
            com.larvalabs.svgandroid.SVG drawer = cookie.getResId() > 0
                    ? com.larvalabs.svgandroid.SVGParser.getSVGFromResource(c.getResources(), cookie.getResId())
                    : com.larvalabs.svgandroid.SVGParser.getSVGFromAsset(c.getAssets(), cookie.getFilePath());
            // Styling is applied before updatePicture so that the rendered Picture already
            // includes the glow and the stroke.
            drawer.applyCookies(cookie);
            drawer.setGlowAlpha(cookie.getGlowAlpha());
            drawer.setGlowColor(cookie.getGlowColor());
            drawer.setGlowSize(cookie.getGlowSize());
            drawer.setStroke(cookie.getBorderColor(), cookie.getBorderSize());
            Picture mark = drawer.updatePicture();

            Canvas canvas = new Canvas(bitmap);

            Rect dstR;

            int iMarkWidth = mark.getWidth();
            int iMarkHeight = mark.getHeight();

            int scaleFactor = 6;
            float scale = canvas.getHeight() / scaleFactor / (float) iMarkHeight;
            if (rotated) {
                scale = canvas.getWidth() / scaleFactor / (float) iMarkHeight;
            }

            int scaledWidth = (int) (iMarkWidth * scale);
            int scaledHeight = (int) (iMarkHeight * scale);

            float baseOffset = 40 * scale;

            // vertical offset compensates the empty space below the picture's bounds
            int offset = (int) (baseOffset - (scaledHeight - (int) drawer.getLimits().bottom * scale));
            int size = (int) baseOffset;

            if (!CameraApplication.isLandscapeDevice()) {
                if (!rotated) {
                    canvas.rotate(-90);
                    dstR = new Rect(-scaledWidth - size, canvas.getWidth() - scaledHeight - offset, -size,
                            canvas.getWidth() - offset);
                } else {
                    dstR = new Rect(canvas.getWidth() - scaledWidth - size, canvas.getHeight() - scaledHeight - offset,
                            canvas.getWidth() - size, canvas.getHeight() - offset);
                }
            } else {
                if (!rotated) {
                    dstR = new Rect(canvas.getWidth() - scaledWidth - size, canvas.getHeight() - scaledHeight - offset,
                            canvas.getWidth() - size, canvas.getHeight() - offset);
                } else {

                    canvas.translate(0, canvas.getHeight() - scaledWidth);
                    dstR = new Rect(0, 0, scaledWidth, scaledHeight);
                    dstR.offset(-size, offset);
                    canvas.rotate(90, dstR.centerX(), dstR.centerY());
                }
            }

            int isFlippedHorizontalyFactor = cookie.isFlipHorizontal() ? -1 : 1;
            int isFlippedVerticalFactor = cookie.isFlipVertical() ? -1 : 1;
            canvas.scale(1f * isFlippedHorizontalyFactor, 1f * isFlippedVerticalFactor, dstR.centerX(), dstR.centerY());
            canvas.drawPicture(mark, dstR);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns true when any filter parameter is non-zero, and false for an empty array; the result
     * is reported as "tune_used".
     */
    private boolean hasAdjustments() {
        for (int i = 0; i < filterParams.length; i++) {
            if (filterParams[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Steps run in this order: filter, optional filter-id overlay, template, capture callback,
     * save. It returns the saved path only when saveBitmap is true and null otherwise. When
     * filtering is enabled and no filter can be built, IllegalArgumentException is thrown. A
     * FileNotFoundException from the save escapes unchecked.
     */
    public String processBitmap(Bitmap image, boolean drawFilterId, boolean saveBitmap) {
        RenderScriptFilter bitmapFilter = null;
        try {
            if (filterEnabled) {
                final long start = System.currentTimeMillis();

                bitmapFilter = FilterPresets.createBitmapFilter(filterId, filterParams, image, context);
                if (bitmapFilter != null) {
                    bitmapFilter.processImage();
                } else {
                    throw new IllegalArgumentException("Filter is null");
                }
            }
            if (drawFilterId) {
                Canvas c = new Canvas(image);
                Paint p = new Paint();
                p.setTextSize(100);
                p.setColor(Color.BLACK);
                // The black copy sits 5 px up and to the left of the white one, which gives an
                // outlined number near (100, 100).
                c.drawText(String.valueOf(filterId), 95, 95, p);
                p.setColor(Color.WHITE);
                c.drawText(String.valueOf(filterId), 100, 100, p);
            }
            if (applyTemplateEnabled) {
                applyTemplate(context, image, false);
            }
            // The collage mode flag is passed as the third argument; the fourth is true only when
            // the current collage template holds a single photo.
            if (listener != null) {
                // the collage template chosen on the camera screen
                CollageTemplate template = CollageTemplates.getTemplate(
                        CameraApplication.getInstance().getPhotoStudioPrefs().getIntOrZero("COLLAGE_TEMPLATE_INDEX"));
                listener.onImageCaptured(image, mirror, collageMode, template.getPhotoCount() == 1);
            }

            if (saveBitmap) {
                final long start = System.currentTimeMillis();
                String photoPath;
                // gpsCoordinates is static, and writeExif reads it inside saveBitmap. Holding the
                // class lock across both the assignment and the save keeps concurrent processors
                // from writing each other's coordinates.
                synchronized (CaptureProcessor.class) {
                    gpsCoordinates = ownGpsCoordinates;
                    photoPath = saveBitmap(image, context, orientation, jpegQuality);
                }

                return photoPath;
            }
        } catch (FileNotFoundException e) {
            // sneakyThrow lets the checked exception leave this method without a throws clause;
            // run() catches it as a Throwable.
            throw CaptureProcessor.<RuntimeException>sneakyThrow(e);
        } finally {
            // release() runs on any exit once a filter exists, and its exceptions are dropped.
            try {
                if (bitmapFilter != null) {
                    bitmapFilter.release();
                }
            } catch (Exception e) {

            }
        }
        return null;
    }

    public void enableFilter() {
        filterEnabled = true;
    }

    public void setCropSize(Pair<Integer, Integer> cropSize) {
        this.cropSize = cropSize;
    }

    public void setApplyTemplate(boolean applyTemplateEnabled) {
        this.applyTemplateEnabled = applyTemplateEnabled;
    }

    public void enableTransform() {
        transformEnabled = true;
    }

    /**
     * Collage mode also turns on saving, and this is the only setter that sets saveToFile, so
     * run() never saves without it.
     */
    public void setCollageMode(boolean enabled) {
        collageMode = enabled;
        saveToFile = enabled;
    }


    /**
     * Each call starts a new thread; execute() runs the same work on the calling thread instead.
     */
    public void startAsync() {
        new Thread(this).start();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void execute() {
        run();
    }

    @Override
    public void run() {
        SettingsStore prefs = CameraApplication.getInstance().getPhotoStudioPrefs();
        try {

            // An ACTIVE_CAMERA value of "1" is treated as the front camera for the rotation and
            // flip steps.
            boolean isFrontCamera = CameraApplication.getInstance().getPhotoStudioPrefs().getOverride("ACTIVE_CAMERA").equals("1");

            if (bitmap == null) {
                ByteArrayInputStream ins = new ByteArrayInputStream(jpegData);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inMutable = true;

                // this filter works on a half-size image
                if (filterId == 50) {
                    options.inSampleSize = 2;
                }

                // decodeStream returns null for unreadable data, which the check below turns into
                // an exception.
                bitmap = BitmapFactory.decodeStream(ins, null, options);
            }

            if (bitmap == null) {
                throw new IllegalArgumentException("Bitmap is null");
            }

            // A crop larger than the bitmap is recomputed from the current collage template, with
            // height passed before width. The crop is then centered. For a 4000x3000 bitmap and a
            // 3000x3000 crop, the rect is (500, 0, 3500, 3000).
            if (cropSize != null) {
                if (cropSize.first > bitmap.getWidth() || cropSize.second > bitmap.getHeight()) {
                    cropSize = CameraViewfinder.calculatePreviewSize(CollageTemplates.getTemplate(prefs.getIntOrZero("COLLAGE_TEMPLATE_INDEX")),
                            bitmap.getHeight(), bitmap.getWidth(), true);
                }

                Rect imageRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect cropRect = new Rect(Math.max(0, (bitmap.getWidth() - cropSize.first) / 2),
                        Math.max(0, (bitmap.getHeight() - cropSize.second) / 2),
                        Math.min(bitmap.getWidth(), (bitmap.getWidth() + cropSize.first) / 2),
                        Math.min(bitmap.getHeight(), (bitmap.getHeight() + cropSize.second) / 2));

                // A crop that covers the whole image is skipped, so no copy is made.
                if (!cropRect.equals(imageRect)) {
                    Bitmap bitmap2 = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                    if (bitmap != bitmap2) {
                        bitmap.recycle();
                        bitmap = bitmap2;
                    }
                }
            }

            if (transformEnabled) {
                // Wraps the angle only once: -90 becomes 270 and 360 becomes 0.
                int angle = prefs.getIntOrZero("ROATATE_ANGLE");
                if (angle < 0) {
                    angle += 360;
                }
                if (angle >= 360) {
                    angle -= 360;
                }

                // The front camera is turned 180 degrees unless the angle is 180 or 270; the back
                // camera is turned only when it is one of those two, which is the opposite rule.
                if (isFrontCamera) {

                    if (angle != 180 && angle != 270) {
                        bitmap = rotateBitmap(bitmap, 180, null);
                    }
                } else {
                    if (angle == 270 || angle == 180) {
                        bitmap = rotateBitmap(bitmap, 180, null);
                    }
                }
            }

            if (isFrontCamera && transformEnabled) {

                boolean flippedHor = prefs.getBoolean("FLIP_HORIZONTALY");
                boolean flippedVer = prefs.getBoolean("FLIP_VERTICALY");

                // The flip settings map to different bitmap axes on landscape and portrait
                // devices.
                boolean flipX = CameraApplication.isLandscapeDevice() ? flippedHor : flippedVer;
                boolean flipY = CameraApplication.isLandscapeDevice() ? flippedVer : flippedHor;
                Matrix newMatrix = new Matrix();

                // the vertical axis is mirrored unless the flip setting is on
                newMatrix.preScale(flipX ? -1 : 1, !flipY ? -1 : 1);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), newMatrix, true);
            }

            // On unsupported devices only an immutable bitmap is copied; on supported ones any
            // config other than ARGB_8888 is copied. After copying, the old bitmap is freed.
            HackBitmapFactory.hackBitmap(bitmap);
            if ((!CameraApplication.isSupported() && !bitmap.isMutable()) || (CameraApplication.isSupported() && bitmap.getConfig() != Bitmap.Config.ARGB_8888)) {
                Bitmap temp = bitmap;
                bitmap = temp.copy(Bitmap.Config.ARGB_8888, true);
                HackBitmapFactory.free(temp);
                HackBitmapFactory.hackBitmap(bitmap);
            }
            long start = System.currentTimeMillis();
            // photoPath is null unless saveToFile is set.
            String photoPath = processBitmap(bitmap, false, saveToFile);


            if (listener != null && saveToFile) {
                listener.onPhotoSaved(photoPath);
            }

            // Whole seconds by integer division, so 1999 ms gives 1.
            long time = (System.currentTimeMillis() - start) / 1000;

            // Collects the filter id, whether any adjustment was used, the seconds taken, whether
            // the template holds more than one photo, the hidden pack count, the date style, and
            // "1" or "0" for Camera2.
            if (collageMode) {
                CollageTemplate collageTemplate = CollageTemplates.getTemplate(prefs.getIntOrZero("COLLAGE_TEMPLATE_INDEX"));
                Hashtable<String, String> params = new Hashtable<>();
                params.put("id", String.valueOf(filterId));
                params.put("tune_used", String.valueOf(hasAdjustments()));
                params.put("time", String.valueOf(time));
                params.put("collage", String.valueOf(collageTemplate.getPhotoCount() > 1));
                params.put("unlocked_packs", String.valueOf(((FilterPackStore) AppContextProvider.getPackStore()).countHiddenPacks()));
                params.put("date_style_id", String.valueOf(DateStyleDialogFragment.getSavedStyle()));
                params.put("useCamera2", CameraCapabilities.isCamera2Active() ? "1" : "0");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            HackBitmapFactory.free(bitmap);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
