package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.CustomTextMask;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Class to work with custom text masks
 */
public final class CustomTextMaskManager {

	/**
	 * Default masks take ids 9000..9007. The end slot, 9008, is exclusive.
	 */
	private static final String[] defaultMaskSlots = new String[] {"A", "B", "C", "D", "0", "1", "2", "3"};
	private static final int defaultMaskBeginSlot = 9000;
	private static final int defaultMaskEndSlot = defaultMaskBeginSlot + defaultMaskSlots.length;
	/**
	 * Created eagerly, so masks load when the class first initialises, and the app context must
	 * already be available.
	 */
	private static final CustomTextMaskManager instance = new CustomTextMaskManager();

	// user mask ids lie in the range 10000..10025
	private int nextUserId = 10000;
	private Map<Integer, CustomTextMask> masks = new LinkedHashMap<Integer, CustomTextMask>();


	private CustomTextMaskManager() {
		// load all exist user masks & default masks
		loadAllMasks();
	}

	/**
	 * Public singleton method to get CustomTextMaskManager instance
	 * @return instance
	 */
	public static CustomTextMaskManager getInstance() {
		return instance;
	}

	public void putMask(CustomTextMask mask) {
		masks.put(mask.getId(), mask);
	}

	public CustomTextMask getMask(int id) {
		return masks.get(id);
	}

	/**
	 * The masks whose image file exists, default slots and user masks.
	 */
	public Vector<Miniature> getMasks() {
		Vector<Miniature> list = new Vector<Miniature>();
		for (CustomTextMask mask : masks.values()) {
			if (mask.getPath() != null && new File(mask.getPath()).exists()) {
				list.addElement(mask);
			}
		}
		return list;
	}

	/**
	 * Method for deleting custom text mask
	 * @param id - custom text mask identifier
	 */
	private void removeMask(int id) {
		// first remove mask from collection & clean it memory
		masks.remove(id);
		// delete image from cache
		CustomTextMask.removeFromCache(id);
		ScreenBitmapCache.getInstance().removeBitmap(id);
	}

	/**
	 * User masks go in first. The LinkedHashMap keeps insertion order, so they come before the
	 * defaults, newest id first.
	 */
	private void loadAllMasks() {
		loadUserMasks();
		loadDefaultMasks();
	}

	private void deleteUserMask(int id) {
		// Ids outside the user range are ignored, so default masks are never deleted here.
		if (id < 10000 || id > 10025) {
			return;
		}
		removeMask(id);
		SettingsStore prefs = AppContextProvider.getSettingsStore();
		int maskCount = prefs.getIntOrZero("CUSTOM_TEXT_MASK_NUM");
		long num = 0;
		// The stored count never goes below 0.
		if (maskCount > 0) {
			num = maskCount - 1;
		}
		prefs.putLong("CUSTOM_TEXT_MASK_NUM", num);
	}

	/**
	 * Every default slot is registered, even without a file. Only its cached image is dropped when
	 * the file is absent. Any exception silently stops loading the remaining slots.
	 */
	private void loadDefaultMasks() {
		try {
			final ImageCache cache = CustomTextMask.getCache();
			if (cache != null) {
				final SharedPreferences defaultShPrefs = AppContextProvider.getContext().getSharedPreferences("DEFAULT_MASK", Context.MODE_PRIVATE);
				for (int i = defaultMaskBeginSlot; i < defaultMaskEndSlot; i++) {
					final CustomTextMask mask = new CustomTextMask(i, defaultShPrefs.getString(String.valueOf(i), null));
					mask.saveToCache(cache.getBitmap(String.valueOf(i)));
					putMask(mask);
					if (mask.getPath() == null || !new File(mask.getPath()).exists()) {
						CustomTextMask.removeFromCache(i);
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Only ids with a cached bitmap are considered. One whose file is gone is removed from the
	 * cache, the map and the stored count.
	 */
	private void loadUserMasks() {
		try {
			final ImageCache cache = CustomTextMask.getCache();
			if (cache != null) {
				final SharedPreferences userShPrefs = AppContextProvider.getContext().getSharedPreferences("USER_MASK", Context.MODE_PRIVATE);
				for (int i = 10025; i >= 10000; i--) {
					final Bitmap bitmap = cache.getBitmap(String.valueOf(i));
					if (bitmap != null) {
						final CustomTextMask mask = new CustomTextMask(i, userShPrefs.getString(String.valueOf(i), null));
						mask.saveToCache(bitmap);
						if (mask.getPath() != null && new File(mask.getPath()).exists()) {
							putMask(mask);
							// Ends one past the highest id kept.
							nextUserId = Math.max(nextUserId, i + 1);
						} else {
							CustomTextMask.removeFromCache(i);
							deleteUserMask(i);
						}
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Method for adding user mask
	 * @param data - mask data
	 * @return new identifier of mask
	 */
	public int addUserMask(String data) {
		// Wraps at 10025, so this never hands out 10025. After wrapping it rewrites the data of
		// existing ids from 10000 up.
		if (10025 == nextUserId) {
			nextUserId = 10000;
		}
		final SharedPreferences userShPrefs = AppContextProvider.getContext().getSharedPreferences("USER_MASK", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userShPrefs.edit();
		editor.putString(String.valueOf(nextUserId), data);
		// apply() writes asynchronously.
		editor.apply();
		SettingsStore prefs = AppContextProvider.getSettingsStore();
		int maskCount = prefs.getIntOrZero("CUSTOM_TEXT_MASK_NUM");
		// The count rises on every call, including when an existing slot is rewritten.
		prefs.putLong("CUSTOM_TEXT_MASK_NUM", maskCount + 1);
		final CustomTextMask mask = new CustomTextMask(nextUserId, data);
		// The cached thumbnail is what loadUserMasks finds the mask by at the next start.
		CustomTextMask.removeFromCache(nextUserId);
		mask.saveToCache(BitmapLoader.decodeScaledMax(PhotoPath.create(data, null), 0, AppContextProvider.getMiniatureSize(), null));
		putMask(mask);
		// increase id
		nextUserId++;
		return nextUserId - 1;
	}

}
