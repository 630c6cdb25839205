/*
 * Holds the editable state of one sticker in mutable fields whose defaults are set where they are
 * declared. The state moves three ways: through copyFrom, through Java serialization, and through
 * Gson-made JSON via makeJSON and the JSONObject constructor. The JSON constructor lets Gson build
 * a temporary instance through the private no-argument constructor, so the declared defaults
 * survive for absent keys, and then copies it in with copyFrom. copyFrom therefore lists every
 * field; a new field must be added there, or copies and JSON reads will drop it.
 */
package com.ixlevia.photostudio.data.cookies;

import android.graphics.Color;
import android.net.Uri;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The state of one sticker: its source (resource, file or URI), placement relative to the
 * surface (offsets, scale, angle, flips, size), colour replacement, border, glow and opacity.
 * Travels by Java serialization and, to other apps, as JSON (makeJSON / SvgCookies(JSONObject)).
 */
public class SvgCookies implements Serializable {
    /**
     * Fixed so that cookies saved by Java serialization stay readable; changing it makes earlier
     * saved cookies fail to load.
     */
    private static final long serialVersionUID = 1L;

    public boolean isPng;
    public boolean isDecor;
    public boolean isColored;
    public boolean isReplaceColor;
    public boolean isRotateLeft;
    public boolean isRotateRight;

    private int id;
    private int resId;
    private String filePath;
    /**
     * Kept as text rather than as a Uri, so Java serialization and Gson store it directly. getUri
     * parses it again on each call, and setUri stores its string form.
     */
    private String uri;
    private float diff = 2.0f;
    /**
     * Both the replaced and the new colour default to black, so a cookie made without them maps
     * black to black.
     */
    private int replacedColor = Color.BLACK;
    private int newColor = Color.BLACK;
    private int borderColor;
    private int borderSize;
    // negative glow values mean "not set"
    private int glowColor;
    private int glowAlpha = -1;
    private float glowSize = -1.0f;
    private int alpha = 255;
    private float angle;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private float leftOffset;
    private float topOffset;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    // size relative to the surface
    private float x;
    private float y;

    // for Gson, so that values absent from JSON keep the defaults above
    private SvgCookies() {
    }

    public SvgCookies(int id) {
        this.id = id;
    }

    /** Cookies of the sticker in the given file. */
    public SvgCookies(String filePath) {
        // Only the file path is set; id stays 0 and every other field keeps its default.
        this.filePath = filePath;
    }

    public SvgCookies(int id, int replacedColor, int newColor) {
        this.id = id;
        this.replacedColor = replacedColor;
        this.newColor = newColor;
    }

    public SvgCookies(SvgCookies other) {
        copyFrom(other);
    }

    /** Reads what makeJSON writes; absent values keep their defaults. */
    public SvgCookies(JSONObject json) {
        // Gson matches JSON keys to field names, the same names makeJSON writes, so a round trip
        // keeps every value.
        copyFrom(new Gson().fromJson(json.toString(), SvgCookies.class));
    }

    public JSONObject makeJSON() {
        try {
            // Gson writes every instance field, the private ones and the public flags alike. A
            // null uri or filePath is left out, and the JSON constructor then keeps null for it.
            return new JSONObject(new Gson().toJson(this));
        } catch (JSONException e) {
            // On a failure the result is empty, which the JSON constructor reads back as all
            // defaults with id 0.
            return new JSONObject();
        }
    }

    /**
     * Copies every field, the public flags included. All fields are primitives or immutable
     * Strings, so afterwards this object and o share nothing that can change.
     */
    public void copyFrom(SvgCookies o) {
        isPng = o.isPng;
        isDecor = o.isDecor;
        isColored = o.isColored;
        isReplaceColor = o.isReplaceColor;
        isRotateLeft = o.isRotateLeft;
        isRotateRight = o.isRotateRight;
        id = o.id;
        resId = o.resId;
        filePath = o.filePath;
        uri = o.uri;
        diff = o.diff;
        replacedColor = o.replacedColor;
        newColor = o.newColor;
        borderColor = o.borderColor;
        borderSize = o.borderSize;
        glowColor = o.glowColor;
        glowAlpha = o.glowAlpha;
        glowSize = o.glowSize;
        alpha = o.alpha;
        angle = o.angle;
        flipHorizontal = o.flipHorizontal;
        flipVertical = o.flipVertical;
        leftOffset = o.leftOffset;
        topOffset = o.topOffset;
        scaleX = o.scaleX;
        scaleY = o.scaleY;
        x = o.x;
        y = o.y;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Uri getUri() {
        return uri == null ? null : Uri.parse(uri);
    }

    public void setUri(Uri uri) {
        this.uri = uri == null ? null : uri.toString();
    }

    public float getDiff() {
        return diff;
    }

    public void setDiff(float diff) {
        this.diff = diff;
    }

    public int getReplacedColor() {
        return replacedColor;
    }

    public int getNewColor() {
        return newColor;
    }

    public void setNewColor(int newColor) {
        this.newColor = newColor;
    }

    public void setReplaceColor(int fromColor, int toColor) {
        this.replacedColor = fromColor;
        this.newColor = toColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderSize() {
        return borderSize;
    }

    public void setBorder(int color, int size) {
        this.borderColor = color;
        this.borderSize = size;
    }

    public int getGlowColor() {
        return glowColor;
    }

    public void setGlowColor(int glowColor) {
        this.glowColor = glowColor;
    }

    public int getGlowAlpha() {
        return glowAlpha;
    }

    public void setGlowAlpha(int glowAlpha) {
        this.glowAlpha = glowAlpha;
    }

    public float getGlowSize() {
        return glowSize;
    }

    public void setGlowSize(float glowSize) {
        this.glowSize = glowSize;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * Adds without wrapping: 350 plus 20 gives 370, not 10.
     */
    public void incAngle(float delta) {
        this.angle += delta;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    /**
     * Toggles rather than sets, so two calls restore the original; flipVertical works the same
     * way.
     */
    public void flipHorizontal() {
        flipHorizontal = !flipHorizontal;
    }

    public void flipVertical() {
        flipVertical = !flipVertical;
    }

    public float getLeftOffset() {
        return leftOffset;
    }

    public void setLeftOffset(float leftOffset) {
        this.leftOffset = leftOffset;
    }

    public float getTopOffset() {
        return topOffset;
    }

    public void setTopOffset(float topOffset) {
        this.topOffset = topOffset;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    /**
     * Stored as given, with no rescaling; copyFrom and the JSON round trip carry x and y like
     * every other field.
     */
    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
