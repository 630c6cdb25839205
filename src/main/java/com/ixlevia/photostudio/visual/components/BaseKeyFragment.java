/*
 * Base support fragment that handles key events through View.OnKeyListener; onStateChanged does
 * nothing unless overridden.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.View;

public abstract class BaseKeyFragment extends android.support.v4.app.Fragment implements View.OnKeyListener {
    public void onStateChanged(boolean apply) {}
}
