/*
 * Renders a frame through three 256-entry colour tables indexed by brightness, from a bitmap or a
 * camera YUV buffer, on RenderScript when a context is set and on the CPU otherwise. The inherited
 * applyFilter fills the tables through buildLuts, and since seedLuts is not overridden they start
 * at zero, so adjustLuts builds the id's own curves. Scripts are made on first use, and transferTo
 * or release destroys them so the next call makes them again.
 */
package com.ixlevia.cameraplus.algorithms;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixlevia.cameraplus.AdjustableFilter;
import com.ixlevia.cameraplus.ApplyScript;
import com.ixlevia.cameraplus.MonoScript;
import com.ixlevia.cameraplus.YuvGrayScript;
import com.ixlevia.gv.R;

public class GrayFilter extends RenderScriptFilter {
    private YuvGrayScript yuvGrayScript;
    private MonoScript monoScript;
    private ApplyScript applyScript;

    public GrayFilter(int id, int[] params, Bitmap bitmap, Context context, int actionMode) {
        super(id, params, bitmap, context, actionMode);
    }

    @Override
    public void processImage() {
        applyToBitmap(bitmap);
    }

    @Override
    public void applyToBitmap(Bitmap output) {
        if (renderScript != null) {
            // A null monoScript marks the first bitmap call. If allocation fails, the call returns
            // with output untouched and monoScript still null, so the next call tries again.
            if (monoScript == null) {
                try {
                    allocateIo();
                } catch (FilterFailedException e) {
                    Log.e(YuvFilter.class.getSimpleName(), e.toString());
                    return;
                }
                monoScript = new MonoScript(this.renderScript, context.getResources(), R.raw.mono);
                applyScript = new ApplyScript(this.renderScript, context.getResources(), R.raw.apply);
                // The tables are filled before binding. redLut, greenLut and blueLut must already
                // exist, since buildLuts copies into them and does not create them.
                applyFilter();
                applyScript.bindFirstAux(redLut);
                applyScript.bindSecondAux(greenLut);
                applyScript.bindThirdAux(blueLut);
            }

            // The source is always the bitmap field, not output. Mono writes into rgbaOutput and
            // apply writes back into yuvInput, which then holds the result copied to output.
            yuvInput.copyFrom(bitmap);
            monoScript.runForEach(yuvInput, rgbaOutput);
            applyScript.runForEach(rgbaOutput, yuvInput);
            yuvInput.copyTo(output);
        } else {
            // params is both the first-use flag and the width*height pixel buffer reused on each
            // call.
            if (params == null) {
                params = new int[width * height];
                applyFilter();
            }
            bitmap.getPixels(params, 0, width, 0, 0, width, height);
            GradientFilter.applyLuts(params, width, height, redTable, greenTable, blueTable);
            output.setPixels(params, 0, width, 0, 0, width, height);
        }
    }

    @Override
    public void transferTo(AdjustableFilter newFilter) {
        super.transferTo(newFilter);
        // The scripts are not handed over. Nulling them makes the next call build them and their
        // tables again.
        if (yuvGrayScript != null) {
            yuvGrayScript.destroy();
            yuvGrayScript = null;
        }
        if (monoScript != null) {
            monoScript.destroy();
            monoScript = null;
        }
        if (applyScript != null) {
            applyScript.destroy();
            applyScript = null;
        }
    }

    @Override
    public void applyToYuv(byte[] yuv) {
        if (renderScript != null) {
            if (yuvGrayScript == null) {
                // Unlike allocateIo, this keeps allocations that still match the bitmap size, so
                // ones taken over through transferTo are reused.
                initAllocations(false);
                yuvGrayScript = new YuvGrayScript(renderScript, context.getResources(), R.raw.yuv2gray);
                applyFilter();
                yuvGrayScript.bindFirstAux(redLut);
                yuvGrayScript.bindSecondAux(greenLut);
                yuvGrayScript.bindThirdAux(blueLut);
            }

            yuvInput.copyFrom(yuv);
            yuvGrayScript.runForEach(yuvInput, rgbaOutput);
            rgbaOutput.copyTo(bitmap);
        } else {
            if (params == null) {
                params = new int[width * height];
                applyFilter();
            }
            GradientFilter.applyLutsToYuv(yuv, params, width, height, redTable, greenTable, blueTable);
            bitmap.setPixels(params, 0, width, 0, 0, width, height);
        }
    }

    @Override
    public void release() {
        // The scripts go before super.release, which destroys the RenderScript context that made
        // them.
        if (yuvGrayScript != null) {
            yuvGrayScript.destroy();
            yuvGrayScript = null;
        }
        if (monoScript != null) {
            monoScript.destroy();
            monoScript = null;
        }
        if (applyScript != null) {
            applyScript.destroy();
            applyScript = null;
        }

        super.release();
    }
}
