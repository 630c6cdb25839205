package com.ixlevia.photostudio.utils.prefs;

import android.util.Pair;

import java.util.List;

/**
 * Supplies the default value of each settings key, as text.
 */
public interface DefaultsSource {
    List<Pair<String, String>> getDefaults();
}
