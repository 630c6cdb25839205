/*
 * An immutable pair of a file path and a content uri for one photo, which can be passed through a
 * Parcel or through Java serialization. Instances come only from create or from the Parcel
 * creator, and either field may be null.
 */
package com.ixlevia.photostudio.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class PhotoPath implements Parcelable, Serializable {
    private String path;
    private String uri;

    public static final Parcelable.Creator<PhotoPath> CREATOR = new Parcelable.Creator<PhotoPath>() {
        @Override
        public PhotoPath createFromParcel(Parcel in) {
            return new PhotoPath(in);
        }

        @Override
        public PhotoPath[] newArray(int size) {
            return new PhotoPath[size];
        }
    };

    /**
     * Reads path and then uri, the same order writeToParcel writes them; changing one order
     * without the other swaps the fields.
     */
    private PhotoPath(Parcel in) {
        path = in.readString();
        uri = in.readString();
    }

    private PhotoPath(String path, String uri) {
        this.path = path;
        this.uri = uri;
    }

    public static PhotoPath create(String path, String uri) {
        return new PhotoPath(path, uri);
    }

    public String getPath() {
        return path;
    }

    public String getUri() {
        return uri;
    }

    public boolean isEmpty() {
        // True only when both are null or empty, so a photo known by its uri alone is not empty.
        return TextUtils.isEmpty(path) && TextUtils.isEmpty(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhotoPath photoPath = (PhotoPath) o;
        // Null-safe comparison: two nulls match, but a null and a value do not.
        if (path != null ? !path.equals(photoPath.path) : photoPath.path != null) return false;
        return !(uri != null ? !uri.equals(photoPath.uri) : photoPath.uri != null);
    }

    @Override
    public int hashCode() {
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "[PhotoPath, path: " + path + " uri: " + uri + "]";
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(path);
        out.writeString(uri);

    }
}
