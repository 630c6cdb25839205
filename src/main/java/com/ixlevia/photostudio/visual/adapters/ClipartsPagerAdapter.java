package com.ixlevia.photostudio.visual.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.visual.components.ClipartSwipeyTabs;
import com.ixlevia.photostudio.visual.components.SwipeyTabsAdapter;
import com.ixlevia.photostudio.visual.fragments.ClipartsFragment;

/**
 * The old chooser's pages: a ClipartsFragment a category (pack id) and its tab title. Pages are
 * kept by pack id, so a page stays with its pack when the tabs change.
 */
public class ClipartsPagerAdapter extends FragmentPagerAdapter implements SwipeyTabsAdapter {
    private final ViewPager pager;
    private final String[] titles;
    private final int[] packIds;

    public ClipartsPagerAdapter(FragmentManager fm, ViewPager pager, String[] titles, int[] packIds) {
        super(fm);
        this.pager = pager;
        this.titles = titles;
        this.packIds = packIds;
    }

    @Override
    public Fragment getItem(int position) {
        return ClipartsFragment.newInstance(packIds[position], false);
    }

    @Override
    public long getItemId(int position) {
        return packIds[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    /** A tab of the tab height; a tap shows its page. */
    @Override
    public TextView getTab(final int index, ClipartSwipeyTabs root) {
        TextView tab = new TextView(root.getContext());
        tab.setText(titles[index]);
        tab.setSingleLine();
        tab.setGravity(Gravity.CENTER_VERTICAL);
        int padding = root.getResources().getDimensionPixelSize(R.dimen.tab_padding);
        tab.setPadding(padding, 0, padding, 0);
        tab.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                root.getResources().getDimensionPixelSize(R.dimen.tab_height)));
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(index);
            }
        });
        return tab;
    }
}
