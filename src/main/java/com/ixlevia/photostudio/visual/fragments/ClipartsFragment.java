/*
 * Shows either a clipart grid for a pack or the list of clipart categories, and lets
 * ClipartsAdapter slide the download and add buttons in and out through showButtons and
 * hideButtons. A local receiver for pack-list refresh broadcasts re-attaches visible fragments so
 * they rebuild their views. A refresh that arrives while a fragment is visible but not resumed is
 * deferred until onResume. The host intent's extras can hide either button.
 */
package com.ixlevia.photostudio.visual.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.net.DownloadManager;
import com.ixlevia.photostudio.utils.TouchListener;
import com.ixlevia.photostudio.visual.adapters.CategoriesAdapter;
import com.ixlevia.photostudio.visual.adapters.ClipartsAdapter;

import java.util.List;

/**
 * Fragment responsible for rendering the content of the cliparts tabs
 */

public class ClipartsFragment extends Fragment implements ClipartsAdapter.Listener {
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // no-op
    }

    /**
     * Any ACTION_REFRESH_PACK_LIST broadcast triggers refresh.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }

    }

    /**
     * Pixel offset that hides the buttons; a translation of 0 means shown.
     */
    private int translateY;
    private View downloadButton;
    private View addButton;
    /**
     * Blocks a new slide while one is running; both slideIn and slideOut check it.
     */
    private boolean isAnimating;
    private RefreshReceiver refreshReceiver;

    private boolean hideCreateButton;
    private boolean hideDownloadButton;

    /**
     * With packId -1 and grid mode off, createContentView shows the category list instead of a
     * grid.
     */
    public static Fragment newInstance(int packId, boolean hasDecorContent) {
        ClipartsFragment fragment = new ClipartsFragment();

        Bundle args = new Bundle();
        args.putInt("packId", packId);
        args.putBoolean("decor", hasDecorContent);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Set when a visible fragment cannot be re-attached yet; consumed in onResume.
     */
    private boolean pendingRefresh = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        refreshReceiver = new RefreshReceiver();
        // Registered for each created view and unregistered in onDestroyView, which ties it to the
        // view lifecycle.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver,
                new IntentFilter(DownloadManager.ACTION_REFRESH_PACK_LIST));

        // Expects arguments set by newInstance; a missing packId reads as 0, which takes the grid
        // branch.
        int packId = getArguments().getInt("packId");
        translateY = getResources().getDimensionPixelOffset(R.dimen.download_btn_translate_y);

        // The hide flags are read before createContentView because that method applies them to the
        // buttons' visibility.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            hideCreateButton = bundle.getBoolean("HIDE_CREATE_BUTTON");
            hideDownloadButton = bundle.getBoolean("HIDE_DOWNLOAD_BUTTON");
        }

        return createContentView(inflater, container, packId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            // exception will be thrown if receiver object is passed into the
            // method and no receiver associated with the context with such code already frees
        }
    }

    /**
     * Create the content view depending on packId.
     * A grid of cliparts is shown unless packId is -1 and grid mode is disabled,
     * in which case the list of clipart categories is shown.
     */
    private View createContentView(LayoutInflater inflater, ViewGroup container, int packId) {
        if (packId != -1 || AppContextProvider.isGridModeEnabled()) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.cliparts_grid_activity_fragment, null);

            downloadButton = view.findViewById(R.id.download_button);
            downloadButton.setOnTouchListener(new TouchListener());
            downloadButton.setVisibility(hideDownloadButton ? View.GONE : View.VISIBLE);

            addButton = view.findViewById(R.id.add_button);
            addButton.setOnTouchListener(new TouchListener());
            addButton.setVisibility(hideCreateButton ? View.GONE : View.VISIBLE);
            // The adapter gets the inflated root and the pack id; this fragment receives its show
            // and hide button requests.
            ClipartsAdapter clipArtAdapter = new ClipartsAdapter(getActivity(), view, packId, false);
            clipArtAdapter.setListener(this);

            return view;
        } else {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.cliparts_categories_list_view, null);
            ListView listView = (ListView) view.findViewById(R.id.cliparts_category_list);
            // In this branch downloadButton and addButton stay null.
            listView.setAdapter(new CategoriesAdapter(getActivity()));

            return view;
        }
    }

    /**
     * Slide in animation for showing the download button
     */
    private void slideIn(boolean isAnimated) {
        // Does nothing when the button is already shown or a slide is running. A hidden download
        // button also keeps the add button from moving.
        if (downloadButton.getTranslationY() == 0 || isAnimating) {
            return;
        }

        if (hideDownloadButton) {
            return;
        }

        isAnimating = true;

        downloadButton.setEnabled(false);
        // Duration 0 when not animated, so the button jumps but still ends through the listener.
        // The button stays disabled while it moves.
        downloadButton.animate().translationY(0).setDuration(isAnimated ? 200 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                downloadButton.setEnabled(true);
                downloadButton.setVisibility(View.VISIBLE);
                isAnimating = false;
            }
        });
        // The add button follows only when visible. Both end listeners clear isAnimating, so the
        // flag drops when the first of the two slides finishes.
        if (addButton != null && addButton.getVisibility() == View.VISIBLE) {
            if (hideCreateButton) {
                return;
            }

            addButton.setEnabled(false);
            addButton.animate().translationY(0).setDuration(isAnimated ? 200 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    addButton.setEnabled(true);
                    isAnimating = false;
                }
            });
        }
    }

    /**
     * Slide out animation for hiding download button
     */
    private void slideOut(boolean isAnimated) {
        // Mirror of slideIn. Example: with translateY of 48 px, slideOut moves the buttons from 0
        // to 48 over 200 ms, and slideIn brings them back to 0.
        if (downloadButton.getTranslationY() == translateY || isAnimating) {
            return;
        }

        if (hideDownloadButton) {
            return;
        }

        isAnimating = true;

        downloadButton.setEnabled(false);
        downloadButton.animate().translationY(translateY).setDuration(isAnimated ? 200 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                downloadButton.setEnabled(true);
                downloadButton.setVisibility(View.VISIBLE);
                isAnimating = false;
            }
        });
        if (addButton != null && addButton.getVisibility() == View.VISIBLE) {
            if (hideCreateButton) {
                return;
            }

            addButton.setEnabled(false);
            addButton.animate().translationY(translateY).setDuration(isAnimated ? 200 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    addButton.setEnabled(true);
                    isAnimating = false;
                }
            });
        }
    }

    /**
     * Updates the underlying data.
     */
    public void refresh() {
        // getFragmentManager is null when the fragment is not attached, so the child manager is
        // used instead.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            fragmentManager = getChildFragmentManager();
        }
        List<Fragment> fragments = fragmentManager.getFragments();

        if (fragments == null) {
            return;
        }

        for (Fragment fragment : fragments) {
            if (fragment != null) {
                if (fragment.isVisible() && fragment.isResumed()) {
                    // Detaching and re-attaching destroys and recreates the fragment's view, so
                    // visible fragments rebuild their content, this one included.
                    fragmentManager.beginTransaction().detach(fragment).attach(fragment).commit();
                } else if (fragment.isVisible() && !fragment.isResumed()) {
                    // Cannot re-attach yet; onResume repeats refresh.
                    pendingRefresh = true;
                }

            }
        }
    }

    @Override
    public void showButtons(boolean isAnimated) {
        slideIn(isAnimated);
    }

    @Override
    public void hideButtons(boolean isAnimated) {
        slideOut(isAnimated);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before refresh so that refresh can set it again if needed.
        if (pendingRefresh) {
            pendingRefresh = false;
            refresh();
        }
    }
}
