/*
 * Turns an SVG XML stream into an SVG object by walking the tags with a pull parser. Each start
 * tag pushes a State copied from its parent, carrying inherited paint settings and the transform
 * to picture coordinates, and each end tag pops it. Shape elements become Android Paths moved into
 * picture coordinates. Each painted fill or stroke is added as one layer to a single SVGRenderer,
 * and the limits rectangle grows to cover it. After the last tag the size taken from the root, or
 * failing that from the limits, is set on the renderer and the first picture is drawn. Every
 * public entry point creates a new parser, because the stack, renderer and limits belong to one
 * document.
 */
package com.larvalabs.svgandroid;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Xml;

import com.larvalabs.svgandroid.render.PathElement;
import com.larvalabs.svgandroid.render.SVGRenderer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SVG parser. Reads paths, basic shapes, groups, transforms, fill/stroke/opacity and the root's
 * viewBox/width/height; every painted fill and stroke becomes one layer of the renderer with its
 * paint. Returns the SVG with its first picture and the limits of what is drawn, in picture
 * coordinates. Text, gradients, references and CSS style sheets are not read.
 */
public class SVGParser {

    /**
     * Elements whose whole subtree is skipped: start marks them hidden, and hidden passes to every
     * child through State.copy.
     */
    private static final Set<String> NOT_RENDERED = new HashSet<>(Arrays.asList(
            "defs", "clipPath", "mask", "pattern", "symbol", "marker", "text", "title", "desc", "metadata", "style"));
    /**
     * Matches one transform function at a time: group 1 is its name, group 2 the text inside the
     * brackets, and one trailing comma is consumed. For "translate(10,20) scale(2)" the first
     * match gives "translate" and "10,20".
     */
    private static final Pattern TRANSFORM = Pattern.compile("\\s*([A-Za-z]+)\\s*\\(([^)]*)\\)\\s*,?");
    /**
     * The sixteen basic colour keywords, each stored fully opaque; color looks them up in lower
     * case before trying Color.parseColor.
     */
    private static final Map<String, Integer> NAMED = new HashMap<>();

    static {
        String[] names = {"black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia",
                "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua"};
        int[] rgb = {0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000, 0x800080, 0xFF00FF,
                0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF};
        for (int k = 0; k < names.length; k++) {
            // OR-ing in 0xFF000000 sets alpha to 255, so red 0xFF0000 is stored as 0xFFFF0000.
            NAMED.put(names[k], 0xFF000000 | rgb[k]);
        }
    }

    private final SVGRenderer renderer = new SVGRenderer();
    /**
     * The top of the stack belongs to the innermost open element. There is one push per start tag,
     * hidden ones included, and one pop per end tag, so the pushes and pops stay balanced.
     */
    private final Deque<State> states = new ArrayDeque<>();
    /**
     * The union of the bounds of every layer, in picture coordinates, widened by half the stroke
     * width for strokes. It stays null until the first layer is added.
     */
    private RectF limits;
    /**
     * The base for percentage coordinates of shapes: the viewBox size when the root has one,
     * otherwise the root's own width and height.
     */
    private float viewportWidth;
    private float viewportHeight;
    /**
     * The picture size in pixels, rounded from the root's width and height; 0 means it is not
     * known.
     */
    private int width;
    private int height;

    public static SVG getSVGFromResource(Resources resources, int rawId) {
        // The stream is closed by getSVGFromInputStream.
        return getSVGFromInputStream(resources.openRawResource(rawId));
    }

    public static SVG getSVGFromAsset(AssetManager assets, String path) throws IOException {
        return getSVGFromInputStream(assets.open(path));
    }

