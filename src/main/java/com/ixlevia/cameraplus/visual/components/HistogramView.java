/*
 * Counts a frame's pixels into 256-level histograms for luma and for red, green and blue, then
 * draws either the luma bars or the three channels overlaid, each scaled so its tallest bar fills
 * the height. update counts into a fresh local array without a lock and only copies the result
 * into counts under that array's monitor, which onDraw also holds, so a drawing never mixes two
 * frames.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The brightness histogram of the preview frame, or one per colour channel, drawn as bars.
 */
public class HistogramView extends View {
    private static final int[] COLORS = {0xC0FFFFFF, 0x90FF4040, 0x9040FF40, 0x904080FF};
    private final Paint paint = new Paint();
    /** Counts per level: luma, then red, green and blue when per channel. */
    private final int[][] counts = new int[4][256];
    private boolean perChannel;

    public HistogramView(Context context) {
        super(context);
    }

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Counts the frame's levels; any thread. */
    public void update(Bitmap frame, boolean perChannel) {
        if (frame == null || frame.isRecycled()) {
            return;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        int[][] next = new int[4][256];
        for (int c : pixels) {
            int r = Color.red(c);
            int g = Color.green(c);
            int b = Color.blue(c);
            // The weights sum to 256, so the shift keeps the index in 0..255; white gives (255 *
            // 256) >> 8 = 255.
            next[0][(r * 77 + g * 150 + b * 29) >> 8]++;
            next[1][r]++;
            next[2][g]++;
            next[3][b]++;
        }
        synchronized (counts) {
            for (int i = 0; i < 4; i++) {
                System.arraycopy(next[i], 0, counts[i], 0, 256);
            }
            this.perChannel = perChannel;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / 256f;
        synchronized (counts) {
            for (int ch = perChannel ? 1 : 0; ch < (perChannel ? 4 : 1); ch++) {
                // Starting at 1 avoids a division by zero when a channel is empty; its bars then
                // have zero height.
                int max = 1;
                for (int n : counts[ch]) {
                    max = Math.max(max, n);
                }
                paint.setColor(COLORS[ch]);
                for (int level = 0; level < 256; level++) {
                    float top = getHeight() * (1f - counts[ch][level] / (float) max);
                    canvas.drawRect(level * barWidth, top, (level + 1) * barWidth, getHeight(), paint);
                }
            }
        }
    }
}
