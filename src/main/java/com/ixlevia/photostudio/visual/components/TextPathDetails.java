/*
 * Lays text along a shaped path on a canvas, keeping per-text settings for vertical offset, start
 * offset, size multiplier, flips and optional per-character colours. In drawText, updatePath
 * scales the TextPath's source path to the view and flips it into a cached copy. calculateTextSize
 * then fits the font size to the path length, calculateStartOffset positions the text, and the
 * text is drawn whole or one character at a time. Setters that change the shape or the flips clear
 * the cached path so the next draw rebuilds it. TextPathCookie snapshots the settings for a
 * Parcel, Java serialization or Gson JSON, and rebuilds a TextPathDetails from them.
 */
package com.ixlevia.photostudio.visual.components;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.ixlevia.photostudio.data.TextPath;
import com.ixlevia.photostudio.utils.ShaderUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;

public class TextPathDetails {
    /**
     * Scales the vertical offset from the path: drawText passes textSize * verticalAlign / 2, so
     * the default 0.5 shifts glyphs a quarter of the text size, with positive values going below
     * the path.
     */
    private float verticalAlign = 0.5F;
    /**
     * Fraction of the path length left over after the text that is placed before it: 0 starts the
     * text at the path's beginning, 1 ends it at the path's end.
     */
    private float leftOffset = 0;
    /**
     * Scratch rectangle reused by every computeBounds call here; its contents hold only right
     * after such a call.
     */
    private RectF bounds = new RectF();
    private final PathMeasure pathMeasure = new PathMeasure();
    /**
     * Cached copy of the source path, scaled to the view and flipped; null means the next draw
     * must rebuild it.
     */
    private Path path;
    private boolean flipVertical = false;
    private float textSizeMultiplier = 1;
    private boolean flipHorizontal;
    /**
     * The view size the cached path was built for; updatePath compares against it to decide
     * whether to rebuild.
     */
    private int viewWidth, viewHeight;
    /**
     * Optional colour for each character index of the drawn string; indices without an entry use
     * the paint's colour.
     */
    private HashMap<Integer, Integer> charColors;
    private Uri textPathUri;

    /**
     * Snapshot of the settings that can be stored or passed between components; it keeps the text
     * path only as an id, which applyTo resolves back to a TextPath.
     */
    public static class TextPathCookie implements Parcelable, Serializable {
        private final int textPathId;
        private final float verticalAlign;
        private final float leftOffset;
        private float textSizeMultiplier;
        private final boolean flipHorizontal;
        private final boolean flipVertical;
        private final Uri textPathUri;

