/*
 * Full-screen dialog listing the stickers of one pack in a grid, with the pack id passed through
 * newInstance arguments. onCreateView chooses the sticker source: ids -101, -100 and -99 load
 * custom, art-pack and all cliparts, and any other pack loads either its files for the chosen
 * language or its plain clipart list. For packs with language files a horizontal row of locales is
 * added; long-pressing a locale stores it in settings and reloads the grid. Back navigation, the
 * ad area and releasing the adapter are tied to the fragment lifecycle.
 */
package com.ixlevia.photostudio.visual.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.utils.ArtPackManager;
import com.ixlevia.photostudio.utils.DisplayParams;
import com.ixlevia.photostudio.utils.StickerManager;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.visual.adapters.LocalesAdapter;
import com.ixlevia.photostudio.visual.adapters.StickersAdapter;
import com.ixlevia.photostudio.visual.adapters.decoration.GridSpaceDecoration;
import com.ixlevia.photostudio.visual.adapters.decoration.HorizontalSpaceDecoration;
import com.ixlevia.photostudio.visual.components.OnRecyclerItemLongClickListener;
import com.ixlevia.resources.R;

import java.util.Locale;
import java.util.Vector;

public class StickersFragment extends DialogFragment implements OnRecyclerItemLongClickListener {
    
    private static final String ARG_PACK_ID = "ARG_PACK_ID";
    private int packId;
    private StickersAdapter stickersAdapter;
    
    /**
     * The id travels in the arguments bundle so it survives the fragment being recreated by the
     * system.
     */
    public static StickersFragment newInstance(int packId) {
        StickersFragment fragment = new StickersFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PACK_ID, packId);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * A stored language wins; otherwise the device language is mapped to one of seven supported
     * codes, with any other language falling back to "en", and the result is saved so later calls
     * return it directly. A device set to Japanese gets "en".
     */
    private String getLanguage() {
        String language = AppContextProvider.getSettings().getString("STICKER_LANG2");
        if (!TextUtils.isEmpty(language)) {
            return language;
        }
        Locale defaultLocale = Locale.getDefault();
        String lang = defaultLocale.getLanguage();
        String currentPackFile = "en";
        if (lang.equals(new Locale("de").getLanguage())) {
            currentPackFile = "de";
        } else if (lang.equals(new Locale("es").getLanguage())) {
            currentPackFile = "es";
        } else if (lang.equals(new Locale("en").getLanguage())) {
            currentPackFile = "en";
        } else if (lang.equals(new Locale("fr").getLanguage())) {
            currentPackFile = "fr";
        } else if (lang.equals(new Locale("it").getLanguage())) {
            currentPackFile = "it";
        } else if (lang.equals(new Locale("pt").getLanguage())) {
            currentPackFile = "pt";
        } else if (lang.equals(new Locale("ru").getLanguage())) {
            currentPackFile = "ru";
        }
        AppContextProvider.getSettings().setString("STICKER_LANG2", currentPackFile);
        return currentPackFile;
    }
    
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, View itemView, int position, long id) {
        if (adapter instanceof LocalesAdapter) {
            final LocalesAdapter localesAdapter = (LocalesAdapter) adapter;
            localesAdapter.setSelectedPosition(position);
            String tag = (String)itemView.getTag(R.id.custom_tag);
            // Reloads only when the chosen locale differs from the stored one; the event is
            // consumed for the locales row even when nothing changes, and other adapters are left
            // unhandled.
            if (!tag.equals(AppContextProvider.getSettings().getString("STICKER_LANG2"))) {
                AppContextProvider.getSettings().setString("STICKER_LANG2", tag);
                Vector<Miniature> clipartIds = new Vector<>();
                clipartIds.addAll(StickerManager.getInstance().getPackClipartsByFileName(packId, tag));
                stickersAdapter.setData(clipartIds);
            }
            return true;
        }
        return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = R.style.Theme_NoTitleBar;
        // No title bar, with the app's no-title theme.
        setStyle(style, theme);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments the pack id is 0 and handled as a regular pack.
        packId = getArguments() == null ? 0 : getArguments().getInt(ARG_PACK_ID);
        View rootView = inflater.inflate(R.layout.stickers_fragment, null);
        
        // Needs focus in touch mode so the key listener below receives the Back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key release only, so one press triggers once.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
                    // special clipart groups go back, regular packs close the activity
                    if (packId == -101 || packId == -99 || packId == -100) {
                        getActivity().onBackPressed();
                    } else {
                        // Regular packs close the whole activity with an OK result.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                    return true;
                }
                return false;
            }
        });
    
        rootView.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    
        TextView titleView = (TextView) rootView.findViewById(R.id.title_view);
        titleView.setText(AppContextProvider.getPackStore().getPackName(packId));
        
        DisplayParams displayParams = DisplayParams.getInstance();
        int maxPreviewSize = displayParams.getMaxPreviewSize();
        Vector<Clipart> mClipartIds = new Vector<>();
        switch (packId) {
            case -101:
                mClipartIds.addAll(StickerManager.getInstance().getCustomClipart());
                break;
            case -100:
                mClipartIds.addAll(ArtPackManager.getInstance().getCliparts());
                break;
            case -99:
                mClipartIds.addAll(StickerManager.getInstance().getAllCliparts());
                break;
            default:
                // Packs with language files load the stickers for getLanguage, which may also
                // store the language setting.
                if (StickerManager.isPackAvailable(packId)) {
                    mClipartIds.addAll(StickerManager.getInstance().getPackClipartsByFileName(packId, getLanguage()));
                } else {
                    mClipartIds.addAll(StickerManager.getInstance().getPackCliparts(packId));
                }
                break;
        }
        Resources resources = getResources();
        int columns = resources.getInteger(R.integer.stickers_grid_columns);
        int space = resources.getDimensionPixelSize(R.dimen.recycler_view_decorator_space);
        stickersAdapter = new StickersAdapter(getContext(), mClipartIds, maxPreviewSize);
        // Starts with no sticker selected.
        stickersAdapter.setSelection(-1);
        RecyclerView cliparts = (RecyclerView) rootView.findViewById(R.id.stickers_recycler_view);
        cliparts.setLayoutManager(new GridLayoutManager(getContext(), columns));
        cliparts.addItemDecoration(new GridSpaceDecoration(0));
        cliparts.setAdapter(stickersAdapter);
        
        // The locale row exists only for packs with language files; the list scrolls to the
        // adapter's selected locale and its height is set to the app's row height.
        if (StickerManager.isPackAvailable(packId)) {
            LocalesAdapter localesAdapter = new LocalesAdapter();
            localesAdapter.setOnItemLongClickListener(this);
            RecyclerView localesView = (RecyclerView) rootView.findViewById(R.id.locales_recycler_view);
            localesView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            localesView.addItemDecoration(new HorizontalSpaceDecoration(space, 0));
            localesView.setAdapter(localesAdapter);
            localesView.scrollToPosition(localesAdapter.getSelectedPosition());
            localesView.getLayoutParams().height = AppContextProvider.getRowHeight();
        }

        return rootView;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the view is destroyed, handing the ad layout back to the activity before the
        // adapter's resources are released.
        RecyclerViewHelper.attachActivityView(getActivity(), getView(), R.id.ad_layout);
        if (stickersAdapter != null) {
            stickersAdapter.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad layout is shown on every resume, but only when the pack store reports ads enabled
        // for that id.
        if (AppContextProvider.getPackStore().isAdEnabled(7777)) {
            RecyclerViewHelper.showActivityView(getActivity(), getView(), R.id.ad_layout);
        }
    }
}
