/*
 * Turns camera2 characteristics into plain answers for the viewfinder. Each query fetches the
 * CameraManager from the context and reads one key of one camera's characteristics, replacing a
 * missing key with a neutral default such as false, 0, 1, an empty list or a 0..0 range. Camera
 * ids come from getCameraId, which maps the index to a lens facing, and most other methods take
 * that id. Size selection goes through filterByAspectRatio, which hands the filtering to
 * SizeCalculator so both lists keep the same order.
 */
package com.ixlevia.cameraplus.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Pair;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads what the viewfinder needs from the camera2 characteristics. Cameras are chosen by index:
 * 0 is the back camera and 1 the front one.
 */
public class Camera2Utils {

    private static CameraManager manager(Context context) {
        return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    private static CameraCharacteristics characteristics(Context context, String cameraId) throws CameraAccessException {
        return manager(context).getCameraCharacteristics(cameraId);
    }

    /**
     * The id of the camera facing the indexed way, else the first camera; null without cameras.
     */
    public static String getCameraId(Context context, int activeIdx) throws CameraAccessException {
        // Any index other than 1 means the back camera, so 0 and 2 both look for LENS_FACING_BACK.
        int facing = activeIdx == 1 ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK;
        String[] ids = manager(context).getCameraIdList();
        for (String id : ids) {
            // Cameras are checked in the order the manager lists them, so the first matching id
            // wins; a camera with no facing entry never matches.
            Integer lensFacing = characteristics(context, id).get(CameraCharacteristics.LENS_FACING);
            if (lensFacing != null && lensFacing == facing) {
                return id;
            }
        }
        // The fallback used when no camera faces the wanted way: for example, a device with only a
        // front camera asked for index 0 gets that front camera.
        return ids.length > 0 ? ids[0] : null;
    }

    public static int getCameraCount(Context context) throws CameraAccessException {
        return manager(context).getCameraIdList().length;
    }

    public static boolean isLegacyHardware(Context context, String cameraId) throws CameraAccessException {
        // A null id, which getCameraId gives on a device without cameras, is reported as
        // non-legacy instead of being looked up.
        if (cameraId == null) {
            return false;
        }
        Integer level = characteristics(context, cameraId).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        return level != null && level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
    }

    public static boolean isPortraitOrientation(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getSensorOrientation(Context context, String cameraId) throws CameraAccessException {
        Integer orientation = characteristics(context, cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION);
        // A missing orientation entry reads as 0 degrees.
        return orientation == null ? 0 : orientation;
    }

    public static Rect getActiveArraySize(Context context, String cameraId) throws CameraAccessException {
        return characteristics(context, cameraId).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    public static boolean isAfRegionSupported(Context context, String cameraId) throws CameraAccessException {
        Integer regions = characteristics(context, cameraId).get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        // A missing key counts as no AF region support, the same as a maximum of 0 regions.
        return regions != null && regions > 0;
    }

    /** The area AF regions are given in: the active pixel array. */
    public static Rect getFocusArea(Context context, String cameraId) throws CameraAccessException {
        return getActiveArraySize(context, cameraId);
    }

    public static List<Integer> getAfModes(Context context, String cameraId) throws CameraAccessException {
        int[] modes = characteristics(context, cameraId).get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        List<Integer> result = new ArrayList<>();
        // A missing mode list gives an empty list, so isAutoFocusSupported then reports false.
        if (modes != null) {
            for (int mode : modes) {
                result.add(mode);
            }
        }
        return result;
    }

    public static boolean isAutoFocusSupported(Context context, String cameraId) throws CameraAccessException {
        return getAfModes(context, cameraId).contains(CameraMetadata.CONTROL_AF_MODE_AUTO);
    }

    public static boolean isFlashSupported(Context context, String cameraId) throws CameraAccessException {
        Boolean available = characteristics(context, cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        return available != null && available;
    }

    /** At least 1, which means no digital zoom. */
    public static float getMaxDigitalZoom(Context context, String cameraId) throws CameraAccessException {
        Float zoom = characteristics(context, cameraId).get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // Values below 1 are raised to 1 as well (0.5 becomes 1), so the result never asks for
        // zooming out.
        return zoom == null || zoom < 1f ? 1f : zoom;
    }

    /** The exposure compensation steps of the indexed camera; 0..0 when it has none. */
    public static Range<Integer> getExposureRange(Context context, int activeIdx) throws CameraAccessException {
        // Unlike the other queries, this one takes the camera index and resolves the id itself
        // through getCameraId.
        Range<Integer> range = characteristics(context, getCameraId(context, activeIdx))
                .get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        return range == null ? new Range<>(0, 0) : range;
    }

    public static List<Size> getOutputSizes(Context context, String cameraId, int format) throws CameraAccessException {
        StreamConfigurationMap map = characteristics(context, cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // A missing configuration map, or a format the map has no output sizes for, yields an
        // empty list; otherwise the result is a new mutable list.
        Size[] sizes = map == null ? null : map.getOutputSizes(format);
        return sizes == null ? new ArrayList<Size>() : new ArrayList<>(Arrays.asList(sizes));
    }

    /**
     * The smallest 4:3 output size that covers width x height, else the largest 4:3 one (any
     * ratio when the camera has no 4:3 size); null when the camera lists no size.
     */
    public static Size chooseOptimalSize(Context context, String cameraId, int format, int width, int height) throws CameraAccessException {
        // If no size is within SizeCalculator's tolerance of 4:3, the filter keeps all sizes,
        // which is where the any-ratio fallback comes from. For example, 1920x1080 (1.78) is
        // dropped when 1440x1080 (1.33) is present.
        List<Size> sizes = filterByAspectRatio(getOutputSizes(context, cameraId, format), 4, 3);
        Size cover = null;
        Size largest = null;
        for (Size size : sizes) {
            // Areas are multiplied as long, so width times height cannot overflow an int.
            long area = (long) size.getWidth() * size.getHeight();
            // The strict comparisons keep the first of several equal-area sizes, in the camera's
            // listing order.
            if (largest == null || area > (long) largest.getWidth() * largest.getHeight()) {
                largest = size;
            }
            // Width and height are compared as given, with no swap for orientation. For a request
            // of 1000x700 among 640x480, 1280x960 and 4032x3024, only the last two cover it, and
            // 1280x960 is chosen as the smaller.
            if (size.getWidth() >= width && size.getHeight() >= height
                    && (cover == null || area < (long) cover.getWidth() * cover.getHeight())) {
                cover = size;
            }
        }
        return cover != null ? cover : largest;
    }

    /**
     * The sizes with the ratio of width x height, in their order, as SizeCalculator.filterSizes
     * keeps them, so an index saved from one list picks the same size from the other.
     */
    public static List<Size> filterByAspectRatio(List<Size> sizes, int width, int height) {
        // The sizes are copied into pairs because SizeCalculator works on Pair lists, then rebuilt
        // as new Size objects in the order it returns.
        List<Pair<Integer, Integer>> pairs = new ArrayList<>();
        for (Size size : sizes) {
            pairs.add(Pair.create(size.getWidth(), size.getHeight()));
        }
        List<Size> result = new ArrayList<>();
        for (Pair<Integer, Integer> pair : SizeCalculator.filterSizes(pairs, width, height)) {
            result.add(new Size(pair.first, pair.second));
        }
        return result;
    }
}
