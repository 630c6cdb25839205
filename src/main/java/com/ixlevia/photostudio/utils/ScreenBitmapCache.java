/*
 * Shared bitmap cache that evicts and recycles bitmaps by integer id, and sizes stickers to the
 * shorter screen side less five dp on each side.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;

/**
 * Кэш изображений стикеров, учитывающий размер экрана
 * @see #removeBitmap(int)
 */
public class ScreenBitmapCache extends BitmapCache2 {
	private static ScreenBitmapCache instance;
	// размер экрана за вычетом отступа
	private float stickerSize;
	// размер экрана
	private int screenSize;
	private CustomTextMaskManager maskManager;

	private ScreenBitmapCache() {
		instance = this;
		maskManager = CustomTextMaskManager.getInstance();
		final int px = 5;
		final DisplayMetrics displayMetrics = AppContextProvider.getContext().getResources().getDisplayMetrics();
		screenSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		// A 1080x1920 screen with 3 px per dp gives screenSize 1080 and stickerSize 1080 - 2*5*3 =
		// 1050.
		stickerSize = (screenSize - 2 * px * AppContextProvider.getContext().getResources().getDimensionPixelSize(R.dimen.one_dp));
	}

	public static ScreenBitmapCache getInstance() {
		if (instance == null) {
			instance = new ScreenBitmapCache();
		}
		return instance;
	}

	public void removeBitmap(int id) {
		if (bitmaps != null) {
			final Bitmap bmp = bitmaps.remove(id);
			if (bmp != null) {
				bmp.recycle();
			}
		}
	}

	@Override
	public void clear() {
		super.clear();
		// Resetting the instance makes the next getInstance build a new cache and read the screen
		// metrics again.
		instance = null;
	}

}
