/*
 * Wraps one SVG raw resource as a line for text. getPath parses the resource once and keeps a copy
 * of its first path element. toMiniature builds a picker entry whose thumbnail is read from and
 * written to a disk cache shared by every instance and keyed by the path id.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.net.Uri;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.ImageCache;
import com.larvalabs.svgandroid.render.PathElement;
import com.larvalabs.svgandroid.render.SVGLayer;

import java.io.File;

/**
 * A line that text can be drawn along: the first path of a raw SVG resource. Its picker entry
 * (toMiniature) keeps thumbnails in a disk cache keyed by the path id.
 */
public class TextPath {
    /**
     * Opened once, when the class loads. Every use below checks it for null, and the entry then
     * stays uncached.
     */
    private static ImageCache pathThumbs;

    static {
        File cacheDir = ImageCache.getDiskCacheDir(AppContextProvider.getContext(), "text_path_thumbs");
        pathThumbs = ImageCache.open(AppContextProvider.getContext(), cacheDir, 1024 * 1024);
    }

    private final int pathId;
    private final int rawResId;
    private final Uri uri;
    private Path path;

    public TextPath(int pathId, int rawResId, Uri uri) {
        this.pathId = pathId;
        this.rawResId = rawResId;
        this.uri = uri;
    }

    public int getId() {
        return pathId;
    }

    /** Parsed on first use; null when the resource holds no path. */
    public Path getPath() {
        // Only a null path triggers parsing, so a resource with no path element is parsed again on
        // each call.
        if (path == null) {
            com.larvalabs.svgandroid.SVG svg = com.larvalabs.svgandroid.SVGParser.getSVGFromResource(AppContextProvider.getContext().getResources(), rawResId);
            for (SVGLayer layer : svg.getRenderer().getLayers()) {
                if (layer.getElement() instanceof PathElement) {
                    // The path is copied into a new Path, so later changes to the returned path do
                    // not reach the parsed SVG.
                    path = new Path(((PathElement) layer.getElement()).getPath());
                    break;
                }
            }
        }
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public Miniature toMiniature() {
        // The cache key is the path id as text, for example "12" for id 12.
        final String key = String.valueOf(pathId);
        return new Miniature() {
            @Override
            public int getId() {
                return pathId;
            }

            @Override
            public int getPackId() {
                // These values are fixed: pack id 0 here and, below, no file path, so the image
                // comes only from the cache.
                return 0;
            }

            @Override
            public String getPath() {
                return null;
            }

            @Override
            public void saveToCache(Bitmap bitmap) {
                // An existing thumbnail is kept rather than overwritten, so the first bitmap saved
                // for a key is the one returned.
                if (bitmap != null && pathThumbs != null && !pathThumbs.contains(key)) {
                    pathThumbs.addBitmap(key, bitmap);
                }
            }

            @Override
            public boolean isCached() {
                return pathThumbs != null && pathThumbs.contains(key);
            }

            @Override
            public Bitmap getBitmap() {
                return pathThumbs != null ? pathThumbs.getBitmap(key) : null;
            }
        };
    }
}
