package com.ixlevia.cameraplus.algorithms;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixlevia.photostudio.backgroundbuilder.GradientBuilder;
import com.ixlevia.photostudio.backgroundbuilder.GradientEnum;
import com.ixlevia.cameraplus.AdjustableFilter;
import com.ixlevia.cameraplus.ApplyScript;
import com.ixlevia.cameraplus.MonoScript;
import com.ixlevia.cameraplus.YuvGradientScript;
import com.ixlevia.gv.R;

/**
 * Filter whose lookup tables are seeded from a 256-entry gradient chosen by filterId, then passed
 * through adjustLuts.
 */
public class GradientFilter extends RenderScriptFilter {
    private YuvGradientScript yuvGradientScript;
    private ApplyScript applyScript;
    private MonoScript monoScript;

    public GradientFilter(int id, int[] params, Bitmap bitmap, Context context, int actionMode) {
        super(id, params, bitmap, context, actionMode);
    }

    @Override
    public void processImage() {
        applyToBitmap(bitmap);
    }

    // Splits the gradient colors into per-channel tables, then applies the adjustments
    private void buildGradientLuts(int[] tmpRed, int[] tmpGreen, int[] tmpBlue) {
        int[] tmpGradient = new int[256];
        GradientEnum gradientEnum;
        switch (filterId) {
            case 101:
                gradientEnum = GradientEnum.g101;
                break;
            case 102:
                gradientEnum = GradientEnum.g102;
                break;
            case 103:
                gradientEnum = GradientEnum.g103;
                break;
            case 104:
                gradientEnum = GradientEnum.g104;
                break;
            case 105:
                gradientEnum = GradientEnum.g105;
                break;
            case 106:
                gradientEnum = GradientEnum.g106;
                break;
            case 115:
                gradientEnum = GradientEnum.g115;
                break;
            case 117:
                gradientEnum = GradientEnum.g117;
                break;
            case 121:
                gradientEnum = GradientEnum.g121;
                break;
            case 123:
                gradientEnum = GradientEnum.g123;
                break;
            case 125:
                gradientEnum = GradientEnum.g125;
                break;
            case 126:
                gradientEnum = GradientEnum.g126;
                break;
            case 127:
                gradientEnum = GradientEnum.g127;
                break;
            case 128:
                gradientEnum = GradientEnum.g128;
                break;
            case 129:
                gradientEnum = GradientEnum.g129;
                break;
            case 130:
                gradientEnum = GradientEnum.g130;
                break;
            case 132:
                gradientEnum = GradientEnum.g132;
                break;
            case 134:
                gradientEnum = GradientEnum.g134;
                break;
            case 137:
                gradientEnum = GradientEnum.g137;
                break;
            case 138:
                gradientEnum = GradientEnum.g138;
                break;
            case 139:
                gradientEnum = GradientEnum.g139;
                break;
            case 140:
                gradientEnum = GradientEnum.g140;
                break;
            case 141:
                gradientEnum = GradientEnum.g141;
                break;
            case 142:
                gradientEnum = GradientEnum.g142;
                break;
            case 133:
                gradientEnum = GradientEnum.g133;
                break;
            // An id without a gradient leaves tmpGradient all zero, so every channel table starts
            // at 0 before adjustLuts.
            default:
                gradientEnum = null;
        }

        if (gradientEnum != null) {
            GradientBuilder.fillGradientTable(tmpGradient, gradientEnum);
        }

        // Entries are packed as 0xRRGGBB and alpha is dropped. For example, 0xFF8040 gives red
        // 255, green 128 and blue 64.
        for (int i = 0; i < 256; i++) {
            tmpRed[i] = (tmpGradient[i] >> 16) & 0xff;
            tmpGreen[i] = (tmpGradient[i] >> 8) & 0xff;
            tmpBlue[i] = (tmpGradient[i]) & 0xff;
        }

        adjustLuts(tmpRed, tmpGreen, tmpBlue, filterId, intensity, contrast, warmth, tint, gamma, fade);
    }

