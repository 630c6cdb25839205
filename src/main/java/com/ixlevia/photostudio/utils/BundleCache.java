/*
 * Keeps a private preferences file and a folder of the same name under the app's cache directory.
 * On init, the folder's .ps files are deleted when the device build fingerprint, app version name
 * or version code differs from what was stored last time. The constructor only stores its
 * arguments, so init must run before prefs or storageDir are set.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;

public class BundleCache {
	private String contextClassName;

	private Context context;
	private SharedPreferences prefs;
	private File storageDir;

	private String appVersionName;
	private int appVersionCode;
	private String prefsName;
	private boolean initialized;

	public BundleCache(Context context, String appVersionName, int appVersionCode) {
		this(context, appVersionName, appVersionCode, "BigBundleHolder");
	}

	BundleCache(Context context, String appVersionName, int appVersionCode, String prefsName) {
		this.prefsName = prefsName;
		this.context = context;
		this.appVersionName = appVersionName;
		this.appVersionCode = appVersionCode;
		this.contextClassName = context.getClass().getSimpleName();
	}

	/**
	 * Deletes only regular files ending in .ps that sit directly in storageDir; subfolders and
	 * other files stay.
	 */
	private void clearOldFiles() {
		File[] files = storageDir.listFiles();
		for(File file : files) {
			if (file.isFile() && file.getName().endsWith(".ps")) file.delete();
		}
	}

	public void init() {
		try {
			prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

			File cache = context.getCacheDir();
			storageDir = new File(cache, prefsName);
			if (!storageDir.exists()) {
				storageDir.mkdirs();
			}

			String fingerPrint = (Build.FINGERPRINT != null) ? Build.FINGERPRINT : "";
			// On a first run nothing is stored yet, so the null default never equals the
			// fingerprint and needToClear is true.
			boolean needToClear = !fingerPrint.equals(prefs.getString("deviceFingerprint", null))
					|| !appVersionName.equals(prefs.getString("appVersionName", null))
					|| appVersionCode != prefs.getInt("appVersionCode", 0);

			// The stored bundle id, defaulting to 1, is written back unchanged.
			long lastSavedId = prefs.getLong("LAST_STORED_BUNDLE_ID", 1L);
			if (needToClear) {
				clearOldFiles();

				prefs.edit().putString("deviceFingerprint", Build.FINGERPRINT).putString(
						"appVersionName", appVersionName).putInt("appVersionCode", appVersionCode)
						.putLong("LAST_STORED_BUNDLE_ID", lastSavedId).apply();
			}

			initialized = true;
		} catch (Exception e) {
			initialized = false;
		}
	}
}
