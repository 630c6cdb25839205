package com.ixlevia.cameraplus.algorithms;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixlevia.backgroundbuilder.GradientBuilder;
import com.ixlevia.backgroundbuilder.GradientEnum;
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
            GradientBuilder.fillGradient(tmpGradient, gradientEnum);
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
            // params doubles as a first-use flag and as a width*height pixel buffer. process() and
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
    public void process() {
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

        super.process();
    }
}
