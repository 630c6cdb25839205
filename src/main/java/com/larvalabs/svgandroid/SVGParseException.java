package com.larvalabs.svgandroid;

/** Thrown when an SVG document cannot be read. Unchecked, so callers need no throws clause. */
public class SVGParseException extends RuntimeException {
    public SVGParseException(String message) {
        super(message);
    }

    public SVGParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
