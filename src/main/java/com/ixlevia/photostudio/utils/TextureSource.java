/*
 * Supplies TextureManager's built-in ids, resource name format, drawable ids, and pack and
 * availability checks.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;

public interface TextureSource {
	public int[] getIds();
	public boolean isPackTexture(int textureId);
	public String getTexturesDir(Context context);
	public boolean isAvailable(int textureId);
	public int getDrawableId(int textureId);
}
