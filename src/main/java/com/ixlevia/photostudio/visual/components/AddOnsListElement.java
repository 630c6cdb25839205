/*
 * Card for one add-on pack in a store list, showing its name, preview image, lock and corner
 * marks, a sale label, an action button and a download progress bar. setPack binds the pack and
 * fills every part; after that the card is marked ready and later invalidate or updatePercent
 * calls resync the display from the pack's installed, locked and progress state. The action
 * button's string tag selects download, options menu or delete, and onClick routes it to the
 * TextPathListener set through setDirectAction, which must be set before the button is tapped.
 * Premium users are never shown the lock.
 */
package com.ixlevia.photostudio.visual.components;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.packs.PackDownloadManager;
import com.ixlevia.resources.R;

import java.util.Locale;

public class AddOnsListElement extends CardView implements View.OnClickListener, PackOptions {
    private Pack pack;
    private TextPathListener directAction;
    /**
     * Lock state as displayed; forced to false when optionsAllowed is true.
     */
    private boolean locked;
    private TextView nameView;
    private ImageView imageView;
    private ImageView lockView;
    private ImageView buttonView;
    private PackProgressView progressView;
    /**
     * Stays false until setPack finishes, so invalidate and updatePercent do not touch the pack
     * before one is bound.
     */
    private boolean ready = false;
    private OnClickListener clickListener;
    private boolean installed;
    private boolean downloading = false;
    private boolean uninstalling = false;
    private View bottomBar;
    private View cornerView;
    private View saleCornerView;
    private TextView saleTextView;
    private View newHighlightView;
    /**
     * Last value passed to updatePercent, returned by getPercent.
     */
    private int percent;
    private boolean optionsBtnVisible = true;
    private int options = 0;
    private View rootView;
    /**
     * Premium flag read once in init; it hides the lock and the options button.
     */
    private boolean optionsAllowed;

    public AddOnsListElement(Context context) {
        super(context);
        init(context);
    }

