package com.ixlevia.cameraplus.core;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.FontLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void onCreateConfiguresTheCore() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CameraApplication);
        // settings with the app's defaults, and the version stamp written at start
        assertEquals(50, AppContextProvider.getSettings().getInt("PREFS_VERSION_CODE"));
        assertEquals(-1, AppContextProvider.getSettings().getInt("FLASH_MODE2"));
        assertTrue(AppContextProvider.getSettings().getBoolean("GEOTAGGING"));
        // the filter packs are loaded with their lock state; nothing is bought
        assertTrue(AppContextProvider.getPackStore().isLocked(2));
        assertFalse(AppContextProvider.isPremium());
        // the default font is always there
        assertNotNull(FontLibrary.getInstance().getFont(FontLibrary.DEFAULT_FONT_ID));
        assertTrue(CameraApplication.isOrientationEnabled());
    }
}
