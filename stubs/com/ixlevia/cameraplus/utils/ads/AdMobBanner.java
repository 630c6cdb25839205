package com.ixlevia.cameraplus.utils.ads;

import com.ixlevia.photostudio.utils.recycler.PhotoRecyclerHelper;

/**
 * Stand-in for the ad banner, whose ad network SDK is not available here. It shows no ads: every
 * hook keeps PhotoRecyclerHelper's no-op default.
 */
public class AdMobBanner extends PhotoRecyclerHelper {
}
