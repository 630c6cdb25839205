package com.ixlevia.cameraplus.utils;

import com.ixlevia.cameraplus.data.TemplateCookie;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Random;
import java.util.UUID;

/**
 * The photo stamp templates (date texts and stickers). Observers are told once they are loaded.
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

    public void load() {
        setChanged();
        notifyObservers();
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
