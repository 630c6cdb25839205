/*
 * Holds the position, box size, rotation and text of one drawn text item, together with its font,
 * fill, border, shadow, glow, background shape, bubble, path, shader and mask settings. Instances
 * move between components in three ways: through Parcel, where writeToParcel and the Parcel
 * constructor must handle fields in exactly the same order; through Bundle and Intent helpers that
 * all use one key; and as JSON through the Gson instance held by TextCookieManager. The copy
 * constructor duplicates a cookie field by field. equals first compares geometry and text, then
 * hands over to isStyleEqual, which callers can also use alone to compare appearance only. The
 * typeface and history fields are transient, so they are skipped by Java serialization, and they
 * are not written to the parcel either.
 */
package com.ixlevia.photostudio.data;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;

import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.TextCookieManager;
import com.ixlevia.photostudio.visual.components.TextPathDetails;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable value object. Every setter below stores its argument without checking it, so any limits
 * on ids, alphas or sizes must be kept by the callers.
 */
public class TextCookie implements Parcelable, Serializable {
    /**
     * Fixes the Java serialization stream identity. Changing this value makes previously
     * serialized cookies unreadable with an InvalidClassException.
     */
    private static final long serialVersionUID = 4609156810817053209L;

    /**
     * Android looks up this public static field by name to rebuild cookies from a Parcel.
     * createFromParcel delegates to the Parcel constructor, and newArray returns an array whose
     * slots are all null.
     */
    public static final Creator<TextCookie> CREATOR = new Creator<TextCookie>() {
        @Override
        public TextCookie createFromParcel(Parcel parcel) {
            return new TextCookie(parcel);
        }

        @Override
        public TextCookie[] newArray(int i) {
            return new TextCookie[i];
        }
    };

    /**
     * Plain accessors for the mask and flip settings. Their values come from the setters further
     * down, the copy constructor or the parcel, and the plain constructors leave them at their
     * field defaults.
     */
    public int getMaskId() {
        return maskId;
    }

    public int getMaskOpacity() {
        return maskOpacity;
    }

    public float getMaskXOffset() {
        return maskXOffset;
    }

    public float getMaskYOffset() {
        return maskYOffset;
    }

    public float getMaskScale() {
        return maskScale;
    }

    public int getMaskSide() {
        return maskSide;
    }

    public boolean isMaskFlipH() {
        return isMaskFlipH;
    }

    public boolean isMaskFlipV() {
        return isMaskFlipV;
    }

    public boolean isFlipHorizontal() {
        return isFlipHorizontal;
    }

    public boolean isFlipVertical() {
        return isFlipVertical;
    }

    /**
     * Field initializers give the defaults that survive the no-argument constructor, and the
     * Parcel constructor overwrites all of them. For example, maskScale starts at 1.0f and
     * maskOpacity at 255, while maskXOffset starts at 0.
     */
    private int textureId = -1;
    private int textureAlpha = 100;
    private int gradientId = -1;
    private int gradientAlpha = 100;
    private int colorAlpha = 255;
    private float mShadowXRatio = 0;
    private float mShadowYRatio = 0;
    private int mShadowRadius = 0;
    private int mShadowAlpha = 255;
    private float fontSize;
    private float rotateAngle;
    private float width;
    private float height;
    private float cx;
    private float cy;
    private String text;
    private int linesCount;
    private int color;
    private float borderSize;
    private int borderColor;
    /**
     * Both are transient, so Java serialization and Gson's default rules skip them. writeToParcel
     * also skips them, so after any round trip typeface is null and history is null until
     * getHistory lazily creates it.
     */
    private transient Vector<TextCookie> history;
    private transient Typeface typeface;
    private Layout.Alignment fontAlign = Layout.Alignment.ALIGN_NORMAL;
    private int borderColorAlpha = 255;
    private int borderTextureId = -1;
    private int borderGradientId = -1;
    private DrawFigureBgHelper.ShapeType mShapeType = DrawFigureBgHelper.ShapeType.RECTANGLE;
    private DrawFigureBgHelper.DrawType mDrawType = DrawFigureBgHelper.DrawType.COLOR;
    private int mBackgroundTextureId = -1;
    private int mBackgroundBlurRadius = 1;
    private int mBackgroundColor = 0;
    private int mBackgroundOpacity = 255;
    private float mThickness = 0.03f;
    private float mBackgroundPadding = 0;
    private long lastUsed;
    private long id;
    private float textLeft;
    private float textTop;
    private float lampX;
    private float lampY;
    private int fontIndex;
    private float mGlowSize;
    private int mGlowAlpha;
    private int fontId;
    private Uri fontUri;
    private String defaultFontFamily;
    private int defaultFontStyle;
    private Uri textureUri;
    private Uri bubbleUri;
    private Uri bubbleMaskUri;
    private int bubbleId = -1;
    private int bubbleColor = 0xFFB0BEC5;
    private int bubbleColorAlpha = 255;
    private int bubbleBorderColor;
    private int bubbleGlowColor;
    private int bubbleGlowAlpha = 255;
    private int bubbleReplacedColor;
    private Uri backgroundUri;
    private int mGlowColor;
    private float mLineSpacingMultiplier;
    private boolean isVertical;
    private boolean bubbleFlipHorizontal;
    private boolean bubbleFlipVertical;
    private float bubbleBorderSize;
    private float bubbleGlowSize;
    private TextPathDetails.TextPathCookie mTextPathCookie;
    private Uri textureBorderUri;
    private int bmpWidth;
    private int bmpHeight;
    /**
     * Compared entry by entry in compareMultiColor and written to the parcel as one serializable
     * object. The copy constructor and getCharColors hand out this same map instance rather than a
     * copy.
     */
    private HashMap<Integer, Integer> charColors;
    private float shaderXOffset;
    private float shaderYOffset;
    private float shaderScale;
    private boolean isFlipHorizontal;
    private boolean isFlipVertical;
    /**
     * Set to a fresh random value only by the long public constructor. It is restored from a
     * parcel or set through setUniqueId, and it stays null after the no-argument and copy
     * constructors.
     */
    private UUID uniqueId;
    private int templateId;
    private int maskId;
    private int maskOpacity = 255;
    private float maskXOffset;
    private float maskYOffset;
    private float maskScale = 1.0f;
    private int maskSide;
    private boolean isMaskFlipH;
    private boolean isMaskFlipV;

    /**
     * Single key shared by fromBundle, toBundle, getFromIntent and putToIntent, so a cookie stored
     * by one helper is found by its matching reader.
     */
    private static final String KEY = "key.text.cookies";

