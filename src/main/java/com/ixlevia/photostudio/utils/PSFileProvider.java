package com.ixlevia.photostudio.utils;

import android.support.v4.content.FileProvider;

/**
 * Hands other apps content URIs for sticker files (authority from
 * AppContextProvider.getFileProviderAuthority(), paths in res/xml/ps_file_paths.xml).
 */
public class PSFileProvider extends FileProvider {
}
