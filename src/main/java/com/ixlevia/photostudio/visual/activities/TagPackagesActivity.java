package com.ixlevia.photostudio.visual.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.FontRegistry;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;

import java.util.List;

/**
 * The packs that carry the tag TAG_NAME (sticker packs only when FROM_STICKERS). A tap on a pack
 * that is not installed offers it (BaseActivity.onAddOnElementClick); with
 * SHOW_PACK_CONTINUE_ACTIONS a tap on an installed pack goes on to it: RESULT_OK with its "packId".
 */
public class TagPackagesActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private List<Pack> packs;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_packages_activity);
        String tag = getIntent().getStringExtra("TAG_NAME");
        ((TextView) findViewById(R.id.tag_title)).setText(getString(FontRegistry.getInstance().getFontIndex(tag)));

        loadPacks();
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return packs.size();
            }

            @Override
            public Object getItem(int position) {
                return packs.get(position);
            }

            @Override
            public long getItemId(int position) {
                return packs.get(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CustomAddOnElementView view = convertView == null
                        ? new CustomAddOnElementView(TagPackagesActivity.this) : (CustomAddOnElementView) convertView;
                view.bind(position, packs.get(position).getId());
                return view;
            }
        };
        GridView grid = (GridView) findViewById(R.id.packs_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
    }

    /** The tag's packs that the store lists (ids without a pack are skipped). */
    private void loadPacks() {
        BasePackagesStore store = AppContextProvider.getPackageStore();
        packs = store.getPacksByIds(FontRegistry.getInstance().getIdsForName(getIntent().getStringExtra("TAG_NAME")));
        if (getIntent().getBooleanExtra("FROM_STICKERS", false)) {
            packs.retainAll(store.getPacksByContentType(BasePackagesStore.ContentType.STICKERS));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onAddOnElementClick((CustomAddOnElementView) view);
    }

    @Override
    public void setPackId(int packId) {
        super.setPackId(packId);
        if (getIntent().getBooleanExtra("SHOW_PACK_CONTINUE_ACTIONS", false)) {
            setResult(RESULT_OK, new Intent().putExtra("packId", packId));
            finish();
        }
    }

    @Override
    public void onPackListChanged() {
        // the store may have loaded its list again: its packs are read anew
        loadPacks();
        adapter.notifyDataSetChanged();
    }
}
