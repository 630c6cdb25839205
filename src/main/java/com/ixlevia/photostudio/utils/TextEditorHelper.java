package com.ixlevia.photostudio.utils;

/**
 * The text editor's helper object; the editor creates one and calls nothing on it yet.
 */
public class TextEditorHelper {
}
