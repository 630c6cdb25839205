package com.ixlevia.photostudio.utils;

import android.os.Environment;

import com.ixlevia.photostudio.app.AppContextProvider;

import java.io.File;
import java.util.Vector;

/**
 * The storages the user can browse for files: the primary external storage first, then the
 * other mounted app-specific external folders' volumes.
 */
public final class StorageManager {

    public static class Storage {
        public final String path;

        public Storage(String path) {
            this.path = path;
        }
    }

    private StorageManager() {
    }

    public static Vector<Storage> getStorages() {
        Vector<Storage> storages = new Vector<>();
        storages.add(new Storage(Environment.getExternalStorageDirectory().getAbsolutePath()));
        File[] dirs = AppContextProvider.getContext().getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            if (dirs[i] != null) {
                storages.add(new Storage(dirs[i].getAbsolutePath()));
            }
        }
        return storages;
    }
}
