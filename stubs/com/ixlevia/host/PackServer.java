/*
 * Stand-in for the app maker's pack server, which can't be had here: a small HTTP server on this
 * machine's loopback address. It serves the pack list (packs.json) and, for each sticker, texture or
 * font pack, a zip archive of its stickers, textures or fonts (packs/<id>.zip) and a preview picture
 * (packs/<id>.png), all made at start: tiny placeholder SVGs, one solid shape each, PNGs of one
 * colour, or copies of this machine's DejaVu fonts (Debian's fonts-dejavu-core). The setting
 * PACK_SERVER_URL points the app's pack URLs at it (getUrl()).
 */
package com.ixlevia.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackServer {
    /**
     * id, sku, title, locked, colour of each sample sticker pack, and whether its stickers come in
     * languages (s1_en.svg, s1_de.svg, s2_en.svg, ...).
     */
    private static final Object[][] PACKS = {
            {201, "stickers_shapes", "Shapes", false, 0xFF1E88E5, false},
            {202, "stickers_stars", "Stars", true, 0xFFFDD835, false},
            {203, "stickers_hearts", "Hearts", false, 0xFFE53935, true},
    };
    /** id, sku, title, locked, colour of each sample pack of small (fill) textures. */
    private static final Object[][] TEXTURE_PACKS = {
            {301, "textures_paper", "Paper", false, 0xFF8D6E63},
            {302, "textures_marble", "Marble", true, 0xFF7E57C2},
    };
    private static final int TEXTURES_PER_PACK = 4;
    /** The fonts of the free font pack, copies of the machine's. */
    private static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu";
    private static final String[] FONTS = {"DejaVuSans-Bold.ttf", "DejaVuSansMono.ttf"};
    /** The subscription, which unlocks everything (no content). */
    private static final int SUBSCRIPTION = 7777;
    private static final int STICKERS_PER_PACK = 8;

    private static PackServer running;

    private final HttpServer server;
    private final Map<String, byte[]> files = new HashMap<>();

    /** The server of this process, started on a free loopback port at the first call. */
    public static synchronized PackServer start() throws IOException {
        if (running == null) {
            running = new PackServer();
        }
        return running;
    }

    private PackServer() throws IOException {
        JSONArray list = new JSONArray();
        try {
            for (Object[] pack : PACKS) {
                list.put(makePack((Integer) pack[0], (String) pack[1], (String) pack[2], (Boolean) pack[3], (Integer) pack[4], (Boolean) pack[5]));
            }
            for (Object[] pack : TEXTURE_PACKS) {
                list.put(makeTexturePack((Integer) pack[0], (String) pack[1], (String) pack[2], (Boolean) pack[3], (Integer) pack[4]));
            }
            Map<String, byte[]> fonts = new LinkedHashMap<>();
            for (String name : FONTS) {
                fonts.put(name, Files.readAllBytes(Paths.get(FONT_DIR, name)));
            }
            list.put(makePack(401, "fonts_dejavu", "DejaVu", false, "FONTS", 0xFF43A047, fonts));
            list.put(new JSONObject().put("id", SUBSCRIPTION).put("sku", "premium_subscription")
                    .put("title", "Premium").put("locked", true));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        files.put("/packs.json", list.toString().getBytes("UTF-8"));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
    }

    /** Where the pack list and the packs are, ending with "/". */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    private JSONObject makePack(int id, String sku, String title, boolean locked, int color, boolean languages) throws IOException, JSONException {
        Map<String, byte[]> stickers = new LinkedHashMap<>();
        String fill = String.format(Locale.US, "#%06X", color & 0xFFFFFF);
        for (int i = 0; i < STICKERS_PER_PACK; i++) {
            String name = languages ? "s" + (i / 2 + 1) + (i % 2 == 0 ? "_en" : "_de") + ".svg" : "s" + (i + 1) + ".svg";
            stickers.put(name, sticker(i, fill).getBytes("UTF-8"));
        }
        return makePack(id, sku, title, locked, "STICKERS", color, stickers);
    }

    /** Texture i: a PNG of the pack's colour, darker with i. */
    private JSONObject makeTexturePack(int id, String sku, String title, boolean locked, int color) throws IOException, JSONException {
        Map<String, byte[]> textures = new LinkedHashMap<>();
        for (int i = 0; i < TEXTURES_PER_PACK; i++) {
            int shade = 255 - 40 * i;
            textures.put("t" + (i + 1) + ".png", png(64, 64, ((color >> 16 & 0xFF) * shade / 255) << 16
                    | ((color >> 8 & 0xFF) * shade / 255) << 8 | (color & 0xFF) * shade / 255));
        }
        return makePack(id, sku, title, locked, "TEXTURES_SMALL", color, textures);
    }

    /** The pack's archive (its files and a preview) and its entry in the pack list. */
    private JSONObject makePack(int id, String sku, String title, boolean locked, String type, int color, Map<String, byte[]> contents) throws IOException, JSONException {
        JSONArray names = new JSONArray();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        for (Map.Entry<String, byte[]> file : contents.entrySet()) {
            names.put(file.getKey());
            out.putNextEntry(new ZipEntry(file.getKey()));
            out.write(file.getValue());
            out.closeEntry();
        }
        byte[] preview = png(96, 96, color);
        out.putNextEntry(new ZipEntry("preview.png"));
        out.write(preview);
        out.closeEntry();
        out.close();
        files.put("/packs/" + id + ".zip", zip.toByteArray());
        files.put("/packs/" + id + ".png", preview);
        return new JSONObject().put("id", id).put("sku", sku).put("title", title).put("locked", locked)
                .put("type", type).put("first", id * 100).put("files", names)
                .put("url", "packs/" + id + ".zip").put("preview", "packs/" + id + ".png").put("size", zip.size());
    }

    /** Sticker i: a circle, square, triangle or diamond, growing with i. */
    private static String sticker(int i, String fill) {
        int r = 30 + 2 * i;
        String shape;
        switch (i % 4) {
            case 0:
                shape = "<circle cx=\"50\" cy=\"50\" r=\"" + r + "\"/>";
                break;
            case 1:
                shape = "<rect x=\"" + (50 - r) + "\" y=\"" + (50 - r) + "\" width=\"" + 2 * r + "\" height=\"" + 2 * r + "\"/>";
                break;
            case 2:
                shape = "<polygon points=\"50," + (50 - r) + " " + (50 + r) + "," + (50 + r) + " " + (50 - r) + "," + (50 + r) + "\"/>";
                break;
            default:
                shape = "<polygon points=\"50," + (50 - r) + " " + (50 + r) + ",50 50," + (50 + r) + " " + (50 - r) + ",50\"/>";
        }
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\" viewBox=\"0 0 100 100\"><g fill=\""
                + fill + "\">" + shape + "</g></svg>";
    }

    /** A PNG of one colour. */
    private static byte[] png(int width, int height, int color) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        for (int y = 0; y < height; y++) {
            deflater.write(0);
            for (int x = 0; x < width; x++) {
                deflater.write(color >> 16);
                deflater.write(color >> 8);
                deflater.write(color);
            }
        }
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        out.writeInt(data.length);
        byte[] name = type.getBytes("US-ASCII");
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
