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

    /** The uninstall-in-progress flag. */
    boolean isFree();
    /** The locked flag, set through setSelected. */
    boolean isNew();

    // Callers that name the pack state plainly read the same values.
    default int getId() { return getVersion(); }
    default String getSku() { return getName(); }
    default boolean isInstalled() { return isPurchased(); }
    default boolean isLocked() { return isNew(); }
    default int getDownloadProgress() { return getOrder(); }
    default D getDescriptor() { return getData(); }
    /** Folder of the pack's files, relative to the packs folder. */
    default String getPath() { return String.valueOf(getVersion()); }
    /** The pack's content type, as the ordinal of BasePackagesStore.ContentType. */
    default int getType() { return 0; }
}
