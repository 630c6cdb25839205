/*
 * Returns a new list on each call with six CustomFont entries for fonts/font1.ttf to
 * fonts/font6.ttf. Each is paired with its number from 1 to 6 and the same 0 and true.
 */
package com.ixlevia.cameraplus.utils;

import com.ixlevia.photostudio.data.CustomFont;

import java.util.ArrayList;
import java.util.List;

/**
 * The interface has the same simple name, so it is written fully qualified.
 */
public class CustomFontProvider implements com.ixlevia.photostudio.utils.CustomFontProvider {
    @Override
    public List<CustomFont> getCustomFonts() {
        ArrayList<CustomFont> customFonts = new ArrayList<CustomFont>();
        customFonts.add(new CustomFont("fonts/font1.ttf", 1, 0, true));
        customFonts.add(new CustomFont("fonts/font2.ttf", 2, 0, true));
        customFonts.add(new CustomFont("fonts/font3.ttf", 3, 0, true));
        customFonts.add(new CustomFont("fonts/font4.ttf", 4, 0, true));
        customFonts.add(new CustomFont("fonts/font5.ttf", 5, 0, true));
        customFonts.add(new CustomFont("fonts/font6.ttf", 6, 0, true));
        return customFonts;
    }
}
