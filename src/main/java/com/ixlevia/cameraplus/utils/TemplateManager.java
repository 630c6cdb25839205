package com.ixlevia.cameraplus.utils;

import com.ixlevia.cameraplus.data.StickerCookieExt;
import com.ixlevia.cameraplus.data.TemplateCookie;
import com.ixlevia.cameraplus.data.TextCookieExt;
import com.ixlevia.cameraplus.visual.components.DateStyleDialogFragment;
import com.ixlevia.photostudio.data.cookies.SvgCookies;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Random;
import java.util.UUID;

/**
 * The photo stamp templates (date texts and stickers). Observers are told of each template as it
 * is loaded.
 */
public class TemplateManager extends Observable {

    private static final TemplateManager instance = new TemplateManager();

    private final List<TemplateCookie> cookies = new ArrayList<>();
    private final Random random = new Random();

    public static TemplateManager getInstance() {
        return instance;
    }

    /** The id of the template that stamps date style 2..13 of DateStyleDialogFragment. */
    public static UUID getDateStyleId(int style) {
        return new UUID(0, style);
    }

    /**
     * The templates of the date styles DateStyleDialogFragment offers: today's date in one of the
     * six fonts (styles 2-7), or the sticker of the current month or season (8-13).
     */
    public void load() {
        List<TemplateCookie> loaded = new ArrayList<>();
        for (int style = 2; style <= 13; style++) {
            String sticker = DateStyleDialogFragment.stickerPath(style);
            loaded.add(sticker == null
                    ? new TextCookieExt(style, getDateStyleId(style), DateStyleDialogFragment.fontAssetPath(style))
                    : new StickerCookieExt(style, getDateStyleId(style), new SvgCookies(sticker)));
        }
        synchronized (this) {
            cookies.clear();
            cookies.addAll(loaded);
        }
        for (TemplateCookie cookie : loaded) {
            setChanged();
            notifyObservers(cookie);
        }
    }

    /** One of the loaded templates at random; null while none is loaded. */
    public synchronized TemplateCookie getRandomCookie() {
        return cookies.isEmpty() ? null : cookies.get(random.nextInt(cookies.size()));
    }

    public synchronized TemplateCookie getCookieById(UUID id) {
        for (TemplateCookie cookie : cookies) {
            if (cookie.getUniqueId().equals(id)) {
                return cookie;
            }
        }
        return null;
    }
}
