/*
 * Base for optional list behavior that subclasses extend. Every hook for activity lifecycle, view
 * holder binding and item taps is an empty method for subclasses to override, and createViewHolder
 * returns null unless overridden. isFeatureUnlocked asks the premium controller about one fixed
 * feature id.
 */
package com.ixlevia.photostudio.utils.recycler;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

import com.ixlevia.photostudio.app.AppContextProvider;

/**
 * This class is used to handle recyclerview additional functions, that can be unlocked
 */
public abstract class PhotoRecyclerHelper {
    public void onActivityCreate(Activity activity) {}
    public void onViewHolderBound(RecyclerView.ViewHolder holder) {}
    public void onViewHolderRecycled(RecyclerView.ViewHolder holder) {}
    public void onViewHolderDetached(RecyclerView.ViewHolder holder)  {}
    public void onItemAction(Activity hostActivity, View view, int itemPosition) {}
    public void onItemLongAction(Activity hostActivity, View view, int itemPosition) {}
    public void onActivityStop(Activity hostActivity) {}
    public void onActivityDestroy(Activity hostActivity) {}

    public void attachListener(Activity hostActivity, ActionListener listener){}

    public RecyclerView.ViewHolder createViewHolder(Context context) {return null;}

    public boolean isFeatureUnlocked() {
        return AppContextProvider.getPremiumController().isUnlocked(7777);
    }

    // display width (height when isLandscape() is true) converted to density-independent pixels
    public static int getDisplaySizeInches(Context context) {
        // Example: widthPixels 1080 with xdpi 320 gives 1080 / (320 / 160) = 540, and a null
        // context returns 0. The horizontal density xdpi is used whichever side is measured.
        if (context != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float x = dm.xdpi;
            float y = AppContextProvider.isLandscape() ? dm.heightPixels : dm.widthPixels;
            return (int) (y / (x / 160));
        }
        return 0;
    }

    /**
     * Declares no methods; it serves as the parameter type of attachListener.
     */
    public interface ActionListener {

    }
}
