/*
 * Shows the tag names from FontRegistry in a TagLayout and opens TagPackagesActivity for a clicked
 * tag. When the host activity's intent has FROM_STICKERS, onCreate first drops every tag with no
 * sticker pack. The continue-actions flag comes from the fragment arguments and is passed on to
 * the opened activity, along with all of the host intent's extras. Rapid repeat clicks are
 * debounced.
 */
package com.ixlevia.photostudio.visual.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.FontRegistry;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.visual.activities.TagPackagesActivity;
import com.ixlevia.photostudio.visual.components.TagLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AllTagsFragment extends Fragment implements TagLayout.TagClickListener {
    private TagLayout tagLayout;
    private List<String> tags;
    private boolean showContinueActions;
    private long lastClickTime;

    /**
     * The flag is stored in the arguments and read back in onCreateView.
     */
    public static AllTagsFragment newInstance(boolean isPhotoEditor) {
        Bundle args = new Bundle();
        args.putBoolean("SHOW_PACK_CONTINUE_ACTIONS", isPhotoEditor);
        AllTagsFragment fragment = new AllTagsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onTagClick(String tag) {
        // 400 ms debounce. Example: a second tap 250 ms after the first returns here without
        // updating lastClickTime, so the window still counts from the first tap.
        if (System.currentTimeMillis() - lastClickTime < 400) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        HashMap<String, String> params = new HashMap<>();
        params.put("name", tag);
        AppContextProvider.logEventWithParams("Open tag", params);

        Intent intent = new Intent(getContext(), TagPackagesActivity.class);
        intent.putExtra("TAG_NAME", tag);
        intent.putExtra("SHOW_PACK_CONTINUE_ACTIONS", showContinueActions);

        // The host extras are merged after the putExtra calls, so host values for TAG_NAME or
        // SHOW_PACK_CONTINUE_ACTIONS replace the ones set above.
        if (getActivity() != null) {
            Intent activityIntent = getActivity().getIntent();
            if (activityIntent.getExtras() != null) {
                intent.putExtras(activityIntent.getExtras());
            }
        }

        startActivityForResult(intent, 0);
    }

    public void filterByQuery(String query) {
        // tagLayout exists only after onCreateView, so this must not be called earlier.
        tagLayout.addTags(query, tags);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter below removes entries from this list in place through its iterator.
        tags = FontRegistry.getInstance().getNames();
        Activity activity = getActivity();
        if (activity == null || !activity.getIntent().getBooleanExtra("FROM_STICKERS", false)) {
            return;
        }

        // keep only tags that have sticker packs
        for (Iterator<String> tagIterator = tags.iterator(); tagIterator.hasNext(); ) {
            String tag = tagIterator.next();
            List packs = AppContextProvider.getPackageStore().getPacksByIds(FontRegistry.getInstance().getIdsForName(tag));
            List stickerPacks = AppContextProvider.getPackageStore().getPacksByContentType(BasePackagesStore.ContentType.STICKERS);
            for (Iterator packIterator = packs.iterator(); packIterator.hasNext(); ) {
                if (!stickerPacks.contains(packIterator.next())) {
                    packIterator.remove();
                }
            }
            if (packs.isEmpty()) {
                tagIterator.remove();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments mean continue actions stay off.
        showContinueActions = (args != null && args.getBoolean("SHOW_PACK_CONTINUE_ACTIONS"));

        // Inflated without a parent; the TagLayout is built in code and added as the only extra
        // child.
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.all_tags_fragment, null);

        tagLayout = new TagLayout(getContext());
        tagLayout.setTags(tags);
        tagLayout.setTagClickListener(this);

        root.addView(tagLayout);
        return root;
    }
}
