/*
 * Returns the stored UID, first saving the current time in milliseconds as one when none exists.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;

public class UidHelper {

	public static String getOrCreateUid(Context context) {
		SettingsStore settings = AppContextProvider.getSettings();
		String uid = settings.getOverride("UID");
		// A null and an empty stored value both count as absent.
		if (uid == null || uid.equals("")) {
			uid = String.valueOf(System.currentTimeMillis());
			settings.putString("UID", uid);
		}
		return uid;
	}

}