    public static SVG getSVGFromInputStream(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding leaves character-set detection to the XML parser.
            parser.setInput(in, null);
            return new SVGParser().parse(parser);
        } catch (XmlPullParserException | IOException | IllegalArgumentException ex) {
            // NumberFormatException is an IllegalArgumentException, so bad numbers from
            // Float.parseFloat or Integer.parseInt are wrapped here too. An SVGParseException
            // thrown inside parse is not in this list and passes through unchanged. The stream is
            // closed in every case.
            throw new SVGParseException("Can not read SVG: " + ex.getMessage(), ex);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private SVG parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        boolean root = false;
        // The loop starts from the current event, not next(), so a parser that is already on the
        // root tag still has that tag handled.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                start(parser);
                // start rejects any first tag that is not svg, so reaching this line means an svg
                // root was read.
                root = true;
            } else if (event == XmlPullParser.END_TAG) {
                states.pop();
            }
        }
        if (!root) {
            throw new SVGParseException("No <svg> element");
        }
        // Without a size or viewBox the picture reaches to the right and bottom of the shapes.
        if ((width <= 0 || height <= 0) && limits != null) {
            // The left and top edges of the shapes are not subtracted, so the picture still starts
            // at 0,0. Shapes reaching right 99.2 and bottom 50 give a 100 x 50 picture.
            width = (int) Math.ceil(limits.right);
            height = (int) Math.ceil(limits.bottom);
        }
        if (width <= 0 || height <= 0) {
            // This is reached only when the root gave no usable size and no layer was painted.
            throw new SVGParseException("SVG has no size");
        }
        // The size must be set before the first createPicture call that follows.
        renderer.setSize(width, height);
        SVG svg = new SVG(renderer.createPicture(), null, renderer, limits != null);
        svg.setLimits(limits);
        return svg;
    }

    private void start(XmlPullParser p) {
        String name = p.getName();
        State parent = states.peek();
        // Only the first tag has no parent state, so this checks the document's root.
        if (parent == null && !"svg".equals(name)) {
            throw new SVGParseException("Not an SVG document: <" + name + ">");
        }
        // Copying the parent is how fill, stroke, opacity, transform and hidden are inherited.
        State s = parent == null ? new State() : parent.copy();
        states.push(s);
        // The state is pushed before this return so that the matching end tag still has something
        // to pop. The attributes of hidden subtrees are never read, so bad values inside them
        // raise no error.
        if (s.hidden) {
            return;
        }
        Map<String, String> style = style(p.getAttributeValue(null, "style"));
        // Through value, a display declaration in the style attribute takes precedence over the
        // display attribute.
        if (NOT_RENDERED.contains(name) || "none".equals(value(p, style, "display"))) {
            s.hidden = true;
            return;
        }
        if (parent == null) {
            // The root's viewBox mapping becomes the base matrix that every descendant copies.
            viewport(p, s.matrix);
        }
        String transform = p.getAttributeValue(null, "transform");
        if (transform != null) {
            // Applied after the viewport mapping and pre-concatenated, so a point passes through
            // the element's own transform first, then its ancestors', then the viewBox mapping.
            transform(s.matrix, transform);
        }
        // The element's own style is applied before its shape is painted, so the element's paint
        // uses it.
        s.apply(p, style);
        // Null for containers such as svg and g, for unknown names, and for shapes with no area or
        // no data.
        Path path = shape(name, p);
        if (path != null) {
            paint(path, s);
        }
    }

    /** Size of the root element and the viewBox mapping (preserveAspectRatio none, else centred "meet"). */
    private void viewport(XmlPullParser p, Matrix m) {
        String viewBox = p.getAttributeValue(null, "viewBox");
        float[] box = viewBox == null ? null : numbers(viewBox);
        // A viewBox must hold exactly four numbers with positive width and height, or parsing
        // stops.
        if (box != null && (box.length != 4 || box[2] <= 0 || box[3] <= 0)) {
            throw new SVGParseException("Bad viewBox \"" + viewBox + "\"");
        }
        // A missing width or height takes the viewBox size, and a percentage is of that size, so
        // size("50%", 80) is 40. Without a viewBox both defaults are 0.
        float w = size(p.getAttributeValue(null, "width"), box == null ? 0 : box[2]);
        float hgt = size(p.getAttributeValue(null, "height"), box == null ? 0 : box[3]);
        width = Math.round(w);
        height = Math.round(hgt);
        viewportWidth = box == null ? w : box[2];
        viewportHeight = box == null ? hgt : box[3];
        // Without a viewBox, or with a zero or negative size, the matrix stays as the identity.
        if (box != null && w > 0 && hgt > 0) {
            float sx = w / box[2];
            float sy = hgt / box[3];
            String aspect = p.getAttributeValue(null, "preserveAspectRatio");
            if (aspect == null || !aspect.trim().startsWith("none")) {
                // Example: width 200, height 100 and viewBox "0 0 50 50" give sx = 4 and sy = 2.
                // Both become 2, and the translation below is ((200 - 100) / 2, 0) = (50, 0),
                // which centres the drawing horizontally.
                sx = sy = Math.min(sx, sy);
            }
            m.setScale(sx, sy);
            m.postTranslate((w - box[2] * sx) / 2 - box[0] * sx, (hgt - box[3] * sy) / 2 - box[1] * sy);
        }
    }

    /**
     * Unlike attr, a missing value returns the base rather than 0.
     */
    private float size(String value, float base) {
        if (value == null) {
            return base;
        }
        value = value.trim();
        return value.endsWith("%") ? base * Float.parseFloat(value.substring(0, value.length() - 1)) / 100 : length(value, 0);
    }

    private Path shape(String name, XmlPullParser p) {
        // One Path is created up front and filled by whichever case matches; the path case builds
        // its own instead.
        Path path = new Path();
        switch (name) {
            case "path": {
                String data = p.getAttributeValue(null, "d");
                // A path element without d draws nothing.
                return data == null ? null : path(data);
            }
            case "rect": {
                // Missing coordinates read as 0. Percentages for x and width are of the viewport
                // width, and for y and height of the viewport height.
                float x = attr(p, "x", viewportWidth);
                float y = attr(p, "y", viewportHeight);
                float w = attr(p, "width", viewportWidth);
                float hgt = attr(p, "height", viewportHeight);
                // A rect with zero or negative width or height produces no shape.
                if (w <= 0 || hgt <= 0) {
                    return null;
                }
                boolean hasRx = p.getAttributeValue(null, "rx") != null;
                boolean hasRy = p.getAttributeValue(null, "ry") != null;
                float rx = attr(p, "rx", viewportWidth);
                float ry = attr(p, "ry", viewportHeight);
                // When only one radius is given, the other copies it: rx="10" alone gives ry = 10.
                // The clamp below then limits each radius to half the side, so with w = 12, rx
                // becomes 6.
                if (!hasRx) {
                    rx = ry;
                } else if (!hasRy) {
                    ry = rx;
                }
                rx = Math.min(rx, w / 2);
                ry = Math.min(ry, hgt / 2);
                RectF r = new RectF(x, y, x + w, y + hgt);
                // Rounded corners are used only when both radii end up positive.
                if (rx > 0 && ry > 0) {
                    path.addRoundRect(r, rx, ry, Path.Direction.CW);
                } else {
                    path.addRect(r, Path.Direction.CW);
                }
                return path;
            }
            case "circle": {
                // A percentage radius is of the viewport diagonal divided by the square root of 2.
                // For a 300 x 400 viewport that is 500 / 1.414, about 353.6, so r="10%" gives
                // about 35.4.
                float r = attr(p, "r", (float) Math.hypot(viewportWidth, viewportHeight) / (float) Math.sqrt(2));
                if (r <= 0) {
                    return null;
                }
                path.addCircle(attr(p, "cx", viewportWidth), attr(p, "cy", viewportHeight), r, Path.Direction.CW);
                return path;
            }
            case "ellipse": {
                float cx = attr(p, "cx", viewportWidth);
                float cy = attr(p, "cy", viewportHeight);
                float rx = attr(p, "rx", viewportWidth);
                float ry = attr(p, "ry", viewportHeight);
                if (rx <= 0 || ry <= 0) {
                    return null;
                }
                path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
                return path;
            }
            // A line is an open path with no area. A set fill still adds a fill layer, which
            // widens the limits to the segment's bounds.
            case "line":
                path.moveTo(attr(p, "x1", viewportWidth), attr(p, "y1", viewportHeight));
                path.lineTo(attr(p, "x2", viewportWidth), attr(p, "y2", viewportHeight));
                return path;
            case "polyline":
            case "polygon": {
                String points = p.getAttributeValue(null, "points");
                float[] xy = numbers(points == null ? "" : points);
                // A missing points attribute reads as an empty list. Fewer than two numbers or an
                // odd count stops the parse, and a single pair gives only a moveTo.
                if (xy.length < 2 || xy.length % 2 != 0) {
                    throw new SVGParseException("Bad points \"" + points + "\"");
                }
                path.moveTo(xy[0], xy[1]);
                for (int k = 2; k < xy.length; k += 2) {
                    path.lineTo(xy[k], xy[k + 1]);
                }
                if ("polygon".equals(name)) {
                    // Only polygon closes back to its first point; polyline stays open.
                    path.close();
                }
                return path;
            }
            default:
                return null;
        }
    }

    /** Adds a fill layer and a stroke layer (in SVG's painting order) and widens the limits. */
    private void paint(Path path, State s) {
        // transform rewrites the path in place, into picture coordinates. The fill and stroke
        // layers below both get this same Path object.
        path.setFillType(s.fillType);
        path.transform(s.matrix);
        if (s.fill != null) {
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setStyle(Paint.Style.FILL);
            // The element's fill-opacity is multiplied by the opacity product of all its
            // ancestors. Fill-opacity 0.5 inside a group with opacity 0.5 gives 0.25, so an alpha
            // of 255 becomes round(63.75) = 64.
            fill.setColor(withOpacity(s.fill, s.fillOpacity * s.opacity));
            layer(path, fill, 0);
        }
        // Stroke is null unless a readable stroke colour was given, and a width of 0 draws no
        // stroke.
        if (s.stroke != null && s.strokeWidth > 0) {
            float[] v = new float[9];
            s.matrix.getValues(v);
            // The square root of the absolute determinant of the matrix's 2x2 part is the
            // geometric mean of its axis scales. A uniform scale of 3 gives sqrt(9) = 3, and
            // scales of 4 and 1 give 2, so the stroke width grows with the transform.
            float scale = (float) Math.sqrt(Math.abs(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_Y] - v[Matrix.MSKEW_X] * v[Matrix.MSKEW_Y]));
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(withOpacity(s.stroke, s.strokeOpacity * s.opacity));
            stroke.setStrokeWidth(s.strokeWidth * scale);
            stroke.setStrokeCap(s.cap);
            stroke.setStrokeJoin(s.join);
            stroke.setStrokeMiter(s.miter);
            // A stroke extends half its width on each side of the path, so the limits are widened
            // by that amount.
            layer(path, stroke, s.strokeWidth * scale / 2);
        }
    }

    private void layer(Path path, Paint paint, float outset) {
        renderer.addLayer(new PathElement(path), paint);
        RectF r = new RectF();
        path.computeBounds(r, true);
        // A negative inset grows the rectangle by the outset on all four sides.
        r.inset(-outset, -outset);
        if (limits == null) {
            limits = r;
        } else {
            limits.union(r);
        }
    }

    /**
     * At an opacity of 1 or more the colour is returned unchanged. Otherwise its own alpha is
     * scaled, with negative values clamped to 0: 0xFF0000FF at 0.5 gives round(127.5) = 128, so
     * the result is 0x800000FF.
     */
    private static int withOpacity(int color, float opacity) {
        if (opacity >= 1) {
            return color;
        }
        return (Math.round(Color.alpha(color) * Math.max(0, opacity)) << 24) | (color & 0xFFFFFF);
    }

    private float attr(XmlPullParser p, String name, float percentBase) {
        String value = p.getAttributeValue(null, name);
        // A missing attribute is 0, not the percentage base, which differs from size.
        if (value == null) {
            return 0;
        }
        value = value.trim();
        return value.endsWith("%") ? percentBase * Float.parseFloat(value.substring(0, value.length() - 1)) / 100 : length(value, 0);
    }

    /** A CSS length in pixels (96 per inch). */
    private static float length(String value, float fallback) {
        if (value == null) {
            return fallback;
        }
        value = value.trim();
        String[] units = {"px", "pt", "pc", "mm", "cm", "in"};
        float[] factors = {1, 4 / 3f, 16, 96 / 25.4f, 96 / 2.54f, 96};
        for (int k = 0; k < units.length; k++) {
            if (value.endsWith(units[k])) {
                return Float.parseFloat(value.substring(0, value.length() - 2).trim()) * factors[k];
            }
        }
        return Float.parseFloat(value);
    }

    private static String value(XmlPullParser p, Map<String, String> style, String name) {
        // A declaration in the style attribute wins over the presentation attribute of the same
        // name. The result is null only when neither is present.
        String value = style.containsKey(name) ? style.get(name) : p.getAttributeValue(null, name);
        return value == null ? null : value.trim();
    }

    private static Map<String, String> style(String style) {
        Map<String, String> map = new HashMap<>();
        if (style != null) {
            // Each declaration is split at its first colon, so values that contain colons stay
            // whole. Entries without a colon or with an empty name are skipped, and a later
            // duplicate overwrites an earlier one.
            for (String declaration : style.split(";")) {
                int colon = declaration.indexOf(':');
                if (colon > 0) {
                    map.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
                }
            }
        }
        return map;
    }

    /** A paint value: null for "none"; the current value for "inherit" and for what is not read. */
    private static Integer color(String value, Integer current) {
        if (value.equals("none")) {
            return null;
        }
        if (value.startsWith("#")) {
            String hex = value.substring(1);
            if (hex.length() == 3) {
                // Short form: "#abc" becomes "aabbcc".
                hex = new String(new char[]{hex.charAt(0), hex.charAt(0), hex.charAt(1), hex.charAt(1), hex.charAt(2), hex.charAt(2)});
            }
            // Hex lengths other than 3 or 6 stop the parse rather than falling back, and non-hex
            // digits make Integer.parseInt throw.
            if (hex.length() != 6) {
                throw new SVGParseException("Bad colour \"" + value + "\"");
            }
            return 0xFF000000 | Integer.parseInt(hex, 16);
        }
        if (value.startsWith("rgb(") && value.endsWith(")")) {
            String[] parts = value.substring(4, value.length() - 1).trim().split("[\\s,]+");
            if (parts.length != 3) {
                throw new SVGParseException("Bad colour \"" + value + "\"");
            }
            int[] c = new int[3];
            for (int k = 0; k < 3; k++) {
                String part = parts[k].trim();
                // Percentages are multiplied by 2.55 and every channel is rounded and clamped, so
                // rgb(100%, 20%, 0) gives (255, 51, 0).
                float f = part.endsWith("%") ? Float.parseFloat(part.substring(0, part.length() - 1)) * 2.55f : Float.parseFloat(part);
                c[k] = Math.max(0, Math.min(255, Math.round(f)));
            }
            return Color.rgb(c[0], c[1], c[2]);
        }
        // Keywords are matched in lower case. Anything else goes to Color.parseColor, and a value
        // it rejects keeps the current colour.
        Integer named = NAMED.get(value.toLowerCase());
        if (named != null) {
            return named;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException ex) {
            return current;
        }
    }

    private static float opacity(String value) {
        // A value may be a fraction or a percentage, and it is clamped to 0..1, so "150%" gives 1.
        float f = value.endsWith("%") ? Float.parseFloat(value.substring(0, value.length() - 1)) / 100 : Float.parseFloat(value);
        return Math.max(0, Math.min(1, f));
    }

    private static void transform(Matrix m, String value) {
        Matcher matcher = TRANSFORM.matcher(value);
        int pos = 0;
        // Functions are read left to right until only white space is left. lookingAt anchors each
        // match at pos, so unreadable text between functions stops the parse.
        while (pos < value.length() && !value.substring(pos).trim().isEmpty()) {
            matcher.region(pos, value.length());
            if (!matcher.lookingAt()) {
                throw new SVGParseException("Bad transform \"" + value + "\"");
            }
            pos = matcher.end();
            float[] v = numbers(matcher.group(2));
            String op = matcher.group(1);
            // Each function is pre-concatenated, so the last one listed acts on points first. With
            // "translate(10,0) scale(2)", the point (1,0) is scaled to (2,0) and then moved to
            // (12,0).
            if (op.equals("matrix") && v.length == 6) {
                Matrix t = new Matrix();
                // SVG's matrix(a, b, c, d, e, f) is laid out in Android's row-major order as [a c
                // e; b d f; 0 0 1].
                t.setValues(new float[]{v[0], v[2], v[4], v[1], v[3], v[5], 0, 0, 1});
                m.preConcat(t);
            } else if (op.equals("translate") && (v.length == 1 || v.length == 2)) {
                m.preTranslate(v[0], v.length == 2 ? v[1] : 0);
            } else if (op.equals("scale") && (v.length == 1 || v.length == 2)) {
                m.preScale(v[0], v.length == 2 ? v[1] : v[0]);
            } else if (op.equals("rotate") && (v.length == 1 || v.length == 3)) {
                // With three arguments the rotation is about (cx, cy); with one it is about the
                // origin.
                m.preRotate(v[0], v.length == 3 ? v[1] : 0, v.length == 3 ? v[2] : 0);
            } else if (op.equals("skewX") && v.length == 1) {
                // The skew angle is given in degrees and applied as its tangent.
                m.preSkew((float) Math.tan(Math.toRadians(v[0])), 0);
            } else if (op.equals("skewY") && v.length == 1) {
                m.preSkew(0, (float) Math.tan(Math.toRadians(v[0])));
            } else {
                // An unknown name, or a wrong number of arguments for a known one, rejects the
                // whole attribute.
                throw new SVGParseException("Bad transform \"" + value + "\"");
            }
        }
    }

    private static float[] numbers(String value) {
        // The array starts with room for 8 numbers, doubles when full, and is trimmed to the count
        // read; empty text gives a zero-length array.
        Scanner s = new Scanner(value);
        float[] v = new float[8];
        int n = 0;
        while (s.more()) {
            if (n == v.length) {
                v = Arrays.copyOf(v, n * 2);
            }
            v[n++] = s.number();
        }
        return Arrays.copyOf(v, n);
    }

    /** Path data (SVG 1.1 section 8.3): every command, absolute and relative, with implicit repeats. */
    static Path path(String data) {
        Path path = new Path();
        Scanner s = new Scanner(data);
        // cmd is the command in force, repeated for numbers that come without a letter. last is
        // the kind of the previous segment, which S and T need for reflection.
        char cmd = 0;
        char last = 0;
        // (x, y) is the current point, (startX, startY) the start of the subpath that Z returns
        // to, and (ctrlX, ctrlY) the previous segment's last control point.
        float x = 0, y = 0, startX = 0, startY = 0, ctrlX = 0, ctrlY = 0;
        while (s.more()) {
            char c = s.peek();
            if ("MmZzLlHhVvCcSsQqTtAa".indexOf(c) >= 0) {
                cmd = c;
                s.pos++;
            } else if (Character.isLetter(c) || cmd == 0 || cmd == 'Z' || cmd == 'z') {
                throw new SVGParseException("Bad path data at " + s.pos + ": \"" + data + "\"");
            }
            boolean rel = Character.isLowerCase(cmd);
            // Relative offsets come from the current point at the start of each segment, including
            // every implicit repeat.
            float ox = rel ? x : 0, oy = rel ? y : 0;
            char kind = Character.toUpperCase(cmd);
            switch (kind) {
                case 'M':
                    x = ox + s.number();
                    y = oy + s.number();
                    path.moveTo(x, y);
                    startX = x;
                    startY = y;
                    // Extra coordinate pairs after a moveto are linetos of the same relativity, so
                    // "m10 10 5 5" moves to (10,10) and draws a line to (15,15).
                    cmd = rel ? 'l' : 'L';
                    break;
                case 'L':
                    x = ox + s.number();
                    y = oy + s.number();
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + s.number();
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + s.number();
                    path.lineTo(x, y);
                    break;
                case 'C':
                case 'S': {
                    // The first control point is the previous cubic's second control point
                    // reflected about the current point, or the current point itself when the
                    // previous segment was not C or S. Previous control (8,2) and current point
                    // (10,0) give (12,-2).
                    float x1 = last == 'C' || last == 'S' ? 2 * x - ctrlX : x;
                    float y1 = last == 'C' || last == 'S' ? 2 * y - ctrlY : y;
                    if (kind == 'C') {
                        x1 = ox + s.number();
                        y1 = oy + s.number();
                    }
                    // This is stored so that a following S can reflect it.
                    ctrlX = ox + s.number();
                    ctrlY = oy + s.number();
                    x = ox + s.number();
                    y = oy + s.number();
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'Q':
                case 'T':
                    if (kind == 'Q') {
                        ctrlX = ox + s.number();
                        ctrlY = oy + s.number();
                    } else {
                        // T reflects the previous quadratic control point in the same way; Q
                        // stores its own control point for the next T.
                        ctrlX = last == 'Q' || last == 'T' ? 2 * x - ctrlX : x;
                        ctrlY = last == 'Q' || last == 'T' ? 2 * y - ctrlY : y;
                    }
                    x = ox + s.number();
                    y = oy + s.number();
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                case 'A': {
                    // Radii and rotation are never made relative; only the end point is offset.
                    // Flags are single characters, so "A5 5 0 0110 10" reads large = false, sweep
                    // = true and then ends at (10,10).
                    float rx = s.number(), ry = s.number(), angle = s.number();
                    boolean large = s.flag(), sweep = s.flag();
                    float x2 = ox + s.number(), y2 = oy + s.number();
                    arc(path, x, y, rx, ry, angle, large, sweep, x2, y2);
                    x = x2;
                    y = y2;
                    break;
                }
                default:
                    // Only Z is left for the default case. The current point returns to the
                    // subpath start, so relative commands after it are measured from there.
                    path.close();
                    x = startX;
                    y = startY;
            }
            // The upper-case kind is stored, so relative and absolute curves both count for the S
            // and T reflection checks.
            last = kind;
        }
        return path;
    }

    /** Elliptical arc (SVG 1.1 appendix F.6) as cubic curves of at most 90 degrees each. */
    private static void arc(Path path, float x1, float y1, float rx, float ry, float angle, boolean large, boolean sweep, float x2, float y2) {
        // When the end points are identical the arc draws nothing.
        if (x1 == x2 && y1 == y2) {
            return;
        }
        double a = Math.abs(rx), bb = Math.abs(ry);
        // A zero radius makes the arc a straight line.
        if (a == 0 || bb == 0) {
            path.lineTo(x2, y2);
            return;
        }
        double phi = Math.toRadians(angle), cos = Math.cos(phi), sin = Math.sin(phi);
        double dx = (x1 - x2) / 2.0, dy = (y1 - y2) / 2.0;
        // (xp, yp) is half the chord, turned into the ellipse's unrotated frame.
        double xp = cos * dx + sin * dy, yp = -sin * dx + cos * dy;
        double lambda = xp * xp / (a * a) + yp * yp / (bb * bb);
        // lambda above 1 means the radii are too small to span the chord, so both are scaled until
        // the ellipse just fits. With rx = ry = 1 from (0,0) to (4,0): xp = -2, yp = 0 and lambda
        // = 4, so both radii become 2.
        if (lambda > 1) {
            a *= Math.sqrt(lambda);
            bb *= Math.sqrt(lambda);
        }
        double num = a * a * bb * bb - a * a * yp * yp - bb * bb * xp * xp;
        double den = a * a * yp * yp + bb * bb * xp * xp;
        // The max with 0 absorbs small negative rounding error after that scaling. The sign
        // chooses one of the two possible centres. In the example num is 0, so the centre is the
        // midpoint (2,0).
        double coef = Math.sqrt(Math.max(0, num / den)) * (large == sweep ? -1 : 1);
        double cxp = coef * a * yp / bb, cyp = -coef * bb * xp / a;
        double cx = cos * cxp - sin * cyp + (x1 + x2) / 2.0, cy = sin * cxp + cos * cyp + (y1 + y2) / 2.0;
        double theta = Math.atan2((yp - cyp) / bb, (xp - cxp) / a);
        double delta = Math.atan2((-yp - cyp) / bb, (-xp - cxp) / a) - theta;
        // delta is forced to run in the direction the sweep flag asks for.
        if (sweep && delta < 0) {
            delta += 2 * Math.PI;
        } else if (!sweep && delta > 0) {
            delta -= 2 * Math.PI;
        }
        // The arc is split into pieces of at most 90 degrees. The small epsilon keeps an exact 180
        // degrees at 2 pieces instead of 3, since pi / (pi / 2) = 2.
        int n = Math.max(1, (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-6));
        // 4/3 * tan(step / 4) is the handle length for a cubic curve that follows a circular arc
        // of that step, about 0.5523 for 90 degrees.
        double step = delta / n, k = 4.0 / 3.0 * Math.tan(step / 4);
        for (int i = 0; i < n; i++) {
            double t1 = theta + i * step, t2 = t1 + step;
            // These are the two control points and the end point on the unit circle. The loop
            // below scales them by the radii, rotates them by the ellipse angle and moves them to
            // the centre.
            double[] u = {Math.cos(t1) - k * Math.sin(t1), Math.sin(t1) + k * Math.cos(t1),
                    Math.cos(t2) + k * Math.sin(t2), Math.sin(t2) - k * Math.cos(t2), Math.cos(t2), Math.sin(t2)};
            float[] q = new float[6];
            for (int j = 0; j < 6; j += 2) {
                q[j] = (float) (cx + a * u[j] * cos - bb * u[j + 1] * sin);
                q[j + 1] = (float) (cy + a * u[j] * sin + bb * u[j + 1] * cos);
            }
            if (i == n - 1) {
                // The last piece ends exactly on the requested point, so rounding error does not
                // shift the next segment's start.
                q[4] = x2;
                q[5] = y2;
            }
            path.cubicTo(q[0], q[1], q[2], q[3], q[4], q[5]);
        }
    }

    /** Inherited style and the current transform of an element. */
    private static final class State {
        /**
         * Maps this element's user coordinates to picture coordinates.
         */
        final Matrix matrix = new Matrix();
        /**
         * The initial values follow SVG's: black fill, no stroke, width 1, miter limit 4, butt
         * caps, miter joins and the nonzero (winding) fill rule.
         */
        Integer fill = Color.BLACK;
        Integer stroke;
        float strokeWidth = 1;
        float fillOpacity = 1;
        float strokeOpacity = 1;
        float opacity = 1;
        float miter = 4;
        Path.FillType fillType = Path.FillType.WINDING;
        Paint.Cap cap = Paint.Cap.BUTT;
        Paint.Join join = Paint.Join.MITER;
        /**
         * Once set, hidden is copied to every child, so nothing below a hidden element is drawn.
         */
        boolean hidden;

        State copy() {
            State s = new State();
            // Matrix.set copies the values, so a child's transform never changes its parent's
            // matrix.
            s.matrix.set(matrix);
            s.fill = fill;
            s.stroke = stroke;
            s.strokeWidth = strokeWidth;
            s.fillOpacity = fillOpacity;
            s.strokeOpacity = strokeOpacity;
            s.opacity = opacity;
            s.miter = miter;
            s.fillType = fillType;
            s.cap = cap;
            s.join = join;
            s.hidden = hidden;
            return s;
        }

        /** Presentation attributes, overridden by the style attribute; "inherit" keeps the parent's value. */
        void apply(XmlPullParser p, Map<String, String> style) {
            String v;
            if ((v = value(p, style, "fill")) != null) {
                // color itself returns the current value for "inherit", so no check is needed
                // here.
                fill = color(v, fill);
            }
            if ((v = value(p, style, "stroke")) != null) {
                stroke = color(v, stroke);
            }
            if ((v = value(p, style, "stroke-width")) != null && !v.equals("inherit")) {
                strokeWidth = length(v, strokeWidth);
            }
            if ((v = value(p, style, "fill-opacity")) != null && !v.equals("inherit")) {
                fillOpacity = opacity(v);
            }
            if ((v = value(p, style, "stroke-opacity")) != null && !v.equals("inherit")) {
                strokeOpacity = opacity(v);
            }
            // Group opacity is approximated by multiplying it into the shapes inside.
            if ((v = value(p, style, "opacity")) != null && !v.equals("inherit")) {
                // Opacities multiply down the tree, so 0.5 inside 0.5 gives 0.25 for the shapes
                // within.
                opacity *= opacity(v);
            }
            if ((v = value(p, style, "stroke-miterlimit")) != null && !v.equals("inherit")) {
                // The miter limit is read as a plain number and is not checked for range.
                miter = Float.parseFloat(v);
            }
            if ((v = value(p, style, "fill-rule")) != null && !v.equals("inherit")) {
                // Any value other than "evenodd" gives the nonzero (winding) rule.
                fillType = v.equals("evenodd") ? Path.FillType.EVEN_ODD : Path.FillType.WINDING;
            }
            if ((v = value(p, style, "stroke-linecap")) != null && !v.equals("inherit")) {
                cap = v.equals("round") ? Paint.Cap.ROUND : v.equals("square") ? Paint.Cap.SQUARE : Paint.Cap.BUTT;
            }
            if ((v = value(p, style, "stroke-linejoin")) != null && !v.equals("inherit")) {
                join = v.equals("round") ? Paint.Join.ROUND : v.equals("bevel") ? Paint.Join.BEVEL : Paint.Join.MITER;
            }
        }
    }

    /** Numbers of path data and attribute lists, separated by white space and/or one comma. */
    private static final class Scanner {
        final String s;
        /**
         * path reads pos and advances it past command letters, so the command reader and the
         * number reader share one position.
         */
        int pos;

        Scanner(String s) {
            this.s = s;
        }

        boolean more() {
            // Skips any run of white space and commas, and reports whether any text is left.
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) {
                pos++;
            }
            return pos < s.length();
        }

        char peek() {
            return s.charAt(pos);
        }

        /**
         * Reads an optional sign, digits with at most one dot, then an optional exponent. A second
         * dot or a sign ends the number, so "0.5.5" reads as 0.5 and .5, and "10-5" as 10 and -5.
         */
        float number() {
            more();
            int start = pos;
            if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                pos++;
            }
            boolean digits = false, dot = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c >= '0' && c <= '9') {
                    digits = true;
                } else if (c == '.' && !dot) {
                    dot = true;
                } else {
                    break;
                }
                pos++;
            }
            // A sign or dot with no digits, or any other character, stops the parse.
            if (!digits) {
                throw new SVGParseException("Number expected at " + start + ": \"" + s + "\"");
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                int mark = pos++;
                if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                    pos++;
                }
                int exp = pos;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                    pos++;
                }
                // An e that is not followed by digits is left unread, so it does not become part
                // of the number; "1e-3" still reads as 0.001.
                if (pos == exp) {
                    pos = mark;
                }
            }
            return Float.parseFloat(s.substring(start, pos));
        }

        boolean flag() {
            more();
            // A flag is exactly one character, so "11" is read as two flags.
            if (pos < s.length() && (s.charAt(pos) == '0' || s.charAt(pos) == '1')) {
                return s.charAt(pos++) == '1';
            }
            throw new SVGParseException("Flag expected at " + pos + ": \"" + s + "\"");
        }
    }
}