    @Override
    public void applyToBitmap(Bitmap output) {
        if (renderScript != null) {
            // applyScript being null marks first use: allocations, scripts and tables are set up
            // once and reused on later calls. If allocateIo fails, output is left untouched and
            // the next call tries again.
            if (applyScript == null) {
                try {
                    allocateIo();
                } catch (FilterFailedException e) {
                    Log.e(YuvFilter.class.getSimpleName(), e.toString());
                    return;
                }

                monoScript = new MonoScript(this.renderScript, context.getResources(), R.raw.mono);
                applyScript = new ApplyScript(this.renderScript, context.getResources(), R.raw.apply);

                int[] tmpRed = new int[256];
                int[] tmpGreen = new int[256];
                int[] tmpBlue = new int[256];
                buildGradientLuts(tmpRed, tmpGreen, tmpBlue);
                redLut.copyFrom(tmpRed);
                greenLut.copyFrom(tmpGreen);
                blueLut.copyFrom(tmpBlue);

                applyScript.bindFirstAux(redLut);
                applyScript.bindSecondAux(greenLut);
                applyScript.bindThirdAux(blueLut);
            }

            // Reads from the filter's own bitmap, not output. yuvInput is RGBA here, so it serves
            // as both source and final destination: bitmap, then mono into rgbaOutput, then apply
            // back into yuvInput, then output.
            yuvInput.copyFrom(bitmap);
            monoScript.runForEach(yuvInput, rgbaOutput);
            applyScript.runForEach(rgbaOutput, yuvInput);
            yuvInput.copyTo(output);
        } else {
            // params doubles as a first-use flag and as a width*height pixel buffer. release() and
            // transferTo() null it so the tables are rebuilt.
            if (params == null) {
                params = new int[width * height];
                redTable = new int[256];
                greenTable = new int[256];
                blueTable = new int[256];
                buildGradientLuts(redTable, greenTable, blueTable);
            }
            bitmap.getPixels(params, 0, width, 0, 0, width, height);
            applyLuts(params, width, height, redTable, greenTable, blueTable);
            output.setPixels(params, 0, width, 0, 0, width, height);
        }
    }

    @Override
    public void transferTo(AdjustableFilter newFilter) {
        // Scripts are never handed over; they are destroyed even when the allocations pass to a
        // filter of the same class.
        super.transferTo(newFilter);
        if (yuvGradientScript != null) {
            yuvGradientScript.destroy();
            yuvGradientScript = null;
        }
        if (applyScript != null) {
            applyScript.destroy();
            applyScript = null;
        }
        if (monoScript != null) {
            monoScript.destroy();
            monoScript = null;
        }
    }

    @Override
    public void applyToYuv(byte[] yuv) {
        if (renderScript != null) {
            // Camera frames use the plain byte allocations from initAllocations. The YUV script
            // writes straight to rgbaOutput, which is copied into the filter's own bitmap.
            if (yuvGradientScript == null) {
                initAllocations(false);
                yuvGradientScript = new YuvGradientScript(renderScript, context.getResources(), R.raw.yuv2gradient);

                final int[] tmpRed = new int[256];
                final int[] tmpGreen = new int[256];
                final int[] tmpBlue = new int[256];
                buildGradientLuts(tmpRed, tmpGreen, tmpBlue);
                redLut.copyFrom(tmpRed);
                greenLut.copyFrom(tmpGreen);
                blueLut.copyFrom(tmpBlue);
                yuvGradientScript.bindFirstAux(redLut);
                yuvGradientScript.bindSecondAux(greenLut);
                yuvGradientScript.bindThirdAux(blueLut);
            }

            yuvInput.copyFrom(yuv);
            yuvGradientScript.runForEach(yuvInput, rgbaOutput);
            rgbaOutput.copyTo(bitmap);
        } else {
            if (params == null) {
                params = new int[width * height];
                redTable = new int[256];
                greenTable = new int[256];
                blueTable = new int[256];
                buildGradientLuts(redTable, greenTable, blueTable);
            }
            // applyLutsToYuv fills params with converted pixels, which are then written into
            // bitmap.
            applyLutsToYuv(yuv, params, width, height, redTable, greenTable, blueTable);
            bitmap.setPixels(params, 0, width, 0, 0, width, height);
        }
    }

    /**
     * Replaces the base tables with gradient-seeded ones. On the RenderScript path, the new values
     * go into the allocations already bound to the scripts, so no rebinding is needed. On the CPU
     * path, the fields are replaced and read on the next call.
     */
    @Override
    protected void applyFilter() {
        if (renderScript != null) {
            int[] tmpRed = new int[256];
            int[] tmpGreen = new int[256];
            int[] tmpBlue = new int[256];
            buildGradientLuts(tmpRed, tmpGreen, tmpBlue);
            redLut.copyFrom(tmpRed);
            greenLut.copyFrom(tmpGreen);
            blueLut.copyFrom(tmpBlue);
        } else {
            redTable = new int[256];
            greenTable = new int[256];
            blueTable = new int[256];
            buildGradientLuts(redTable, greenTable, blueTable);
        }
    }

    /**
     * Scripts are destroyed before super releases the allocations and the context they were
     * created from.
     */
    @Override
    public void release() {
        if (yuvGradientScript != null) {
            yuvGradientScript.destroy();
            yuvGradientScript = null;
        }
        if (applyScript != null) {
            applyScript.destroy();
            applyScript = null;
        }
        if (monoScript != null) {
            monoScript.destroy();
            monoScript = null;
        }

        super.release();
    }