    /**
     * Only the field initializers apply here. Ids such as textureId start at -1, maskScale at 1.0f
     * and the colour alphas at 255 (texture and gradient opacities, percentages, at 100). uniqueId
     * stays null.
     */
    public TextCookie() {}

    /**
     * Full constructor. Note that bmpHeight comes before bmpWidth in the parameter list, the
     * reverse of the field order, so callers must pass them in this order. Fields not listed here,
     * such as lastUsed, id, fontIndex, the URIs, charColors, the flips and the mask settings, keep
     * their defaults.
     */
    public TextCookie(float fSize, float x, float y, float angle, String txt, float boxWidth, float boxHeight,
                      int linesCount, Typeface type, int fontColor, Layout.Alignment fontAlign, float bSize, int bColor,
                      int textureId, int textureAlpha, int gradientId, int gradientAlpha,
                      float shadowXRatio, float shadowYRatio, int shadowRadius, int shadowAlpha,
                      DrawFigureBgHelper.ShapeType shapeType, DrawFigureBgHelper.DrawType drawType, int backTextureId,
                      int backBlurRadius, int backgroundColor, int backgroundOpacity, float thickness, float padding,
                      float textLeft, float textTop, float lampX, float lampY, int colorAlpha, int borderColorAlpha,
                      float glowSize, int glowAlpha, int glowColor, float lineSpacingMultiplier, int bubbleId,
                      int bubbleColor, int bubbleAlpha, int bubbleBorderColor, float bubbleBorderSize, int bubbleGlowColor,
                      int bubbleGlowAlpha, float bubbleGlowSize, boolean bubbleFlipH, boolean bubbleFlipV,
                      final TextPathDetails.TextPathCookie textPathCookie, int bmpHeight, int bmpWidth,
                      int borderTextureId, int borderGradientId, final float shaderXOffset, final float shaderYOffset,
                      float shaderScale) {

        // The private constructor sets the font, fill, border, shadow and glow values first. The
        // lines after it then fill in background, bubble, path, bitmap size, border shader and
        // shader settings.
        this(fSize, x, y, angle, txt, boxWidth, boxHeight, linesCount, type, fontColor, fontAlign, bSize, bColor,
                textureId, textureAlpha, gradientId, gradientAlpha, shadowXRatio, shadowYRatio, shadowRadius, shadowAlpha,
                glowSize, glowAlpha, glowColor, lineSpacingMultiplier, thickness);
        mShapeType = shapeType;
        mDrawType = drawType;
        mBackgroundTextureId = backTextureId;
        mBackgroundBlurRadius = backBlurRadius;
        mBackgroundColor = backgroundColor;
        mBackgroundOpacity = backgroundOpacity;
        mThickness = thickness;
        mBackgroundPadding = padding;
        this.textLeft = textLeft;
        this.textTop = textTop;
        this.lampX = lampX;
        this.lampY = lampY;
        this.colorAlpha = colorAlpha;
        this.borderColorAlpha = borderColorAlpha;
        this.bubbleId = bubbleId;
        this.bubbleColor = bubbleColor;
        this.bubbleColorAlpha = bubbleAlpha;
        this.bubbleBorderColor = bubbleBorderColor;
        this.bubbleBorderSize = bubbleBorderSize;
        this.bubbleGlowColor = bubbleGlowColor;
        this.bubbleGlowAlpha = bubbleGlowAlpha;
        this.bubbleGlowSize = bubbleGlowSize;
        this.bubbleFlipHorizontal = bubbleFlipH;
        this.bubbleFlipVertical = bubbleFlipV;
        mTextPathCookie = textPathCookie;
        this.bmpWidth = bmpWidth;
        this.bmpHeight = bmpHeight;
        this.borderTextureId = borderTextureId;
        this.borderGradientId = borderGradientId;
        this.shaderXOffset = shaderXOffset;
        this.shaderYOffset = shaderYOffset;
        this.shaderScale = shaderScale;
        // Each cookie built this way gets its own random identity. Two cookies created with
        // identical arguments therefore differ in uniqueId, but they can still be equal under
        // equals, which never looks at uniqueId.
        uniqueId = UUID.randomUUID();
    }

    /**
     * Sets only the core text and paint fields. The background, bubble and mask fields keep their
     * initializer defaults until the public constructor assigns them.
     */
    private TextCookie(float fSize, float x, float y, float angle, String txt, float boxWidth, float boxHeight,
                      int linesCount, Typeface type, int color, Layout.Alignment fontAlign, float bSize, int bColor,
                      int textureId, int textureAlpha, int gradientId, int gradientAlpha,
                      float shadowXRatio, float shadowYRatio, int shadowRadius, int shadowAlpha,
                      float glowSize, int glowAlpha, int glowColor, float lineSpacingMultiplier, float thickness) {
        fontSize = fSize;
        rotateAngle = angle;
        width = boxWidth;
        height = boxHeight;
        cx = x;
        cy = y;
        text = txt;
        this.linesCount = linesCount;
        typeface = type;
        this.color = color;
        this.fontAlign = fontAlign;
        borderSize = bSize;
        borderColor = bColor;
        this.textureId = textureId;
        this.textureAlpha = textureAlpha;
        this.gradientId = gradientId;
        this.gradientAlpha = gradientAlpha;
        mShadowXRatio = shadowXRatio;
        mShadowYRatio = shadowYRatio;
        mShadowRadius = shadowRadius;
        mShadowAlpha = shadowAlpha;
        mGlowSize = glowSize;
        mGlowAlpha = glowAlpha;
        mGlowColor = glowColor;
        mLineSpacingMultiplier = lineSpacingMultiplier;
        mThickness = thickness;
    }

