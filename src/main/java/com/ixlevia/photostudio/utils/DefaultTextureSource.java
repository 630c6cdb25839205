package com.ixlevia.photostudio.utils;

import android.content.Context;

import com.ixlevia.photostudio.app.AppContextProvider;

/**
 * The built-in textures: drawables texture_0, texture_1, ... of the app, with those numbers as
 * their ids. Pack textures are those in the range of an installed pack (TextureManager).
 */
public class DefaultTextureSource implements TextureSource {
    private int[] ids;

    @Override
    public int[] getIds() {
        if (ids == null) {
            int count = 0;
            while (getDrawableId(count) != 0) {
                count++;
            }
            ids = new int[count];
            for (int i = 0; i < count; i++) {
                ids[i] = i;
            }
        }
        return ids;
    }

    @Override
    public boolean isPackTexture(int textureId) {
        return TextureManager.getInstance().getPackIdForTexture(textureId) != 0;
    }

    @Override
    public String getTexturesDir(Context context) {
        return context.getPackageName() + ":drawable/texture_%s";
    }

    @Override
    public boolean isAvailable(int textureId) {
        return textureId >= 0 && textureId < getIds().length;
    }

    @Override
    public int getDrawableId(int textureId) {
        return AppContextProvider.getResourceId("texture_" + textureId, "drawable");
    }
}
