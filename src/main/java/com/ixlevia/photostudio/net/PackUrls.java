package com.ixlevia.photostudio.net;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Pack;

/**
 * Where the packs and their pictures are loaded from. The setting PACK_SERVER_URL is the pack
 * server's address; the pack list gives the packs' paths on it.
 */
public class PackUrls {

    /** The pack's banner, as an image loader model. */
    public static Object getBannerUrl(Pack pack) {
        return AppContextProvider.getPackManager().getPackBanner(pack.getId());
    }

    /** A path of the pack server as a URL. */
    public static String getUrl(String path) {
        return AppContextProvider.getSettings().getString("PACK_SERVER_URL") + path;
    }

    public static String getPackListUrl() {
        return getUrl("packs.json");
    }
}
