/*
 * Supplies ClipartSwipeyTabs with its tab count and each tab's TextView.
 */
package com.ixlevia.photostudio.visual.components;

import android.widget.TextView;

public interface SwipeyTabsAdapter {
	TextView getTab(int index, ClipartSwipeyTabs root);
	int getCount();
}