    public AddOnsListElement(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AddOnsListElement(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showOptionsMenu(View v) {
        // The popup anchors under the tapped button; Buy starts a download and Delete removes the
        // pack through the direct-action listener, and returning false leaves the click
        // unconsumed.
        PopupMenu menu = new PopupMenu(getContext(), v, Gravity.BOTTOM);
        menu.getMenuInflater().inflate(R.menu.add_on, menu.getMenu());

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.buy)
                    directAction.onPackDownload(AddOnsListElement.this);
                else if (item.getItemId() == R.id.delete)
                    directAction.onPackDelete(AddOnsListElement.this);
                return false;
            }
        });
        menu.show();
    }

    /**
     * Syncs the installed and locked displays only when they differ from the pack, then moves the
     * progress bar only while the card is in the downloading state.
     */
    private void updateProgress(int packDownloadProgress) {
        percent = packDownloadProgress;

        if (installed != pack.isInstalled())
            setInstalled(pack.isInstalled());

        if (locked != pack.isLocked())
            setLocked(pack.isLocked());

        if (downloading) {
            if (progressView.getVisibility() != VISIBLE)
                progressView.setVisibility(VISIBLE);

            progressView.setProgress(packDownloadProgress);
        }
    }

    /**
     * Picks the button by tag: an installed pack shows the options button only for a non-premium
     * user when options are enabled and the pack is locked, otherwise delete; a pack not installed
     * shows download. The name is restored unless a download is running, when it keeps the
     * downloading text.
     */
    private void setInstalled(boolean installed) {
        this.installed = installed;
        if (buttonView.getVisibility() != VISIBLE)
            buttonView.setVisibility(VISIBLE);

        if (installed) {
            if (!optionsAllowed && optionsBtnVisible && pack.isLocked()) {
                buttonView.setTag("TAG_OPTIONS");
                buttonView.setImageResource(R.drawable.options);
            } else {
                buttonView.setTag("TAG_DELETE");
                buttonView.setImageResource(R.drawable.delete);
            }
        } else {
            buttonView.setTag("TAG_DOWNLOAD");
            buttonView.setImageResource(R.drawable.download);
        }

        if (!downloading)
            nameView.setText(AppContextProvider.getPackStore().getPackName(pack.getId()));
        // Progress is reset here; callers that are downloading set it again afterwards, as refresh
        // and setPack do.
        progressView.setProgress(0);
    }

    /**
     * Lock icon and corner mark are shown or hidden together.
     */
    private void setLocked(boolean isLocked) {
        if (optionsAllowed) {
            locked = false;
        } else {
            locked = isLocked;
        }

        if (locked) {
            lockView.setVisibility(View.VISIBLE);
            cornerView.setVisibility(View.VISIBLE);
        } else {
            lockView.setVisibility(View.GONE);
            cornerView.setVisibility(View.GONE);
        }
    }

    /**
     * For a pack not installed and downloading, the button is hidden and the bar shows the pack's
     * own progress; otherwise the bar is removed. Called from invalidate once ready, so every
     * invalidate after setPack resyncs the card.
     */
    public void refresh() {
        setInstalled(pack.isInstalled());

        if (!installed) {
            if (downloading) {
                if (progressView.getVisibility() != VISIBLE)
                    progressView.setVisibility(VISIBLE);

                if (buttonView.getVisibility() != INVISIBLE)
                    buttonView.setVisibility(INVISIBLE);
                progressView.setProgress(pack.getDownloadProgress());

            } else {
                buttonView.setVisibility(VISIBLE);
                progressView.setVisibility(GONE);
            }
        } else {
            progressView.setVisibility(GONE);
        }

        setLocked(pack.isLocked());
    }

    public void updatePercent(int percent) {
        if (ready)
            updateProgress(percent);
        // Redraws even before setPack, but progress is only applied once ready.
        super.invalidate();
    }

    public void init(Context context) {
        // Read at inflation time, so a premium change takes effect only for cards created
        // afterwards.
        optionsAllowed = AppContextProvider.isPremium();

        // The layout is inflated into this card and kept invisible, along with the bottom bar,
        // until setPack fills it.
        rootView = View.inflate(context, R.layout.add_ons_item_view, this);
        rootView.setVisibility(INVISIBLE);

        nameView = (TextView) findViewById(R.id.name);
        imageView = (ImageView) findViewById(R.id.image);
        lockView = (ImageView) findViewById(R.id.lock);
        buttonView = (ImageView) findViewById(R.id.button);
        progressView = (PackProgressView) findViewById(R.id.progress);
        bottomBar = findViewById(R.id.bottom_bar);
        cornerView = findViewById(R.id.corner);
        saleCornerView = findViewById(R.id.corner_sale);
        saleTextView = (TextView) findViewById(R.id.text_sale);

        bottomBar.setVisibility(INVISIBLE);
        newHighlightView = findViewById(R.id.new_highlight_view_item);

        Resources resources = getResources();
        bottomBar.setBackgroundResource(R.color.store_package_bottom);
        cornerView.setBackgroundResource(R.color.store_package_bottom);
        setCardElevation(resources.getDimension(R.dimen.margin));
        setUseCompatPadding(true);
        setRadius(0f);
    }

    public void setPack(Pack pack) {
        this.pack = pack;

        // Only the pack with SKU "pro" can show a sale label, and only when the stored discount is
        // positive; a value of 30 is shown as "-30%".
        if (pack.getSku().equals("pro")) {
            int proDealDiscountPercent = AppContextProvider.getSettings().getInt("SHOW_PRO_DEAL2");
            if (proDealDiscountPercent > 0) {
                saleCornerView.setBackgroundResource(R.color.sale_background);
                saleCornerView.setVisibility(VISIBLE);
                saleTextView.setVisibility(VISIBLE);
                saleTextView.setText(String.format(Locale.US, "-%d%%", proDealDiscountPercent));
            } else {
                saleCornerView.setVisibility(GONE);
                saleTextView.setVisibility(GONE);
            }
        } else {
            saleCornerView.setVisibility(GONE);
            saleTextView.setVisibility(GONE);
        }

        nameView.setText(AppContextProvider.getPackStore().getPackName(pack.getId()));
        setLocked(pack.isLocked());

        // A pack not installed with saved progress above zero is shown as downloading; because
        // ready is still false here, the invalidate inside setDownloadingState does not run
        // refresh yet.
        int percent = pack.getDownloadProgress();
        if (!pack.isInstalled() && percent > 0) {
            setDownloadingState(true);
            progressView.setProgress(percent);
        } else
            progressView.setVisibility(GONE);

        setInstalled(pack.isInstalled());
        buttonView.setOnClickListener(this);

        bottomBar.setVisibility(VISIBLE);
        rootView.setVisibility(VISIBLE);

        ready = true;

        // Assumes the context is an Activity; the preview is loaded only while that activity is
        // alive, without disk caching and at low priority.
        Activity activity = (Activity) getContext();
        boolean destroyed = AppContextProvider.isDestroyed(activity);
        if (!destroyed) {
            Glide.with(getContext())
                    .load(AppContextProvider.getPackStore().getPackPreview(pack.getId()))
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .priority(Priority.LOW)).into(imageView);
        }

        // The download manager's state overrides the progress-based guess above; with ready now
        // true this already triggers a refresh, and the explicit refresh follows.
        boolean downloadingPack = PackDownloadManager.getInstance().isDownloading(pack.getId());
        setDownloadingState(downloadingPack);

        refresh();
    }

    public View getImageNewHighlight() {
        return newHighlightView;
    }

    @Override
    public int getOptions() {
        return options;
    }

    @Override
    public Pack getPack() {
        return pack;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    public void invalidate() {
        // Any invalidate after setPack rebuilds the card state from the pack before redrawing.
        if (ready)
            refresh();
        super.invalidate();
    }

    @Override
    public void onClick(View v) {
        // Tagged views come from the action button; a view whose tag is not a String goes to the
        // listener from setOnClickListener, receiving this card.
        if (v.getTag() instanceof String) {
            String tag = (String) v.getTag();
            if ("TAG_DOWNLOAD".equals(tag)) {
                // Ignores download taps while a download is already shown as running.
                if (!downloading)
                    directAction.onPackDownload(this);
            } else if ("TAG_OPTIONS".equals(tag)) {
                showOptionsMenu(v);
            } else if ("TAG_DELETE".equals(tag)) {
                directAction.onPackDelete(this);
            }
        } else if (clickListener != null)
            clickListener.onClick(this);
    }

    public void setDirectAction(TextPathListener directAction) {
        this.directAction = directAction;
    }

    /**
     * Swaps the name for the downloading text or back to the pack name, then invalidates, which
     * refreshes the card once ready.
     */
    public void setDownloadingState(boolean value) {
        downloading = value;
        if (downloading) {
            nameView.setText(R.string.pack_downloading);
        } else {
            nameView.setText(AppContextProvider.getPackStore().getPackName(pack.getId()));
        }
        invalidate();
    }

    public void setUninstallingState(boolean value) {
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        clickListener = l;
        imageView.setOnClickListener(this);
    }

    public void setOptions(int options) {
        this.options = options;
    }

    public void setOptionsBtnVisible(boolean optionsBtnVisible) {
        this.optionsBtnVisible = optionsBtnVisible;
    }
}
