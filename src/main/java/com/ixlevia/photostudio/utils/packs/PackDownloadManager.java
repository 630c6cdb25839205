/*
 * Keeps the pack list and the pack files in step with the pack server. refreshPackList fetches the
 * list on a worker thread, downloads any missing previews, saves the list to packs.json and then
 * reloads the pack store on the main thread. download fetches a pack's zip into the cache, unpacks
 * it into the pack's folder and finishes on the main thread by saving the pack as expanded. delete
 * removes the files the store lists and saves the pack as not expanded. Both finish in
 * packsChanged, which reloads textures, fonts and stickers before it broadcasts.
 */
package com.ixlevia.photostudio.utils.packs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixlevia.cameraplus.pack.PackItem;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.net.DownloadManager;
import com.ixlevia.photostudio.net.PackUrls;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.FontLibrary;
import com.ixlevia.photostudio.utils.StickerManager;
import com.ixlevia.photostudio.utils.TextureManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Packs from the pack server: the pack list, kept in the app's data folder where the pack store
 * reads it, and each pack's archive, unpacked into the pack's folder there and installed into the
 * pack store. Transfers run on their own threads; their results come back on the main thread and
 * go out as DownloadManager broadcasts.
 */
public class PackDownloadManager {
    /**
     * Created lazily under the class lock, so all callers share one set of running downloads.
     */
    private static PackDownloadManager instance;

