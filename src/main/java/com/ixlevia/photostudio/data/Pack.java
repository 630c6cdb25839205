package com.ixlevia.photostudio.data;

/**
 * A content pack whose payload has type D. Selection and expansion are the only state that can
 * change.
 */
public interface Pack<D> {

    int getPackId();
    int getOrder();
    int getVersion();

    boolean isPurchased();
    boolean isSelected();
    boolean isExpanded();

    String getName();
    String getDescription();
    String getUrl();


    D getData();

    void setSelected(boolean selected);
    void setExpanded(boolean expanded);

}
