package com.ixlevia.photostudio.billing;

/**
 * Stands where the app's hidden strings are read. It decodes nothing: the text is handed back
 * as it is given.
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(String encoded) {
        return encoded;
    }
}
