package com.ixlevia.photostudio.data;

/**
 * A style the magic generator has produced (MagicStyleGenerator keeps them in a list).
 */
public class MagicTemplate {
}