    /**
     * Reads fields in the same order writeToParcel wrote them. Inserting, removing or reordering a
     * read here without the matching change there shifts every later value and corrupts the cookie
     * or throws.
     */
    public TextCookie(Parcel parcel) {
        // This class's loader is passed to readValue and readParcelable so the app's own enum and
        // Parcelable classes, such as TextPathCookie, can be resolved while unparcelling.
        ClassLoader loader = TextCookie.class.getClassLoader();
        textureId = parcel.readInt();
        textureAlpha = parcel.readInt();
        gradientId = parcel.readInt();
        gradientAlpha = parcel.readInt();
        colorAlpha = parcel.readInt();
        mShadowXRatio = parcel.readFloat();
        mShadowYRatio = parcel.readFloat();
        mShadowRadius = parcel.readInt();
        mShadowAlpha = parcel.readInt();
        fontSize = parcel.readFloat();
        rotateAngle = parcel.readFloat();
        width = parcel.readFloat();
        height = parcel.readFloat();
        cx = parcel.readFloat();
        cy = parcel.readFloat();
        text = parcel.readString();
        linesCount = parcel.readInt();
        bmpWidth = parcel.readInt();
        bmpHeight = parcel.readInt();
        color = parcel.readInt();
        // readValue returns Object, so it is cast back to the enum written by writeValue. A null
        // alignment written on the other side comes back as null.
        fontAlign = (Layout.Alignment) parcel.readValue(loader);
        borderSize = parcel.readFloat();
        borderColor = parcel.readInt();
        borderColorAlpha = parcel.readInt();
        mShapeType = (DrawFigureBgHelper.ShapeType) parcel.readValue(loader);
        mDrawType = (DrawFigureBgHelper.DrawType) parcel.readValue(loader);
        mBackgroundTextureId = parcel.readInt();
        mBackgroundBlurRadius = parcel.readInt();
        mBackgroundColor = parcel.readInt();
        mBackgroundOpacity = parcel.readInt();
        mThickness = parcel.readFloat();
        mBackgroundPadding = parcel.readFloat();
        lastUsed = parcel.readLong();
        id = parcel.readLong();
        fontIndex = parcel.readInt();
        textLeft = parcel.readFloat();
        textTop = parcel.readFloat();
        lampX = parcel.readFloat();
        lampY = parcel.readFloat();
        mGlowSize = parcel.readFloat();
        mGlowAlpha = parcel.readInt();
        fontId = parcel.readInt();
        fontUri = parcel.readParcelable(loader);
        defaultFontFamily = parcel.readString();
        defaultFontStyle = parcel.readInt();
        textureUri = parcel.readParcelable(loader);
        backgroundUri = parcel.readParcelable(loader);
        mGlowColor = parcel.readInt();
        mLineSpacingMultiplier = parcel.readFloat();
        // Booleans travel as single bytes: 1 means true and any other value means false.
        isVertical = parcel.readByte() == 1;
        bubbleId = parcel.readInt();
        bubbleColor = parcel.readInt();
        bubbleColorAlpha = parcel.readInt();
        bubbleBorderColor = parcel.readInt();
        bubbleBorderSize = parcel.readFloat();
        bubbleGlowColor = parcel.readInt();
        bubbleGlowAlpha = parcel.readInt();
        bubbleGlowSize = parcel.readFloat();
        bubbleFlipHorizontal = parcel.readByte() == 1;
        bubbleFlipVertical = parcel.readByte() == 1;
        mTextPathCookie = parcel.readParcelable(loader);
        borderTextureId = parcel.readInt();
        borderGradientId = parcel.readInt();
        textureBorderUri = parcel.readParcelable(loader);
        // Unchecked cast of the HashMap written by writeSerializable. If the map was null when
        // written, this yields null and compareMultiColor handles that case.
        charColors = (HashMap<Integer, Integer>) parcel.readSerializable();
        shaderXOffset = parcel.readFloat();
        shaderYOffset = parcel.readFloat();
        shaderScale = parcel.readFloat();
        isFlipHorizontal = parcel.readByte() == 1;
        isFlipVertical = parcel.readByte() == 1;
        maskId = parcel.readInt();
        maskOpacity = parcel.readInt();
        isMaskFlipH = parcel.readByte() == 1;
        isMaskFlipV = parcel.readByte() == 1;
        maskXOffset = parcel.readFloat();
        maskYOffset = parcel.readFloat();
        maskScale = parcel.readFloat();
        maskSide = parcel.readInt();
        // The UUID is restored from its serialized form, so a parcelled copy keeps the same
        // uniqueId as its source, unlike the copy constructor.
        uniqueId = (UUID) parcel.readSerializable();
        templateId = parcel.readInt();
    }

    /**
     * Field-by-field copy. Strings, Uris and primitives can be shared safely because they are
     * immutable or copied by value. typeface, history, uniqueId, bubbleUri, bubbleMaskUri and
     * bubbleReplacedColor are not assigned here, so the new cookie has them at their defaults
     * (uniqueId null).
     */
    public TextCookie(TextCookie cookie) {
        textureId = cookie.textureId;
        textureAlpha = cookie.textureAlpha;
        gradientId = cookie.gradientId;
        gradientAlpha = cookie.gradientAlpha;
        colorAlpha = cookie.colorAlpha;
        mShadowXRatio = cookie.mShadowXRatio;
        mShadowYRatio = cookie.mShadowYRatio;
        mShadowRadius = cookie.mShadowRadius;
        mShadowAlpha = cookie.mShadowAlpha;
        fontSize = cookie.fontSize;
        rotateAngle = cookie.rotateAngle;
        width = cookie.width;
        height = cookie.height;
        cx = cookie.cx;
        cy = cookie.cy;
        text = cookie.text;
        linesCount = cookie.linesCount;
        bmpWidth = cookie.bmpWidth;
        bmpHeight = cookie.bmpHeight;
        color = cookie.color;
        fontAlign = cookie.fontAlign;
        borderSize = cookie.borderSize;
        borderColor = cookie.borderColor;
        borderColorAlpha = cookie.borderColorAlpha;
        mShapeType = cookie.mShapeType;
        mDrawType = cookie.mDrawType;
        mBackgroundTextureId = cookie.mBackgroundTextureId;
        mBackgroundBlurRadius = cookie.mBackgroundBlurRadius;
        mBackgroundColor = cookie.mBackgroundColor;
        mBackgroundOpacity = cookie.mBackgroundOpacity;
        mThickness = cookie.mThickness;
        mBackgroundPadding = cookie.mBackgroundPadding;
        lastUsed = cookie.lastUsed;
        id = cookie.id;
        fontIndex = cookie.fontIndex;
        textLeft = cookie.textLeft;
        textTop = cookie.textTop;
        lampX = cookie.lampX;
        lampY = cookie.lampY;
        mGlowSize = cookie.mGlowSize;
        mGlowAlpha = cookie.mGlowAlpha;
        fontId = cookie.fontId;
        fontUri = cookie.fontUri;
        defaultFontFamily = cookie.defaultFontFamily;
        defaultFontStyle = cookie.defaultFontStyle;
        textureUri = cookie.textureUri;
        backgroundUri = cookie.backgroundUri;
        mGlowColor = cookie.mGlowColor;
        mLineSpacingMultiplier = cookie.mLineSpacingMultiplier;
        isVertical = cookie.isVertical;
        bubbleId = cookie.bubbleId;
        bubbleColor = cookie.bubbleColor;
        bubbleColorAlpha = cookie.bubbleColorAlpha;
        bubbleBorderColor = cookie.bubbleBorderColor;
        bubbleBorderSize = cookie.bubbleBorderSize;
        bubbleGlowColor = cookie.bubbleGlowColor;
        bubbleGlowAlpha = cookie.bubbleGlowAlpha;
        bubbleGlowSize = cookie.bubbleGlowSize;
        bubbleFlipHorizontal = cookie.bubbleFlipHorizontal;
        bubbleFlipVertical = cookie.bubbleFlipVertical;
        // The path settings get a new TextPathCookie built from the source's, so changing the
        // copy's path object does not touch the source's. A null source path stays null.
        mTextPathCookie = cookie.mTextPathCookie != null ? new TextPathDetails.TextPathCookie(cookie.mTextPathCookie) : null;
        bmpWidth = cookie.getBmpWidth();
        bmpHeight = cookie.getBmpHeight();
        borderTextureId = cookie.getBorderTextureId();
        borderGradientId = cookie.getBorderGradientId();
        textureBorderUri = cookie.textureBorderUri;
        // The map reference itself is shared. Putting a colour into the copy's charColors also
        // changes the source, and it changes both sides of a later isStyleEqual comparison in the
        // same way.
        charColors = cookie.getCharColors();
        shaderXOffset = cookie.getShaderXOffset();
        shaderYOffset = cookie.getShaderYOffset();
        shaderScale = cookie.shaderScale;
        isFlipHorizontal = cookie.isFlipHorizontal;
        isFlipVertical = cookie.isFlipVertical;
        maskId = cookie.maskId;
        maskOpacity = cookie.maskOpacity;
        isMaskFlipH = cookie.isMaskFlipH;
        isMaskFlipV = cookie.isMaskFlipV;
        maskXOffset = cookie.maskXOffset;
        maskYOffset = cookie.maskYOffset;
        maskScale = cookie.maskScale;
        maskSide = cookie.maskSide;
        // templateId is copied, but uniqueId is left unset, so callers needing a distinct identity
        // assign it with setUniqueId.
        templateId = cookie.templateId;
    }