        private TextPathCookie(int textPathId, float verticalAlign, float leftOffset, float textSizeMultiplier,
                boolean flipHorizontal, boolean flipVertical, Uri textPathUri) {
            this.textPathId = textPathId;
            this.verticalAlign = verticalAlign;
            this.leftOffset = leftOffset;
            this.textSizeMultiplier = textSizeMultiplier;
            this.flipHorizontal = flipHorizontal;
            this.flipVertical = flipVertical;
            this.textPathUri = textPathUri;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; the booleans travel as
         * ints, with 1 meaning true.
         */
        protected TextPathCookie(Parcel in) {
            this(in.readInt(), in.readFloat(), in.readFloat(), in.readFloat(), in.readInt() == 1, in.readInt() == 1,
                    (Uri) in.readParcelable(Uri.class.getClassLoader()));
        }

        public TextPathCookie(TextPathCookie textPathCookie) {
            this(textPathCookie.textPathId, textPathCookie.verticalAlign, textPathCookie.leftOffset,
                  textPathCookie.textSizeMultiplier, textPathCookie.flipHorizontal, textPathCookie.flipVertical,
                  textPathCookie.textPathUri);
        }

        /**
         * Details without a text path are stored with id -1.
         */
        private TextPathCookie(TextPathDetails textPathDetails) {
            this(textPathDetails.getTextPath() != null ? textPathDetails.getTextPath().getId() : -1,
                    textPathDetails.verticalAlign, textPathDetails.leftOffset, textPathDetails.textSizeMultiplier,
                    textPathDetails.isFlipVertical(), textPathDetails.isFlipHorizontal(),
                    textPathDetails.textPathUri);
        }

        /**
         * Looks the text path up by id through ShaderUtils and copies the settings in. The
         * target's cached path is still null at this point, so its first draw builds the path.
         */
        private void applyTo(TextPathDetails textPathDetails) {
            textPathDetails.textPath = ShaderUtils.getInstance().getTextPath(textPathId);
            textPathDetails.verticalAlign = verticalAlign;
            textPathDetails.leftOffset = leftOffset;
            textPathDetails.textSizeMultiplier = textSizeMultiplier;
            textPathDetails.flipVertical = flipHorizontal;
            textPathDetails.flipHorizontal = flipVertical;
            textPathDetails.textPathUri = textPathUri;
        }

        public int getTextPathId() {
            return textPathId;
        }

        public void setTextSizeMultiplier(float textSizeMultiplier) {
            this.textSizeMultiplier = textSizeMultiplier;
        }

        public float getVerticalAlign() {
            return verticalAlign;
        }

        public float getLeftOffset() {
            return leftOffset;
        }

        public float getTextSizeMultiplier() {
            return textSizeMultiplier;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public boolean isFlipHorizontal() {
            return flipHorizontal;
        }

        /**
         * Compares the id, both offsets, both flips and the multiplier, but not the Uri;
         * Float.compare treats 0.0f and -0.0f as different.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TextPathCookie that = (TextPathCookie) o;

            if (textPathId != that.textPathId) return false;
            if (Float.compare(that.verticalAlign, verticalAlign) != 0) return false;
            if (Float.compare(that.leftOffset, leftOffset) != 0) return false;
            if (that.flipHorizontal != flipHorizontal) return false;
            if (that.flipVertical != flipVertical) return false;
            return Float.compare(that.textSizeMultiplier, textSizeMultiplier) == 0;

        }

        public boolean isFlipVertical() {
            return flipVertical;
        }

        public Uri getTextPathUri() {
            return textPathUri;
        }

        /**
         * Hashes only the id and the three floats, a subset of what equals compares, so equal
         * cookies still get equal hashes.
         */
        @Override
        public int hashCode() {
            int result = textPathId;
            result = 31 * result + (verticalAlign != +0.0f ? Float.floatToIntBits(verticalAlign) : 0);
            result = 31 * result + (leftOffset != +0.0f ? Float.floatToIntBits(leftOffset) : 0);
            result = 31 * result + (textSizeMultiplier != +0.0f ? Float.floatToIntBits(textSizeMultiplier) : 0);
            return result;
        }

        /**
         * The order of these writes is the parcel layout, and the Parcel constructor must read in
         * the same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(textPathId);
            dest.writeFloat(verticalAlign);
            dest.writeFloat(leftOffset);
            dest.writeFloat(textSizeMultiplier);
            dest.writeInt(flipHorizontal ? 1 : 0);
            dest.writeInt(flipVertical ? 1 : 0);
            dest.writeParcelable(textPathUri, 0);
        }

        public static final Creator<TextPathCookie> CREATOR = new Creator<TextPathCookie>() {
            @Override
            public TextPathCookie createFromParcel(Parcel in) {
                return new TextPathCookie(in);
            }

            @Override
            public TextPathCookie[] newArray(int size) {
                return new TextPathCookie[size];
            }
        };
    }

    private TextPath textPath;
    /**
     * Used only to stroke the path outline when drawText is asked to draw borders; details built
     * from a cookie have a null paint and never draw borders.
     */
    private final Paint paint;

    public TextPathDetails(Paint paint) {
        this(paint, null);
    }

    private TextPathDetails(Paint paint, TextPathCookie cookie) {
        this.paint = paint;
        if (cookie != null) {
            cookie.applyTo(this);
        }
    }

    public TextPathDetails(TextPathCookie textPathCookie) {
        this(null, textPathCookie);
    }


    /**
     * Finds the size at which the text plus padding at both ends spans the path: the current size
     * is scaled by pathLength / (textLength + 2 * padding) and capped at three quarters of the
     * path length. For a 600-unit path, text that measures 100 at size 20, and padding 10, the
     * result is 20 * 600 / 120 = 100. With empty text and no padding, the float division gives
     * Infinity and the cap is used.
     */
    private float calculateTextSize(String text, TextPaint textPaint, int padding) {
        pathMeasure.setPath(path, false);
        float pathLength = pathMeasure.getLength();
        float textLength = textPaint.measureText(text);
        float currentTextSize = textPaint.getTextSize();
        return Math.min(currentTextSize * pathLength / (textLength + 2 * padding), 0.75f * pathLength);
    }

    /**
     * Keeps the red, green and blue bytes of color and replaces its alpha byte; alpha 0x80 with
     * 0xFF112233 gives 0x80112233.
     */
    private int combineAlphaAndColor(int alpha, int color) {
        return alpha << 24 | ((((color >> 16) & 0xff) << 16)) | ((((color >> 8 & 0xff)) << 8)) | (color & 0xff);
    }

    /**
     * Rebuilds the cached path in two cases: none exists yet, the view size is positive and a
     * source path is available; or one exists and the view size changed. Because && binds tighter
     * than ||, the condition splits into exactly these two cases. The source is moved to the
     * origin and scaled uniformly to fit: a 200 x 100 shape in a 400 x 400 view gets ratio min(2,
     * 4) = 2 and becomes 400 x 200. The flips then mirror it about its own centre, so it stays in
     * place.
     */
    private void updatePath(int viewWidth, int viewHeight, TextPaint textPaint) {
        if ((viewWidth > 0 && viewHeight > 0 && (getPath() != null && path == null) || path != null && (this.viewWidth != viewWidth || this.viewHeight != viewHeight))) {
            path = new Path();
            path.addPath(getPath());
            path.computeBounds(bounds, false);

            Matrix matrix = new Matrix();
            float ratio = Math.min(viewWidth / bounds.width(), viewHeight / bounds.height());
            matrix.postTranslate(-bounds.left, -bounds.top);
            matrix.postScale(ratio, ratio, 0, 0);

            path.transform(matrix);

            Matrix m1 = new Matrix();
            path.computeBounds(bounds, false);
            m1.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1, bounds.centerX(), bounds.centerY());
            path.transform(m1);

            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
        }
    }

    /**
     * Places the text at leftOffset times the space the path has beyond the text, adds padding,
     * and never returns less than 0. For a 600-unit path with 200 units of text and leftOffset
     * 0.5, the text starts at 200 + padding.
     */
    private float calculateStartOffset(String texts, TextPaint textPaint, int padding) {
        PathMeasure s = new PathMeasure(path, false);
        float textLength = textPaint.measureText(texts);
        float start = 0;
        if (leftOffset != 0) {
            float pathLength = s.getLength();
            float emptySpace = pathLength - textLength;
            start = leftOffset * emptySpace;
        }
        return Math.max(start + padding, 0);
    }

    private Path getPath() {
        if (textPath != null) {
            return textPath.getPath();
        } else
            return null;
    }

    /**
     * Gives the height that keeps the source path's aspect ratio at the given width: a 200 x 100
     * shape at width 400 gives 200. It measures the unscaled source, not the cached path, and
     * returns 0 when there is no text path.
     */
    int getScaledHeight(int width) {
        if (getPath() == null)
            return 0;
        getPath().computeBounds(bounds, false);
        return (int) (bounds.height() * width / bounds.width());
    }

    public TextPathCookie toCookie() {
        return new TextPathCookie(this);
    }

    public void setTextSizeMultiplier(float textSizeMultiplier) {
        this.textSizeMultiplier = textSizeMultiplier;
    }

    /**
     * Changes the paint's text size for the duration of the call and restores the caller's size
     * before returning, and restores the colour too in the per-character branch. Nothing is drawn
     * while no cached path exists.
     */
    void drawText(Canvas canvas, String texts, int viewWidth, int viewHeight, TextPaint textPaint,
            boolean drawBorders, int padding) {
        updatePath(viewWidth, viewHeight, textPaint);
        if (path != null) {
            final float textSize = textPaint.getTextSize();
            // The fitted size is computed at the caller's current size and then scaled by the
            // multiplier.
            float drawTextSize = calculateTextSize(texts, textPaint, padding) * textSizeMultiplier;
            textPaint.setTextSize(drawTextSize);
            canvas.save();
            path.computeBounds(bounds, false);
            if (paint != null && drawBorders)
                canvas.drawPath(path, paint);
            if (!TextUtils.isEmpty(texts)) {
                // Derived from the size that was just fitted, so the offset grows and shrinks with
                // the drawn text.
                float twoBaseline = textPaint.getTextSize() * verticalAlign / 2;
                float start = calculateStartOffset(texts, textPaint, padding);
                // Each glyph is drawn separately so it can take its own colour, and start advances
                // by that glyph's own measured width.
                if (charColors != null) {
                    int defColor = textPaint.getColor();
                    //для рисования по одному символу используем этот массив
                    char[] ch = texts.toCharArray();
                    //отрисовываем по одному символу
                    for (int i = 0; i < texts.length(); i++) {
                        if (charColors.get(i) != null) {
                            // The mapped colour's own alpha is replaced by the paint's current
                            // alpha, so coloured characters keep the text's transparency.
                            textPaint.setColor(combineAlphaAndColor(textPaint.getAlpha(), charColors.get(i)));
                        } else {
                            textPaint.setColor(defColor);
                        }
                        canvas.drawTextOnPath(ch, i, 1, path, start, twoBaseline, textPaint);
                        start += textPaint.measureText(ch, i, 1);
                    }
                    textPaint.setColor(defColor);
                } else {
                    canvas.drawTextOnPath(texts, path, start, twoBaseline, textPaint);
                }
            }
            canvas.restore();
            textPaint.setTextSize(textSize);
        }
    }

    /**
     * Clearing the cached path makes the next draw rebuild from the new shape; the Uri is taken
     * from the new path so that cookies carry it.
     */
    void setTextPath(TextPath textPath) {
        this.textPath = textPath;
        textPathUri = textPath == null ? null : textPath.getUri();
        path = null;
    }

    public void setCharColors(HashMap<Integer, Integer> charColors) {
        this.charColors = charColors;
    }

    /**
     * The flips are built into the cached path, so changing one clears it for a rebuild;
     * setFlipHorizontal works the same way.
     */
    public void setFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
        path = null;
    }

