/*
 * Shows a pack tile: a preview image plus a bottom bar whose text, progress view and background
 * reflect whether the pack is installed, downloading or neither. bind loads the pack and its
 * preview, restores the downloading flag and percent from a static table shared by all tiles, then
 * refreshes the display through updateState. onProgress records each new percent in that table
 * while the pack downloads, so a tile rebound to the same pack resumes its progress. Because
 * invalidate runs updateState, each redraw request also refreshes the tile, and bind must set the
 * pack before onProgress or updateState read it.
 */
package com.ixlevia.photostudio.visual.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.LoadingImageBackground;

import java.util.Hashtable;

public class CustomAddOnElementView extends FrameLayout implements PackOptions {
	// pack id -> { downloading flag, percent }
	private static Hashtable<Integer, Integer[]> downloadStates;

	/**
	 * Picks the installed-state bar background by cycling through LoadingImageBackground.ALL.
	 */
	private int position;
	/**
	 * Stays -1 until bind receives a real id; bind ignores an id of -1.
	 */
	private int packId = -1;
	private int percent = 0;
	private boolean installed;
	private boolean downloading;

	private ImageView previewImage;
	private PackProgressView progressView;
	private TextView nameText;
	private View bottomBar;
	private int topViewColor;

	private Pack pack;
	/**
	 * False until the constructor ends, so invalidate and onProgress skip work that reads the
	 * views and pack before they exist.
	 */
	private boolean initialized;

	public CustomAddOnElementView(Context context) {
		this(context, null);
	}

	public CustomAddOnElementView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public CustomAddOnElementView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Created by the first instance and then shared by every tile, so saved progress outlives
		// any single view.
		if (downloadStates == null) {
			downloadStates = new Hashtable<Integer, Integer[]>();
		}

		// The layoutId attribute may replace the default layout; without attributes the default is
		// used.
		int id = R.layout.custom_add_on_element_view;
		if (attrs != null) {
			TypedArray styledAttrs = null;
			try {
				styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomAddOnElementView, defStyle, 0);
				id = styledAttrs.getResourceId(R.styleable.CustomAddOnElementView_layoutId, R.layout.custom_add_on_element_view);
			} finally {
				if (styledAttrs != null) {
					styledAttrs.recycle();
				}
			}
		}

		View.inflate(getContext(), id, this);

		previewImage = (ImageView) findViewById(R.id.image);
		previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		progressView = (PackProgressView) findViewById(R.id.progress);
		nameText = (TextView) findViewById(R.id.name);
		nameText.setText(R.string.download);
		bottomBar = findViewById(R.id.bottom_bar);

		topViewColor = getResources().getColor(R.color.addon_preview_item_top_view_color);

		bottomBar.setBackgroundColor(topViewColor);

		// Needs previewImage and bottomBar, so it must follow the findViewById calls.
		setPreviewSize(AppContextProvider.getPreviewSize());

		initialized = true;
	}

	/**
	 * Drops a pack's saved flag and percent, so the next bind shows it as not downloading with 0%.
	 */
	public static void clearCachedState(int packId) {
		if (downloadStates != null) {
			downloadStates.remove(packId);
		}
	}

	private void applyProgress(int prog) {
		// Negative progress is stored as 0, e.g. -5 becomes 0.
		percent = prog <= 0 ? 0 : prog;
		// Syncs with the purchase state first, so a newly purchased pack stops recording progress
		// and loses its table entry.
		if (installed != pack.isPurchased()) {
			setInstalled(pack.isPurchased());
		}

		if (!installed && downloading) {
			progressView.setProgress(percent);
			// The flag is 1 here because this branch only runs while downloading.
			Integer[] values = new Integer[] { downloading ? 1 : 0, percent >= 0 ? percent : 0 };
			downloadStates.put(packId, values);
		}
	}

	private void setInstalled(boolean installed) {
		this.installed = installed;
		if (installed) {
			downloadStates.remove(packId);
		}
	}
	
	public void updateState() {
		if (installed != pack.isPurchased()) {
			setInstalled(pack.isPurchased());
		}

		if (!installed) {
			if (downloading) {
				progressView.setVisibility(VISIBLE);
				nameText.setText(R.string.pack_downloading);
				progressView.setProgress(percent);
			} else {
				progressView.setVisibility(INVISIBLE);
				nameText.setText(R.string.download);
			}
			bottomBar.setBackgroundColor(topViewColor);
		} else {
			progressView.setVisibility(INVISIBLE);
			nameText.setText(AppContextProvider.getPackStore().getPackName(packId));
			// Cycles by position, e.g. with four backgrounds position 6 uses index 2.
			bottomBar.setBackgroundResource(LoadingImageBackground.ALL[position % LoadingImageBackground.ALL.length].getResourceId());
		}
	}

	public void onProgress(int prog) {
		if (initialized) {
			applyProgress(prog);
		}

		// Calls the parent method directly, skipping the override's updateState.
		super.invalidate();
	}

	public void bind(int position, int id) {
		if (id == -1) {
			return;
		}

		packId = id;
		this.position = position;
		// Fetches the pack again unless the cached pack's getVersion equals the new id.
		if (pack == null || pack.getVersion() != packId) {
			pack = AppContextProvider.getPackStore().getPack(packId);
		}

		Glide.with(getContext())
				.load(AppContextProvider.getPackStore().getPreviewPath(id))
				.into(previewImage);

		if (progressView.getVisibility() == VISIBLE) {
			progressView.setVisibility(INVISIBLE);
		}

		Integer[] values = downloadStates.get(packId);
		if (values != null) {
			downloading = values[0] == 1;
			percent = values[1] >= 0 ? values[1] : 0;
		} else {
			downloading = false;
			percent = 0;
		}
		
		// setDownloadingState then invalidates, which runs updateState a second time with the
		// restored flag.
		updateState();
		setDownloadingState(downloading);
	}

	public void setOptions(int options) {
	}

	@Override
	public int getOptions() {
		return 0;
	}

	public int getPercent() {
		return percent;
	}

	@Override
	public void invalidate() {
		if (initialized) {
			updateState();
		}

		super.invalidate();
	}

	public void setDownloadingState(boolean download) {
		downloading = download;
		invalidate();
	}

	public void setUninstallingState(boolean uninstall) {
	}

	public void setPreviewSize(int size) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
		// The image gets the bar height taken off, e.g. size 300 and a 60-pixel name background
		// give a 300×240 preview.
		params.height = size - getResources().getDimensionPixelSize(R.dimen.miniature_name_background_height);
		params.width = size;
		previewImage.setLayoutParams(params);

		bottomBar.getLayoutParams().width = size;
	}

	@Override
	public Pack getPack() {
		return pack;
	}
}
