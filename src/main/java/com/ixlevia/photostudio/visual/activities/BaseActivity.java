/*
 * Base activity that routes download broadcasts, billing and pack actions into hook methods that
 * subclasses override. onCreate obtains the billing manager and registers a local receiver for
 * download-service and pack-list-changed actions, which forwards them to onDownloadEvent and
 * onPackListChanged; both are empty here. It also creates the loading dialog and builds the
 * version cache, and onDestroy undoes the registration and releases the inventory. Pack options
 * callbacks download, delete or offer a pack for purchase. applyElementOperation drives an
 * ElementController by an integer operation type. A static flag makes onFirstCreate run for only
 * the first instance created after the class loads.
 */
package com.ixlevia.photostudio.visual.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.billing.BillingBase;
import com.ixlevia.photostudio.billing.common.BillingInventory;
import com.ixlevia.photostudio.billing.common.PackListener;
import com.ixlevia.photostudio.billing.iab.BillingHelper;
import com.ixlevia.photostudio.billing.iab.IABPurchaser;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.net.DownloadManager;
import com.ixlevia.photostudio.utils.BundleCache;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.packs.PackDownloadManager;
import com.ixlevia.photostudio.visual.adapters.ElementController;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.LoadingDialog;
import com.ixlevia.photostudio.visual.components.PackPurchaseDialogs;
import com.ixlevia.photostudio.visual.components.PackOptions;
import com.ixlevia.photostudio.visual.components.TextPathListener;