    /**
     * Map equality for the per-character colours. Two null maps match, but null against an empty
     * map does not. For example, {0=R,1=B} against {0=R} fails at the size check, and {0=R,1=B}
     * against {0=R,1=G} fails when the loop reaches key 1.
     */
    private boolean compareMultiColor(HashMap<Integer, Integer> charColors) {
        if (this.charColors == null && charColors == null) {
            return true;
        } else if (this.charColors == null || charColors == null) {
            return false;
        }

        // With sizes equal, checking that every key of this map exists in the other with an equal
        // value is enough to prove both maps hold the same entries.
        if (this.charColors.size() != charColors.size()) {
            return false;
        }

        for (Integer key : this.charColors.keySet()) {
            // containsKey is checked separately because get returns null both for a missing key
            // and for a key mapped to null. Objects.equals then compares the boxed values with
            // null allowed.
            if (!charColors.containsKey(key) || !Objects.equals(charColors.get(key), this.charColors.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when the bundle is null or holds nothing under KEY. Otherwise it returns
     * whatever Parcelable is stored there, cast to TextCookie.
     */
    public static TextCookie fromBundle(Bundle b) {
        if (b != null && b.containsKey(KEY)) {
            return b.getParcelable(KEY);
        }

        return null;
    }

    /**
     * A null intent throws NullPointerException, and a missing extra yields null. The cookie comes
     * back through the Parcel constructor, so its typeface and history are not restored.
     */
    public static TextCookie getFromIntent(Intent intent) {
        return intent.getParcelableExtra(KEY);
    }

    /**
     * Throws IllegalArgumentException for a null intent, but a null cookie is accepted and stored
     * as a null extra.
     */
    public static void putToIntent(Intent intent, TextCookie cookie) {
        if (intent == null) {
            throw new IllegalArgumentException("Intent shouldn't be nullable");
        }

        // The cast is required because TextCookie is both Parcelable and Serializable, which makes
        // putExtra ambiguous. It picks the Parcelable overload, so writeToParcel is used instead
        // of Java serialization.
        intent.putExtra(KEY, (Parcelable) cookie);
    }

    /**
     * Writes into the given bundle and returns that same bundle for chaining. A null bundle throws
     * NullPointerException.
     */
    public static Bundle toBundle(Bundle b, TextCookie cookie) {
        b.putParcelable(KEY, cookie);
        return b;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TextCookie that = (TextCookie) o;

        // Float.compare is used instead of == so that NaN equals NaN while -0.0f and +0.0f count
        // as different, matching how hashCode treats those values closely enough for equal cookies
        // to hash alike.
        if (Float.compare(that.fontSize, fontSize) != 0) {
            return false;
        }

        if (Float.compare(that.rotateAngle, rotateAngle) != 0) {
            return false;
        }

        // Two null texts are treated as equal here, which differs from isSameStyleAndText.
        if (text != null ? !text.equals(that.text) : that.text != null) {
            return false;
        }

        if (Float.compare(width, that.width) != 0) {
            return false;
        }

        if (Float.compare(height, that.height) != 0) {
            return false;
        }

        if (Float.compare(cx, that.cx) != 0) {
            return false;
        }

        if (Float.compare(cy, that.cy) != 0) {
            return false;
        }

        if (Float.compare(mBackgroundPadding, that.mBackgroundPadding) != 0) {
            return false;

        }

        if (Float.compare(textLeft, that.textLeft) != 0) {
            return false;
        }

        if (Float.compare(textTop, that.textTop) != 0) {
            return false;
        }

        // Geometry and text are checked first. Style, including the per-character colours, decides
        // the rest. lampX, lampY, id, lastUsed, fontIndex, bmpWidth, bmpHeight, templateId,
        // uniqueId, maskSide and every Uri field are never compared.
        return isStyleEqual(that);
    }

    public int getBackgroundBlurRadius() {
        return mBackgroundBlurRadius;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getBackgroundOpacity() {
        return mBackgroundOpacity;
    }

    public float getBackgroundPadding() {
        return mBackgroundPadding;
    }

    public int getBackgroundTextureId() {
        return mBackgroundTextureId;
    }

    public int getBmpHeight() {
        return bmpHeight;

    }

    public int getBmpWidth() {
        return bmpWidth;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderColorAlpha() {
        return borderColorAlpha;
    }

    public int getBorderGradientId() {
        return borderGradientId;
    }

    public float getBorderSize() {
        return borderSize;
    }

    public int getBorderTextureId() {
        return borderTextureId;
    }

    public int getBubbleBorderColor() {
        return bubbleBorderColor;
    }

    public float getBubbleBorderSize() {
        return bubbleBorderSize;
    }

    public int getBubbleColor() {
        return bubbleColor;
    }

    public int getBubbleColorAlpha() {
        return bubbleColorAlpha;
    }

    public boolean getBubbleFlipHorizontal() {
        return bubbleFlipHorizontal;
    }

    public boolean getBubbleFlipVertical() {
        return bubbleFlipVertical;
    }

    public int getBubbleGlowAlpha() {
        return bubbleGlowAlpha;
    }

    public int getBubbleGlowColor() {
        return bubbleGlowColor;
    }

    public float getBubbleGlowSize() {
        return bubbleGlowSize;
    }

    public int getBubbleId() {
        return bubbleId;
    }

    /**
     * Returns the live map, so callers that change it also change this cookie's style comparison
     * and what is written on the next parcel.
     */
    public HashMap<Integer, Integer> getCharColors() {
        return charColors;
    }

    public int getColorAlpha() {
        return colorAlpha;
    }

    public float getCx() {
        return cx;

    }

    public float getCy() {
        return cy;
    }

    public DrawFigureBgHelper.DrawType getDrawType() {
        return mDrawType;
    }

    public Layout.Alignment getFontAlign() {
        return fontAlign;
    }

    public int getFontColor() {
        return color;
    }

    public int getFontId() {
        return fontId;
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public float getFontSize() {
        return fontSize;
    }

    /**
     * Returns null after the cookie was rebuilt from a parcel, an intent or JSON, since the
     * transient typeface is never carried across.
     */
    public Typeface getFontType() {
        return typeface;
    }

    public int getGlowAlpha() {
        return mGlowAlpha;
    }

    public int getGlowColor() {
        return mGlowColor;
    }

    public float getGlowSize() {
        return mGlowSize;
    }

    public int getGradientAlpha() {
        return gradientAlpha;
    }

    public int getGradientId() {
        return gradientId;
    }

    public float getHeight() {
        return height;
    }

    // Returns a copy of the history without its last entry
    public Vector<TextCookie> getHistory() {
        // On first use the field is set to an empty Vector so later setHistory-free calls work on
        // a real list. This call still returns a separate empty Vector, not the field itself.
        if (history == null) {
            history = new Vector<>();
            return new Vector<>();
        }
        // Copies references into a new Vector, so removing entries from the result leaves the
        // stored history alone, but the cookies inside are the same objects. For example, history
        // [A, B, C] returns [A, B], and a one-entry history returns an empty list.
        if (!history.isEmpty()) {
            return new Vector<>(history.subList(0, history.size() - 1));
        } else {
            return new Vector<>();
        }
    }

    public long getId() {
        return id;
    }

    public float getLampX() {
        return lampX;
    }

    public float getLampY() {
        return lampY;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public float getLineSpacingMultiplier() {
        return mLineSpacingMultiplier;
    }

    public int getLinesCount() {
        return linesCount;
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public int getShadowAlpha() {
        return mShadowAlpha;
    }

    public int getShadowRadius() {
        return mShadowRadius;
    }

    public float getShadowXRatio() {
        return mShadowXRatio;
    }

    public float getShadowYRatio() {
        return mShadowYRatio;
    }

    public DrawFigureBgHelper.ShapeType getShapeType() {
        return mShapeType;
    }

    public String getText() {
        return text;
    }

    public float getTextLeft() { return textLeft; }

    public TextPathDetails.TextPathCookie getTextPathCookie() {
        return mTextPathCookie;
    }

    public float getTextTop() {
        return textTop;
    }

    public int getTextureAlpha() {
        return textureAlpha;
    }

    public int getTextureId() {
        return textureId;
    }

    public float getThickness() {
        return mThickness;
    }

    public float getWidth() {
        return width;
    }

    public float getShaderXOffset() {
        return shaderXOffset;
    }

    public float getShaderYOffset() {
        return shaderYOffset;
    }

    public float getShaderScale() {
        return shaderScale;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public int getTemplateId() {
        return templateId;
    }

    /**
     * Folds each field into the result with the usual multiply-by-31 scheme. Every field hashed
     * here is also compared by equals, so equal cookies always produce equal hashes. charColors
     * and maskSide are left out, which only makes collisions more likely.
     */
    @Override
    public int hashCode() {
        // The running total may overflow int. That is harmless here because Java int
        // multiplication wraps around.
        int result = textureId;
        result = 31 * result + textureAlpha;
        result = 31 * result + gradientId;
        result = 31 * result + gradientAlpha;
        result = 31 * result + colorAlpha;
        // Zero maps to 0 instead of its bit pattern. Since -0.0f != +0.0f is false, -0.0f also
        // hashes as 0, which is allowed even though equals treats the two as different.
        result = 31 * result + (mShadowXRatio != +0.0f ? Float.floatToIntBits(mShadowXRatio) : 0);
        result = 31 * result + (mShadowYRatio != +0.0f ? Float.floatToIntBits(mShadowYRatio) : 0);
        result = 31 * result + mShadowRadius;
        result = 31 * result + mShadowAlpha;
        result = 31 * result + (fontSize != +0.0f ? Float.floatToIntBits(fontSize) : 0);
        result = 31 * result + (rotateAngle != +0.0f ? Float.floatToIntBits(rotateAngle) : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + linesCount;
        result = 31 * result + color;
        result = 31 * result + (fontAlign != null ? fontAlign.hashCode() : 0);
        result = 31 * result + (borderSize != +0.0f ? Float.floatToIntBits(borderSize) : 0);
        result = 31 * result + borderColor;
        result = 31 * result + borderColorAlpha;
        result = 31 * result + borderTextureId;
        result = 31 * result + borderGradientId;
        result = 31 * result + (mShapeType != null ? mShapeType.hashCode() : 0);
        result = 31 * result + (mDrawType != null ? mDrawType.hashCode() : 0);
        result = 31 * result + mBackgroundTextureId;
        result = 31 * result + mBackgroundBlurRadius;
        result = 31 * result + mBackgroundColor;
        result = 31 * result + mBackgroundOpacity;
        result = 31 * result + (mThickness != +0.0f ? Float.floatToIntBits(mThickness) : 0);
        result = 31 * result + (mGlowSize != +0.0f ? Float.floatToIntBits(mGlowSize) : 0);
        result = 31 * result + mGlowAlpha;
        result = 31 * result + mGlowColor;
        result = 31 * result + (mLineSpacingMultiplier != +0.0f ? Float.floatToIntBits(mLineSpacingMultiplier) : 0);
        result = 31 * result + fontId;
        result = 31 * result + (isVertical ? 1 : 0);
        result = 31 * result + bubbleId;
        // bubbleReplacedColor is included because isStyleEqual compares it, although no
        // constructor or the parcel sets it, only setBubbleReplacedColor.
        result = 31 * result + bubbleReplacedColor;
        result = 31 * result + bubbleColor;
        result = 31 * result + bubbleColorAlpha;
        result = 31 * result + bubbleBorderColor;
        result = 31 * result + (bubbleBorderSize != +0.0f ? Float.floatToIntBits(bubbleBorderSize) : 0);
        result = 31 * result + bubbleGlowColor;
        result = 31 * result + bubbleGlowAlpha;
        result = 31 * result + (bubbleGlowSize != +0.0f ? Float.floatToIntBits(bubbleGlowSize) : 0);
        result = 31 * result + (bubbleFlipHorizontal ? 1 : 0);
        result = 31 * result + (bubbleFlipVertical ? 1 : 0);
        result = 31 * result + (width != +0.0f ? Float.floatToIntBits(width) : 0);
        result = 31 * result + (height != +0.0f ? Float.floatToIntBits(height) : 0);
        result = 31 * result + (cx != +0.0f ? Float.floatToIntBits(cx) : 0);
        result = 31 * result + (cy != +0.0f ? Float.floatToIntBits(cy) : 0);
        result = 31 * result + (mBackgroundPadding != +0.0f ? Float.floatToIntBits(mBackgroundPadding) : 0);
        result = 31 * result + (textLeft != +0.0f ? Float.floatToIntBits(textLeft) : 0);
        result = 31 * result + (textTop != +0.0f ? Float.floatToIntBits(textTop) : 0);
        result = 31 * result + (shaderXOffset != +0.0f ? Float.floatToIntBits(shaderXOffset) : 0);
        result = 31 * result + (shaderYOffset != +0.0f ? Float.floatToIntBits(shaderYOffset) : 0);
        result = 31 * result + (shaderScale != +0.0f ? Float.floatToIntBits(shaderScale) : 0);
        result = 31 * result + (isFlipHorizontal ? 1 : 0);
        result = 31 * result + (isFlipVertical ? 1 : 0);
        result = 31 * result + maskId;
        result = 31 * result + maskOpacity;
        result = 31 * result + (maskXOffset != +0.0f ? Float.floatToIntBits(maskXOffset) : 0);
        result = 31 * result + (maskYOffset != +0.0f ? Float.floatToIntBits(maskYOffset) : 0);
        result = 31 * result + (maskScale != +0.0f ? Float.floatToIntBits(maskScale) : 0);
        result = 31 * result + (isMaskFlipH ? 1 : 0);
        result = 31 * result + (isMaskFlipV ? 1 : 0);
        return result;
    }

    /**
     * A null argument throws NullPointerException. A cookie whose own text is null is never
     * reported as matching, even against another null text.
     */
    public boolean isSameStyleAndText(TextCookie textCookie) {
        // The text check happens before the style check, but both results are needed. With text
        // "Hi" on both sides, the result depends entirely on isStyleEqual.
        boolean isTextEqual = text != null && text.equals(textCookie.text);

        return isStyleEqual(textCookie) && isTextEqual;
    }

    /**
     * Compares appearance only: fill, border, shadow, glow, background, bubble, shader, flip and
     * mask settings, line count, font id, alignment and per-character colours. Position, size,
     * rotation, text, typeface, fontIndex, maskSide and the URIs are ignored. It returns at the
     * first difference, and a null argument throws NullPointerException.
     */
    public boolean isStyleEqual(TextCookie textCookie) {

        if (textureId != textCookie.textureId) {
            return false;
        }

        if (textureAlpha != textCookie.textureAlpha) {
            return false;
        }

        if (gradientId != textCookie.gradientId) {
            return false;
        }

        if (gradientAlpha != textCookie.gradientAlpha) {
            return false;
        }

        if (colorAlpha != textCookie.colorAlpha) {
            return false;
        }

        if (Float.compare(textCookie.mShadowXRatio, mShadowXRatio) != 0) {
            return false;
        }

        if (Float.compare(textCookie.mShadowYRatio, mShadowYRatio) != 0) {
            return false;
        }

        if (mShadowRadius != textCookie.mShadowRadius) {
            return false;
        }

        if (mShadowAlpha != textCookie.mShadowAlpha) {
            return false;
        }

        if (linesCount != textCookie.linesCount) {
            return false;
        }

        if (color != textCookie.color) {
            return false;
        }

        if (Float.compare(textCookie.borderSize, borderSize) != 0) {
            return false;
        }

        if (borderColor != textCookie.borderColor) {
            return false;
        }

        if (borderColorAlpha != textCookie.borderColorAlpha) {
            return false;
        }

        if (borderTextureId != textCookie.borderTextureId) {
            return false;
        }

        if (borderGradientId != textCookie.borderGradientId) {
            return false;
        }

        if (mBackgroundTextureId != textCookie.mBackgroundTextureId) {
            return false;
        }

        if (mBackgroundBlurRadius != textCookie.mBackgroundBlurRadius) {
            return false;
        }

        if (mBackgroundColor != textCookie.mBackgroundColor) {
            return false;
        }

        if (mBackgroundOpacity != textCookie.mBackgroundOpacity) {
            return false;
        }

        if (Float.compare(textCookie.mThickness, mThickness) != 0) {
            return false;
        }

        if (Float.compare(textCookie.mGlowSize, mGlowSize) != 0) {
            return false;
        }

        if (mGlowAlpha != textCookie.mGlowAlpha) {
            return false;
        }

        if (mGlowColor != textCookie.mGlowColor) {
            return false;
        }

        if (Float.compare(textCookie.mLineSpacingMultiplier, mLineSpacingMultiplier) != 0) {
            return false;
        }

        if (fontId != textCookie.fontId) {
            return false;
        }

        if (isVertical != textCookie.isVertical) {
            return false;
        }

        if (bubbleId != textCookie.bubbleId) {
            return false;
        }

        if (bubbleReplacedColor != textCookie.bubbleReplacedColor) {
            return false;
        }

        if (bubbleColor != textCookie.bubbleColor) {
            return false;
        }

        if (bubbleColorAlpha != textCookie.bubbleColorAlpha) {
            return false;
        }

        if (bubbleBorderColor != textCookie.bubbleBorderColor) {
            return false;
        }

        if (Float.compare(textCookie.bubbleBorderSize, bubbleBorderSize) != 0) {
            return false;
        }

        if (bubbleGlowColor != textCookie.bubbleGlowColor) {
            return false;
        }

        if (bubbleGlowAlpha != textCookie.bubbleGlowAlpha) {
            return false;
        }

        if (Float.compare(textCookie.bubbleGlowSize, bubbleGlowSize) != 0) {
            return false;
        }

        if (bubbleFlipHorizontal != textCookie.bubbleFlipHorizontal) {
            return false;
        }

        if (bubbleFlipVertical != textCookie.bubbleFlipVertical) {
            return false;
        }

        // Enum values are singletons, so identity comparison is exact and also handles null on
        // either side.
        if (fontAlign != textCookie.fontAlign) {
            return false;
        }

        if (mShapeType != textCookie.mShapeType) {
            return false;
        }

        if (mDrawType != textCookie.mDrawType) {
            return false;
        }

        if (Float.compare(textCookie.shaderXOffset, shaderXOffset) != 0) {
            return false;
        }

        if (Float.compare(textCookie.shaderYOffset, shaderYOffset) != 0) {
            return false;
        }

        if (Float.compare(textCookie.shaderScale, shaderScale) != 0) {
            return false;
        }

        if (isFlipHorizontal != textCookie.isFlipHorizontal) {
            return false;
        }

        if (isFlipVertical != textCookie.isFlipVertical) {
            return false;
        }

        if (maskId != textCookie.maskId) {
            return false;
        }

        if (maskOpacity != textCookie.maskOpacity) {
            return false;
        }
        if (Float.compare(textCookie.maskXOffset, maskXOffset) != 0) {
            return false;
        }

        if (Float.compare(textCookie.maskYOffset, maskYOffset) != 0) {
            return false;
        }

        if (Float.compare(textCookie.maskScale, maskScale) != 0) {
            return false;
        }

        if (isMaskFlipH != textCookie.isMaskFlipH) {
            return false;
        }

        if (isMaskFlipV != textCookie.isMaskFlipV) {
            return false;
        }

        // The colour map is checked last because it is the costliest comparison. It loops over
        // every entry only when all the scalar style fields already match.
        return compareMultiColor(textCookie.charColors);
    }

    public boolean isVertical() {
        return isVertical;
    }

    /**
     * Serializes through the Gson instance from the TextCookieManager singleton and reparses the
     * string into an org.json object. Gson skips transient fields by default, so typeface and
     * history never appear in the JSON.
     */
    public JSONObject makeJSON() {
        // Passing TextCookie.class makes Gson use this class's field layout even when the runtime
        // object is a subclass.
        String json = TextCookieManager.getInstance().getGson().toJson(this, TextCookie.class);

        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public void setBackgroundTextureId(int textureId) {
        mBackgroundTextureId = textureId;
    }

    public void setBackgroundUri(Uri backgroundUri) {
        this.backgroundUri = backgroundUri;
    }

    public void setBmpHeight(int bmpHeight) {
        this.bmpHeight = bmpHeight;
    }

    public void setBmpWidth(int bmpWidth) {
        this.bmpWidth = bmpWidth;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderColorAlpha(int borderColorAlpha) {
        this.borderColorAlpha = borderColorAlpha;
    }

    public void setBorderGradientId(int borderGradientId) {
        this.borderGradientId = borderGradientId;
    }

    public void setBorderSize(float borderSize) {
        this.borderSize = borderSize;
    }

    public void setBorderTextureId(int borderTextureId) {
        this.borderTextureId = borderTextureId;
    }

    public void setBubbleMaskUri(final Uri bubbleMaskUri) {
        this.bubbleMaskUri = bubbleMaskUri;
    }

    public void setBubbleReplacedColor(int bubbleReplacedColor) {
        this.bubbleReplacedColor = bubbleReplacedColor;
    }

    public void setBubbleUri(Uri textureUri) {
        bubbleUri = textureUri;
    }

    public void setCharColors(HashMap<Integer, Integer> charColors) {
        this.charColors = charColors;
    }

    public void setColorAlpha(int colorAlpha) {
        this.colorAlpha = colorAlpha;
    }

    public void setCx(float cx) {
        this.cx = cx;
    }

    public void setCy(float cy) {
        this.cy = cy;
    }

    public void setDefaultFontFamily(final String defaultFontFamily) {
        this.defaultFontFamily = defaultFontFamily;
    }

    public void setDefaultFontStyle(final int defaultFontStyle) {
        this.defaultFontStyle = defaultFontStyle;
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        isFlipHorizontal = flipHorizontal;
    }

    public void setFlipVertical(boolean flipVertical) {
        isFlipVertical = flipVertical;
    }

    public void setFontAlign(Layout.Alignment fontAlign) {
        this.fontAlign = fontAlign;
    }

    public void setFontColor(final int color) {
        this.color = color;
    }

    public void setFontId(final int value) {
        fontId = value;
    }

    public void setFontIndex(int index) {
        fontIndex = index;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontType(final Typeface type) {
        typeface = type;
    }

    public void setFontUri(Uri fontUri) {
        this.fontUri = fontUri;
    }

    public void setGlowAlpha(int glowAlpha) {
        mGlowAlpha = glowAlpha;
    }

    public void setGlowColor(int glowColor) {
        mGlowColor = glowColor;
    }

    public void setGlowSize(float glowSize) {
        mGlowSize = glowSize;
    }

    public void setGradientAlpha(int gradientAlpha) {
        this.gradientAlpha = gradientAlpha;
    }

    public void setGradientId(int gradientId) {
        this.gradientId = gradientId;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Stores the given Vector itself, not a copy. Later changes the caller makes to it show
     * through getHistory, which always hides the last element.
     */
    public void setHistory(final Vector<TextCookie> history) {
        this.history = history;
    }

    public void setId(long timeStamp) {
        id = timeStamp;
    }

    public void setLampX(float lampX) {
        this.lampX = lampX;
    }

    public void setLampY(float lampY) {
        this.lampY = lampY;
    }

    /**
     * Stamps the current wall-clock time in milliseconds since the epoch. The overload below sets
     * an explicit value instead.
     */
    public void setLastUsed() {
        lastUsed = System.currentTimeMillis();
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public void setLineSpacingMultiplier(float spacingMultiplier) {
        this.mLineSpacingMultiplier = spacingMultiplier;
    }

    public void setMaskId(int maskId) {
        this.maskId = maskId;
    }

    public void setMaskXOffset(float maskXOffset) {
        this.maskXOffset = maskXOffset;
    }

    public void setMaskYOffset(float maskYOffset) {
        this.maskYOffset = maskYOffset;
    }

    public void setMaskOpacity(int maskOpacity) {
        this.maskOpacity = maskOpacity;
    }

    public void setMaskSide(int maskSide) {
        this.maskSide = maskSide;
    }

    public void setMaskScale(float maskScale) {
        this.maskScale = maskScale;
    }

    public void setMaskFlipV(boolean isMaskFlipV) {
        this.isMaskFlipV = isMaskFlipV;
    }

    public void setMaskFlipH(boolean isMaskFlipH) {
        this.isMaskFlipH = isMaskFlipH;
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public void setShadowAlpha(int shadowAlpha) {
        mShadowAlpha = shadowAlpha;
    }

    public void setShadowRadius(int shadowRadius) {
        mShadowRadius = shadowRadius;
    }

    public void setShadowXRatio(float shadowXRatio) {
        mShadowXRatio = shadowXRatio;
    }

    public void setShadowYRatio(float shadowYRatio) {
        mShadowYRatio = shadowYRatio;
    }

    public void setShapeType(DrawFigureBgHelper.ShapeType shapeType) {
        mShapeType = shapeType;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextLeft(float l) {
        textLeft = l;
    }

    public void setTextTop(float t) {
        textTop = t;
    }

    public void setTextureAlpha(int textureAlpha) {
        this.textureAlpha = textureAlpha;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void setTextureBorderUri(Uri borderUri) {
        textureBorderUri = borderUri;
    }

    public void setTextureUri(Uri textureUri) {
        this.textureUri = textureUri;
    }

    public void setThickness(float thickness) {
        mThickness = thickness;
    }

    /**
     * The only way to give a copied or default-constructed cookie an identity, since both of those
     * constructors leave uniqueId null.
     */
    public void setUniqueId(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public void setVertical(boolean vertical) {
        isVertical = vertical;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * Writes fields in the exact order the Parcel constructor reads them. Any new field must be
     * appended in the same position in both places. typeface, history, bubbleUri, bubbleMaskUri
     * and bubbleReplacedColor are not written, so flags are only forwarded to the nested
     * Parcelables.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(textureId);
        out.writeInt(textureAlpha);
        out.writeInt(gradientId);
        out.writeInt(gradientAlpha);
        out.writeInt(colorAlpha);
        out.writeFloat(mShadowXRatio);
        out.writeFloat(mShadowYRatio);
        out.writeInt(mShadowRadius);
        out.writeInt(mShadowAlpha);
        out.writeFloat(fontSize);
        out.writeFloat(rotateAngle);
        out.writeFloat(width);
        out.writeFloat(height);
        out.writeFloat(cx);
        out.writeFloat(cy);
        out.writeString(text);
        out.writeInt(linesCount);
        out.writeInt(bmpWidth);
        out.writeInt(bmpHeight);
        out.writeInt(color);
        // writeValue tags the value with its type, so the enum, or null, is read back by readValue
        // without the caller naming the type.
        out.writeValue(fontAlign);
        out.writeFloat(borderSize);
        out.writeInt(borderColor);
        out.writeInt(borderColorAlpha);
        out.writeValue(mShapeType);
        out.writeValue(mDrawType);
        out.writeInt(mBackgroundTextureId);
        out.writeInt(mBackgroundBlurRadius);
        out.writeInt(mBackgroundColor);
        out.writeInt(mBackgroundOpacity);
        out.writeFloat(mThickness);
        out.writeFloat(mBackgroundPadding);
        out.writeLong(lastUsed);
        out.writeLong(id);
        out.writeInt(fontIndex);
        out.writeFloat(textLeft);
        out.writeFloat(textTop);
        out.writeFloat(lampX);
        out.writeFloat(lampY);
        out.writeFloat(mGlowSize);
        out.writeInt(mGlowAlpha);
        out.writeInt(fontId);
        // writeParcelable records a null marker for a missing Uri, so a null fontUri comes back as
        // null.
        out.writeParcelable(fontUri, flags);
        out.writeString(defaultFontFamily);
        out.writeInt(defaultFontStyle);
        out.writeParcelable(textureUri, flags);
        out.writeParcelable(backgroundUri, flags);
        out.writeInt(mGlowColor);
        out.writeFloat(mLineSpacingMultiplier);
        // Booleans are written as 1 or 0 bytes to match the readByte() == 1 checks in the Parcel
        // constructor.
        out.writeByte((byte) (isVertical ? 1 : 0));
        out.writeInt(bubbleId);
        out.writeInt(bubbleColor);
        out.writeInt(bubbleColorAlpha);
        out.writeInt(bubbleBorderColor);
        out.writeFloat(bubbleBorderSize);
        out.writeInt(bubbleGlowColor);
        out.writeInt(bubbleGlowAlpha);
        out.writeFloat(bubbleGlowSize);
        out.writeByte((byte) (bubbleFlipHorizontal ? 1 : 0));
        out.writeByte((byte) (bubbleFlipVertical ? 1 : 0));
        // Written with its own class name, which is why the Parcel constructor needs this class's
        // loader to read it back.
        out.writeParcelable(mTextPathCookie, flags);
        out.writeInt(borderTextureId);
        out.writeInt(borderGradientId);
        out.writeParcelable(textureBorderUri, flags);
        // The whole HashMap goes through Java serialization inside the parcel. A null map is
        // written as null and read back as null.
        out.writeSerializable(charColors);
        out.writeFloat(shaderXOffset);
        out.writeFloat(shaderYOffset);
        out.writeFloat(shaderScale);
        out.writeByte((byte) (isFlipHorizontal ? 1 : 0));
        out.writeByte((byte) (isFlipVertical ? 1 : 0));
        out.writeInt(maskId);
        out.writeInt(maskOpacity);
        out.writeByte((byte) (isMaskFlipH ? 1 : 0));
        out.writeByte((byte) (isMaskFlipV ? 1 : 0));
        out.writeFloat(maskXOffset);
        out.writeFloat(maskYOffset);
        out.writeFloat(maskScale);
        out.writeInt(maskSide);
        // The UUID is written last but one, followed only by templateId, so it is read back just
        // before templateId in the Parcel constructor.
        out.writeSerializable(uniqueId);
        out.writeInt(templateId);
    }
}