    /**
     * Builds or adjusts three 256-entry tables in place. All-zero tables are first filled with the
     * id's own curves (identity for "None", its group's colour cast otherwise); seeded tables, such
     * as a gradient, are kept as the base. The level (-50..50) scales how far the base strays from
     * the identity: 0 keeps it, -50 halves it, 50 makes it one and a half. Then brightness,
     * contrast, highlights, mid-tones and shadows (the warmth, tint, gamma and fade slots, each
     * -50..50, 0 leaving the value alone) bend every entry.
     */
    public static void adjustLuts(int[] red, int[] green, int[] blue, int id, int level, int contrast,
                                  int brightness, int highlights, int midTones, int shadows) {
        boolean seeded = false;
        for (int i = 0; i < 256 && !seeded; i++) {
            seeded = (red[i] | green[i] | blue[i]) != 0;
        }
        if (!seeded) {
            baseCurves(red, green, blue, id);
        }
        float strength = 1f + level / 100f;
        for (int i = 0; i < 256; i++) {
            red[i] = tune(i + strength * (red[i] - i), contrast, brightness, highlights, midTones, shadows);
            green[i] = tune(i + strength * (green[i] - i), contrast, brightness, highlights, midTones, shadows);
            blue[i] = tune(i + strength * (blue[i] - i), contrast, brightness, highlights, midTones, shadows);
        }
    }

    private static int tune(float value, int contrast, int brightness, int highlights, int midTones, int shadows) {
        float x = value / 255f + brightness / 200f;
        x = 0.5f + (x - 0.5f) * (1f + contrast / 50f);
        x += highlights / 200f * x * x;
        x += shadows / 200f * (1f - x) * (1f - x);
        x = Math.max(0f, Math.min(1f, x));
        x = (float) Math.pow(x, Math.pow(2, -midTones / 50f));
        return Math.round(x * 255f);
    }

    /**
     * The id's own curves: "None" (0) is the identity and "Invert" (3) the reverse; the default,
     * sepia, warm and cinema groups get a colour cast (red, green, blue shifts at the mid-tones,
     * split between shadows and lights for cinema) whose strength steps with the id's place in
     * its group. Colour and black-and-white ids are seeded by their own filters, so for them and
     * for ids in no group the identity is the base.
     */
    private static void baseCurves(int[] red, int[] green, int[] blue, int id) {
        int group = FilterPresets.groupOf(id);
        int place = 0;
        int[] ids = FilterPresets.getGroupIds(group);
        while (place < ids.length && ids[place] != id) {
            place++;
        }
        float k = 0.5f + (place % 4) / 6f;
        float[][] casts = {{14, 0, -12}, {-10, 2, 14}, {12, -10, 10}};
        float[] cast;
        float[] lightCast = null;
        switch (id == 0 || id == 3 ? -1 : group) {
            case 0: cast = casts[place % 3]; break;
            case 2: cast = new float[]{30, 8, -30}; break;
            case 3: cast = new float[]{22, 6, -16}; break;
            case 4: cast = new float[]{-16, 4, 20}; lightCast = new float[]{22, 6, -16}; break;
            default: cast = new float[3];
        }
        for (int i = 0; i < 256; i++) {
            float mid = (float) Math.sin(Math.PI * i / 255);
            float[] c = lightCast != null && i > 127 ? lightCast : cast;
            int base = id == 3 ? 255 - i : i;
            red[i] = clamp(base + k * c[0] * mid);
            green[i] = clamp(base + k * c[1] * mid);
            blue[i] = clamp(base + k * c[2] * mid);
        }
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * The CPU form of the mono and apply kernels: each ARGB pixel's luma picks the entry of every
     * table, alpha is kept. With equal tables the result is grey; with gradient tables it is the
     * gradient's colour at that luma.
     */
    public static void applyLuts(int[] argb, int width, int height, int[] red, int[] green, int[] blue) {
        for (int i = 0; i < width * height; i++) {
            int c = argb[i];
            int luma = (((c >> 16) & 0xff) * 77 + ((c >> 8) & 0xff) * 150 + (c & 0xff) * 29) >> 8;
            argb[i] = (c & 0xff000000) | (red[luma] << 16) | (green[luma] << 8) | blue[luma];
        }
    }

    /**
     * The CPU form of the yuv2gray and yuv2gradient kernels: the first width * height bytes are the
     * Y plane, and each Y picks the entry of every table into an opaque pixel of out.
     */
    public static void applyLutsToYuv(byte[] yuv, int[] out, int width, int height, int[] red, int[] green, int[] blue) {
        for (int i = 0; i < width * height; i++) {
            int y = yuv[i] & 0xff;
            out[i] = 0xff000000 | (red[y] << 16) | (green[y] << 8) | blue[y];
        }
    }
}