public class BaseActivity extends AppCompatActivity implements PackListener, BillingBase.BillingCallback, TextPathListener,
        IABPurchaser {
    /**
     * Static, so it is shared by every instance; onCreate clears it before calling onFirstCreate,
     * which therefore runs once per loaded class.
     */
    private static boolean firstLaunch = true;
    // create ProgressDialog
    protected LoadingDialog progressDialog;
    /**
     * When true, a type-3 operation in applyElementOperation on a pack for which needsPackDownload
     * is true clears this flag, dismisses pendingDialog and selects that pack.
     */
    protected boolean waitingForPack;
    protected DialogInterface pendingDialog;
    /**
     * Stays -1 until setPackId or onAddOnElementClick stores a real id.
     */
    protected int packId = -1;
    protected BaseActivity.DownloadReceiver downloadReceiver;
    // cache to keep track the application version
    protected BundleCache versionChecker;

    private long creationTime = System.currentTimeMillis();
    private boolean needsInit = true;

    static {
        // enable vector drawables loaded from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Converts local broadcasts into calls on the enclosing activity. Download-service intents
     * carry a code, a pack id and a data int in their extras; pack-list-changed intents carry
     * nothing that is read here.
     */
    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is compared case-insensitively; any other action falls through to the
            // pack-list check.
            if ("com.ixlevia.photostudio.net.DownloadManager.ACTION_CODE_DOWNLOAD_SERVICE".equalsIgnoreCase(action)) {
                // getExtras() must be non-null for this action; a missing key reads as 0 from
                // getInt.
                int internal_code = intent.getExtras().getInt("INTERNAL_CODE_KEY");
                int pack_id = intent.getExtras().getInt("INTERNAL_CODE_PACK_ID");
                int data = intent.getExtras().getInt("INTERNAL_CODE_DATA");
                onDownloadEvent(internal_code, pack_id, data);
            } else {
                if (DownloadManager.ACTION_PACK_LIST_CHANGED.equalsIgnoreCase(action)) {
                    onPackListChanged();
                }
            }
        }
    }
    protected int packType = -1;
    //inventory for in-app billing actions
    protected BillingInventory billingInventory;
    //billing manager for in-app billing actions
    protected BillingBase billingManager;
    private BillingHelper billingHelper;

    @Override
    public BillingHelper getBillingHelper() {
        // Created lazily on the first call and reused afterwards.
        if (billingHelper == null) {
            billingHelper = new BillingHelper(this);
        }
        return billingHelper;
    }

    /**
     * Hook for download progress events; the base class ignores them.
     */
    public void onDownloadEvent(int type, int packId, int extra) {
    }

    public void onPackListChanged() {
    }

    /**
     * Type 2 first selects the pack if it is not already selected. Types 1 and 2 ask the
     * controller to reset the position. Type 3 clears the cached element state, switches to
     * selection mode and may end a pending pack wait. Example: with type 2 and an unselected pack,
     * setSelected runs; if getPosition then returns -1, the method returns without applyOperation,
     * but the selection stays.
     */
    public void applyElementOperation(ElementController elementController, int type, int packId, int state, boolean resetPosition) {
        if (elementController == null) {
            return;
        }

        if (type == 2) {
            if (!elementController.isSelected(packId)) {
                elementController.setSelected(packId, resetPosition);
            }
        }

        // Type 3 and any other type pass false here.
        boolean needToResetPosition = (type == 2 || type == 1);
        int position = elementController.getPosition(packId);
        // -1 means the controller has no element for this pack, so nothing further is applied.
        if (position == -1) {
            return;
        }

        if (type == 3) {
            CustomAddOnElementView.clearCachedState(packId);
            elementController.setSelectionMode(resetPosition);
            // needsPackDownload returns false in this class, so this branch runs only when a
            // subclass overrides it.
            if (waitingForPack && needsPackDownload(packId)) {
                if (pendingDialog != null) {
                    pendingDialog.dismiss();
                    pendingDialog = null;
                }

                waitingForPack = false;
                setPackId(packId);
            }
        }

        // Runs for every type once the pack has a position, including types that have no special
        // branch above.
        elementController.applyOperation(packId, position, state, needToResetPosition);
    }

    /**
     * An installed pack becomes the current pack. Otherwise the view refreshes its state and the
     * purchase flow starts through onSelected.
     */
    public void onAddOnElementClick(CustomAddOnElementView v) {
        packId = v.getPack().getId();
        if (AppContextProvider.getPackageStore().isInstalled(packId)) {
            setPackId(packId);
        } else {
            v.updateState();
            onSelected(v);
        }
    }

    /**
     * Default for subclasses; no pack needs a download here.
     */
    public boolean needsPackDownload(int packId) {
        return false;
    }

    @Override
    public void onSelected(PackOptions packOptions) {
        // billingManager is assigned in onCreate and onResume, so this must only run after
        // onCreate.
        billingManager.purchase(packOptions);
    }

    @Override
    public void onDeselected(PackOptions packOptions) {
        return;
    }

    /**
     * A pack that is not installed is downloaded; an installed one that is still locked is offered
     * for purchase.
     */
    @Override
    public void onPackDownload(PackOptions packOptions) {
        final Pack pack = packOptions.getPack();
        if (!pack.isInstalled()) {
            PackDownloadManager.getInstance().download(pack.getId());
        } else if (pack.isLocked()) {
            // Reached only for an installed, locked pack; an installed unlocked pack is left
            // unchanged. On success, onPackListChanged lets subclasses redraw.
            PackPurchaseDialogs.checkProAccess(this, pack.getId(), "store", new PackPurchaseDialogs.Callback() {
                @Override
                public void onSuccess() {
                    onPackListChanged();
                }
            });
        }
    }

    @Override
    public void onPackDelete(PackOptions packOptions) {
        // The download manager deletes first, then subclasses are notified through onPackRemoved.
        PackDownloadManager.getInstance().delete(packOptions.getPack().getId());
        onPackRemoved(packOptions);
    }

    @Override
    public void onPackRemoved(PackOptions packOptions) {

    }

    @Override
    public void onPackCancelled(PackOptions packOptions) {

    }

    /**
     * The selected tab travels in the "packtype" extra; the result comes back to onActivityResult
     * with requestCode.
     */
    public void openAddOnsTabs(int selectTab, int requestCode) {
        Intent intent = new Intent(this, AddOnsSwipeyTabsActivity.class);
        intent.putExtra("packtype", selectTab);
        startActivityForResult(intent, requestCode);
    }

    // the pack type is also used as the request code
    public void openAddOns(int packType) {
        openAddOnsTabs(packType, packType);
    }

    // unregister broadcast receiver
    protected void unregisterDownloadReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            // exception throws if unregistered receiver object is passed into the method
        }

    }

    /**
     * Log opening of activity
     *
     * @param name Name of the activity
     */
    protected void logOpen(String name) {
        // Logging is gated by the LOG_OPEN_SAVE config flag. Example: logOpen("Editor") sends
        // "Activity_Editor" with the array {"event", "open"}.
        if (!AppContextProvider.getConfig().getBoolean("LOG_OPEN_SAVE")) {
            return;
        }

        AppContextProvider.logEvent("Activity_" + name, new String[]{"event", "open"});
    }

    /**
     * Log saving of the image
     *
     * @param name Name of the activity
     */
    protected void logSave(String name) {
        if (!AppContextProvider.getConfig().getBoolean("LOG_OPEN_SAVE")) {
            return;
        }
        AppContextProvider.logEvent("Activity_" + name, new String[]{"event", "save"});
    }

    public void setPackId(int packId) {
        this.packId = packId;
    }

    @Override
    public BillingInventory getInventory() {
        // Lazily filled through initInventory. The base initInventory does nothing, so this
        // returns null unless a subclass assigns billingInventory.
        if (billingInventory == null) {
            initInventory();
        }
        return billingInventory;
    }

    protected void showOperationTitle(int packId) {
        // Layouts without this view are silently skipped.
        TextView titleView = (TextView) findViewById(R.id.operation_title);
        if (titleView == null) {
            return;
        }

        if (!AppContextProvider.getConfig().getBoolean("SHOW_OPERATION_TITLE")) {
            titleView.setVisibility(View.GONE);
            return;
        }

        titleView.setVisibility(View.VISIBLE);
        // setText(int) treats the argument as a string resource id, so packId here must be a valid
        // string resource.
        titleView.setText(packId);
    }

    protected void checkAppVersion() {
        // The version cache is built at most once per activity instance.
        if (versionChecker != null) {
            return;
        }

        // Fallback values used when the package lookup below fails.
        String version = "1.0.0";
        int build = 1;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            build = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionChecker = new BundleCache(this, version, build);
        versionChecker.init();
    }

    /**
     * Called only once after the first activity creation
     */
    protected void onFirstCreate() {
    }

    /**
     * Initializes {@link BillingInventory} object.
     */
    protected void initInventory() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order: billing manager, receiver registration, progress dialog, version check, then the
        // one-time first-launch hook.
        super.onCreate(savedInstanceState);
        // obtain billing manager
        billingManager = BillingBase.getInstance((Activity) this);
        // create broadcast receiver (to listen download events)
        downloadReceiver = new BaseActivity.DownloadReceiver();
        IntentFilter downloadFilter = new IntentFilter("com.ixlevia.photostudio.net.DownloadManager.ACTION_CODE_DOWNLOAD_SERVICE");
        downloadFilter.addAction(DownloadManager.ACTION_PACK_LIST_CHANGED);
        // Registered with LocalBroadcastManager, so only in-process broadcasts arrive; onDestroy
        // unregisters it through unregisterDownloadReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, downloadFilter);
        // create download progress dialog
        progressDialog = new LoadingDialog(this);
        // check if there is a new application version
        checkAppVersion();

        // The flag is cleared before the hook, so the hook runs once even if it creates another
        // activity.
        if (firstLaunch ) {
            firstLaunch = false;
            onFirstCreate();
        }
   }

    @Override
    protected void onDestroy() {
        try {
            // The dialog is dismissed before super.onDestroy while its window may still be
            // attached; failures are swallowed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // exception will be thrown if trying to dismiss progress dialog's contexts that
            // is already freed
        }

        super.onDestroy();
        unregisterDownloadReceiver();

        RecyclerViewHelper.attachActivity(this);
        RecyclerViewHelper.detachActivity(this);

        // Only an inventory that was actually created is released.
        if (billingInventory != null) {
            billingInventory.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The billing manager is fetched again on every resume, not only in onCreate.
        billingManager = BillingBase.getInstance((Activity) this);

        RecyclerViewHelper.releaseActivity(this);

        // The inventory is refreshed only when it reports that it is stale.
        if (billingInventory != null && billingInventory.needsRefresh()) {
            billingInventory.refresh();
        }

    }

}
