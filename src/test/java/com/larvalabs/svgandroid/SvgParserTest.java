/*
 * Robolectric tests with native graphics for SVGParser, all built on one shapes.svg test resource.
 * The same bytes are parsed from a stream, from a Resources whose raw resources all return them,
 * and from an AssetManager reading a zip that holds them under assets/; all three pictures must
 * match pixel for pixel. Further tests check the drawn colours and limits, colour replacement,
 * border, glow and alpha applied through SvgCookies, compact path data, spaced rgb() colours and
 * the SVGParseException thrown for malformed input.
 */
package com.larvalabs.svgandroid;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.RectF;

import com.ixlevia.photostudio.data.cookies.SvgCookies;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the SVG from the test classpath; each call opens the resource again and returns a new
     * array.
     */
    private static byte[] shapes() throws Exception {
        try (InputStream in = SvgParserTest.class.getResourceAsStream("/svg/shapes.svg")) {
            return in.readAllBytes();
        }
    }

    /**
     * Draws the picture onto a transparent bitmap of the picture's own size, so its pixels can be
     * compared directly.
     */
    private static Bitmap draw(Picture picture) {
        Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPicture(picture);
        return bitmap;
    }

    @Test
    public void shapesFromStreamRawResourceAndAssetDrawWithTheirColoursAndLimits() throws Exception {
        final byte[] svg = shapes();
        Resources base = RuntimeEnvironment.getApplication().getResources();
        // Ignores the id and always returns the test bytes, so the id 1 passed below needs no real
        // resource.
        Resources raw = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(svg);
            }
        };
        File apk = tmp.newFile("assets.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry sits under assets/ in the zip, so once the zip is added as an asset path
            // it is served as stickers/shapes.svg.
            zip.putNextEntry(new ZipEntry("assets/stickers/shapes.svg"));
            zip.write(svg);
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());

        Bitmap fromStream = draw(SVGParser.getSVGFromInputStream(new ByteArrayInputStream(svg)).getPicture());
        assertTrue(fromStream.sameAs(draw(SVGParser.getSVGFromResource(raw, 1).getPicture())));
        SVG fromAsset = SVGParser.getSVGFromAsset(assets, "stickers/shapes.svg");
        assertTrue(fromStream.sameAs(draw(fromAsset.getPicture())));

        // viewBox 20x10 shown at 40x20; the group is moved by 10 units; the rect in <defs> is not drawn
        assertEquals(40, fromStream.getWidth());
        assertEquals(20, fromStream.getHeight());
        assertEquals(Color.BLACK, fromStream.getPixel(10, 10));
        assertEquals(Color.GREEN, fromStream.getPixel(21, 10));
        assertEquals(Color.BLUE, fromStream.getPixel(24, 10));
        assertEquals(Color.RED, fromStream.getPixel(30, 10));
        assertEquals(0, fromStream.getPixel(20, 10));
        // limits: black rect from 2, the stroked square (2 px stroke) reaches 1..39 and up to 19
        assertTrue(fromAsset.hasLimits());
        RectF limits = fromAsset.getLimits();
        // Compared as strings so that every coordinate must match exactly.
        assertEquals(new RectF(2, 1, 39, 19).toString(), limits.toString());
    }

    @Test
    public void cookiesReplaceColoursAndAddBorderGlowAndAlpha() throws Exception {
        SVG svg = SVGParser.getSVGFromInputStream(new ByteArrayInputStream(shapes()));

        // speech bubble: only the designated (black) layers take the new colour
        Bitmap bubble = draw(svg.applyCookies(new SvgCookies(0, Color.BLACK, Color.YELLOW), true, true));
        // Only the black pixel turns yellow, while the red and blue parts keep their colours.
        assertEquals(Color.YELLOW, bubble.getPixel(10, 10));
        assertEquals(Color.RED, bubble.getPixel(30, 10));
        assertEquals(Color.BLUE, bubble.getPixel(24, 10));

        // a one-colour sticker (neither colored nor replace-colour in StickerManager) is painted in the new colour as a whole
        SvgCookies mono = new SvgCookies(5);
        mono.setReplaceColor(Color.BLACK, Color.YELLOW);
        mono.setBorder(Color.MAGENTA, 2);
        mono.setAlpha(128);
        Bitmap sticker = draw(svg.applyCookies(mono));
        int fill = sticker.getPixel(30, 10);
        assertEquals(128, Color.alpha(fill), 2);
        // Masking with 0xFFFFFF drops the alpha byte, so only the RGB must be yellow while the
        // alpha of about 128 is checked above.
        assertEquals(Color.YELLOW & 0xFFFFFF, fill & 0xFFFFFF);
        assertEquals(Color.MAGENTA & 0xFFFFFF, sticker.getPixel(1, 10) & 0xFFFFFF);
        // The pixel at x = 19, transparent in the plain drawing, stays transparent when a border
        // is added.
        assertEquals(0, sticker.getPixel(19, 10));

        SvgCookies glow = new SvgCookies(5);
        glow.setGlowColor(Color.CYAN);
        glow.setGlowAlpha(255);
        glow.setGlowSize(0.8f);
        int halo = draw(svg.applyCookies(glow)).getPixel(19, 10);
        assertTrue(Color.alpha(halo) > 0);
        // The glow colours that transparent pixel with cyan: little red, strong green and blue.
        assertTrue(Color.red(halo) < 20 && Color.green(halo) > 200 && Color.blue(halo) > 200);
    }

    @Test
    public void pathDataReadsCompactNumbersRepeatsAndSmoothControlPoints() {
        RectF r = new RectF();
        SVGParser.path("M0,0L.5.5-1e1-1").computeBounds(r, true);
        // A second dot starts a new number and a minus sign needs no space, so the four numbers
        // after L become two line segments, to (0.5, 0.5) and to (-10, -1); the bounds span -10 to
        // 0.5 across and -1 to 0.5 down.
        assertEquals(new RectF(-10, -1, 0.5f, 0.5f).toString(), r.toString());
        // T and S mirror the previous control point about the current point
        SVGParser.path("M0 0Q5 10 10 0T20 0").computeBounds(r, true);
        // T reflects the control point (5, 10) about the end point (10, 0) to give (15, -10),
        // which sets the top of the computed bounds to -10.
        assertEquals(-10, r.top, 0);
        SVGParser.path("M0 0C0 10 10 10 10 0S20 5 20 0").computeBounds(r, true);
        // S reflects the second control point (10, 10) about (10, 0) to give (10, -10), which
        // again makes -10 the top.
        assertEquals(-10, r.top, 0);
    }

    @Test
    public void anRgbColourMayHaveSpaceInsideItsParentheses() {
        String svg = "<svg width='4' height='4'><rect width='4' height='4' fill='rgb( 0, 0, 255 )'/></svg>";
        assertEquals(Color.BLUE, draw(SVGParser.getSVGFromInputStream(new ByteArrayInputStream(svg.getBytes())).getPicture()).getPixel(2, 2));
    }

    @Test
    public void malformedInputThrowsSvgParseException() {
        // An unclosed tag, a root other than svg, a path ending after L, and an unknown transform
        // function.
        String[] bad = {"<svg width='4' height='4'", "<html width='4' height='4'/>",
                "<svg width='4' height='4'><path d='M1 1 L'/></svg>", "<svg><rect width='2' height='2' transform='spin(3)'/></svg>"};
        for (String svg : bad) {
            try {
                SVGParser.getSVGFromInputStream(new ByteArrayInputStream(svg.getBytes()));
                // Reached only when parsing returns normally, and names the input that was
                // accepted.
                fail(svg);
            } catch (SVGParseException expected) {
            }
        }
    }
}
