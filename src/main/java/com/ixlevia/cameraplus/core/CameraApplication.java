/*
 * Application subclass that, on start, sets up the shared settings store, billing, stickers and an
 * orientation sensor, then loads templates and fonts on a background thread. Static helpers give
 * activities the single instance's orientation sensor, read and edit MediaStore rows for saved
 * photos and videos, and open feedback, store and social pages through intents. Camera size setup
 * runs in two steps per camera: setPreviewSize records the display size, then initBackCameraSizes
 * or initFrontCameraSizes picks a preview size and builds small, normal and large picture options
 * into per-camera label and index lists, storing the chosen position in settings. A provider set
 * through setOutputSizesProvider replaces Camera parameters as the size source and forces those
 * lists to be rebuilt.
 */
package com.ixlevia.cameraplus.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.renderscript.RSRuntimeException;
import android.support.multidex.MultiDexApplication;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ixlevia.cameraplus.data.FilterPackStore;
import com.ixlevia.cameraplus.pack.FilterPackManager;
import com.ixlevia.cameraplus.utils.CameraPreferenceDefaults;
import com.ixlevia.cameraplus.utils.CameraUtils;
import com.ixlevia.cameraplus.utils.CustomFontProvider;
import com.ixlevia.cameraplus.utils.KeyProvider;
import com.ixlevia.cameraplus.utils.NDKBridge;
import com.ixlevia.cameraplus.utils.SizeCalculator;
import com.ixlevia.cameraplus.utils.StickerSourceProvider;
import com.ixlevia.cameraplus.utils.TemplateManager;
import com.ixlevia.cameraplus.utils.TemplateMiniatureRegistry;
import com.ixlevia.cameraplus.utils.ads.AdMobBanner;
import com.ixlevia.cameraplus.visual.components.CameraViewfinder;
import com.ixlevia.cameraplus.visual.components.OrientationSensor;
import com.ixlevia.gv.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.AppComponentDefaults;
import com.ixlevia.photostudio.utils.AppResourceDefaults;
import com.ixlevia.photostudio.utils.DefaultBundleCache;
import com.ixlevia.photostudio.utils.BillingHelper;
import com.ixlevia.photostudio.utils.FeedbackLog;
import com.ixlevia.photostudio.utils.FontLibrary;
import com.ixlevia.photostudio.utils.FilePathStore;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.StickerManager;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;
import com.larvalabs.svgandroid.SVG;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class CameraApplication extends MultiDexApplication {
    
    public static int selectedIndex;

    /**
     * The preview bitmap and its file path act as one cache: clearCachedImage resets both, and
     * hasValidCachedImage clears both when the file is missing or empty.
     */
    public static Bitmap previewBitmap;
    public static String cachedImagePath;

    private static CameraApplication instance;
    
    /**
     * Reported by isSupported; starts true.
     */
    private static boolean cameraSupported = true;
    /**
     * Created and enabled in onCreate; every static orientation helper reaches it through
     * getInstance, so those helpers depend on onCreate having run first.
     */
    private OrientationSensor orientationSensor;
    
    private SettingsStore prefs;
    /**
     * Set in onCreate when the stored settings version code differs from 50.
     */
    private boolean versionChanged;
    
    /**
     * When non-null, supplies size lists keyed by camera id string in place of Camera.Parameters,
     * and lets size setup run even without a Camera object.
     */
    private OutputSizesProvider sizeProvider;

    /**
     * Display size recorded by setPreviewSize; it is both the target of selectPreviewSize and the
     * argument to each SizeCalculator.filterSizes call.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * Starts as the preview size chosen for camera "0"; computePictureSizes replaces it with the
     * small picture option when one is found.
     */
    private Pair<Integer, Integer> backPictureSize;
    /**
     * Guards initBackCameraSizes against recomputation; cleared by setOutputSizesProvider.
     */
    private boolean backSizesSet;
    /**
     * Parallel lists filled by computePictureSizes: each label is a display string, and the
     * Integer at the same position is that option's index into the filtered size list. The getters
     * hand out these same list objects, which are cleared and refilled in place.
     */
    private List<String> backLabels = new ArrayList<String>();
    private List<Integer> backIndices = new ArrayList<Integer>();

    private Pair<Integer, Integer> frontPictureSize;
    private boolean frontSizesSet;
    private List<String> frontLabels = new ArrayList<String>();
    private List<Integer> frontIndices = new ArrayList<Integer>();

    /**
     * Stays null until setLabels receives a non-null list.
     */
    private List<String> labels;

    /**
     * Every construction overwrites instance, so getInstance returns the most recently built
     * object.
     */
    public CameraApplication() {
        instance = this;
    }

    /**
     * Double-checked lock: the inner construction relies on the constructor assigning instance,
     * which is why the result of new is discarded.
     */
    public static CameraApplication getInstance() {
        if (instance == null) {
            synchronized (CameraApplication.class) {
                if (instance == null) {
                    new CameraApplication();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a fresh NDKBridge on each call and asks it.
     */
    public static boolean isNativeSupported() {
        return new NDKBridge().isSupported();
    }

    /**
     * Null when the query throws, returns no cursor, finds no row or finds a row with a null path.
     */
    public static String getFilePath(Context ctx, Uri uri) {
        String result = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = ctx.getContentResolver().query(uri, proj, null, null, null);
            // The cursor is closed in finally even when getColumnIndexOrThrow throws for a missing
            // column; that exception then reaches the outer catch.
            if (cursor != null) {
                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(column_index);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean isSupported() {
        return cameraSupported;
    }

    public static void disableOrientation() {
        getInstance().orientationSensor.disable();
    }

    public static void enableOrientation() {
        getInstance().orientationSensor.enable();
    }

    public static boolean isOrientationEnabled() {
        return getInstance().orientationSensor.isEnabled();
    }

    public static float getOrientationValue() {
        return getInstance().orientationSensor.getOrientation();
    }

    public static void addOrientationObserver(java.util.Observer observer) {
        getInstance().orientationSensor.addObserver(observer);
    }

    public static void removeOrientationObserver(java.util.Observer observer) {
        // A null observer is ignored rather than passed to the sensor.
        if (observer == null)
            return;
        getInstance().orientationSensor.removeObserver(observer);
    }

    public static String readCpuInfo() {
        String result = "";
        InputStream is;
        try {
            // Runs cat on /proc/cpuinfo as a child process and reads its standard output in
            // 1024-byte chunks.
            String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
            ProcessBuilder cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = is.read(buffer)) != -1) {
                // Each chunk is echoed to standard output as well as appended to the result.
                System.out.println(new String(buffer, 0, count));
                result = result + new String(buffer, 0, count);
            }
            is.close();

        } catch (Exception ex) {
            // On failure the trace is printed and whatever text was read so far, possibly empty,
            // is returned.
            ex.printStackTrace();
        }
        return result;
    }

    public static void sendFeedbackEmail(Activity activity, Exception ex) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The body starts with the OS release, brand and model; the exception text follows only
        // when ex is non-null.
        String emailBody = "OS: " + Build.VERSION.RELEASE + " Device: "
                + Build.BRAND + " " + Build.MODEL + "\n\n"
                + (ex == null ? "" : (" Error message: " + ex + "\n\n"));
        // The message/rfc822 type narrows the handlers to apps that accept email-style messages.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@photo-camera.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getResources().getString(R.string.feedback_subject) + " v.1.7");
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        // The feedback log is attached only if its file exists; its path goes through getMediaUri,
        // which for a non-video path can insert a new MediaStore image row to obtain a URI.
        File bundleFile = FeedbackLog.getInstance().getFile();
        if (bundleFile.exists()) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, getMediaUri(activity, bundleFile.getAbsolutePath()));
        }
        activity.startActivity(emailIntent);
    }

    public static void openFacebookPage(Activity activity) {
        Intent intent;
        try {
            // getPackageInfo throws when the Facebook app is not installed, so the catch switches
            // from the app's fb: scheme to the web page.
            activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplecamera"));
        }
        activity.startActivity(intent);
    }

    public static void openMarketPage(Context context, String packageName) {
        Intent intent;
        try {
            // The market: scheme needs an app that handles it; if startActivity throws, the same
            // details page is opened over https instead.
            String url = "market://details?id=" + packageName;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            String url = "https://play.google.com/store/apps/details?id=" + packageName;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }

    public static void openAppOnMarket(Activity activity) {
        CameraApplication.openMarketPage(activity, "com.ixlevia.cameraplus");
    }


    /**
     * Records filePath in the external images table. Latitude comes from gpsCoords[0] and
     * longitude from gpsCoords[1], added only when the GEOTAGGING setting is on. Second-based
     * columns take dateTaken divided by 1000, so 5500 ms becomes 5, while DATE_TAKEN keeps
     * milliseconds. Errors are printed and swallowed, and the cursor is closed in finally.
     */
    public static void addToMediaStore(String filePath, long dateTaken, int orientation, double[] gpsCoords) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = getInstance().getContentResolver();
            String[] projection = new String[]{MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA
            };
            // filter by path
            String selection = MediaStore.Images.ImageColumns.DATA + "=?";
            String[] selectionArgs = new String[]{filePath};
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Images.ImageColumns._ID);

            // A null cursor skips the write entirely; otherwise an empty result means the path is
            // new and it is inserted with all date columns.
            if (cursor != null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
                if (getInstance().getPhotoStudioPrefs().getBoolean("GEOTAGGING") && gpsCoords != null) {
                    values.put(MediaStore.Images.ImageColumns.LATITUDE, gpsCoords[0]);
                    values.put(MediaStore.Images.ImageColumns.LONGITUDE, gpsCoords[1]);
                }
                if (!cursor.moveToFirst()) {
                    values.put(MediaStore.Images.ImageColumns.DATA, filePath);
                    values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateTaken / 1000L);
                    values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken / 1000L);
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    // Existing rows with the same path get orientation, optional location and a
                    // refreshed DATE_MODIFIED; DATE_ADDED and DATE_TAKEN keep their old values.
                    values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken / 1000L);
                    resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, selection, selectionArgs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads DATE_MODIFIED of the first row at uri; returns 0 when there is no row, no cursor, or
     * any exception.
     */
    public static long getLastModified(Uri uri) {
        long result = 0;
        Cursor cursor = null;
        try {
            ContentResolver resolver = getInstance().getContentResolver();
            String[] proj = { MediaStore.Images.ImageColumns.DATE_MODIFIED };
            cursor = resolver.query(uri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(proj[0]);
                result = cursor.getLong(columnIndex);
            }

        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static void updateDateModified(Uri uri) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = getInstance().getContentResolver();
            // Queries all columns only to confirm a row exists before updating it; the new
            // DATE_MODIFIED is the current time in seconds.
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED,
                        System.currentTimeMillis() / 1000);
                resolver.update(uri, values, null, null);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void clearCachedImage() {
        // The bitmap goes to HackBitmapFactory.free before the reference is dropped; the path is
        // cleared with it so hasValidCachedImage reports false afterwards.
        HackBitmapFactory.free(previewBitmap);
        previewBitmap = null;
        cachedImagePath = null;
    }


    /**
     * True only when a path is cached and its file exists with nonzero length. A missing or empty
     * file also clears the cached bitmap and path as a side effect.
     */
    public static boolean hasValidCachedImage() {
        boolean result = cachedImagePath != null;
        if (result) {
            File f = new File(cachedImagePath);
            if (!f.exists() || f.length() == 0) {
                CameraApplication.clearCachedImage();
                return false;
            }
        }
        return result;
    }

    private void initLibraries() {
        // These setup steps run on a new background thread, so onCreate returns before templates
        // are loaded or the font provider is set.
        new Thread() {
            @Override
            public void run() {
                RecyclerViewHelper.getInstance().setListener(new AdMobBanner());
                // The miniature registry is registered before load is called, so any notification
                // load sends reaches it.
                TemplateManager.getInstance().addObserver(TemplateMiniatureRegistry.getInstance());
                TemplateManager.getInstance().load();
                FontLibrary.getInstance().setProvider(new CustomFontProvider());
            }
        }.start();
    }

    /**
     * Picks the candidate nearest the display size by Euclidean distance on width and height,
     * skipping square sizes. Example: for a 1920x1080 display, 1920x1088 is at distance 8 and
     * 1280x720 at about 734, so 1920x1088 wins. If every candidate is square the last one is
     * returned, and an empty list gives null.
     */
    public Pair<Integer, Integer> selectPreviewSize(Camera camera, String cameraId, int displayWidth, int displayHeight) {
        List<Pair<Integer, Integer>> pairs;
        // The provider's list is keyed by cameraId; without a provider, camera must be non-null
        // since its supported preview sizes are read.
        if (sizeProvider != null) {
            pairs = sizeProvider.getOutputSizes(cameraId);
        } else {
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            pairs = new ArrayList<Pair<Integer, Integer>>();
            for (Camera.Size size : sizes) {
                pairs.add(Pair.create(size.width, size.height));
            }
        }

        pairs = SizeCalculator.filterSizes(pairs, displayWidth, displayHeight);
        double distance = Integer.MAX_VALUE;
        Pair<Integer, Integer> result = null;
        Pair<Integer, Integer> last = null;
        for (Pair<Integer, Integer> pair : pairs) {
            last = pair;
            if (pair.first.equals(pair.second)) {
                continue;
            }

            double d = Math.sqrt(Math.pow(pair.first - displayWidth, 2) + Math.pow(pair.second - displayHeight, 2));
            // Ties keep the earlier pair because the comparison is strict.
            if (d < distance) {
                distance = d;
                result = pair;
            }
        }

        if (result == null) {
            result = last;
        }
        return result;
    }


    /**
     * Prefers the MediaStore file path for the URI and falls back to the URI's own path when that
     * lookup yields null.
     */
    public String getPathFromUri(Uri uri, Activity activity) {
        String result = uri.getPath();
        String filePath = getFilePath(activity, uri);
        return filePath != null ? filePath : result;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * Runs once; later calls return early until setOutputSizesProvider clears the flag. Key "0" is
     * used for the back camera and "1" for the front. setPreviewSize should run first, since
     * previewWidth and previewHeight feed both the choice and the filtering.
     */
    public void initBackCameraSizes(Camera camera) {
        if (backSizesSet) {
            return;
        }
        // When neither a camera nor a provider is available nothing is computed and the flag stays
        // false, so a later call can retry.
        if (camera != null || sizeProvider != null) {
            backPictureSize = selectPreviewSize(camera, String.valueOf(0), previewWidth, previewHeight);
            backSizesSet = true;
            computePictureSizes(camera, String.valueOf(0), backIndices, backLabels, backPictureSize,
                    "BACK_CAMERA_IMAGE_SIZE2", "BACK_CAMERA_IMAGE_RESOLUTION_INDEX2");
        }
    }

    public void initFrontCameraSizes(Camera camera) {
        if (frontSizesSet) {
            return;
        }
        // Same flow as the back camera with key "1", skipped on devices without a front camera;
        // the flag stays false in that case.
        if (CameraUtils.hasFrontCamera() && (camera != null || sizeProvider != null)) {
            frontPictureSize = selectPreviewSize(camera, String.valueOf(1), previewWidth, previewHeight);
            frontSizesSet = true;
            computePictureSizes(camera, String.valueOf(1), frontIndices, frontLabels, frontPictureSize,
                    "FRONT_CAMERA_IMAGE_SIZE2", "FRONT_CAMERA_IMAGE_RESOLUTION_INDEX2");
        }
    }

    /**
     * Builds up to three picture options for one camera from the chosen preview size pair. Example
     * with sizes 4000x3000, 2000x1500, 1280x960, 640x480 and pair 1280x720 (area 921600): small is
     * 640x480 (index 3), large 4000x3000 (index 0), normal 2000x1500 (index 1). Labels become
     * small 480x640, normal 1500x2000, large 3000x4000 with indices 3, 1, 0; labels print height
     * before width.
     */
    public void computePictureSizes(Camera camera, String key, List<Integer> indices, List<String> labels,
            Pair<Integer, Integer> pair, String prefSize, String prefIdx) {

        // Without a camera or provider there is no size source, so the lists are left untouched.
        if (camera == null && sizeProvider == null)
            return;
        // Area of the preview size; the small option must not exceed it.
        int s = pair.first * pair.second;

        List<Pair<Integer, Integer>> pairs;
        if (sizeProvider != null) {
            pairs = sizeProvider.getOutputSizes(key);
        } else {
            List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
            pairs = new ArrayList<Pair<Integer, Integer>>();
            for (Camera.Size size : sizes) {
                pairs.add(Pair.create(size.width, size.height));
            }
        }

        pairs = SizeCalculator.filterSizes(pairs, previewWidth, previewHeight);

        int lindex = -1;
        int mindex = -1;
        int nindex = -1;

        // the first size not larger than the given one becomes the small option
        Pair<Integer, Integer> min = pair;
        for (int i = 0; i < pairs.size(); i++) {
            Pair<Integer, Integer> size = pairs.get(i);
            // List order decides, not closeness: the first match in filtered order wins. The match
            // also overwrites frontPictureSize or backPictureSize, chosen by whether prefSize is
            // the front key. With no match, min stays pair and nindex stays -1.
            if (size.first * size.second <= s) {
                if ("FRONT_CAMERA_IMAGE_SIZE2".equals(prefSize)) {
                    frontPictureSize = size;
                } else {
                    backPictureSize = size;
                }
                min = size;
                nindex = i;
                break;
            }
        }
        // From here s is the small option's area; only sizes at least that large go into filtered.
        s = min.first * min.second;

        // Float.MIN_VALUE is the smallest positive float, so any positive area beats it and lindex
        // lands on the first size with the greatest area.
        float sf = Float.MIN_VALUE;
        List<Pair<Integer, Integer>> filtered = new ArrayList<Pair<Integer, Integer>>();

        for(int i = 0; i < pairs.size(); i++) {
        	Pair<Integer, Integer> size = pairs.get(i);
            int square = size.first * size.second;
            if (sf < square) {
                sf = square;
                lindex = i;
            }
            if (square >= s) {
                filtered.add(size);
            }
        }

        indices.clear();
        labels.clear();

        // pairs must be non-empty here, since lindex is set only when the loop sees a size.
        Pair<Integer, Integer> max = pairs.get(lindex);

        // A normal option is considered only when at least two sizes are no smaller than min.
        if (filtered.size() > 1) {
            // The target is the per-axis midpoint of min and max, halved by shift: with max
            // 4000x3000 and min 640x480 that is 2320x1740, area 4036800.
            int w = (max.first + min.first) >> 1;
            int h = (max.second + min.second) >> 1;

            if (w > 0 && h > 0) {
                // the normal option is the size between min and max whose area is closest to w * h
                int dst = w * h;
                Pair<Integer, Integer> mid = null;
                for (int i = 0; i < pairs.size(); i++) {
                    Pair<Integer, Integer> pair2 = pairs.get(i);
                    // Only sizes strictly inside min and max on both axes qualify; on equal
                    // distance the earlier one is kept because >= skips the later.
                    if (pair2.first < max.first && pair2.second < max.second &&
                            pair2.first > min.first && pair2.second > min.second) {
                        if (mid != null) {
                            int squareA = pair2.first * pair2.second;
                            int squareB = mid.first * mid.second;
                            if (Math.abs(squareA - dst) >= Math.abs(squareB - dst)) {
                                continue;
                            }
                        }
                        mindex = i;
                        mid = pair2;
                    }
                }

                // A normal option equal to min would duplicate the small label, so it is dropped
                // and mindex reset.
                if (mid == null || (min.first.equals(mid.first) && min.second.equals(mid.second))) {
                    mindex = -1;
                } else {
                    labels.add(getResources().getString(R.string.normal, mid.second + "x" + mid.first));
                    indices.add(mindex);
                }
            }
        }

        // The large option is always added, after any normal one.
        labels.add(getResources().getString(R.string.large, max.second + "x" + max.first));
        indices.add(lindex);

        // The small option is inserted at the front only when it differs from max, so a single
        // distinct size yields just one label.
        if (!min.first.equals(max.first) || !min.second.equals(max.second)) {
            indices.add(0, nindex);
            labels.add(0, getResources().getString(R.string.small, min.second + "x" + min.first));
        }

        // prefSize holds a position in labels and indices, while prefIdx below receives an index
        // into the filtered size list.
        int index = prefs.getIntOrZero(prefSize);

        // -1 means no position has been chosen: normal is preferred when all three options exist,
        // then large, else position 0; the choice is written back so later runs skip this branch.
        if (index == -1) {
            if (mindex != -1 && indices.size() > 2) {
                index = 1;
                nindex = mindex;
            } else if (lindex != -1) {
                index = indices.size() - 1;
                nindex = lindex;
            } else {
                index = 0;
                nindex = -1;
            }
            prefs.putLong(prefSize, index);
        } else {
            // A stored last position maps to the large size and any other nonzero position to
            // normal when one exists; otherwise nindex keeps the small size's index.
            if (index == indices.size() - 1) {
                nindex = lindex;
            } else if (mindex != -1 && index != 0) {
                nindex = mindex;
            }
        }

        // Written on every call, so the stored index tracks the current size list.
        prefs.putLong(prefIdx, nindex);
    }


    /**
     * Clearing both flags makes the next init call rebuild sizes from the new provider.
     */
    public void setOutputSizesProvider(OutputSizesProvider sizeProvider) {
        this.sizeProvider = sizeProvider;
        this.backSizesSet = false;
        this.frontSizesSet = false;
    }

    private SVG dateSticker;

    public void setDateSticker(SVG dateSticker) {
        this.dateSticker = dateSticker;
    }

    public void setLabels(List<String> labels) {
        // A null argument is ignored and the previous list kept.
        if (labels == null) return;
        this.labels = labels;
    }

    public SettingsStore getPhotoStudioPrefs() {
        // Reads the settings from AppContextProvider on each call rather than using the prefs
        // field set in onCreate.
        return AppContextProvider.getSettings();
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<String> getBackLabels() {
        return backLabels;
    }

    public List<Integer> getBackIndices() {
        return backIndices;
    }

    public boolean hasBackCameraSizes() {
    	return backSizesSet;
    }

    public List<String> getFrontLabels() {
        return frontLabels;
    }

    public List<Integer> getFrontIndices() {
        return frontIndices;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any AppContextProvider.getSettings call, including the prefs assignment
        // below.
        AppContextProvider.initialize(this,
                "PHOTO_STUDIO_CAMERA", Environment.DIRECTORY_DCIM, "camera_", "com.ixlevia.photostudio.provider",
                new CameraPreferenceDefaults())
                .configure(new FilterPackManager(this), new FilterPackStore(), null, null, new AppComponentDefaults(),
                        new DefaultBundleCache(), new AppResourceDefaults(), new KeyProvider(), false);

        BillingHelper.initialize(this);
        StickerManager.getInstance().setStickerSource(new StickerSourceProvider());


        prefs = AppContextProvider.getSettings();
        // Any stored code other than 50 marks a version change; 50 is then written so the next
        // launch sees none.
        if (prefs.getIntOrZero("PREFS_VERSION_CODE") != 50) {
        	versionChanged = true;
        }
        prefs.putLong("PREFS_VERSION_CODE", 50);

        // Created only here, after settings setup; the static orientation helpers depend on it.
        orientationSensor = new OrientationSensor(this);
        orientationSensor.enable();

        initLibraries();
    }

    /**
     * True when the device's natural orientation is landscape, as on most tablets: the screen is
     * landscape at rotation 0 or 180. Photos and flips then keep the sensor's axes.
     */
    public static boolean isLandscapeDevice() {
        CameraApplication app = getInstance();
        int rotation = ((WindowManager) app.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        boolean landscape = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Example: a phone held in landscape reports rotation 90 and a landscape configuration, so
        // both flags are true and the result is false; a tablet at rotation 0 in landscape gives
        // true.
        return landscape != turned;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public boolean hasFrontCameraSizes() {
        return frontSizesSet;
    }

    /**
     * The message is chosen by exception type, defaulting to the generic error string; every way
     * out of the dialog, including cancel, finishes the activity, and the positive button first
     * sends feedback with ex.
     */
    public static void showCriticalError(final Activity activity, final Exception ex) {

        String message = activity.getResources().getString(R.string.some_error_message);
        if (ex instanceof RSRuntimeException) {
            message = "We're so sorry but application requires CPU ARMv7. " +
                    "Currently this application is not compatible with your device. We're working on support your device.";
        } else if (ex instanceof NoCamerasException) {
            message = activity.getResources().getString(R.string.no_cameras);
        } else if (ex instanceof CameraViewfinder.CantConnectCamera) {
            message = activity.getResources().getString(R.string.cant_connect_camera);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle("Example Camera+").setIcon(null)
                .setMessage(message)
                .setPositiveButton(R.string.sup, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CameraApplication.sendFeedbackEmail(activity, ex);
                        dialog.cancel();
                        activity.finish();
                    }
                }).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        activity.finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.finish();
                    }
                });
        alertDialogBuilder.create().show();
    }


    /**
     * Shows the review prompt at most once per three hours (10800000 ms = 3 x 3600 x 1000). The
     * first call only records the current time and returns false. Later calls also need the
     * SHOW_MAKE_REVIEW_ALERT setting and a non-null activity; showing the dialog restarts the
     * timer and returns true.
     */
    public boolean showReviewAlert(final Activity activity) {
        long storedTime = prefs.getLongOrZero("FIRST_TIME_SHOW_REVIEW_ALERT");
        if (storedTime == 0) {
            prefs.putString("FIRST_TIME_SHOW_REVIEW_ALERT",
                    String.valueOf(System.currentTimeMillis()));
        } else if (System.currentTimeMillis() - storedTime >= 10800000L) {

            if (prefs.getBoolean("SHOW_MAKE_REVIEW_ALERT") &&
                    activity != null) {
                prefs.putString("FIRST_TIME_SHOW_REVIEW_ALERT",
                        String.valueOf(System.currentTimeMillis()));
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	
                LayoutInflater adbInflater = activity.getLayoutInflater();
                LinearLayout layout = (LinearLayout) adbInflater.inflate(R.layout.alert_with_checkbox, null);
                final CheckBox box = (CheckBox) layout.findViewById(R.id.checkDontAsk);
                builder.setTitle(R.string.make_review).setIcon(null)
                        .setMessage(R.string.review_title)
                        .setView(layout)
                        .setPositiveButton(R.string.make_review, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                CameraApplication.openAppOnMarket(activity);
                                // Opening the store page also turns the prompt off for good.
                                prefs.putString("SHOW_MAKE_REVIEW_ALERT", "0");
                            }

                        }).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Later turns the prompt off only when the checkbox is ticked, and
                                // always finishes the activity.
                                if (box.isChecked()) {
                                    prefs.putString("SHOW_MAKE_REVIEW_ALERT", "0");
                                }
                                dialog.cancel();
                                activity.finish();
                            }
                        });
                builder.create().show();
                return true;
            }
        }
        return false;
    }
    /**
     * Resolves the path to a MediaStore URI, marks that row as an image, then deletes it; true
     * only when at least one row was deleted. Any failure, including a null URI, yields false.
     */
    public static boolean deleteMediaFile(String filePath) {
        Context appContext = CameraApplication.getInstance().getApplicationContext();
        Uri mediaUri = getMediaUri(appContext, filePath);
        if (mediaUri != null) {
            try {
                ContentResolver deleteResolver = appContext.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                deleteResolver.update(mediaUri, contentValues, null, null);
                return deleteResolver.delete(mediaUri, null, null) > 0;
            } catch (Throwable ignored) {

            }
        }
        return false;
    }

    public static Uri getMediaUri(Context context, String filePath) {
        // FilePathStore.isVideoPath picks the video or image table; only the image branch can
        // create a row.
        if (FilePathStore.isVideoPath(filePath)) {
            return getVideoUri(context, filePath);
        } else {
            return getImageUri(context, filePath);
        }
    }

    /**
     * Returns a Files-table URI built from the row id when the first row's path matches exactly.
     * With no row, a new image row is inserted with the current time and its URI returned. A first
     * row with a different path, a null resolver or any exception yields null.
     */
    public static Uri getImageUri(Context context, String filePath) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                return null;
            }

            String[] projection = new String[]{MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA};
            String selection = MediaStore.Images.ImageColumns.DATA + "=?";
            String[] selectionArgs = new String[]{filePath};

            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, MediaStore.Images.ImageColumns._ID);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String pathValue = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        if (pathValue.equals(filePath)) {
                            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                            return MediaStore.Files.getContentUri("external", id);
                        }
                    } else {
                        long dateTaken = System.currentTimeMillis();
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.Images.ImageColumns.DATA, filePath);
                        cv.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateTaken / 1000L);
                        cv.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken / 1000L);
                        cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
                        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Same lookup as getImageUri on the video table, but an unknown path gives null instead of a
     * new row.
     */
    public static Uri getVideoUri(Context context, String filePath) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                return null;
            }

            String[] projection = new String[]{MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.Media.DATA};
            String selection = MediaStore.Video.VideoColumns.DATA + "=?";
            String[] selectionArgs = new String[]{filePath};

            Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, MediaStore.Video.VideoColumns._ID);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String pathValue = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                        if (pathValue.equals(filePath)) {
                            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                            return MediaStore.Files.getContentUri("external", id);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }


    /**
     * Supplies (width, height) pairs per camera id; the init methods pass "0" for back and "1" for
     * front, and the same list serves both preview and picture size selection.
     */
    public interface OutputSizesProvider {
        List<Pair<Integer, Integer>> getOutputSizes(String key);
    }
}
