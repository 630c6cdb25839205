package com.ixlevia.photostudio.net;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pack downloads over HTTP. Screens listen for these local broadcasts.
 */
public class DownloadManager {
    /** Sent when packs were installed or removed. */
    public static final String ACTION_PACK_LIST_CHANGED = "com.ixlevia.photostudio.net.DownloadManager.ACTION_PACK_LIST_CHANGED";
    /** Sent when the content of the packs changed, so lists of it reload. */
    public static final String ACTION_REFRESH_PACK_LIST = "com.ixlevia.photostudio.net.DownloadManager.ACTION_REFRESH_PACK_LIST";
    /** A download's event, with the extras below. */
    public static final String ACTION_CODE_DOWNLOAD_SERVICE = "com.ixlevia.photostudio.net.DownloadManager.ACTION_CODE_DOWNLOAD_SERVICE";
    public static final String INTERNAL_CODE_KEY = "INTERNAL_CODE_KEY";
    public static final String INTERNAL_CODE_PACK_ID = "INTERNAL_CODE_PACK_ID";
    public static final String INTERNAL_CODE_DATA = "INTERNAL_CODE_DATA";

    /** Event codes: progress (data is the percent), failure, pack installed, pack removed. */
    public static final int CODE_PROGRESS = 1;
    public static final int CODE_FAILED = 2;
    public static final int CODE_PACK_READY = 3;
    public static final int CODE_PACK_REMOVED = 4;

    public interface ProgressListener {
        void onProgress(int receivedBytes, int totalBytes);
    }

    public static void sendEvent(Context context, int code, int packId, int data) {
        Intent intent = new Intent(ACTION_CODE_DOWNLOAD_SERVICE);
        intent.putExtra(INTERNAL_CODE_KEY, code);
        intent.putExtra(INTERNAL_CODE_PACK_ID, packId);
        intent.putExtra(INTERNAL_CODE_DATA, data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void send(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    /** Copies the body at the URL into out; the listener may be null. */
    public static void fetch(String url, OutputStream out, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            int total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int received = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                received += n;
                if (listener != null) {
                    listener.onProgress(received, total);
                }
            }
            in.close();
        } finally {
            connection.disconnect();
        }
    }
}