    /**
     * Holds the ids of packs with a running download. It is filled on the calling thread and
     * emptied on the main thread, which is why it is synchronized. Its add returning false is what
     * blocks a second download of the same pack.
     */
    private final Set<Integer> downloading = Collections.synchronizedSet(new HashSet<Integer>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized PackDownloadManager getInstance() {
        if (instance == null) {
            instance = new PackDownloadManager();
        }
        return instance;
    }

    public boolean isDownloading(int packId) {
        return downloading.contains(packId);
    }

    private static File getPackListFile() {
        return new File(FileIOTools.getDataDir(AppContextProvider.getContext()), "packs.json");
    }

    /** The pack list the pack server gave last; empty before the first. */
    public static JSONArray readPackList() {
        // Any failure, such as no file yet or text that is not JSON, gives an empty list instead
        // of an exception.
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(getPackListFile());
            copy(in, text);
            in.close();
            return new JSONArray(text.toString("UTF-8"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Fetches the pack list and the packs' previews, then reloads the pack store. Without an
     * answer from the server the list stays as it was.
     */
    public void refreshPackList() {
        final Context context = AppContextProvider.getContext();
        new Thread() {
            @Override
            public void run() {
                try {
                    ByteArrayOutputStream list = new ByteArrayOutputStream();
                    DownloadManager.fetch(PackUrls.getPackListUrl(), list, null);
                    // The answer is parsed before anything is written, so a reply that is not a
                    // JSON array throws. In that case the saved list is left as it was.
                    JSONArray packs = new JSONArray(list.toString("UTF-8"));
                    for (int i = 0; i < packs.length(); i++) {
                        JSONObject pack = packs.getJSONObject(i);
                        // Each pack gets a folder named after its "id" field. The preview is
                        // fetched only when the entry has a "preview" and the file is not there
                        // yet.
                        String dir = FileIOTools.createDirectoryForPack(FileIOTools.getDataDir(context), pack.getString("id"));
                        File preview = new File(dir, "preview.png");
                        if (pack.has("preview") && !preview.exists()) {
                            try {
                                fetchFile(PackUrls.getUrl(pack.getString("preview")), preview, null);
                            } catch (IOException e) {
                                // A partly written preview is removed so the next refresh tries
                                // again. A failed preview does not stop the other packs or the
                                // saving of the list.
                                preview.delete();
                                e.printStackTrace();
                            }
                        }
                    }
                    OutputStream out = new FileOutputStream(getPackListFile());
                    try {
                        out.write(list.toByteArray());
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This is posted even when the fetch failed, so the store still reloads from
                // whatever list is on disk and the screens are told.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppContextProvider.getPackStore().load();
                        DownloadManager.send(context, DownloadManager.ACTION_PACK_LIST_CHANGED);
                    }
                });
            }
        }.start();
    }

    /** Downloads the pack's archive, unpacks it into the pack's folder and installs the pack. */
    public void download(final int packId) {
        final BasePackagesStore store = AppContextProvider.getPackStore();
        Pack pack = store.getPack(packId);
        // Nothing happens for an unknown pack, an installed pack or a pack already downloading.
        // The add in the last test also marks the pack as downloading.
        if (pack == null || pack.isInstalled() || !downloading.add(packId)) {
            return;
        }
        final Context context = AppContextProvider.getContext();
        final String url = PackUrls.getUrl(pack.getUrl());
        // The URL and the folder are read from the store on the calling thread, before the worker
        // starts.
        final File dir = new File(store.getPackPath(packId));
        new Thread() {
            @Override
            public void run() {
                boolean unpacked = false;
                File archive = new File(context.getCacheDir(), packId + ".zip");
                try {
                    fetchFile(url, archive, new DownloadManager.ProgressListener() {
                        // Starting at -1 makes the first progress callback always post, even at 0
                        // percent.
                        private int percent = -1;

                        @Override
                        public void onProgress(final int receivedBytes, int totalBytes) {
                            // The multiplication is done in long so large byte counts do not
                            // overflow. For example, 512000 of 2048000 bytes gives 25. An unknown
                            // total of 0 or less reports 0.
                            final int newPercent = totalBytes > 0 ? (int) (receivedBytes * 100L / totalBytes) : 0;
                            // A post is made only when the whole percent changes, so a download
                            // sends at most about 101 progress events however many chunks arrive.
                            if (newPercent != percent) {
                                percent = newPercent;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setReceivedBytes(store.getPack(packId), receivedBytes);
                                        DownloadManager.sendEvent(context, DownloadManager.CODE_PROGRESS, packId, newPercent);
                                    }
                                });
                            }
                        }
                    });
                    unzip(archive, dir);
                    unpacked = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The cached archive is removed whether the download succeeded or not.
                archive.delete();
                final boolean done = unpacked;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishDownload(context, packId, done);
                    }
                });
            }
        }.start();
    }

    private void finishDownload(Context context, int packId, boolean unpacked) {
        // The id is removed before any check, so a failed pack can be downloaded again.
        downloading.remove(packId);
        BasePackagesStore store = AppContextProvider.getPackStore();
        Pack pack = store.getPack(packId);
        // The byte counter is reset on success and on failure. A pack removed from the store in
        // the meantime counts as a failure.
        setReceivedBytes(pack, 0);
        if (!unpacked || pack == null) {
            DownloadManager.sendEvent(context, DownloadManager.CODE_FAILED, packId, 0);
            return;
        }
        pack.setExpanded(true);
        store.savePack(pack);
        packsChanged(context, DownloadManager.CODE_PACK_READY, packId);
    }

    /** Removes the pack's files from its folder and uninstalls it. */
    public void delete(int packId) {
        BasePackagesStore store = AppContextProvider.getPackStore();
        Pack pack = store.getPack(packId);
        if (pack == null || !pack.isInstalled()) {
            return;
        }
        // Only the file names the store lists for the pack are deleted; the folder itself stays.
        for (String name : store.getPackFiles(packId)) {
            new File(store.getPackPath(packId), name).delete();
        }
        pack.setExpanded(false);
        store.savePack(pack);
        packsChanged(AppContextProvider.getContext(), DownloadManager.CODE_PACK_REMOVED, packId);
    }

    /** The stickers, the pack textures and the pack fonts are loaded again, then the screens told. */
    private static void packsChanged(final Context context, final int code, final int packId) {
        TextureManager.getInstance().loadPackTextures();
        FontLibrary.getInstance().loadPackFonts();
        // The pack event and both list broadcasts go out only once the sticker reload calls back,
        // so screens that receive them see the new content.
        StickerManager.getInstance().reload(new Runnable() {
            @Override
            public void run() {
                DownloadManager.sendEvent(context, code, packId, 100);
                DownloadManager.send(context, DownloadManager.ACTION_PACK_LIST_CHANGED);
                DownloadManager.send(context, DownloadManager.ACTION_REFRESH_PACK_LIST);
            }
        });
    }

    private static void setReceivedBytes(Pack pack, int bytes) {
        // Only PackItem packs track received bytes; other packs are left unchanged.
        if (pack instanceof PackItem) {
            ((PackItem) pack).setReceivedBytes(bytes);
        }
    }

    private static void fetchFile(String url, File file, DownloadManager.ProgressListener listener) throws IOException {
        // The stream is closed even when the fetch throws. A partly written file then stays until
        // the caller deletes it.
        OutputStream out = new FileOutputStream(file);
        try {
            DownloadManager.fetch(url, out, listener);
        } finally {
            out.close();
        }
    }

    /** The archive's files go straight into the folder. */
    private static void unzip(File archive, File dir) throws IOException {
        dir.mkdirs();
        ZipInputStream in = new ZipInputStream(new FileInputStream(archive));
        try {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (!entry.isDirectory()) {
                    // Only the last part of each entry's name is used, so files from the archive's
                    // subfolders land directly in the folder. Entries with the same file name
                    // overwrite each other in archive order.
                    OutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()));
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        // Copying stops when read returns 0 or -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
