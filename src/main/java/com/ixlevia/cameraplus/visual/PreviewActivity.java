/*
 * Reads the stored path list once in onCreate and builds a pager with one PreviewFragment per
 * path, each given its path as the "PATH" argument; the page count is the list's length, so the
 * pages stay fixed until the activity is created again.
 */
package com.ixlevia.cameraplus.visual;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.ixlevia.cameraplus.visual.components.PreviewFragment;
import com.ixlevia.gv.R;
import com.ixlevia.photostudio.utils.FilePathStore;

import org.json.JSONArray;

/**
 * The preview pages, opened from the gallery button: one PreviewFragment for each photo and video
 * the camera saved, newest first.
 */
public class PreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // Runs before the paths are read, so the pager is built from the list as it stands
        // afterwards.
        FilePathStore.removeMissingFiles(this);
        final JSONArray paths = FilePathStore.getFilePaths(this);
        ViewPager pager = (ViewPager) findViewById(R.id.preview_pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                // optString gives an empty string instead of throwing when the index is out of
                // range.
                args.putString("PATH", paths.optString(position));
                Fragment page = new PreviewFragment();
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                return paths.length();
            }
        });
    }
}
