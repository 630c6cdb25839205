package com.ixlevia.cameraplus;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * The class generated from the yuv2gray kernel (R.raw.yuv2gray). Its kernel reads the Y plane (one
 * byte a pixel) and writes opaque RGBA cells of the three bound 256-entry tables at that Y; this
 * class runs it on the CPU through copies of the allocations.
 */
public class YuvGrayScript {
    private Allocation red;
    private Allocation green;
    private Allocation blue;

    public YuvGrayScript(RenderScript rs, Resources resources, int id) {
    }

    public void bindFirstAux(Allocation lut) {
        red = lut;
    }

    public void bindSecondAux(Allocation lut) {
        green = lut;
    }

    public void bindThirdAux(Allocation lut) {
        blue = lut;
    }

    public void runForEach(Allocation ain, Allocation aout) {
        byte[] luma = new byte[ain.getType().getCount()];
        ain.copyTo(luma);
        int[] r = new int[256];
        int[] g = new int[256];
        int[] b = new int[256];
        red.copyTo(r);
        green.copyTo(g);
        blue.copyTo(b);
        byte[] cells = new byte[luma.length * 4];
        for (int i = 0; i < luma.length; i++) {
            int y = luma[i] & 0xff;
            cells[4 * i] = (byte) r[y];
            cells[4 * i + 1] = (byte) g[y];
            cells[4 * i + 2] = (byte) b[y];
            cells[4 * i + 3] = (byte) 0xff;
        }
        aout.copyFrom(cells);
    }

    public void destroy() {
        red = green = blue = null;
    }
}
