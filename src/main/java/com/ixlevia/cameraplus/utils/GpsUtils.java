package com.ixlevia.cameraplus.utils;

public class GpsUtils {

    /**
     * Shared buffer that is touched only under the class lock, so concurrent calls do not
     * interleave.
     */
    private static StringBuilder builder = new StringBuilder(20);

    public static String getLatitudeRef(double latitude) {
        return latitude < 0.0d ? "S" : "N";
    }

    public static String getLongitudeRef(double longitude) {
        return longitude < 0.0d ? "W" : "E";
    }

    /**
     * Converts latitude or longitude from double to the Exif GPS rational format
     * degrees/1,minutes/1,milliseconds-of-seconds/1000.
     */
    public static final String formatGpsCoordinate(double coordinate) {
        // use absolute value of the coordinate to get the degrees, minutes & seconds
        double coord = Math.abs(coordinate);

        int degrees = (int) coord;
        coord = coord * 60.0 - degrees * 60.0;
        int minutes = (int) coord;
        coord = coord * 60.0 - minutes * 60.0;
        // Parts are truncated, not rounded, and the sign is dropped; the ref methods give the
        // hemisphere. For example, 1.2578125 gives 1 degree, 15.46875 minutes and 28.125 seconds,
        // which is "1/1,15/1,28125/1000".
        int seconds = (int) (coord * 1000);

        String res;
        synchronized(GpsUtils.class) {
            builder.setLength(0);
            builder.append(degrees).append("/1,").append(minutes).append("/1,").append(seconds).append("/1000");
            res = builder.toString();
        }
        return res;
    }

}
