/*
 * Keeps the user's saved text settings ("cookies") in an in-memory Hashtable keyed by id and
 * mirrors them in a JSON file, text_cookies.txt, in the app's data directory. The single instance
 * resolves that directory and then loads the file into the cache, rewriting the file as it does
 * so. saveCookie reads the file, drops entries with the same style and text, stamps the new
 * cookie's time as its id, writes the file, caches the cookie, and evicts the least recently used
 * entry once the cache holds 50 or more. Readers get cookies sorted most recent first, optionally
 * one per style. The same Gson instance, with custom type adapters, is used for both reading and
 * writing.
 */
package com.ixlevia.photostudio.utils;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.visual.components.TextPathDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TextCookieManager {
    private static TextCookieManager instance;

    /** Sorts cookies by last use, most recent first */
    private Comparator<TextCookie> lastUsedComparator = new Comparator<TextCookie>() {
        public int compare(TextCookie c1, TextCookie c2) {
            // Returns only the sign of the difference instead of casting the long to int, which
            // could cut a large timestamp gap down to the wrong sign; with lastUsed 200 and 100, d
            // is 100, so the result is -1 and 200 comes first.
            long d = c1.getLastUsed() - c2.getLastUsed();
            if (d < 0) {
                return 1;
            } else if (d > 0) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Cache of cookies by id; because saveCookie sets each id to the save time, ids also rise with
     * the time they were saved.
     */
    private Hashtable<Long, TextCookie> cookies;
    private Gson gson;
    private String dataDir;

    private TextCookieManager() {
        cookies = new Hashtable<Long, TextCookie>();

        try {
            // If this throws, the exception is only printed, dataDir stays null, and the file path
            // built later starts with "null".
            dataDir = FileIOTools.getDataDir(AppContextProvider.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run after dataDir is set, since every file access goes through getCookieFilePath.
        loadCookies();
    }

    public static TextCookieManager getInstance() {
        if (instance == null) {
            instance = new TextCookieManager();
        }
        return instance;
    }

    private void trimCookies() {
        // The list is sorted most recent first, so its last element is the least recently used
        // cookie; exactly one is removed per call, from both the file and the cache.
        Vector<TextCookie> list = getCookies(false);
        if (list.size() > 0) {
            removeCookie(list.lastElement().getId());
        }
    }

    /**
     * Load cookies to hash
     */
    private void loadCookies() {
        TextCookie[] cookies = readCookiesFromFile();
        // A null here means the file was missing or could not be read or parsed; it is treated as
        // empty.
        if (cookies == null) {
            cookies = new TextCookie[0];
        }
        // Rewrites the file with what was just read, so a missing or unparsable file is replaced
        // by an empty JSON list.
        saveCookies(cookies);

        for (TextCookie cookie : cookies) {
            // If two entries share an id, the later one replaces the earlier one in the cache.
            putCookie(cookie);
        }
    }

    /**
     * Get all cookies sorted by time used
     * @param uniq only first unique cookie of each group
     * @return elements
     */
    public Vector<TextCookie> getCookies(boolean uniq) {
        // With uniq set, only one cookie per style is kept, the most recently used one.
        Vector<TextCookie> list;
        if (uniq) {
            list = new Vector<TextCookie>(getUniqueCookies());
        } else {
            list = getAllCookies();
        }
        // getUniqueCookies already returns its list in this order; the sort is still needed for
        // the getAllCookies path, whose order follows the Hashtable.
        Collections.sort(list, lastUsedComparator);

        return list;
    }

    /**
     * Remove cookie from file and cache
     * @param id cookie id
     */
    public void removeCookie(long id) {
        List<TextCookie> savedCookies = new ArrayList<TextCookie>();

        // Filters the file's current contents rather than the cache, so every file entry with this
        // id is dropped; if the file cannot be read, it is left untouched, but the cached entry is
        // still removed below.
        TextCookie[] cookies = readCookiesFromFile();
        if (cookies != null) {
            for (TextCookie c : cookies) {
                if (c.getId() != id) {
                    savedCookies.add(c);
                }
            }
            saveCookies(savedCookies);
        }
        removeFromCache(id);
    }

    /**
     * Put cookie to cache
     * @param cookie element
     */
    public void putCookie(TextCookie cookie) {
        synchronized (this) {
            cookies.put(cookie.getId(), cookie);
        }
    }

    /**
     * Save cookies to file
     * @param list list of TextCookie
     */
    public void saveCookies(List<TextCookie> list) {
        FileWriter fw = null;
        try {
            String text = getGson().toJson(list);
            // FileWriter opened without append, so each call replaces the whole file with the
            // given list.
            fw = new FileWriter(getCookieFilePath());
            fw.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even when writing failed, so the writer is closed on every path.
            FileIOTools.close(fw);
        }
    }

    /**
     * Save cookies to file
     * @param list array of TextCookie
     */
    public void saveCookies(TextCookie[] list) {
        saveCookies(Arrays.asList(list));
    }

    /**
     * Get unique cookies, filter by style
     * @return unique cookies
     */
    public Vector<TextCookie> getUniqueCookies() {
        Vector<TextCookie> validCookies = new Vector<TextCookie>();
        // getCookies(false) yields most recent first, so the first cookie seen for a style is the
        // one kept; with A(style X, t=300), B(style Y, t=200) and C(style X, t=100), the result is
        // A, B.
        for (TextCookie cookie : getCookies(false)) {
            boolean foundSameStyle = false;
            for (TextCookie savedCookie : validCookies) {
                if (savedCookie.isStyleEqual(cookie)) {
                    foundSameStyle = true;
                    break;
                }
            }
            if (!foundSameStyle) {
                validCookies.add(cookie);
            }
        }
        return validCookies;
    }

    /**
     * Remove from cache
     * @param id cookie id
     */
    public void removeFromCache(long id) {
        // The long is boxed to a Long key; removing an id that is not cached has no effect.
        cookies.remove(id);
    }

    /**
     * Save cookie to file
     * @param cookie element
     */
    public void saveCookie(TextCookie cookie) {
        TextCookie[] list = TextCookieManager.getInstance().readCookiesFromFile();

        try {
            // Treats an unreadable file as empty, so the file rewritten below then holds only this
            // cookie.
            if (list == null) {
                list = new TextCookie[0];
            }

            List<TextCookie> savedCookies = new ArrayList<TextCookie>();
            savedCookies.addAll(Arrays.asList(list));

            // remove if text and style already exists
            Iterator<TextCookie> iterator = savedCookies.iterator();
            while (iterator.hasNext()) {
                TextCookie c = iterator.next();
                // Drops the earlier copy from both the file list and the cache, so saving the same
                // text and style again refreshes it instead of adding a duplicate.
                if (c.isSameStyleAndText(cookie)) {
                    removeFromCache(c.getId());
                    iterator.remove();
                }
            }

            cookie.setLastUsed();
            // set the actual saved time to id
            cookie.setId(cookie.getLastUsed());
            savedCookies.add(cookie);
            saveCookies(savedCookies);
            putCookie(cookie);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even if the save above threw; with 49 cached cookies, adding a new one makes 50 and
        // trims back to 49, while replacing a duplicate keeps the size at 49 and trims nothing.
        if (cookies.size() > 49) {
            trimCookies();
        }
    }

    /**
     * Get all cookies cached
     * @return All cookies
     */
    public Vector<TextCookie> getAllCookies() {
        // A new vector in the Hashtable's own order; getCookies sorts it before returning.
        Vector<TextCookie> list = new Vector<TextCookie>();
        for (TextCookie cookie : cookies.values()) {
            list.add(cookie);
        }
        return list;
    }

    public boolean isCacheEmpty() {
        return cookies.isEmpty();
    }

    /**
     * Get cookie file path
     * @return cookie file path
     */
    public String getCookieFilePath() {
        return dataDir + File.separatorChar + "text_cookies.txt";
    }

    public TextCookie[] readCookiesFromFile() {
        String filePath = getCookieFilePath();
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            // Sizes the buffer with available() and reads it in a single call, treating that
            // figure as the file's length.
            byte[] inputBuffer = new byte[inputStream.available()];
            inputStream.read(inputBuffer);
            String jsonText = new String(inputBuffer, "UTF-8");
            return getGson().fromJson(jsonText, TextCookie[].class);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing file or bad JSON, returns null; callers treat that
            // as an empty list.
            return null;
        } finally {
            FileIOTools.close(inputStream);
        }
    }

    public Gson getGson() {
        if (gson == null) {
            // Built once and reused for both writing and reading, so both use the same adapters;
            // serializeSpecialFloatingPointValues lets NaN and infinite floats be written instead
            // of making Gson throw.
            gson = new GsonBuilder()
                .serializeSpecialFloatingPointValues()
                .registerTypeAdapter(TextPathDetails.TextPathCookie.class, new TextPathDetails.TextPathDeSerializer())
                .registerTypeAdapter(DrawFigureBgHelper.ShapeType.class, new DrawFigureBgHelper.ShapeTypeAdapter())
                .registerTypeAdapter(DrawFigureBgHelper.DrawType.class, new DrawFigureBgHelper.DrawTypeAdapter())
                .registerTypeAdapter(Uri.class, new UriDeSerializer())
                .create();
        }
        return gson;
    }
}
