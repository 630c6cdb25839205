package com.ixlevia.photostudio.net;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Pack;

/**
 * Where a pack's pictures are loaded from.
 */
public class PackUrls {

    /** The pack's banner, as an image loader model. */
    public static Object getBannerUrl(Pack pack) {
        return AppContextProvider.getPackManager().getPackBanner(pack.getId());
    }
}
