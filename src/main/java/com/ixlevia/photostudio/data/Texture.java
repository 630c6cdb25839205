/*
 * Describes a texture with a thumbnail cache, an optional source file and a last-used time.
 * getBitmap decodes the file for regular textures but reads the cache for background and user
 * textures, as TextureManager classifies the id. The pack id is always 99, so equality and hashing
 * come down to the texture id. The static block clears an older cache folder before opening the
 * current one.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.ImageCache;
import com.ixlevia.photostudio.utils.TextureManager;

import java.io.File;

public class Texture implements Miniature {
    private static ImageCache textureThumbs;

    static {
        // Remove the thumbnails left in the previous cache directory
        try {
            // Any failure here is swallowed, so class loading still goes on to open the current
            // cache.
            File cacheDirOld = ImageCache.getDiskCacheDir(AppContextProvider.getContext(), "tex_thumbnails2");

            if (cacheDirOld.exists()) {
                FileIOTools.deleteRecursive(cacheDirOld);
            }
        } catch (Exception ignored) {
        }

        File cacheDir = ImageCache.getDiskCacheDir(AppContextProvider.getContext(), "tex_thumbnails3");
        textureThumbs = ImageCache.open(AppContextProvider.getContext(), cacheDir, 10 * 1024 * 1024);
    }

    private int textureId;
    private int packId;
    private String path;
    private boolean big;
    /**
     * Milliseconds from System.currentTimeMillis, set by updateLastUsed; 0 until then.
     */
    private long lastUsed;

    public Texture(int textureId, String path) {
        this.textureId = textureId;
        this.packId = 99;
        setPath(path);
    }

    @Override
    public int getId() {
        return textureId;
    }

    @Override
    public int getPackId() {
        return packId;
    }

    @Override
    public String getPath() {
        return path;
    }

    public boolean hasPath() {
        return path != null;
    }

    public boolean isBig() {
        return big;
    }

    static public Bitmap loadBitmap(String id) {
        if (textureThumbs != null)
            return textureThumbs.getBitmap(id);
        return null;
    }

    public static void removeFromCache(int textureId) {
        if (textureThumbs != null) {
            // This must name the same directory as the static block.
            File cacheDir = ImageCache.getDiskCacheDir(AppContextProvider.getContext(), "tex_thumbnails3");
            textureThumbs.remove(cacheDir, String.valueOf(textureId));
        }
    }

    static public void cacheBitmap(String id, Bitmap bitmap) {
        // The first bitmap stored for an id stays; to change it, call removeFromCache and then
        // store again.
        if (textureThumbs != null && !textureThumbs.contains(id))
            textureThumbs.addBitmap(id, bitmap);
    }

    @Override
    public void saveToCache(Bitmap bitmap) {
        if (bitmap != null) {
            cacheBitmap(String.valueOf(textureId), bitmap);
        }
    }

    @Override
    public boolean isCached() {
        return textureThumbs != null && textureThumbs.contains(String.valueOf(textureId));
    }

    @Override
    public Bitmap getBitmap() {
        Bitmap bmp;
        // With no path, or for background and user texture ids, the cached thumbnail is returned,
        // which is null if none is stored. Otherwise the file is decoded on each call without
        // caching.
        if (path != null && !TextureManager.isBackgroundTexture(textureId) && !TextureManager.isUserTextureId(textureId)) {
            bmp = BitmapFactory.decodeFile(path);
        } else {
            bmp = loadBitmap(String.valueOf(textureId));
        }
        return bmp;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        Texture other = (Texture) obj;
        if (textureId != other.textureId) return false;
        return packId == other.packId;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        // Example: id 7 gives 31 * (31 + 7) + 99 = 1277.
        result = prime * result + textureId;
        result = prime * result + packId;
        return result;
    }

    @Override
    public String toString() {
        return "Texture [id=" + textureId + ", pack=" + packId +
               ", path=" + path + ", big=" + big + "]";
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void updateLastUsed() {
        lastUsed = System.currentTimeMillis();
    }
}
