/*
 * Draws a horizontal slider. The thumb position is stored in pixels as center and maps linearly to
 * an integer value around zero, optionally with labelled snap points, and a floating value bubble
 * shows while the thumb is dragged. Setters mostly record pending state (targetValue, stepPending,
 * customValuePending, rgbPending) that onDraw applies once the width is known, so drawing also
 * advances state. Touch events move and clamp the thumb, snap it to label steps on release and
 * notify listeners, while two self-reposting runnables animate the thumb's halo alpha. getProgress
 * and updateThumbPosition convert between pixels and values with the same factor: track width
 * divided by range.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.listeners.ColorChangeListener2;
import com.ixlevia.photostudio.listeners.CustomScrollBarValueListener;
import com.ixlevia.photostudio.listeners.GlowListener;
import com.ixlevia.photostudio.utils.EditorConstants;

public class CustomScrollBar extends View {

    /**
     * Read once at class load through the application context, so every instance shares this color
     * for thumb, progress line, ticks and bubble.
     */
    private static final int selectionColor = AppContextProvider.getContext().getResources().getColor(R.color.selection_color);

    private Paint textPaint;
    /**
     * Thumb x in view pixels, including paddingLeft; -1 means no position yet, which getProgress
     * reports as 0 and onDraw replaces with a default.
     */
    private int center = -1;

    private Paint linePaint;
    /**
     * Width at the previous draw; a change makes onDraw rebuild center from lastProgress so the
     * thumb keeps its value across resizes.
     */
    private int lastWidth;
    private Paint bluePaint;

    private Handler handler;
    private Paint thumbPaint;

    /**
     * Operation code set by setOperation; it selects the default value, the scaleValue mapping,
     * the progress-line mode and the range limits.
     */
    private int operation;

    private ValueBubble valueBubble;

    private ColorChangeListener2 scrollBarListener;
    private CustomScrollBarValueListener valueListener;
    private GlowListener progressChangeListener;

    /**
     * Selected label value, or without labelValues the bucket from getPoint; setStep writes it and
     * onDraw refreshes it from snapPosition when no step is pending.
     */
    private float point;
    private String[] labels;
    private float[] labelValues;
    /**
     * Value last committed by touch-up, setProgress or a custom value; onDraw compares against it
     * to fire progressChangeListener and uses it to reposition after a width change.
     */
    private int lastProgress;
    /**
     * True while a drag that started on the bar is active; it gates move handling, the colored
     * progress line, tick coloring and onScrollEnded.
     */
    private boolean rangeEnabled;

    private boolean firstDraw = true;
    /**
     * Set by setStep so the next draw places the thumb at point.
     */
    private boolean stepPending;
    /**
     * Set by enableFullRange so the next draw puts the thumb at the right end of the track.
     */
    private boolean scrollToEnd;

    private boolean drawProgressText = false;

    /**
     * For operation 2 the bar is shared by three channels: rgbMode picks the active one,
     * rgbPending asks onDraw to restore its saved value, and savedProgress1 to 3 hold each
     * channel's last value.
     */
    private boolean rgbPending = false;
    private int savedProgress1 = 0;
    private int savedProgress2 = 0;
    private int savedProgress3 = 0;
    private int rgbMode = 0;

    private Rect textBounds = new Rect();
    /**
     * Set by setCustomValue so the next draw applies progressValue.
     */
    private boolean customValuePending = false;
    /**
     * False when setValue arrived before layout; onDraw then converts targetValue once the width
     * is known.
     */
    private boolean valueApplied = true;
    private boolean hintVisible = true;


    /**
     * range must stay equal to maxValue - minValue, and the pixel conversions offset by maxValue,
     * so minValue is taken to be -maxValue.
     */
    private int maxValue = 50;
    private int minValue = -50;
    private int range = 100;

    private int progressValue;
    private int lineColor;
    private int step;
    /**
     * The track runs from paddingLeft to getWidth() - rightPadding; rightPadding stays 0 until
     * setDrawProgress sets it.
     */
    private int paddingLeft;
    private int rightPadding;
    private int stepCount;
    private int lineHeight = getResources().getDimensionPixelSize(R.dimen.scroll_line_height);

    /**
     * 1 fills from the left end to the thumb, 2 from the view's middle to the thumb, 3 from the
     * thumb to the right end.
     */
    private int progressLineMode;
    /**
     * Thumb x after the last snap to a label step, including paddingLeft; getPoint maps it back to
     * a value.
     */
    private int snapPosition;

    /**
     * Value requested by setValue, turned into center by updateThumbPosition.
     */
    private int targetValue;

    private boolean attachedToAlertDialog;
    /**
     * Construction time in milliseconds, returned as this bar's id.
     */
    private long creationTime;

    /**
     * thumbRadius is the halo radius, about 1.05 thumb diameters: a diameter of 20 gives (int)
     * 42.0 >> 1 = 21. alphaStep is 128 / 30 = 4, so a full fade takes 32 runnable frames.
     */
    private int thumbDiameter;
    private int thumbRadius;
    private final int maxAlpha;
    private int alphaStep;

    private int paddingTop = getResources().getDimensionPixelSize(R.dimen.padding_top);

    public CustomScrollBar(Context context) {
        this(context, null);
    }

    public CustomScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Focusable in touch mode so requestFocus in onTouchEvent succeeds; hideKeyboard only acts
        // while this view has focus.
        setFocusable(true);
        setFocusableInTouchMode(true);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.bottom_menu_txt_size));

        bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bluePaint.setColor(Color.BLUE);
        bluePaint.setStyle(Paint.Style.FILL);
        handler = new Handler();

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(selectionColor);
        // The halo starts invisible; the fade runnables raise it to maxAlpha while dragging and
        // lower it back to 0 on release.
        thumbPaint.setAlpha(0);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbDiameter = getResources().getDimensionPixelSize(R.dimen.scrollbar_thumb_diameter);
        thumbRadius = (int) (thumbDiameter * 2.1) >> 1;
        maxAlpha = 128;
        alphaStep = maxAlpha / 30;

        lineColor = getResources().getColor(R.color.libScrollBarColor);

        paddingLeft = getResources().getDimensionPixelSize(R.dimen.padding_left);

        creationTime = System.currentTimeMillis();

        linePaint = new Paint();
        linePaint.setColor(selectionColor);
        linePaint.setAntiAlias(true);

        setHintVisible(true);
    }

    /**
     * Maps a slider value in -50..50 to a displayed number. For operations with a step table it
     * spreads the table's entries evenly over 100 units: an 11-entry table gives dx = 10, so value
     * 0 picks index 5 and value 50 index 10. Operations 20, 3, 4, 5 and 6 double the value, and
     * others return it unchanged.
     */
    public static float scaleValue(int value, int operation) {
        float[] steps = null;
        if (operation == 103) {
            steps = EditorConstants.strokeSizes;
        } else if (operation == 101) {
            steps = EditorConstants.scaleSteps;
        } else if (operation == 13 ||
                   operation == 50) {
            steps = EditorConstants.percentValues;
        } else if (operation == 15) {
            steps = EditorConstants.spacingSteps;
        }

        if (steps != null) {
            final float dx = 100f / (steps.length - 1);
            return steps[(int) ((value + 50) / dx)];
        }

        if (operation == 20 || operation == 3 ||
            operation == 4 ||
            operation == 6 || operation == 5) {
            return 2 * value;
        }

        return value;
    }

    /**
     * Width rule: the exact spec size, otherwise 10 pixels, capped by an AT_MOST limit.
     */
    private int measureSize(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(10, specSize);
        } else {
            result = 10;
        }

        return result;
    }

    /**
     * Height always takes the spec size, whatever its mode.
     */
    private int measureExact(int measureSpec) {
        return MeasureSpec.getSize(measureSpec);
    }

    private void resetLineMode() {
        progressLineMode = 2;
    }

    /**
     * Clamps targetValue to maxValue (operation 25 always pins it there), converts it to a pixel
     * center and notifies valueListener. Needs a laid-out width; setValue and onDraw only call it
     * then.
     */
    private void updateThumbPosition() {
        if ((operation == 25) || (targetValue > maxValue)) {
            targetValue = maxValue;
        }

        // With width 220, paddings 10/10 and range 100, factor is 2. A target of 0 with maxValue
        // 50 gives center = 0 + 10 + 100 = 110.
        float factor = (getWidth() - (rightPadding + paddingLeft)) / (float)range;
        center = Math.round(factor * targetValue + paddingLeft + factor * maxValue);

        if (valueListener != null) {
            valueListener.onValueChanged(this);
        }
    }

    /**
     * Creates a new bubble on each touch-down and adds it over the content. Inside a dialog it
     * goes into the root view, positioned from window coordinates and centered. Otherwise it goes
     * into the activity's content view, with x relative to that view and raised by one dp, which
     * requires the context to be an Activity.
     */
    private void showHint() {
        valueBubble = new ValueBubble(getContext());

        int[] location = new int[2];

        ViewGroup parent;
        if (attachedToAlertDialog) {
            parent = (ViewGroup) getRootView();
            getLocationInWindow(location);
            valueBubble.setBubbleWidth(getWidth() + paddingLeft);
            valueBubble.setAnchorLocationCentered(location);
        } else {
            parent = (ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content);
            parent.getLocationOnScreen(location);
            int rootX = location[0];

            getLocationOnScreen(location);
            location[0] -= rootX;
            location[1] -= getResources().getDimensionPixelSize(R.dimen.one_dp);
            valueBubble.setAnchorLocation(location);
        }

        valueBubble.setBubbleOffset(center);
        parent.addView(valueBubble);
    }

    /**
     * Removes the bubble only if it is still attached; the bubble recycles its bitmap on detach,
     * so each touch-down builds a fresh one.
     */
    private void hideHint() {
        if (valueBubble != null) {
            if (valueBubble.getParent() == null) {
                return;
            }

            final View parent = (View) valueBubble.getParent();
            ((ViewGroup) parent).removeView(valueBubble);
        }
    }

    /**
     * Moves center to the nearest multiple of step along the track, searching multipliers
     * 0..stepCount; ties keep the lower multiplier. With paddingLeft 10, step 50 and center 80,
     * the relative 70 is 20 from 50 and 30 from 100, so center and snapPosition become 60.
     */
    private void snapToStep() {
        center -= paddingLeft;
        int bestMultiplier = 0;

        for (int i = 1; i <= stepCount; i++) {
            int nearestStep = step * i;
            if (Math.abs(center - nearestStep) < Math.abs(center - step * bestMultiplier)) {
                bestMultiplier = i;
            }
        }

        int nearestStep = step * bestMultiplier;

        snapPosition = center = nearestStep + paddingLeft;
    }

    /**
     * Value on first draw: 0 for operations 103 and 101, maxValue for 13, and 0 for the rest
     * except 25 and 50, which are left where setOperation put them.
     */
    public void applyDefaultValue() {
        if (operation == 103 || operation == 101) {
            setValue(0);
        } else if (operation == 13) {
            setValue(maxValue);
        } else if (operation != 25 && operation != 50) {
            setValue(0);
        }
        invalidate();
    }

    /**
     * Queues the thumb at the right end for the next draw and sets point to 1.
     */
    public void enableFullRange() {
        scrollToEnd = true;
        point = 1.0f;
        invalidate();
    }

    /**
     * Clears point; setOperation uses it for operation 25.
     */
    public void disableRange() {
        point = 0;
        invalidate();
    }

    public void hideKeyboard() {
        if (isFocused()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public int getCenter() {
        return center;
    }

    public long getCustomScrollBarId() {
        return creationTime;
    }

    /**
     * With labelValues, divides snapPosition by step to get a label index: step 50 and
     * snapPosition 110 give index 2, and an index equal to the array length falls back to entry 0.
     * Without labels it buckets snapPosition as a fraction of the full width into 6, 4, 3, 2 or 1,
     * with ratio 0 giving 1. A ratio exactly on a bucket edge, or at least 1, gives 0.
     */
    public float getPoint() {
        if (labelValues != null) {
            if (step == 0) {
                return labelValues[0];
            }

            int index = snapPosition / step;
            if (index == labelValues.length || index == 0) {
                index = 0;
            }
            return labelValues[index];
        } else {
            float ratio = snapPosition / (float) getWidth();

            if (ratio > 0 && ratio < 0.1) {
                return 6;
            }

            if (ratio > 0.1 && ratio < 0.3) {
                return 4;
            }

            if (ratio > 0.3 && ratio < 0.5) {
                return 3;
            }

            if (ratio > 0.5 && ratio < 0.73) {
                return 2;
            }

            if ((ratio > 0.73 && ratio < 1) || ratio == 0) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Inverse of updateThumbPosition: with width 220, paddings 10/10 and range 100 the factor is
     * 2, so center 150 gives (150 - 10) / 2 - 50 = 20. Results above maxValue are capped, and 0 is
     * returned before layout or while center is unset.
     */
    public int getProgress() {
        int value = 0;
        if (getWidth() == 0 || center < 0) {
            return value;
        }

        float factor = (getWidth() - (rightPadding + paddingLeft)) / (float)range;
        int newValue = Math.round((center - paddingLeft) / factor - maxValue);
        // check for out of bounds
        if (newValue > maxValue) {
            value = maxValue;
        } else {
            value = newValue;
        }
        return value;
    }

    public int getProgressValue() {
        return progressValue;
    }

    /**
     * Besides painting, applies pending state in order: the first-draw default, a deferred
     * setValue, a custom value, then scroll-to-end or a pending step, otherwise refreshing point.
     * It then picks the thumb x and draws label ticks, the track, the progress line while
     * dragging, the halo, the thumb and optional text, and finally fires progressChangeListener.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Middle of the whole view, not of the track; mode 2 draws its progress line from here.
        int baseCenter = getWidth() >> 1;

        if (firstDraw) {
            applyDefaultValue();
            firstDraw = false;
        }

        // setValue before layout only stored targetValue; convert it now that the width is known.
        if (!valueApplied) {
            valueApplied = true;
            updateThumbPosition();
        }

        if (customValuePending) {
            customValuePending = false;
            lastProgress = progressValue;
            setValue(progressValue);

            // For these two operations the value is also applied through setProgress, and any
            // scroll to the end queued by setOperation is cancelled so progressValue wins.
            if (operation == 50 || operation == 25) {
                setProgress(progressValue);
                scrollToEnd = false;
            }
        }

        if (scrollToEnd) {
            scrollToEnd = false;
            center = getWidth() - rightPadding;
        } else if (stepPending) {
            boolean pointSet = false;

            if (labelValues != null) {
                // Ticks are spread evenly: a track of 200 with 5 labels gives step 50 and
                // stepCount 4.
                int drawwidth = getWidth() - paddingLeft - rightPadding;
                step = drawwidth / (labelValues.length - 1);
                stepCount = drawwidth / step;

                for (int i = 0; i < (labelValues.length); i++) {
                    // Exact float match against the label values; on no match the fallback below
                    // reads labels, which must then be set.
                    if (point == (labelValues[i])) {
                        center = (i * step) + paddingLeft;
                        pointSet = true;
                        break;
                    }
                }
            }

            if (!pointSet) {
                // Fallback that moves left as point grows, one (width - rightPadding) /
                // (labels.length - 1) segment per unit, capped at the track's right end.
                center = (int) (paddingLeft + ((getWidth() - rightPadding) / (labels.length - 1)) * (labels.length - point));
                if (center > getWidth() - rightPadding) {
                    center = getWidth() - rightPadding;
                }
            }

            stepPending = false;
        } else {
            point = getPoint();
        }

        // Default paint x is the middle of the track, used while center is unset.
        int progress = paddingLeft + ((getWidth() - (paddingLeft + rightPadding)) >> 1);

        if (center != -1) {
            // After a resize, rebuild center from lastProgress: with lastProgress 20, paddings
            // 10/10, range 100 and a new width 320, the factor 3 gives 3 * 70 + 10 = 220.
            if (lastWidth != 0 && lastWidth != getWidth()) {
                float factor = (float) (getWidth() - (rightPadding + paddingLeft)) / range;
                int value = Math.round(factor * (lastProgress + maxValue));
                center = value + paddingLeft;
                progress = value + paddingLeft;
            } else {
                progress = center;
            }
        }

        textPaint.setColor(lineColor);

        if (labelValues != null) {
            int drawwidth = getWidth() - paddingLeft - rightPadding;
            step = drawwidth / (labelValues.length - 1);
            stepCount = drawwidth / step;

            // Labels sit below the bar, lower than the thumb by two thirds of its diameter plus
            // one text size.
            int textY = (int) (getHeight() / 2 + paddingTop +
                    thumbDiameter / 1.5 +
                    textPaint.getTextSize());

            int cumulativeWidth = paddingLeft;

            hideKeyboard();

            for (int i = 0; i < (labelValues.length); i++) {
                if (labels != null) {
                    String label = labels[i];
                    if (!("").equals(label)) {
                        canvas.drawText(label, cumulativeWidth - ((int) textPaint.measureText(label) >> 1), textY, textPaint);
                    }
                }

                // While dragging, ticks to the right of the thumb take the selection color; the
                // color goes back to lineColor after each tick.
                if (rangeEnabled && cumulativeWidth > progress) {
                    textPaint.setColor(selectionColor);
                }

                canvas.drawCircle(cumulativeWidth, getHeight() / 2, thumbRadius * 0.3f, textPaint);
                cumulativeWidth += step;
                textPaint.setColor(lineColor);

            }
        }

        // Operation 2 keeps one value per channel: after setRGBres switches channel, restore that
        // channel's saved value once, then record the current progress into the active slot on
        // every draw.
        if (operation == 2) {
            if (rgbMode == 1) {
                if (rgbPending) {
                    setValue(savedProgress1);
                    rgbPending = false;
                    invalidate();
                }
                savedProgress1 = getProgress();
            } else if (rgbMode == 2) {
                if (rgbPending) {
                    setValue(savedProgress2);
                    rgbPending = false;
                    invalidate();
                }
                savedProgress2 = getProgress();
            } else if (rgbMode == 3) {
                if (rgbPending) {
                    setValue(savedProgress3);
                    rgbPending = false;
                    invalidate();
                }
                savedProgress3 = getProgress();
            }
        }

        linePaint.setColor(lineColor);
        canvas.drawRect(paddingLeft, (getHeight() / 2 - lineHeight / 2), (getWidth() - rightPadding), (getHeight() / 2 + lineHeight / 2), linePaint);

        // The colored progress line is drawn only during a drag; with labels it runs from the
        // thumb to the right end.
        if (rangeEnabled) {
            if (labelValues == null) {
                if (progressLineMode == 2) {
                    // Progress line between the middle of the view and the thumb
                    if (baseCenter > center) {
                        linePaint.setColor(selectionColor);
                        canvas.drawRect(progress, (getHeight() / 2 - lineHeight / 2), (baseCenter), (getHeight() / 2 + lineHeight / 2), linePaint);
                    } else if (baseCenter < center) {
                        linePaint.setColor(selectionColor);
                        canvas.drawRect(baseCenter, (getHeight() / 2 - lineHeight / 2), (progress), (getHeight() / 2 + lineHeight / 2), linePaint);
                    }
                } else if (progressLineMode == 1) {
                    // Progress line from the left edge to the thumb
                    linePaint.setColor(selectionColor);
                    canvas.drawRect(paddingLeft, (getHeight() / 2 - lineHeight / 2), (progress), (getHeight() / 2 + lineHeight / 2), linePaint);
                } else if (progressLineMode == 3) {
                    // Progress line from the thumb to the right edge
                    linePaint.setColor(selectionColor);
                    canvas.drawRect(center < paddingLeft ? paddingLeft : progress, (getHeight() / 2 - lineHeight / 2), (getWidth() - rightPadding), (getHeight() / 2 + lineHeight / 2), linePaint);
                }
            } else {
                linePaint.setColor(selectionColor);
                canvas.drawRect(progress, (getHeight() / 2 - lineHeight / 2), (getWidth() - rightPadding), (getHeight() / 2 + lineHeight / 2), linePaint);
            }
        }

        // No position yet: set a default near the middle for the next draw, while this draw still
        // paints at the track middle.
        if (center < 0) {
            center = baseCenter - paddingLeft / 2 + getResources().getDimensionPixelSize(R.dimen.for_center);
        }

        // Halo behind the thumb; the fade runnables animate its alpha.
        canvas.drawCircle(progress, getHeight() / 2, thumbRadius, thumbPaint);
        boolean flag = rangeEnabled;

        linePaint.setColor(selectionColor);
        canvas.drawCircle(progress, getHeight() / 2, thumbDiameter / 2, linePaint);

        if (drawProgressText) {
            final String progressText = String.valueOf(((int)scaleValue(getProgress(), operation)));
            // Operation 26 gets a fixed suffix after the number. The text is centered on a point
            // text_padding_right from the right edge, inside the space rightPadding leaves.
            String textValue = operation == 26 ? progressText + "?" : progressText;
            textPaint.getTextBounds(textValue, 0, textValue.length(), textBounds);
            canvas.drawText(textValue, getWidth() - getResources().getDimensionPixelSize(R.dimen.text_padding_right) - textBounds.width() / 2, getHeight() / 2 + getResources().getDimensionPixelSize(R.dimen.text_padding_top), textPaint);
        }

        // lastProgress changes only on touch-up or through the setters, so this fires on every
        // draw during a drag while the value differs.
        if (progressChangeListener != null) {
            if (lastProgress != getProgress()) {
                progressChangeListener.onProgressChanged(this);
            }
        }

        lastWidth = getWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureSize(widthMeasureSpec);
        int height = measureExact(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Consumes every event and redraws. A drag starts only when the press lands inside the view's
     * width and within a third of the height above or below the middle; the thumb then jumps to
     * the press, clamped to the track.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        requestFocus();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                int cx = getHeight() >> 1;
                int validArea = getHeight() / 3;
                if (x > 0 && x < getWidth() && y > (cx - validArea) && y < (cx + validArea)) {
                    rangeEnabled = true;
                    if (x < paddingLeft) {
                        center = paddingLeft;
                    } else if (x > getWidth() - rightPadding) {
                        center = getWidth() - rightPadding;
                    } else {
                        center = x;
                    }

                    // Cancel the opposite fade first so the two runnables don't alternate on the
                    // same alpha.
                    handler.removeCallbacks(fadeOutRunnable);
                    handler.post(fadeInRunnable);

                    if (hintVisible) {
                        showHint();
                    }
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (rangeEnabled) {
                    center = x;

                    if (center < paddingLeft) {
                        center = paddingLeft;
                    } else if (center > (getWidth() - rightPadding)) {
                        center = getWidth() - rightPadding;
                    }

                    if (hintVisible && valueBubble != null) {
                        valueBubble.setBubbleOffset(center);
                    }
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // On release, snap to a label step if labels are used, clamp, and commit the value
                // as lastProgress before onScrollEnded is called.
                if (labelValues != null) {
                    snapToStep();
                }
                if (center < paddingLeft) {
                    center = paddingLeft;
                } else if (center > (getWidth() - rightPadding)) {
                    center = getWidth() - rightPadding;
                }

                lastProgress = getProgress();

                if (scrollBarListener != null && rangeEnabled) {
                    scrollBarListener.onScrollEnded(this);
                }

                if (rangeEnabled) {
                    rangeEnabled = false;
                }

                hideKeyboard();

                stepPending = false;

                handler.removeCallbacks(fadeInRunnable);
                handler.post(fadeOutRunnable);

                if (hintVisible) {
                    hideHint();
                }

                break;
            }
        }

        invalidate();
        return true;
    }

    /**
     * Floating view that shows the enclosing bar's scaled value above the thumb, drawn over a
     * pre-rendered pointer-shaped bitmap.
     */
    private class ValueBubble extends View {
        private TextPaint textPaint;
        private Rect textBounds;
        private Bitmap bubbleBitmap;
        private int anchorX;
        private int anchorY;
        private float bubbleY;
        private int offsetX;

        public ValueBubble(Context context) {
            super(context);
            textBounds = new Rect();

            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(AppContextProvider.getContext().getResources().getDimension(R.dimen.miniature_text_size) * 1.9f);
            textPaint.getTextBounds("WWI", 0, "WWI".length(), textBounds);

            // Sized from the text bounds of a sample string: the bitmap is as wide as the text and
            // three text heights tall. Font metrics replace a zero size so createBitmap gets
            // positive dimensions.
            int bitmapWidth = textBounds.width();
            int bitmapHeight = textBounds.height() * 3;
            final Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            if (bitmapHeight < 1) {
                bitmapHeight = (int) (fontMetrics.bottom - fontMetrics.top) * 2;
            }
            if (bitmapWidth < 1) {
                bitmapWidth = (int) (fontMetrics.descent - fontMetrics.ascent) * 2;
            }

            bubbleBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bubbleBitmap);

            // Rectangle over the top two text heights, with a point down to the bottom center.
            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo((float) bubbleBitmap.getWidth(), 0);
            path.lineTo((float) bubbleBitmap.getWidth(), (float) textBounds.height() * 2);
            path.lineTo((float) bubbleBitmap.getWidth() / 2, (float) bubbleBitmap.getHeight());
            path.lineTo(0, (float) textBounds.height() * 2);
            path.close();

            textPaint.setColor(selectionColor);
            canvas.drawPath(path, textPaint);

            // The paint switches to white for the value text drawn in onDraw.
            textPaint.setColor(Color.WHITE);
        }

        public void setBubbleWidth(int width) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, bubbleBitmap.getHeight());
            setLayoutParams(layoutParams);
        }

        public void setAnchorLocation(int[] location) {
            anchorX = location[0];
            anchorY = location[1];
            // Raises the bubble 1.4 bitmap heights above the anchor so its point sits over the
            // bar.
            bubbleY = anchorY - (bubbleBitmap.getHeight() * 1.4f);
            setY(bubbleY);
        }

        /**
         * Stores the bubble's horizontal center as the thumb x plus the anchor's x.
         */
        public void setBubbleOffset(int offsetX) {
            this.offsetX = offsetX + anchorX;
            invalidate();
        }

        public void setAnchorLocationCentered(int[] location) {
            // Centered variant used in dialogs: shifts left by half the bitmap and down by height
            // / 2.5 before the same lift as setAnchorLocation.
            anchorX = location[0] - (bubbleBitmap.getWidth() / 2);
            anchorY = location[1] + (int) (bubbleBitmap.getHeight() / 2.5f);
            bubbleY = anchorY - (bubbleBitmap.getHeight() * 1.4f);
            setY(bubbleY);
        }

        @Override
        protected void onDetachedFromWindow() {
            // The bitmap is released on detach; onDraw skips drawing once it is null.
            if (bubbleBitmap != null) {
                if (!bubbleBitmap.isRecycled()) {
                    bubbleBitmap.recycle();
                    bubbleBitmap = null;
                }
            }
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (bubbleBitmap != null && !bubbleBitmap.isRecycled()) {
                // Reads the outer bar's progress on each draw, so the text follows the drag after
                // setBubbleOffset invalidates.
                final String text = String.valueOf((int)scaleValue(getProgress(), operation));
                float textWidth = textPaint.measureText(text);
                canvas.drawBitmap(bubbleBitmap, offsetX - (bubbleBitmap.getWidth() / 2), 0, textPaint);
                canvas.drawText(text, (offsetX - (textWidth / 2)), bubbleBitmap.getHeight() / 2, textPaint);
            }
        }
    }

    // Fades the thumb highlight in, reposting itself until the target alpha is reached
    private Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            int alphaCurrent = thumbPaint.getAlpha();

            // Stops once another step would pass maxAlpha; with step 4 from 0 it ends exactly at
            // 128.
            if ((alphaCurrent + alphaStep) <= maxAlpha) {
                thumbPaint.setAlpha(alphaCurrent + alphaStep);
                handler.post(fadeInRunnable);
            }

            invalidate();
        }
    };

    /**
     * Lowers the halo alpha by alphaStep per frame, reposting itself until another step would go
     * below 0.
     */
    private Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            int alphaCurrent = thumbPaint.getAlpha();

            if ((alphaCurrent - alphaStep) >= 0) {
                thumbPaint.setAlpha(alphaCurrent - alphaStep);
                handler.post(fadeOutRunnable);
            }

            invalidate();
        }
    };

    public void setAttachedToAlertDialog(boolean attachedToAlertDialog) {
        this.attachedToAlertDialog = attachedToAlertDialog;
    }

    public void setCustomScrollBarListener(ColorChangeListener2 scrollBarListener) {
        this.scrollBarListener = scrollBarListener;
    }

    public void setCustomScrollBarValueListener(final CustomScrollBarValueListener valueListener) {
        this.valueListener = valueListener;
    }

    public void setCustomValue(boolean bool) {
        this.customValuePending = bool;
    }

    /**
     * Showing the text widens the right inset to padding_right to leave room for it; otherwise the
     * track is symmetric with rightPadding = paddingLeft.
     */
    public void setDrawProgress(boolean bool) {
        this.drawProgressText = bool;
        rightPadding = bool ? getResources().getDimensionPixelSize(R.dimen.padding_right) : paddingLeft;
    }

    public void setFirstDraw(boolean firstDraw) {
        this.firstDraw = firstDraw;
    }

    public void setHintVisible(boolean hintVisible) {
        this.hintVisible = hintVisible;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public void setLabelsValues(float[] labelsValues) {
        this.labelValues = labelsValues;
    }

    public void setOnProgressChangeListener(GlowListener progressChangeListener) {
        this.progressChangeListener = progressChangeListener;
    }

    /**
     * Sets line mode and limits for an operation: 26 narrows the range to ±45, 25 fills from the
     * left and clears point, and 50 fills to the right and queues the thumb at the right end. 2
     * and every other code use mode 2.
     */
    public void setOperation(int op) {
        if (op == 2) {
            progressLineMode = 2;
        } else if (op == 26) {
            resetLineMode();
            maxValue = 45;
            minValue = -45;
            range = 90;
        } else if (op == 25) {
            progressLineMode = 1;
            disableRange();
        } else if (op == 50) {
            progressLineMode = 3;
            enableFullRange();
        } else {
            resetLineMode();
        }
        operation = op;
        invalidate();
    }

    /**
     * Takes a progress in 0..range and ignores calls before layout or while center is unset. The
     * pixel x is factor * progress + rightPadding: width 220, paddings 10/10, range 100 and
     * progress 40 give 90. Past the view width, the thumb is pinned to width - paddingLeft and
     * range is recorded.
     */
    public void setProgress(int progress) {
        if (getWidth() == 0) {
            return;
        }

        if (center < 0) {
            return;
        }

        center = (int) ((float) (getWidth() - (rightPadding + paddingLeft)) / range * progress + rightPadding);

        if (center > getWidth()) {
            center = getWidth() - paddingLeft;
            progress = range;
        }
        lastProgress = progress;
    }

    public void setProgressLineMode(int progressLineMode) {
        this.progressLineMode = progressLineMode;
    }

    public void setProgressValue(int progressValue) {
        this.progressValue = progressValue;
    }

    /**
     * Channels 1 to 3 select a slot and mark it for restore on the next draw; other values only
     * redraw.
     */
    public void setRGBres(int channel) {
        if (channel == 1) {
            rgbMode = 1;
            rgbPending = true;
        } else if (channel == 2) {
            rgbMode = 2;
            rgbPending = true;
        } else if (channel == 3) {
            rgbMode = 3;
            rgbPending = true;
        }
        invalidate();
    }

    /**
     * Queues the thumb to move to label value pos on the next draw, and suppresses the first-draw
     * default that would override it.
     */
    public void setStep(int pos) {
        point = pos;
        firstDraw = false;
        stepPending = true;
        invalidate();
    }

    /**
     * Applies immediately once laid out; before that, onDraw applies targetValue on its first pass
     * with a width.
     */
    public void setValue(int value) {
        targetValue = value;

        if (getWidth() > 0) {
            valueApplied = true;
            updateThumbPosition();
        } else {
            valueApplied = false;
        }
    }

    /**
     * Overload of View.setX(float) that moves only the thumb, not the view, and does not trigger a
     * redraw.
     */
    public void setX(int x) {
        center = x;
    }
}
