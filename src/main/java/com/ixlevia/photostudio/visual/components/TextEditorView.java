/*
 * A custom image view shows a background bitmap and lets the user place, style and type a text
 * layer over it. Most public methods forward to one TextComponent, which holds the text state; the
 * view observes it and redraws on each notification. Input reaches the component in three ways:
 * touch events, key events before the IME, and an input connection whose deletions go to
 * deleteChars. loadBitmap sets the image, then waits for the first layout with a non-zero width
 * before it hands size, bitmap and bounds to the component and runs the caller's callback. Nothing
 * is drawn until an image bitmap exists.
 */
package com.ixlevia.photostudio.visual.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ixlevia.photostudio.listeners.AlphaChangeListener;
import com.ixlevia.photostudio.listeners.BubbleListener;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * The lint suppression covers drawTextLayer, which calls super.onDraw from a method other than
 * onDraw.
 */
@SuppressLint("WrongCall")
public class TextEditorView extends EditorBasePhotoView implements Component, TextComponent.BoundsProvider, Observer {
    /**
     * The one component that every forwarded call works on. It is created in the constructor and
     * never reassigned in this class; it is protected so subclasses can reach it too.
     */
    protected TextComponent textComponent;
    /**
     * The connection handed to the keyboard by onCreateInputConnection. The only behaviour it
     * changes from the base class is deletion, which it routes to the component.
     */
    private class TextInputConnection extends BaseInputConnection {
        public TextInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        /**
         * The chars before the cursor are deleted through deleteChars. For example, (1, 0) deletes
         * 1 char and (2, 2) deletes 2. The component offers no deletion after the cursor. It
         * always reports success.
         */
        @Override
        public boolean deleteSurroundingText (int leftLength , int rightLength) {
            // A leftLength of zero or less skips the call, so the component never gets a
            // non-positive count from here; rightLength is never read.
            if (leftLength > 0) {
                deleteChars(leftLength);
            }
            return true;
        }
    }

    /**
     * Both short constructors chain down to the three-argument one, so all setup happens in one
     * place.
     */
    public TextEditorView(Context context) {
        this(context, null);
    }

    public TextEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The view passes itself as the bounds provider. getId() here is only the id known at
        // construction; onAttachedToWindow sends it again once the view is attached.
        textComponent = new TextComponent(context, this, getId(), false);
        // Without this registration, component changes would not trigger update and the view would
        // not repaint.
        textComponent.addObserver(this);
        // The view must be focusable in touch mode to take focus from a tap, and so to receive
        // keyboard input.
        setFocusableInTouchMode(true);
        // On API 15 and later, the view draws into a software layer instead of a
        // hardware-accelerated one; older versions keep the default layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Makes the same call as stopEditing.
     */
    public void applyEdits() {
        textComponent.exitEditMode();
    }

    /**
     * startEditing makes the same component call.
     */
    public void resetEdits() {
        textComponent.resetToEdit();
    }

    /**
     * clearSelection, deselectAll and clearCharColors all make the same call, and hasSelection
     * reports its state through hasCharColors.
     */
    public void clearSelection() {
        textComponent.clearCharColors();
    }

    public void startEditing() {
        textComponent.resetToEdit();
    }

    public boolean isEditing() {
        return textComponent.isEditMode();
    }

    public boolean hasSelection() {
        return textComponent.hasCharColors();
    }



    public void deselectAll() {
        textComponent.clearCharColors();
    }

    /**
     * Returns the same value as isModified.
     */
    public boolean hasTextChanges() {
        return textComponent.hasContent();
    }

    public boolean isMultiLine() {
        return textComponent.isMultiline();
    }

    public void fitTextBoundsBottom(float bottom) {
        textComponent.alignBottomEdge(bottom);
    }

    /**
     * Positive counts always arrive from the input connection; direct callers pass n to the
     * component unchecked.
     */
    public void deleteChars(int n) {
        textComponent.deleteChars(n);
    }

