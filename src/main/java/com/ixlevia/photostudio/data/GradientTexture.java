/*
 * Describes a gradient background entry, tied to a GradientEnum value. Its preview is either
 * decoded from a file path or read from a 10 MB thumbnail cache keyed by the gradient id, and
 * setPath decides which of the two getBitmap uses. The pack id is fixed at 99. Equality and
 * hashing use only the id and pack id, so path and gradient type do not affect them.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.backgroundbuilder.GradientEnum;
import com.ixlevia.photostudio.utils.ImageCache;

import java.io.File;

public class GradientTexture implements Miniature {
    private static ImageCache gradientThumbs;

    static {
        File cacheDir = ImageCache.getDiskCacheDir(AppContextProvider.getContext(), "gradient_tex_thumbnails");
        gradientThumbs = ImageCache.open(AppContextProvider.getContext(), cacheDir, 10 * 1024 * 1024);
    }

    private int gradientId;
    private int packId;
    private GradientEnum gradientType;
    private String path;

    public GradientTexture(int textureId, GradientEnum type) {
        this.gradientId = textureId;
        this.packId = 99;
        this.gradientType = type;
        setPath(path);
    }

    @Override
    public int getId() {
        return gradientId;
    }

    @Override
    public int getPackId() {
        return packId;
    }

    @Override
    public String getPath() {
        return path;
    }

    public GradientEnum getGradient(){
        return gradientType;
    }

    static public Bitmap loadBitmap(String id) {
        if (gradientThumbs != null)
            return gradientThumbs.getBitmap(id);
        return null;
    }

    /**
     * Keeps the first bitmap stored for an id; later calls for that id change nothing.
     */
    static public void cacheBitmap(String id, Bitmap bitmap) {
        if (gradientThumbs != null && !gradientThumbs.contains(id))
            gradientThumbs.addBitmap(id, bitmap);
    }

    @Override
    public void saveToCache(Bitmap bitmap) {
        if (bitmap != null) {
            cacheBitmap(String.valueOf(gradientId), bitmap);
        }
    }

    @Override
    public boolean isCached() {
        return gradientThumbs != null && gradientThumbs.contains(String.valueOf(gradientId));
    }

    @Override
    public Bitmap getBitmap() {
        Bitmap bmp;
        // A set path wins: the file is decoded again on each call, and the result is not put in
        // the cache. BitmapFactory returns null when it cannot decode the file.
        if (path != null) {
            bmp = BitmapFactory.decodeFile(path);
        } else {
            bmp = loadBitmap(String.valueOf(gradientId));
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

        GradientTexture other = (GradientTexture) obj;
        if (gradientId != other.gradientId) return false;
        return packId == other.packId;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        // Example: id 3 with pack 99 gives 31 * (31 + 3) + 99 = 1153.
        result = prime * result + gradientId;
        result = prime * result + packId;
        return result;
    }

    @Override
    public String toString() {
        return "GradientTexture [id=" + gradientId + ", pack=" + packId +
               ", path=" + path + "]";
    }
}
