package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.TransformState;

/**
 * The drawing parameters of a texture file: its stored orientation (see TransformUtils).
 */
public class TextureParams {
    private final TransformState transform;

    private TextureParams(TransformState transform) {
        this.transform = transform;
    }

    /** uri is the texture's file path. */
    public static TextureParams parse(String uri) {
        return new TextureParams(TransformUtils.getTransform(uri));
    }

    public TransformState getTransform() {
        return transform;
    }
}
