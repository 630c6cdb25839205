/*
 * Pairs a Pack with an integer options value.
 */
package com.ixlevia.photostudio.visual.components;

import com.ixlevia.photostudio.data.Pack;

public interface PackOptions {
    int getOptions();
    Pack getPack();
}
