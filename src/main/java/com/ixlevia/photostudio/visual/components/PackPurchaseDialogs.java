/*
 * Gates new packs behind dialogs and runs in-app purchases for them. checkProAccess is the entry
 * point. It calls the callback at once when the pack id is 0, when the pack is not new, or when
 * saving is unlocked and the ad check passes. Otherwise it opens either the billing alert
 * (showBuyProAlert) or the pack info dialog, which links to the pro app's market page. From the
 * billing alert, buying the pack goes straight to purchasePack, while subscribing passes first
 * through startPurchase's subscription dialog; purchasePack sets up billing, registers a one-shot
 * listener, then starts the purchase.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.billing.iab.BillingHelper;
import com.ixlevia.photostudio.billing.iab.IABPurchaser;
import com.ixlevia.photostudio.billing.iab.PriceProvider;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.EditorConstants;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;
import com.ixlevia.photostudio.visual.activities.BaseActivity;
import com.ixlevia.resources.R;

import java.util.List;

public class PackPurchaseDialogs {
    /**
     * Invoked when access is granted: directly by checkProAccess, by the like button of the info
     * dialog, or after a completed purchase update. Every caller checks for null first, so passing
     * null is allowed.
     */
    public interface Callback {
        void onSuccess();
    }

    /**
     * Either calls the callback synchronously or shows exactly one dialog, never both. The pack is
     * looked up before the zero-id test, so the lookup also runs for id 0.
     */
    public static void checkProAccess(BaseActivity activity, int packId, String featureType, Callback callback) {
        Pack pack = AppContextProvider.getPackManager().getPack(packId);

        if (packId == 0 || !pack.isNew()) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        SettingsStore settings = AppContextProvider.getSettings();
        // Проверка, разрешеное ли сохранение после показа рекламы
        boolean isFreePackAllowedToSave = settings.getBoolean("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN") | AppContextProvider.isSavingUnlocked();
        boolean isFreePackAllowed = isFreePackAllowedToSave && isAdWatched(packId);

        if (isFreePackAllowed) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        // The billing alert is chosen only when this flag is set and the pack manager reports the
        // pack as purchasable by name. Any other case falls through to the info dialog with the
        // like button hidden, so only the pro and close buttons are active.
        boolean useGoogle = settings.getBoolean("USE_GOOLE_IAP");
        boolean empty = useGoogle && AppContextProvider.getPackManager().isPurchasable(pack.getName());

        if (useGoogle && empty) {
            String message = getLockedContentMessage(activity, packId);
            showBuyProAlert(activity, message, packId, featureType, callback);
        } else {
            String message = activity.getResources().getString(R.string.feature_only_in_pro_version);
            showPackInfoDialog(activity, message, featureType, packId, false, callback);
        }
    }

    /**
     * Returns the pack-specific locked message with the pack name as its format argument, using
     * the subscription wording only when both subscription flags are true. When the name is null
     * or empty, it returns the generic pro-version text instead.
     */
    public static String getLockedContentMessage(Context context, int packId) {
        String packName = AppContextProvider.getPackManager().getPackName(packId);
        if (!TextUtils.isEmpty(packName)) {
            boolean supportSub = AppContextProvider.getSettings().getBoolean("SUB_SUPPORTED") && AppContextProvider.getSettings().getBoolean("BILLING_SUB_SUPPORTED");
            return context.getResources().getString(supportSub ? R.string.locked_content_message_with_subscription : R.string.locked_content_message, packName);
        } else {
            return context.getResources().getString(R.string.feature_only_in_pro_version);
        }
    }

    public static void showPackInfoDialog(
            Activity activity,
            String message,
            String featureType,
            int packId,
            boolean showLike,
            Callback callback
    ) {
        // The default back button and button row are hidden, and the additional button row is
        // shown in their place.
        View view = View.inflate(activity, R.layout.pack_info_dialog, null);
        view.findViewById(R.id.back_btn).setVisibility(View.GONE);
        view.findViewById(R.id.buttons_layout).setVisibility(View.GONE);
        LinearLayout additionalButtonsLayout = (LinearLayout) view.findViewById(R.id.additional_buttons_layout);
        additionalButtonsLayout.setVisibility(View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        // The dialog is created before the click listeners are attached so each listener can
        // capture it and dismiss it.
        final AlertDialog dialog = builder.create();

        ImageView iconView = (ImageView) view.findViewById(R.id.pack_banner);
        Glide.with(activity).load(AppContextProvider.getPackManager().getPackBanner(packId)).into(iconView);
        // The sale badge appears only for a positive value; a setting of 30, for example, renders
        // as "-30%". Zero or a negative value leaves the badge in its layout state.
        if (AppContextProvider.getSettings().getInt("SHOW_PRO_DEAL2") > 0) {
            view.findViewById(R.id.corner_sale).setVisibility(View.VISIBLE);
            TextView saleText = (TextView) view.findViewById(R.id.text_sale);
            saleText.setVisibility(View.VISIBLE);
            saleText.setText("-" + AppContextProvider.getSettings().getInt("SHOW_PRO_DEAL2") + "%");
        }
        ((TextView) view.findViewById(R.id.pack_name)).setText(AppContextProvider.getPackManager().getPackName(packId));
        ((TextView) view.findViewById(R.id.pack_description)).setText(message);
        View likeBtn = view.findViewById(R.id.like_btn);

        View proBtn = view.findViewById(R.id.pro_btn);
        View closeBtn = view.findViewById(R.id.close_btn);
        // Counts the visible weighted buttons: the like button adds one only when showLike is
        // true, and the pro button always adds one.
        int buttonCount = 0;
        if (showLike) {
            likeBtn.setVisibility(View.VISIBLE);
            likeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before calling back, so the callback runs with the dialog already
                    // closing.
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });

            buttonCount++;
        }
        buttonCount++;
        proBtn.setVisibility(View.VISIBLE);
        proBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppContextProvider.trackEvent("PurchasePRO", new String[]{"featureType", featureType});
                AppContextProvider.openMarket(activity, "com.ixlevia.photostudio_pro");
                dialog.dismiss();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The weight sum is one more than the counted buttons: 2 when showLike is false and 3 when
        // it is true.
        additionalButtonsLayout.setWeightSum(buttonCount + 1);

        dialog.show();
    }

    /**
     * The bounded type lets one object serve as both the host activity and the purchaser, which is
     * why the listeners below pass activity twice.
     */
    public static <A extends Activity & IABPurchaser> void showBuyProAlert(final A activity, final String message, int packId, final String featureType, final Callback callback) {
        boolean supportSub = AppContextProvider.getSettings().getBoolean("SUB_SUPPORTED") && AppContextProvider.getSettings().getBoolean("BILLING_SUB_SUPPORTED");

        Resources resources = activity.getResources();

        final Pack pack = AppContextProvider.getPackManager().getPack(packId);

        String proButton = resources.getString(supportSub ? R.string.subscription : R.string.buy_pro);

        // Maps the buttons as follows: positive closes, negative offers the subscription or pro
        // upgrade, and neutral buys this pack. The neutral label comes from PriceProvider for the
        // pack name, with the buy_now string passed along.
        BuyPackDialog.newInstance(packId)
                .setMessage(message)
                .setPositiveTextResId(R.string.close)
                .setNegativeText(proButton)
                .setNeutralText(PriceProvider.getPrice(activity, pack.getName(), resources.getString(R.string.buy_now)))
                .setNeutralIconRes(R.drawable.ic_alert_buy_icon)
                .setNegativeIconRes(supportSub ? R.drawable.ic_subscribe : R.drawable.alert_pro)
                .build()
                .setListener(new BuyPackDialog.ButtonListener() {
                    @Override
                    public void onNegativeClick() {
                        // With subscriptions enabled, the negative button buys the pack with id
                        // 7777 through the subscription dialog flow. Without them, it tracks the
                        // event and opens the pro app's market page like the info dialog does.
                        if (supportSub) {
                            Pack subPack = AppContextProvider.getPackManager().getPack(7777);
                            startPurchase(activity, activity, subPack, callback);
                        } else {
                            AppContextProvider.trackEvent("PurchasePRO", new String[]{"featureType", featureType});
                            AppContextProvider.openMarket(activity, "com.ixlevia.photostudio_pro");
                        }
                    }

                    @Override
                    public void onNeutralClick() {
                        // Buying the single pack skips the subscription dialog and goes straight
                        // to billing.
                        purchasePack(activity, activity, pack, callback);
                    }
                }).show(activity);
    }

    private static boolean isAdWatched(int packId) {
        return true;
    }

    /**
     * Shows the subscription dialog and starts billing only from its subscribe action, so closing
     * the dialog in any other way starts no purchase.
     */
    public static void startPurchase(final Activity activity, IABPurchaser iabPurchaser, final Pack pack, final Callback callback) {
        SubscriptionDialog.newInstance()
                .show(activity)
                .setListener(new SubscriptionDialog.SubscriptionListener() {
                    @Override
                    public void onSubscribe() {
                        purchasePack(activity, iabPurchaser, pack, callback);
                    }
                });
    }

    /**
     * Does nothing at all when the purchaser has no billing helper; no error is shown and the
     * callback is not called.
     */
    private static void purchasePack(final Activity activity, IABPurchaser iabPurchaser, final Pack pack, final Callback callback) {
        final BillingHelper helper = iabPurchaser.getBillingHelper();
        if (helper != null) {
            helper.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished() {
                    // A one-shot listener: it removes itself after either an update or an error,
                    // so repeated purchases do not stack listeners.
                    final BillingHelper.PurchaseListener listener = new BillingHelper.PurchaseListener() {
                        @Override
                        public void onPurchaseUpdated(List<String> purchasedItems, boolean updateAll) {
                            if (EditorConstants.debugEnabled) {
                                System.out.println("::::onPurchaseUpdated");
                            }
                            // Only a full update with at least one item counts as success; only
                            // the first item is marked purchased. The callback still runs when
                            // markPurchased returns false, but the refresh and reattach happen
                            // only when it returns true.
                            if (updateAll && !purchasedItems.isEmpty()) {
                                if (AppContextProvider.getPackManager().markPurchased(purchasedItems.get(0))) {
                                    AppContextProvider.getPackManager().refresh();
                                    RecyclerViewHelper.attachActivity(activity);
                                }

                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }
                            helper.removePurchaseListener(this);
                        }

                        @Override
                        public void onPurchaseError() {
                            if (EditorConstants.debugEnabled) {
                                System.out.println("::::onPurchaseError");
                            }
                            helper.removePurchaseListener(this);
                        }
                    };
                    // The listener is registered before purchase is called so that an update
                    // delivered during the purchase call is not missed.
                    helper.addPurchaseListener(listener);
                    helper.purchase(activity, pack.getName());
                }
            });

        }
    }
}
