package com.ixlevia.cameraplus;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * The class generated from the mono kernel (R.raw.mono). Its kernel turns each RGBA cell into the
 * grey of its luma, alpha kept; this class runs it on the CPU through copies of the allocations.
 */
public class MonoScript {

    public MonoScript(RenderScript rs, Resources resources, int id) {
    }

    public void runForEach(Allocation ain, Allocation aout) {
        byte[] cells = new byte[ain.getType().getCount() * 4];
        ain.copyTo(cells);
        for (int i = 0; i < cells.length; i += 4) {
            int luma = ((cells[i] & 0xff) * 77 + (cells[i + 1] & 0xff) * 150 + (cells[i + 2] & 0xff) * 29) >> 8;
            cells[i] = cells[i + 1] = cells[i + 2] = (byte) luma;
        }
        aout.copyFrom(cells);
    }

    public void destroy() {
    }
}
