package com.ixlevia.photostudio.visual.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.PackWrapper;

import java.util.List;

/**
 * The add-ons store: the packs by name; tapping one that is not installed buys it. The extra
 * "packtype" is the tab asked for.
 */
public class AddOnsSwipeyTabsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<Pack> packs = AppContextProvider.getPackageStore().getPacks(AppContextProvider.getPackageStore().getAllPackIds());
        String[] names = new String[packs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = AppContextProvider.getPackageStore().getPackName(packs.get(i).getId());
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Pack pack = packs.get(position);
                if (!pack.isInstalled()) {
                    onSelected(new PackWrapper(pack));
                }
            }
        });
        setContentView(list);
    }
}
