/*
 * Checks that SvgCookies keeps every value through two round trips: its JSON form, parsed back
 * from the text, and Java serialization. It also checks which defaults a JSON object with only an
 * id receives. Equality is judged by comparing makeJSON text, so the checks cover only what
 * makeJSON writes.
 */
package com.ixlevia.photostudio.data.cookies;

import android.app.Application;
import android.graphics.Color;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SvgCookiesTest {

    @Test
    public void cookiesSurviveJsonForOtherAppsAndJavaSerialization() throws Exception {
        // Each setter below changes a value from its default, so a round trip that dropped one
        // would change the JSON text.
        SvgCookies cookies = new SvgCookies(7, Color.BLACK, Color.RED);
        cookies.setUri(Uri.parse("android.resource://com.ixlevia.gv/123"));
        cookies.setBorder(Color.BLUE, 4);
        cookies.setGlowSize(0.5f);
        cookies.flipVertical();
        cookies.isDecor = true;

        // Parsing from the string, not from the JSONObject, runs the same path as text received
        // from another app.
        SvgCookies fromJson = new SvgCookies(new JSONObject(cookies.makeJSON().toString()));
        assertEquals(cookies.makeJSON().toString(), fromJson.makeJSON().toString());
        assertEquals("android.resource://com.ixlevia.gv/123", fromJson.getUri().toString());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(cookies);
        // Requires SvgCookies and its fields to be Serializable; the Uri set above travels with
        // it.
        SvgCookies restored = (SvgCookies) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(cookies.makeJSON().toString(), restored.makeJSON().toString());

        // values another app leaves out keep their defaults
        SvgCookies partial = new SvgCookies(new JSONObject("{\"id\":3}"));
        // Parsed from {"id":3}, the object gets alpha 255, scaleX 1, diff 2 and glow alpha -1.
        assertEquals(255, partial.getAlpha());
        assertEquals(1f, partial.getScaleX(), 0);
        assertEquals(2f, partial.getDiff(), 0);
        assertEquals(-1, partial.getGlowAlpha());
    }
}
