/*
 * Callback contract of four methods, one receiving a path with its position.
 */
package com.ixlevia.cameraplus.visual.components;

public interface ViewerListener {

    void setSwitchEnabled(boolean enabled);

    void onItemSelected(String path, int position);

    void onWillShow();

    void onHide();

}
