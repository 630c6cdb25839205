package com.ixlevia.photostudio.constants;

/**
 * Broadcast actions shared by the pack downloads and the screens that follow them.
 */
public final class AppConstants {
    public static final String ACTION_START_DOWNLOAD_SERVICE_FOR_ONE_ITEM = "com.ixlevia.photostudio.net.DownloadManager.ACTION_START_DOWNLOAD_SERVICE_FOR_ONE_ITEM";

    private AppConstants() {
    }
}