    /**
     * The order matters: the bitmap is set first, then a layout listener is added, then the grid
     * is updated and a redraw is requested. Each call adds its own listener, so two calls made
     * before the first layout each run their setup and callback.
     */
    public void loadBitmap(Bitmap bitmap, final Runnable onPicChangeCallback) {
        super.setBitmap(bitmap);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A width of 0 means the view is not laid out yet. Returning without removing the
                // listener keeps it for the next layout pass.
                if (getWidth() != 0) {
                    if (Build.VERSION.SDK_INT >= 16) {
                        // The listener removes itself first, so that later layout passes do not
                        // set up the component again. The older method name is used below API 16.
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // The container size goes in before the bounds update further down.
                    textComponent.setContainerSize(getWidth(), getHeight());
                    if (getDrawable() != null) {
                        // The cast requires a BitmapDrawable; any other drawable type throws
                        // ClassCastException here.
                        Bitmap imageBitmap = ((BitmapDrawable) getDrawable()).getBitmap();
                        textComponent.setImageBitmap(imageBitmap);
                    }
                    textComponent.setFrameVisible(true);
                    // The container bounds come with the activation, so a cookie can be applied in
                    // the callback before the first frame is drawn.
                    textComponent.updateContainerBounds();
                    // The callback may be null; setBitmap always passes null.
                    if (onPicChangeCallback != null) {
                        onPicChangeCallback.run();
                    }
                }
            }
        });
        // Unlike the component, the grid painter gets the bounds right away, as they are at call
        // time, without waiting for layout.
        Rect bounds = getBounds();
        GridPainter.updateBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
        invalidate();
    }

    /**
     * Draws all the changes made with a component on background
     * @param bitmap image to draw update on
     * @param pixels buffer of the bitmap's width × height pixels the text is rendered into
     * @param cookie the text cookie to render
     */
    public void drawOnBitmap(Bitmap bitmap, int[] pixels, Object cookie) {
        textComponent.applyEffectToPixels(bitmap, pixels, cookie);
    }

    /**
     * The two-argument form passes -1 for bubblesCount and false for needRefreshUI. For example,
     * applyCookie(c, true) ends as textComponent.applyCookie(c, true, -1, false). The opaque flag
     * lands in the isBottomPanelEmpty position.
     */
    public void applyCookie(TextCookie cookie, boolean opaque) {
        applyCookie(cookie, opaque, -1);
    }

    public void applyCookie(TextCookie cookie, boolean opaque, int bubblesCount) {
        applyCookie(cookie, opaque, bubblesCount, false);
    }

    public void applyCookie(TextCookie cookie, boolean isBottomPanelEmpty, int bubblesCount, boolean needRefreshUI) {
        textComponent.applyCookie(cookie, isBottomPanelEmpty, bubblesCount, needRefreshUI);
    }

    public void insertText(String text) {
        textComponent.appendText(text);
    }

    /**
     * The two-argument form also passes setCenterAlign; setVerticalModeEnabled calls the
     * component's one-argument form.
     */
    public void setVertical(boolean vertical, boolean setCenterAlign) {
        textComponent.setVertical(vertical, setCenterAlign);
    }



    /**
     * onDraw only forwards, so a subclass that overrides drawTextLayer changes everything this
     * view draws.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawTextLayer(canvas);
    }

    protected void drawTextLayer(Canvas canvas) {
        // Without an image bitmap, even the base view's own drawing is skipped.
        if (getImageBitmap() == null) {
            return;
        }
        // The image is drawn first and the text second, so the text lies on top.
        super.onDraw(canvas);
        textComponent.draw(canvas);
    }

    /**
     * The flag is inverted: setLocked(true) disables touch. setTouchEnabled passes its flag
     * through unchanged.
     */
    public void setLocked(boolean flag) {
        textComponent.setTouchEnabled(!flag);
    }

    @Override
    public boolean isModified() {
        return textComponent.hasContent();
    }

    /**
     * Calls getImageBitmap, the getter paired with the setImageBitmap call in loadBitmap.
     * setBackgroundBitmap goes to a different component method.
     */
    public Bitmap getBackgroundBitmap() {
        return textComponent.getImageBitmap();
    }

    public int getBackgroundBitmapId() {
        return textComponent.getBackgroundTextureId();
    }

    public int getBackgroundColor() {
        return textComponent.getBackgroundColor();
    }

    public int getBlurRadiusLevel() {
        return textComponent.getBlurRadius();
    }

    public int getBorderAlpha() {
        return textComponent.getBorderAlpha();
    }

    public int getBorderColor() {
        return textComponent.getBorderColor();
    }

    public int getBorderGradientId() {
        return textComponent.getBorderGradientId();
    }

    public float getBorderSize() {
        return textComponent.getBorderSize();
    }

    public int getBorderTextureId() {
        return textComponent.getBorderTextureId();
    }

    public int getBoundsImgLeft() {
        return textComponent.getContainerLeft();
    }

    public int getBubbleBorderColor() {
        return textComponent.getBubbleBorderColor();
    }

    public float getBubbleBorderSize() {
        return textComponent.getBubbleBorderSize();
    }

    public int getBubbleColor() {
        return textComponent.getBubbleColor();
    }

    public int getBubbleColorAlpha() {
        return textComponent.getBubbleColorAlpha();
    }

    public int getBubbleGlowAlpha() {
        return textComponent.getBubbleGlowAlpha();
    }

    public int getBubbleGlowColor() {
        return textComponent.getBubbleGlowColor();
    }

    public float getBubbleGlowSize() {
        return textComponent.getBubbleGlowSize();
    }

    public int getBubbleId() {
        return textComponent.getBubbleId();
    }

    public HashMap<Integer, Integer> getCharColors() {
        return textComponent.getCharColors();
    }

    public int getColorAlpha() {
        return textComponent.getColorAlpha();
    }

    public Component.ComponentType getComponentType() {
        return textComponent.getComponentType();
    }

    /**
     * The component calls this through BoundsProvider, so its bounds always come from the view's
     * current getBounds.
     */
    @Override
    public Rect getContainerBounds() {
        return getBounds();
    }


    @Override
    public Rect getContainerDefaultBounds() {
        return getDefaultBounds();
    }

    public Object getCookie() {
        return textComponent.getCookie();
    }

    public DrawFigureBgHelper.DrawType getDrawType() {
        return textComponent.getDrawType();
    }

    public int getFontId() {
        return textComponent.getFontId();
    }

    public Typeface getFontType() {
        return textComponent.getTypeface();
    }

    public int getGlowAlpha() {
        return textComponent.getGlowAlpha();
    }

    public int getGlowColor() {
        return textComponent.getGlowColor();
    }

    public int getGlowSize() {
        return textComponent.getGlowSize();
    }

    public int getGradientId() {
        return textComponent.getGradientId();
    }

    public float getLineSpacingMultiplier() {
        return textComponent.getLineSpacing();
    }

    public int getMaskId() {
        return textComponent.getMaskId();
    }

    public BubbleListener getOnTextViewListener() {
        return textComponent.getEditListener();
    }

    /**
     * This is the component's background opacity, not the View's alpha.
     */
    public int getOpacity() {
        return textComponent.getBackgroundOpacity();
    }

    /**
     * Reads the mask index, which setPreviousMaskId and applyMask write.
     */
    public int getPreviousMaskId() {
        return textComponent.getMaskIndex();
    }

    public float getRotateAngle() {
        return textComponent.getRotation();
    }

    public int getScaleFactorInPercent() {
        return textComponent.getScalePercent();
    }

    public float getShaderScale() {
        return textComponent.getShaderScale();
    }

    public float getShaderXOffset() {
        return textComponent.getShaderXOffset();
    }

    public float getShaderYOffset() {
        return textComponent.getShaderYOffset();
    }

    public int getShadowAlpha() {
        return textComponent.getShadowAlpha();
    }

    /**
     * Pairs with setShadowRadius, but reads through the component's getShadowRadiusMinusOne, while
     * the setter writes through setShadowRadius.
     */
    public int getShadowRadius() {
        return textComponent.getShadowRadiusMinusOne();
    }

    public DrawFigureBgHelper.ShapeType getShapeType() {
        return textComponent.getShapeType();
    }

    public String getText() {
        return textComponent.getText();
    }

    /**
     * These four call the component's edge getters, not View's getTop, getLeft and the like, so
     * they do not give this view's position.
     */
    public int getTextBoundsBottom() {
        return textComponent.getBottom();
    }

    public int getTextBoundsLeft() {
        return textComponent.getLeft();
    }

    public int getTextBoundsRight() {
        return textComponent.getRight();
    }

    public int getTextBoundsTop() {
        return textComponent.getTop();
    }

    public int getTextColor() {
        return textComponent.getTextColor();
    }

    /**
     * Callers can work on the component directly; its notifications still reach update and trigger
     * a redraw.
     */
    public TextComponent getTextComponent() {
        return textComponent;
    }

    public int getTextTemplatePosition() {
        return textComponent.getTemplateId();
    }

    public TextWatcher getTextWatcher() {
        return textComponent.getTextWatcher();
    }

    public int getTextureAlpha() {
        return textComponent.getTextureAlpha();
    }

    public int getTextureId() {
        return textComponent.getTextureId();
    }

    public float getThickness() {
        return textComponent.getThickness();
    }

    /**
     * prepareLayout makes the same call; refreshFont adds a notification after it.
     */
    public void applyImageMatrix() {
        textComponent.updateGeometry();
    }

    public void setDefaultCenter() {
        textComponent.updateCenter();
    }




    public void clearCharColors() {
        textComponent.clearCharColors();
    }

    public void resetText() {
        textComponent.reset();
    }

    /**
     * isEditing, isTextFocused and isTypingMode all return isEditMode.
     */
    public boolean isTextFocused() {
        return textComponent.isEditMode();
    }

    public void setActive(boolean flag) {
        textComponent.setFrameVisible(flag);
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        textComponent.setBackgroundBitmap(bitmap);
    }

    public void setBackgroundBitmapId(int id) {
        textComponent.setBackgroundTextureId(id);
    }

    /**
     * The View's own background is never changed; the colour goes only to the component.
     */
    @Override
    public void setBackgroundColor(int color) {
        textComponent.setBackgroundColor(color);
    }

    /**
     * Routing through loadBitmap gives every bitmap set through the base API the same layout-time
     * setup, with no callback.
     */
    @Override
    public void setBitmap(Bitmap bitmap) {
        loadBitmap(bitmap, null);
    }

    public void setBlurRadiusLevel(int level) {
        textComponent.setBlurRadius(level);
    }

    public void setBorderAlpha(int alpha) {
        textComponent.setBorderAlpha(alpha);
    }

    public void setBorderColor(int color) {
        textComponent.setBorderColor(color);
    }

    public void setBorderGradientId(int id) {
        textComponent.setBorderGradientId(id);
    }

    public void setBorderSize(float size) {
        textComponent.setBorderSize(size);
    }

    public void setBorderTextureId(int id) {
        textComponent.setBorderTextureId(id);
    }

    public void setBorderVisible(boolean visible) {
        textComponent.setBorderVisible(visible);
    }

    public void setBubbleBorderColor(int color) {
        textComponent.setBubbleBorderColor(color);
    }

    public void setBubbleBorderSize(float size) {
        textComponent.setBubbleBorderSize(size);
    }

    public void setBubbleColor(int color) {
        textComponent.setBubbleColor(color);
    }

    public void setBubbleColorAlpha(int alpha) {
        textComponent.setBubbleColorAlpha(alpha);
    }

    public void setBubbleGlowAlpha(int alpha) {
        textComponent.setBubbleGlowAlpha(alpha);
    }

    public void setBubbleGlowColor(int color) {
        textComponent.setBubbleGlowColor(color);
    }

    public void setBubbleGlowSize(float size) {
        textComponent.setBubbleGlowSize(size);
    }

    public void setBubbleId(int id) {
        textComponent.setBubbleId(id);
    }

    public void setCharColor(int color) {
        textComponent.setSelectedColor(color);
    }

    public void setCharColors(HashMap<Integer, Integer> charColors) {
        textComponent.setCharColors(charColors);
    }

    public void setColorAlpha(int alpha) {
        textComponent.setColorAlpha(alpha);
    }

    public void setDrawType(DrawFigureBgHelper.DrawType drawType) {
        textComponent.setDrawType(drawType);
    }

    public void setFlipHorizontal(boolean isFlipHorizontal) {
        textComponent.setFlipHorizontal(isFlipHorizontal);
    }

    public void setFlipVertical(boolean isFlipVertical) {
        textComponent.setFlipVertical(isFlipVertical);
    }

    public void setFont(Typeface font) {
        textComponent.setTypeface(font);
    }

    public void setFontAlignment(int alignment) {
        textComponent.setAlignment(alignment);
    }

    public void setFontId(int id) {
        textComponent.setFontId(id);
    }

    public void setGlowAlpha(int alpha) {
        textComponent.setGlowAlpha(alpha);
    }

    public void setGlowColor(int color) {
        textComponent.setGlowColor(color);
    }

    public void setGlowSize(int size) {
        textComponent.setGlowSize(size);
    }

    public void setGradientAlpha(int alpha) {
        textComponent.setGradientAlpha(alpha);
    }

    public void setGradientId(int id) {
        textComponent.setGradientId(id);
    }

    /**
     * setShadowEditMode makes the same setControlsVisible call.
     */
    public void setLampVisibility(boolean lampVisible) {
        textComponent.setControlsVisible(lampVisible);
    }

    public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
        textComponent.setLineSpacing(lineSpacingMultiplier);
    }

    /**
     * The component's setMaskId is always called with true as its second argument.
     */
    public void setMask(int maskId) {
        textComponent.setMaskId(maskId, true);
    }

    public void setMaskFlipH(boolean value) {
        textComponent.setMaskFlipH(value);
    }

    public void setMaskFlipV(boolean value) {
        textComponent.setMaskFlipV(value);
    }

    public void setMaskMode(boolean isMaskMode) {
        textComponent.setMaskMode(isMaskMode);
    }

    public void setMaskMoveMode(boolean isMaskMoveMode) {
        textComponent.setMaskTouchMode(isMaskMoveMode);
    }

    public void setMaxTextBoundsHeightCoef(float coef) {
        textComponent.setSizeRatio(coef);
    }

    public void setMaxZoom(float maxZoom) {
        textComponent.setMaxScale(maxZoom);
    }

    public void setMultiColorMode(boolean multicolor) {
        textComponent.setMultiColorMode(multicolor);
    }

    public void setOnTextScaleChangeListener(AlphaChangeListener onTextScaleChangeListener) {
        textComponent.setSizeListener(onTextScaleChangeListener);
    }

    public void setOnTextViewListener(BubbleListener onTextViewListener) {
        textComponent.setEditListener(onTextViewListener);
    }

    public void setOpacity(int opacity) {
        textComponent.setBackgroundOpacity(opacity);
    }

    public void setPreviousMaskId(int maskId) {
        textComponent.setMaskIndex(maskId);
    }

    public void setRotateAngle(float rotateAngle) {
        textComponent.setRotation(rotateAngle);
    }

    /**
     * Same component call as setBackgroundBitmap.
     */
    public void setShaderBitmap(Bitmap bitmap) {
        textComponent.setBackgroundBitmap(bitmap);
    }

    public void setShaderScale(float scale) {
        textComponent.setShaderScale(scale);
    }

    public void setShaderXOffset(float offset) {
        textComponent.setShaderXOffset(offset);
    }

    public void setShaderYOffset(float offset) {
        textComponent.setShaderYOffset(offset);
    }

    public void setShadowAlpha(int alpha) {
        textComponent.setShadowAlpha(alpha);
    }

    public void setShadowRadius(int size) {
        textComponent.setShadowRadius(size);
    }

    public void setShapeType(DrawFigureBgHelper.ShapeType shapeType) {
        textComponent.setShapeType(shapeType);
    }

    public void setText(String text) {
        textComponent.setText(text);
    }

    /**
     * resetToEdit runs only outside edit mode, so a colour change during typing does not reset the
     * current edit. Either way, the component is in edit mode before the colour is set.
     */
    public void setTextColor(int color) {
        if (!textComponent.isEditMode()) {
            textComponent.resetToEdit();
        }
        textComponent.setColor(color);
    }

    public void setTextTemplatePosition(int position) {
        textComponent.setTemplateId(position);
    }

    public void setTexture(int textureId) {
        textComponent.setTextureId(textureId);
    }

    public void setTextureAlpha(int textureAlpha) {
        textComponent.setTextureAlpha(textureAlpha);
    }

    public void setTextureMoveMode(boolean isTextureMoveMode) {
        textComponent.setTextureMoveMode(isTextureMoveMode);
    }

    public void setThickness(float thickness) {
        textComponent.setThickness(thickness);
    }

    public void setTouchEnabled(boolean touchEnabled) {
        textComponent.setTouchEnabled(touchEnabled);
    }

    /**
     * setTypeMode(false), hideCursor and enableTextPathMode all make the same call.
     */
    public void setTypeMode(boolean typeMode) {
        textComponent.setEditMode(typeMode);
    }

    public void setVerticalModeEnabled(boolean verticalModeEnabled) {
        textComponent.setVertical(verticalModeEnabled);
    }

    public void resetFontSize() {
        textComponent.reapplyFontSize();
    }

    public void fitFontSize() {
        textComponent.fitFontSize();
    }

    /**
     * Both arguments are ignored, and the whole view is invalidated. This runs on whatever thread
     * the component notifies from, while View.invalidate expects the UI thread.
     */
    @Override
    public void update(java.util.Observable observable, Object data) {
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Edit mode is switched off before the base class handles the detach.
        textComponent.setEditMode(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The id is sent again here because it may have been assigned after the constructor ran.
        textComponent.setEditorPosition(getId());
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // A new connection is created on each request, with fullEditor false.
        InputConnection fic = new TextInputConnection(this, false);

        outAttrs.actionLabel = null;
        // TYPE_NULL asks the keyboard to send plain key events instead of composed text; the null
        // actionLabel leaves the action key with its default label.
        outAttrs.inputType = InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NEXT;

        return fic;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The component sees every key before the IME, but its result is ignored; only the base
        // class decides whether the event is consumed.
        textComponent.onKeyDown(keyCode, event);
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The grid is hidden when the finger lifts, before the component handles that same event;
        // the component's return value decides whether the touch is consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GridPainter.hide();
        }
        return textComponent.onTouchEvent(event);
    }

    /**
     * refresh, refreshMask and refreshTextView are the same; each notification leads to update and
     * a redraw.
     */
    public void refresh() {
        textComponent.notifyChanged();
    }

    /**
     * Each call toggles the state: false becomes true, and true becomes false.
     */
    public void flipHorizontal() {
        textComponent.setFlipHorizontal(!textComponent.isFlipHorizontal());
    }

    public void flipVertical() {
        textComponent.setFlipVertical(!textComponent.isFlipVertical());
    }

    public boolean isSnapped() {
        return textComponent.isSnapped();
    }

    public boolean isShadowEnabled() {
        return textComponent.isShadowEnabled();
    }

    public void setShadowEnabled(boolean enabled) {
        textComponent.setShadowEnabled(enabled);
    }

    /** Turns the shadow light to angle degrees, distance percent of the text height away. */
    public void setShadowOffset(int angle, int distance) {
        textComponent.setShadowOffset(angle, distance);
    }

    /**
     * finishShadowEdit makes the same call.
     */
    public void applyShadowLayer() {
        textComponent.updateShadowRatios();
    }

    public void clearShadowLayer() {
        textComponent.resetShadow();
    }

    /** The light can be dragged while the shadow is being edited. */
    public void setShadowEditMode(boolean editing) {
        textComponent.setControlsVisible(editing);
    }

    /**
     * Only switches the shadow on; the light controls are shown by setShadowEditMode.
     */
    public void startShadowEdit() {
        textComponent.setShadowEnabled(true);
    }

    public void finishShadowEdit() {
        textComponent.updateShadowRatios();
    }

    public boolean isFlipHorizontal() {
        return textComponent.isFlipHorizontal();
    }

    public boolean isFlipVertical() {
        return textComponent.isFlipVertical();
    }

    public boolean isMaskFlipH() {
        return textComponent.isMaskFlipH();
    }

    public boolean isMaskFlipV() {
        return textComponent.isMaskFlipV();
    }

    /** The current mask becomes the one a cancelled mask edit returns to. */
    public void applyMask() {
        // For example, with mask 4 active, getPreviousMaskId returns 4 afterwards.
        textComponent.setMaskIndex(textComponent.getMaskId());
    }

    public void refreshMask() {
        textComponent.notifyChanged();
    }

    public void refreshTextView() {
        textComponent.notifyChanged();
    }

    public void refreshFont() {
        textComponent.updateGeometry();
        textComponent.notifyChanged();
    }

    public void prepareLayout() {
        textComponent.updateGeometry();
    }

    /** Records the chosen colour as a finished change (an undo step). */
    public void commitColor() {
        textComponent.commitChange();
    }

    public void resetFillTexture() {
        textComponent.setTextureId(-1);
    }

    public void resetRotation() {
        textComponent.setRotation(0.0f);
    }

    /** Undoes the last snap of the text away from a panel. */
    public void restoreDefaultCenter() {
        textComponent.restoreAlign();
    }

    /** Moves the text left so that its right edge is at right. */
    public void fitTextBoundsRight(float right) {
        textComponent.alignRightEdge(right);
    }

    /**
     * Same as setDrawType(DrawFigureBgHelper.DrawType.SVG).
     */
    public void enterBubbleMode() {
        textComponent.setDrawType(DrawFigureBgHelper.DrawType.SVG);
    }

    public void enableTextPathMode() {
        textComponent.setEditMode(false);
    }

    /**
     * Same as setText("").
     */
    public void clearText() {
        textComponent.setText("");
    }

    public boolean hasText() {
        // Requires getText to return non-null; null would throw a NullPointerException here.
        return textComponent.getText().length() > 0;
    }

    public void stopEditing() {
        textComponent.exitEditMode();
    }

    public void hideCursor() {
        textComponent.setEditMode(false);
    }

    public boolean isTypingMode() {
        return textComponent.isEditMode();
    }

    public boolean isMultiColorMode() {
        return textComponent.isMultiColorMode();
    }

    /** True for text of several lines, which alignment and line spacing apply to. */
    public boolean getAlignment() {
        return textComponent.isMultiline();
    }

    /**
     * isVertical, isVerticalText and isVerticalModeEnabled all return the same component value.
     */
    public boolean isVertical() {
        return textComponent.isVertical();
    }

    public boolean isVerticalText() {
        return textComponent.isVertical();
    }

    public boolean isVerticalModeEnabled() {
        return textComponent.isVertical();
    }

    /**
     * setTextScale and setTextScaleProgress make the same call with the value unchanged.
     */
    public void setTextScale(int progress) {
        textComponent.setTextScalePercent(progress);
    }

    public void setTextScaleProgress(int progress) {
        textComponent.setTextScalePercent(progress);
    }
}
