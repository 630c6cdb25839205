package com.ixlevia.photostudio.utils;

/**
 * Supplies the public key that in-app purchases are verified with.
 */
public interface gridSpacing {
    String getKey();
}
