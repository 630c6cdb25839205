/*
 * Checks SettingsStore on a preferences file named TEST_PREFS: values from a DefaultsSource answer
 * until a value is stored, stored values are read back by a new store on the same file, and a flag
 * stored as text is read as a boolean. Each new store acts as an app restart.
 */
package com.ixlevia.photostudio.utils.prefs;

import android.app.Application;
import android.content.Context;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsStoreTest {

    /**
     * Defaults are given as strings: getInt parses "-1", and getBoolean reads "1" as true.
     */
    private static final DefaultsSource DEFAULTS = new DefaultsSource() {
        @Override
        public List<Pair<String, String>> getDefaults() {
            List<Pair<String, String>> defaults = new ArrayList<>();
            defaults.add(Pair.create("FLASH_MODE2", "-1"));
            defaults.add(Pair.create("GEOTAGGING", "1"));
            defaults.add(Pair.create("DATE_STYLE_V2", "2"));
            return defaults;
        }
    };

    /**
     * Each call makes a new store on the same file and loads the defaults again. Values stored
     * earlier must still win: the 1 stored at FLASH_MODE2 is read back rather than the default -1.
     */
    private static SettingsStore open() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsStore store = new SettingsStore(context, "TEST_PREFS");
        store.loadDefaults(DEFAULTS);
        return store;
    }

    @Test
    public void defaultsAnswerUntilAValueIsStored() {
        SettingsStore store = open();
        assertEquals(-1, store.getInt("FLASH_MODE2"));
        assertTrue(store.getBoolean("GEOTAGGING"));
        assertEquals("2", store.getString("DATE_STYLE_V2"));

        store.setInt("FLASH_MODE2", 2);
        store.setBoolean("GEOTAGGING", false);
        assertEquals(2, store.getInt("FLASH_MODE2"));
        assertFalse(store.getBoolean("GEOTAGGING"));
    }

    @Test
    public void storedValuesSurviveARestart() {
        // Each value is written through its own store instance, and the assertions read them
        // through a later one.
        open().putInt("FLASH_MODE2", 1);
        open().setString("FILTER_TUNE_VALUES6", "[1,2]");
        open().setLong("SHOW_STICKERS_ADVICE_ALERT_TIME", 1234L);

        SettingsStore restarted = open();
        assertEquals(1, restarted.getInt("FLASH_MODE2"));
        // keys without a default read back through the one-argument forms
        assertEquals("[1,2]", restarted.getString("FILTER_TUNE_VALUES6"));
        assertEquals(1234L, restarted.getLong("SHOW_STICKERS_ADVICE_ALERT_TIME"));
        // A key with no default and no stored value reads as 0.
        assertEquals(0, restarted.getInt("NEVER_STORED"));
    }

    @Test
    public void favouriteFlagsReadTheStoredText() {
        SettingsStore store = open();
        // The two-argument form reads a key that has no default entry; it is false until a value
        // is stored.
        assertFalse(store.getBoolean("FAVORITE_STICKER7", ""));
        // The flag is stored as the text "1", and a new store reads it back as true.
        store.setValue("FAVORITE_STICKER7", "1");
        assertTrue(open().getBoolean("FAVORITE_STICKER7", ""));
    }
}
