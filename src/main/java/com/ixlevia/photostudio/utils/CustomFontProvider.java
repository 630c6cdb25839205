/*
 * Declares one source that callers ask for the list of custom fonts.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.CustomFont;

import java.util.List;

public interface CustomFontProvider {

	List<CustomFont> getCustomFonts();
}
