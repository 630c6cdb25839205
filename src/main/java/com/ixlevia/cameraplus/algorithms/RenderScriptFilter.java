package com.ixlevia.cameraplus.algorithms;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import com.ixlevia.cameraplus.AdjustableFilter;

/**
 * Base for filters that run on RenderScript when renderScript is set, and fall back to int lookup
 * tables on the CPU when it is null.
 */
@TargetApi(18)
public abstract class RenderScriptFilter extends AdjustableFilter {
    protected RenderScript renderScript;

    /**
     * Holds one byte per pixel when made by initAllocations, but RGBA_8888 cells when made by
     * allocateIo, so the Bitmap path can copy into it.
     */
    protected Allocation yuvInput;
    protected Allocation rgbaOutput;

    Allocation redLut;
    Allocation greenLut;
    Allocation blueLut;
    int[] redTable;
    int[] greenTable;
    int[] blueTable;

    public RenderScriptFilter(int id, int[] params, Bitmap bitmap, Context context, int actionMode) {
        super(id, params, bitmap, context, actionMode);
    }

    public abstract void applyToBitmap(Bitmap output);
    public abstract void applyToYuv(byte[] yuv);

    /**
     * Only rgbaOutput is checked; yuvInput is assumed to have been created alongside it at the
     * same size.
     */
    private boolean isOutputSized() {
        if (bitmap == null || rgbaOutput == null) {
            return false;
        }
        Type t = rgbaOutput.getType();
        return t.getX() == bitmap.getWidth() && t.getY() == bitmap.getHeight();
    }

    /**
     * With renderScript set, redLut, greenLut and blueLut must already exist, since copyFrom is
     * called on them directly. Each table starts at zero, or at what seedLuts puts in it, before
     * adjustLuts runs.
     */
    protected void buildLuts(int id, int intensity, int contrast, int warmth, int tint, int gamma, int fade) {
        if (renderScript != null) {
            int[] tmpRed = new int[256];
            int[] tmpGreen = new int[256];
            int[] tmpBlue = new int[256];
            seedLuts(tmpRed, tmpGreen, tmpBlue);
            GradientFilter.adjustLuts(tmpRed, tmpGreen, tmpBlue, id, intensity, contrast, warmth, tint, gamma, fade);
            redLut.copyFrom(tmpRed);
            greenLut.copyFrom(tmpGreen);
            blueLut.copyFrom(tmpBlue);
        } else {
            redTable = new int[256];
            greenTable = new int[256];
            blueTable = new int[256];
            seedLuts(redTable, greenTable, blueTable);
            GradientFilter.adjustLuts(redTable, greenTable, blueTable, id, intensity, contrast, warmth, tint, gamma, fade);
        }
    }

    /**
     * Base tables for buildLuts. Left at zero, adjustLuts builds the filter id's own curves.
     */
    protected void seedLuts(int[] red, int[] green, int[] blue) {
    }

    /**
     * A filter of the same class takes over the two I/O allocations and the context that owns
     * them. For any other class they are destroyed here. Params are released in both cases.
     */
    public void transferTo(AdjustableFilter newFilter) {
        if (newFilter.getClass().equals(getClass())) {
            RenderScriptFilter rsf = (RenderScriptFilter) newFilter;
            rsf.yuvInput = yuvInput;
            rsf.rgbaOutput = rgbaOutput;
            rsf.renderScript = renderScript;
            renderScript = null;
        } else {
            destroyIo();
        }

        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }

        params = null;
    }

    /** Destroys the two I/O allocations, if made, so that the next use makes them again. */
    protected void destroyIo() {
        if (yuvInput != null) {
            yuvInput.destroy();
            yuvInput = null;
        }
        if (rgbaOutput != null) {
            rgbaOutput.destroy();
            rgbaOutput = null;
        }
    }

    // Allocations are only (re)created when missing or no longer matching the bitmap size
    protected void initAllocations(boolean useYuvFormat) {
        if (renderScript != null) {
            // Reused when either allocation exists and rgbaOutput matches the bitmap; otherwise
            // both are rebuilt. For example, 640x480 gives a 307,200-byte input and a 640x480 RGBA
            // output.
            if ((yuvInput != null || rgbaOutput != null) && isOutputSized()) {
            } else {
                System.out.println("::::INIT YUV");
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
                final Type.Builder typeYuv = new Type.Builder(renderScript, Element.U8(renderScript));
                typeYuv.setX(width).setY(height).setMipmaps(false).setFaces(false);
                if (useYuvFormat) {
                    typeYuv.setYuvFormat(ImageFormat.NV21);
                }

                final Type.Builder typeRgba = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
                typeRgba.setX(width).setY(height)
                        .setMipmaps(false).setFaces(false);

                destroyIo();
                yuvInput = Allocation.createTyped(renderScript, typeYuv.create());
                rgbaOutput = Allocation.createTyped(renderScript, typeRgba.create());
            }
        }
    }

    @Override
    protected void applyFilter() {
        buildLuts(filterId, intensity, contrast, warmth, tint, gamma, fade);
    }

    @Override
    public void release() {
        // Allocations and LUTs go before the RenderScript context that created them. Clearing
        // params makes the CPU path rebuild its buffer and tables on the next call.
        destroyIo();

        if (redLut != null) {
            redLut.destroy();
            redLut = null;
        }
        if (greenLut != null) {
            greenLut.destroy();
            greenLut = null;
        }
        if (blueLut != null) {
            blueLut.destroy();
            blueLut = null;
        }

        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }

        params = null;
    }

    protected void allocateIo() throws FilterFailedException {
        if (renderScript != null) {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final Type.Builder typeYuv = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
            typeYuv.setX(width).setY(height).setMipmaps(false).setFaces(false);

            final Type.Builder typeRgba = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
            typeRgba.setX(width).setY(height).setMipmaps(false).setFaces(false);

            // Any creation failure, including out-of-memory errors, surfaces as
            // FilterFailedException; callers here log it and return without touching the output.
            try {
                yuvInput = Allocation.createTyped(renderScript, typeYuv.create());
                rgbaOutput = Allocation.createTyped(renderScript, typeRgba.create());
            } catch (Throwable throwable) {
                throw new FilterFailedException();
            }
        }
    }

    public abstract void processImage();
}
