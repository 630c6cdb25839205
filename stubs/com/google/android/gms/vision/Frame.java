package com.google.android.gms.vision;

import android.graphics.Bitmap;

/**
 * Stand-in for Play Services vision's frame (not served here): one bitmap to search.
 */
public class Frame {

    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
