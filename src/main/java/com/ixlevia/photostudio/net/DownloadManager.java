package com.ixlevia.photostudio.net;

/**
 * Pack downloads. Screens listen for these local broadcasts.
 */
public class DownloadManager {
    /** Sent when packs were installed or removed. */
    public static final String ACTION_PACK_LIST_CHANGED = "com.ixlevia.photostudio.net.DownloadManager.ACTION_PACK_LIST_CHANGED";
    /** The same event for the lists that show installed packs' content. */
    public static final String ACTION_REFRESH_PACK_LIST = ACTION_PACK_LIST_CHANGED;
}
