package com.ixlevia.photostudio.listeners;

/**
 * The text view's listener: line mode, shadow state and taps on the text (TextComponent).
 */
public interface BubbleListener {
    void setMultilineMode(boolean multiline);

    void setMultilineChecked(boolean checked);

    void setShadowChecked(boolean checked);

    void onTextClicked();

    void onStartEditing();
}
