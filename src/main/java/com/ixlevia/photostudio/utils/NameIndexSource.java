/*
 * Maps a name to an integer index and lists the known names.
 */
package com.ixlevia.photostudio.utils;

import java.util.List;

public interface NameIndexSource {
    int indexOfName(String name);

    List<String> getNames();
}
