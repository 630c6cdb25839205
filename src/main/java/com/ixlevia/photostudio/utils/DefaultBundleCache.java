/*
 * Adds nothing of its own; every member comes from BundleCacheBase.
 */
package com.ixlevia.photostudio.utils;

public class DefaultBundleCache extends BundleCacheBase {
}
