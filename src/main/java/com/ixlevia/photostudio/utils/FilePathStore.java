/*
 * Keeps an ordered list of file paths as a JSON array in files.txt under the app's external files
 * directory. Each operation starts from loadFilePaths, which creates the file if it is absent and
 * treats empty or unparsable content as an empty list. It then builds a new JSONArray and passes
 * it to saveFilePaths, which deletes and recreates the file before writing. Nothing caches the
 * list between calls, so each call sees only what the last save left on disk.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class FilePathStore {

    public static JSONArray getFilePaths(Context context) {
        return loadFilePaths(context);
    }

    public static void addFilePath(Context context, String path) {
        // Inserting at position 0 keeps the most recently added path first.
        insertFilePath(context, path, 0);
    }

    public static void insertFilePath(Context context, String path, int position) {
        JSONArray newPaths = new JSONArray();
        JSONArray paths = loadFilePaths(context);
        // The output is one longer than the input: slots before position are copied as they are,
        // the slot at position takes the new path, and later slots shift by one, so [a, b] with x
        // at 1 gives [a, x, b]. A position outside 0..length never reaches the insert branch, so
        // the path is left out and the one failing read is logged.
        for (int i = 0; i < paths.length() + 1; i++) {
            String currentValue = null;
            try {
                if (i < position) {
                    currentValue = paths.getString(i);
                } else if (i > position) {
                    currentValue = paths.getString(i - 1);
                } else {
                    newPaths.put(path);
                    continue;
                }
                newPaths.put(currentValue);
            } catch (JSONException e) {
                Log.e(FilePathStore.class.getSimpleName(), "error adding path to images list: " + e);
                e.printStackTrace();
            }
        }
        saveFilePaths(context, newPaths);
    }

    private static void saveFilePaths(Context context, JSONArray jsonArray) {
        File file = new File(getFilesDirPath(context), "files.txt");
        // Deleting first means the append-mode writer below starts from an empty file instead of
        // writing after the old list.
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(file, true));
            out.append(jsonArray.toString());
            out.newLine();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // This runs after the explicit close too, so it also covers the case where append
            // throws.
            FileIOTools.close(out);
        }
    }

    public static boolean isVideoPath(String path) {
        if (path == null) {
            return false;
        }
        // Only a case-sensitive .mp4 suffix counts as video, and null is not video.
        return path.endsWith(".mp4");
    }

    /**
     * Drops every entry equal to path, not only the first. It returns the index of the last match
     * in the old list, or -1 when none matched, and rewrites the file even when nothing changed.
     */
    public static int removeFilePath(Context context, String path) {
        JSONArray paths = loadFilePaths(context);
        JSONArray newPaths = new JSONArray();
        int position = -1;
        for (int i = 0; i < paths.length(); i++) {
            try {
                if (!paths.getString(i).equals(path)) {
                    newPaths.put(paths.getString(i));
                } else {
                    position = i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        saveFilePaths(context, newPaths);
        return position;
    }

    public static String getFilesDirPath(Context context) {
        // Gives the base directory, with a trailing slash, that both loading and saving put
        // files.txt in.
        return context.getExternalFilesDir(null) + "/";
    }

    /**
     * Each removeFilePath call reloads and rewrites the file, while this loop keeps indexing its
     * own snapshot, so its indices stay valid through removals. A path counts as missing when its
     * file does not exist or has zero length.
     */
    public static boolean removeMissingFiles(Context context) {
        JSONArray filePaths = loadFilePaths(context);
        boolean hasChange = false;
        for (int i = 0; i < filePaths.length(); i++) {
            try {
                String path = filePaths.getString(i);
                File file = new File(path);
                if (!file.exists() || file.length() == 0) {
                    removeFilePath(context, path);
                    hasChange = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hasChange;
    }

    private static JSONArray loadFilePaths(Context context) {
        File file = new File(getFilesDirPath(context), "files.txt");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String json = readFileToString(file);
        JSONArray paths;
        // An empty string comes only from a file with no lines or one that could not be read; any
        // other content goes to the JSON parser.
        if (json.equals("")) {
            return new JSONArray();
        }
        try {
            paths = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
            paths = new JSONArray();
        }
        return paths;
    }

    private static String readFileToString(File file) {
        BufferedReader br = null;
        String line;
        StringBuilder builder = new StringBuilder();
        try {
            br = new BufferedReader(new FileReader(file));
            while ((line = br.readLine()) != null) {
                builder.append(line).append('n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }

        return builder.toString();
    }

}
