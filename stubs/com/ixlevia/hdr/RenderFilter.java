/*
 * Stand-in for the maker's RenderScript preview library (com.ixlevia.hdr): the type of the live
 * preview filters that FilterRenderer is given.
 */
package com.ixlevia.hdr;

public interface RenderFilter {
}
