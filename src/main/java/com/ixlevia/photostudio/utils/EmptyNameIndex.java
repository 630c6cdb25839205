package com.ixlevia.photostudio.utils;

import java.util.Collections;
import java.util.List;

/**
 * A name source with no names: no name has a position.
 */
public class EmptyNameIndex implements NameIndexSource {

    @Override
    public int indexOfName(String name) {
        return -1;
    }

    @Override
    public List<String> getNames() {
        return Collections.emptyList();
    }
}