    public float getTextSizeMultiplier() {
        return textSizeMultiplier;
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
        path = null;
    }

    /**
     * Takes effect on the next draw without a rebuild, because the start offset is computed on
     * every draw.
     */
    public void setLeftOffset(float leftOffset) {
        this.leftOffset = leftOffset;
    }

    public TextPath getTextPath() {
        return textPath;
    }

    public void setVerticalAlign(float verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    /**
     * Gson adapter that writes a cookie as a flat JSON object with one property per field; the Uri
     * is handed to the context, so Gson's handling of Uri decides its form.
     */
    public static class TextPathDeSerializer implements com.google.gson.JsonDeserializer<TextPathDetails.TextPathCookie>,
            com.google.gson.JsonSerializer<TextPathDetails.TextPathCookie> {
        @Override
        public com.google.gson.JsonElement serialize(final TextPathDetails.TextPathCookie src, final Type typeOfSrc,
                final com.google.gson.JsonSerializationContext context) {
            com.google.gson.JsonObject root = new com.google.gson.JsonObject();
            root.add("textPathUri", context.serialize(src.textPathUri, Uri.class));
            root.addProperty("textPathId", src.textPathId);
            root.addProperty("verticalAlign", src.verticalAlign);
            root.addProperty("leftOffset", src.leftOffset);
            root.addProperty("textSizeMultiplier", src.textSizeMultiplier);
            root.addProperty("flipHorizontal", src.flipHorizontal);
            root.addProperty("flipVertical", src.flipVertical);
            return root;
        }

        @Override
        public TextPathCookie deserialize(final com.google.gson.JsonElement json, final Type typeOfT,
                final com.google.gson.JsonDeserializationContext context) {
            // Every property except textPathUri is read with a getAs* call, and JsonObject.get
            // returns null for a missing key, so JSON that lacks one of them throws.
            com.google.gson.JsonObject root = json.getAsJsonObject();
            int textPathId = root.get("textPathId").getAsInt();
            Uri textPathUri = context.deserialize(root.get("textPathUri"), Uri.class);
            float verticalAlign = root.get("verticalAlign").getAsFloat();
            float leftOffset = root.get("leftOffset").getAsFloat();
            float textSizeMultiplier = root.get("textSizeMultiplier").getAsFloat();
            boolean flipHorizontal = root.get("flipHorizontal").getAsBoolean();
            boolean flipVertical = root.get("flipVertical").getAsBoolean();
            return new TextPathDetails.TextPathCookie(textPathId, verticalAlign, leftOffset, textSizeMultiplier,
                    flipHorizontal, flipVertical, textPathUri);
        }
    }
}
