package com.ixlevia.photostudio.listeners;

/**
 * The editor hosting a text: whether it is active, the height its bottom panel takes, typed text,
 * colour resets and activation of the text at a position (TextComponent).
 */
public interface BorderListener {
    boolean isActive();

    int getBottomPanelHeight();

    void onTextChanged(String text);

    void onColorReset();

    void activate(int position);
}
