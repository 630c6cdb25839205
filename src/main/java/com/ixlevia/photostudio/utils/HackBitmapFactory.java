/*
 * Routes bitmap allocation and release through one DefaultBitmapFactory, created once when the
 * class loads. free and hackBitmap ignore null, while the alloc overloads pass straight to
 * Bitmap.createBitmap.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class HackBitmapFactory {
  private static DefaultBitmapFactory factory;
  static {
    factory = new DefaultBitmapFactory();
  }

  public static void free(Bitmap bitmap) {
    if (bitmap != null) {
      factory.freeBitmap(bitmap);
    }
  }

  public static Bitmap alloc(int width, int height, Bitmap.Config config) {
    return factory.allocBitmap(width, height, config);
  }

  public static Bitmap alloc(Bitmap cachedBitmap, int x, int y, int w, int h, Matrix mx, boolean clip) {
    return factory.allocCroppedBitmap(cachedBitmap, x, y, w, h, mx, clip); 
  }

  public static void hackBitmap(Bitmap bitmap) {
    if (bitmap != null) {
      factory.hackBitmap2(bitmap);
    }
  }

  static class DefaultBitmapFactory {
    public void freeBitmap(Bitmap bitmap) {
      // Logs each bitmap's size when EditorConstants.debugEnabled is set.
      if (EditorConstants.debugEnabled) {
        System.out.println("::::Free bitmap, w: " + bitmap.getWidth() + " h: " + bitmap.getHeight());
      }
      // After recycle the bitmap must not be drawn or read again.
      bitmap.recycle();
    }
    
    public Bitmap allocBitmap(int width, int height, Bitmap.Config config) {
      Bitmap result;
      if (width == 0 || height == 0) {
        new IllegalArgumentException("Wrong bitmap paramters");
      }
      result = Bitmap.createBitmap(width, height, config);

      return result;
    }
    
    public Bitmap allocCroppedBitmap(Bitmap cachedBitmap, int x, int y, int w, int h, Matrix mx, boolean clip) {
      Bitmap result;
      if (w == 0 || h == 0) {
        new IllegalArgumentException("Wrong bitmap paramters");
      }
      // Copies the region x, y, w, h of cachedBitmap, transformed by mx. The last argument is
      // Bitmap.createBitmap's filter flag.
      result = Bitmap.createBitmap(cachedBitmap, x, y, w, h, mx, clip);
      return result;
    }
    
    public void hackBitmap2(Bitmap in) {
    }
    

  };
}
