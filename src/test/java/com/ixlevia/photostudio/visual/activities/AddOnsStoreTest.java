/*
 * Runs the add-ons store screen under Robolectric against a local pack server, whose URL is
 * written into the app settings before each test. Tests reach the store from an editor's add-on
 * call or from the sticker chooser's "Download more" entry. They then find a pack's card in the
 * pager's list pages, click its button and poll with waitFor, which keeps idling the main looper
 * so that work done elsewhere can post its results. Pack state is read back through the shared
 * pack store, pack manager and StickerManager, so assertions check what the whole app sees, not
 * only the card.
 */
package com.ixlevia.photostudio.visual.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevia.host.PackServer;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.PackWrapper;
import com.ixlevia.photostudio.utils.StickerManager;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.utils.packs.PackDownloadManager;
import com.ixlevia.photostudio.visual.components.AddOnsListElement;
import com.ixlevia.photostudio.visual.components.PackPurchaseDialogs;
import com.ixlevia.resources.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The add-ons store opened from an editor: sticker packs from the local pack server, downloaded
 * and installed into the sticker lists, removed; locked packs offered for purchase, which the
 * store answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class AddOnsStoreTest {
    /**
     * Pack ids on the local server; a downloaded pack's stickers are expected to get ids packId *
     * 100 + index, so the first Shapes sticker is 20100.
     */
    private static final int SHAPES = 201;
    private static final int STARS = 202;
    private static final int HEARTS = 203;

    /**
     * Looked up through AppContextProvider on each call, so assertions read the store the app
     * itself is using.
     */
    private static BasePackagesStore store() {
        return AppContextProvider.getPackStore();
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts with PACK_SERVER_URL pointing at the local server; the
        // unreachable-server test overwrites it later.
        useServer();
    }

    @After
    public void tearDown() {
        StickerChoosersTest.closeStarted();
    }

    /** The app's pack URLs point at the local pack server. */
    static void useServer() throws Exception {
        AppContextProvider.getSettings().putString("PACK_SERVER_URL", PackServer.start().getUrl());
    }

    /**
     * Polls for up to 10 seconds, idling the main looper and sleeping 10 ms between tries; the
     * assertion fails with "timed out" once the deadline has passed. A last idle after the
     * condition turns true runs anything posted at that same moment.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The store as an editor's add-on button opens it. */
    private AddOnsSwipeyTabsActivity openStore() throws Exception {
        BaseActivity editor = StickerChoosersTest.start(BaseActivity.class, new Intent());
        // The editor is expected to start the store as its next activity, which
        // openStore(Activity) then reads from the shadow.
        editor.openAddOns(100);
        return openStore(editor);
    }

    /** The store the activity started, once the pack list has come. */
    static AddOnsSwipeyTabsActivity openStore(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the shadow's queue; the assertion fails if
        // anything other than the store was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(AddOnsSwipeyTabsActivity.class.getName(), intent.getComponent().getClassName());
        final AddOnsSwipeyTabsActivity activity = StickerChoosersTest.start(AddOnsSwipeyTabsActivity.class, intent);
        // The pack list comes from the server asynchronously, so the Shapes card appearing marks
        // the list as loaded and laid out.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return card(activity, SHAPES) != null;
            }
        });
        return activity;
    }

    /**
     * Searches every ListView page the pager holds for the row bound to packId, and returns null
     * when no laid-out row shows it, as before the list loads. Each row is cast to
     * AddOnsListElement, so pages must hold only pack cards.
     */
    private static AddOnsListElement card(Activity activity, int packId) {
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.add_ons_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof ListView) {
                ListView page = (ListView) pager.getChildAt(i);
                for (int j = 0; j < page.getChildCount(); j++) {
                    AddOnsListElement card = (AddOnsListElement) page.getChildAt(j);
                    if (card.getPack().getId() == packId) {
                        return card;
                    }
                }
            }
        }
        return null;
    }

    private void download(final AddOnsSwipeyTabsActivity activity, final int packId) throws Exception {
        AddOnsListElement card = card(activity, packId);
        // The checks right after the click run before any idle, so they see the card as the click
        // left it.
        card.findViewById(R.id.button).performClick();
        // the progress bar stands where the button was
        assertEquals(View.VISIBLE, card.findViewById(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.button).getVisibility());
        awaitDownload(packId);
        // Each pack on the local server is expected to install 8 stickers; the Stars test reads
        // indexes 4 and 5 of that list.
        assertTrue(store().isInstalled(packId));
        assertEquals(8, StickerManager.getInstance().getPackCliparts(packId).size());
    }

    /** Waits until the pack's download has ended and the stickers are loaded again. */
    static void awaitDownload(final int packId) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !PackDownloadManager.getInstance().isDownloading(packId);
            }
        });
        // StickerChoosersTest.awaitStickers follows so that getPackCliparts returns the new pack
        // rather than the list from before the install.
        StickerChoosersTest.awaitStickers();
    }

    /**
     * From the sticker editor's "+" chooser, "Download more" opens the store on the sticker packs;
     * a downloaded pack's stickers are in the chooser, one is placed in the editor; the pack is
     * deleted again.
     */
    @Test
    public void stickerPackIsDownloadedFromTheChooserIntoTheEditorAndDeleted() throws Exception {
        StickerChoosersTest.prepareEditor();
        EditorStickersActivity editor = StickerChoosersTest.startEditor(false);
        Intent request = StickerChoosersTest.plus(editor);
        StickerChooserActivity chooser = StickerChoosersTest.chooser(request);
        chooser.onBackPressed();
        StickerChoosersTest.idle();
        StickerChoosersTest.clickCategory(chooser, "Download more");
        final AddOnsSwipeyTabsActivity activity = openStore(chooser);
        // The local server offers three sticker packs, and Shapes is not installed yet.
        assertEquals(3, store().getPackIds(BasePackagesStore.ContentType.STICKERS).length);
        assertFalse(store().isInstalled(SHAPES));

        download(activity, SHAPES);
        // -1 is only the default for a missing extra, so it cannot pass for SHAPES.
        assertEquals(SHAPES, shadowOf(activity).getResultIntent().getIntExtra("LAST_DOWNLOADED_PACK_ID", -1));
        Vector<Clipart> stickers = StickerManager.getInstance().getPackCliparts(SHAPES);
        // The stickers vector keeps the file path, which lets the test check after the deletion
        // that the same file is gone.
        assertTrue(new File(stickers.get(0).getFullPath()).isFile());
        assertEquals(SHAPES * 100, stickers.get(0).getId());
        // the installed pack is kept across a reload of the store
        AppContextProvider.getPackManager().refresh();
        assertTrue(store().isInstalled(SHAPES));

        // the chooser behind the store lists the pack; its second sticker goes to the editor
        StickerChoosersTest.clickCategory(chooser, "Shapes");
        RecyclerView grid = StickerChoosersTest.packGrid(chooser);
        // Index 1 in the grid is the second sticker, 201 * 100 + 1 = 20101; the editor must show
        // that same id.
        assertEquals(SHAPES * 100 + 1, StickerChoosersTest.pick(chooser, grid, 1, editor, request));
        assertEquals(SHAPES * 100 + 1, StickerChoosersTest.placedSticker(editor));

        // On an installed pack the same button deletes it; the card is looked up afresh instead of
        // reusing an older view.
        card(activity, SHAPES).findViewById(R.id.button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The tag going back to TAG_DOWNLOAD marks the deletion as done.
                return "TAG_DOWNLOAD".equals(card(activity, SHAPES).findViewById(R.id.button).getTag());
            }
        });
        assertFalse(store().isInstalled(SHAPES));
        assertFalse(new File(stickers.get(0).getFullPath()).exists());
    }

    @Test
    public void downloadFromAServerThatIsNotThereLeavesThePackUninstalled() throws Exception {
        final AddOnsSwipeyTabsActivity activity = openStore();
        // The setting changes only after openStore has loaded the list from the working server, so
        // only the download goes to port 1 on localhost, where nothing is expected to answer.
        AppContextProvider.getSettings().putString("PACK_SERVER_URL", "http://localhost:1/");
        card(activity, SHAPES).findViewById(R.id.button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The button is INVISIBLE during a download, so its return to VISIBLE marks the
                // failed download as over.
                return card(activity, SHAPES).findViewById(R.id.button).getVisibility() == View.VISIBLE;
            }
        });
        assertFalse(store().isInstalled(SHAPES));
        assertEquals("TAG_DOWNLOAD", card(activity, SHAPES).findViewById(R.id.button).getTag());
    }

    /** A pack tile's purchase: a free pack is fetched, a locked one is bought and stays unpaid. */
    @Test
    public void purchaseFetchesAFreePackAndLeavesALockedOneUnpaid() throws Exception {
        AddOnsSwipeyTabsActivity activity = openStore();
        // Selecting the locked Stars pack starts no download, so one idle is enough before
        // checking.
        activity.onSelected(new PackWrapper(store().getPack(STARS)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PackDownloadManager.getInstance().isDownloading(STARS));
        assertTrue(store().isLocked(STARS));

        // Hearts is expected to be fetched and installed, which takes network time and is polled
        // for.
        activity.onSelected(new PackWrapper(store().getPack(HEARTS)));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return store().isInstalled(HEARTS);
            }
        });
    }

    /**
     * The idle commits pending fragment transactions so the dialog fragment can be found by tag;
     * null is returned when no fragment has that tag.
     */
    private static Dialog dialog(AddOnsSwipeyTabsActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    @Test
    public void lockedPackIsBoughtUnpaidAndUnlocksOnlyByTheTestsPurchase() throws Exception {
        AppContextProvider.getSettings().putString("USE_GOOLE_IAP", "1");
        AddOnsSwipeyTabsActivity activity = openStore();
        download(activity, STARS);
        // the first five stickers are free, the rest belong to the locked pack
        Vector<Clipart> stickers = StickerManager.getInstance().getPackCliparts(STARS);
        // Indexes 0 to 4 carry pack id 0 and index 5 onward carry STARS, which tells the free part
        // of the download from the locked part.
        assertEquals(0, stickers.get(4).getPackId());
        assertEquals(STARS, stickers.get(5).getPackId());
        assertTrue(store().isPro(STARS));
        AddOnsListElement card = card(activity, STARS);
        // An installed but still locked pack shows TAG_OPTIONS, not TAG_DELETE, and the lock icon.
        assertEquals("TAG_OPTIONS", card.findViewById(R.id.button).getTag());
        assertEquals(View.VISIBLE, card.findViewById(R.id.lock).getVisibility());

        // "buy" in the card's menu: the buy-pack dialog, then the store's purchase page
        activity.onPackDownload(card);
        Dialog buy = dialog(activity, "BuyPackDialog");
        // The button is a view group whose second child holds its label.
        TextView price = (TextView) ((ViewGroup) buy.findViewById(R.id.neutral_btn)).getChildAt(1);
        assertEquals(activity.getString(R.string.buy_now), price.getText().toString());
        // The purchase page completes no purchase here, so Stars stays locked after the idle.
        buy.findViewById(R.id.neutral_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store().isLocked(STARS));
        // A one-element array lets the anonymous callback record a call, as captured locals must
        // be effectively final.
        final boolean[] saved = {false};
        PackPurchaseDialogs.Callback save = new PackPurchaseDialogs.Callback() {
            @Override
            public void onSuccess() {
                saved[0] = true;
            }
        };
        // While the pack is locked, checkProAccess must not call onSuccess.
        PackPurchaseDialogs.checkProAccess(activity, STARS, "stickers", save);
        assertFalse(saved[0]);

        // the test's own purchase unlocks the pack through the pack manager
        String sku = store().getPack(STARS).getSku();
        // markPurchased must return true for the pack's sku, and refresh is called before the lock
        // is checked again.
        assertTrue(AppContextProvider.getPackManager().markPurchased(sku));
        AppContextProvider.getPackManager().refresh();
        assertFalse(store().isLocked(STARS));
        PackPurchaseDialogs.checkProAccess(activity, STARS, "stickers", save);
        assertTrue(saved[0]);
        // Telling the activity the list changed and idling rebinds the card, which then offers
        // deletion and hides the lock.
        activity.onPackListChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TAG_DELETE", card(activity, STARS).findViewById(R.id.button).getTag());
        assertEquals(View.GONE, card(activity, STARS).findViewById(R.id.lock).getVisibility());
    }

    /**
     * As with the buy button, the label is the button's second child.
     */
    private static String negativeText(Dialog buy) {
        return ((TextView) ((ViewGroup) buy.findViewById(R.id.negative_btn)).getChildAt(1)).getText().toString();
    }

    @Test
    public void subscriptionIsOfferedOnlyWhenTheAppAndTheStoreSupportIt() throws Exception {
        // Both switches are on before the store opens; the last step turns SUB_SUPPORTED alone
        // back off.
        AppContextProvider.getSettings().putString("USE_GOOLE_IAP", "1");
        AppContextProvider.getSettings().putString("SUB_SUPPORTED", "1");
        AddOnsSwipeyTabsActivity activity = openStore();
        String message = PackPurchaseDialogs.getLockedContentMessage(activity, STARS);

        // before the store was asked, the pro app is offered: its market page
        PackPurchaseDialogs.showBuyProAlert(activity, message, STARS, "stickers", null);
        Dialog buy = dialog(activity, "BuyPackDialog");
        assertEquals(activity.getString(R.string.buy_pro), negativeText(buy));
        buy.findViewById(R.id.negative_btn).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.ixlevia.photostudio_pro"), market.getData());
        shadowOf(Looper.getMainLooper()).idle();

        // the store supports subscriptions: the subscription pack 7777 is offered, and refused
        activity.getBillingHelper().startSetup(new com.ixlevia.photostudio.billing.iab.BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished() {
            }
        });
        message = PackPurchaseDialogs.getLockedContentMessage(activity, STARS);
        assertEquals(activity.getString(R.string.locked_content_message_with_subscription, "Stars"), message);
        PackPurchaseDialogs.showBuyProAlert(activity, message, STARS, "stickers", null);
        buy = dialog(activity, "BuyPackDialog");
        assertEquals(activity.getString(R.string.subscription), negativeText(buy));
        buy.findViewById(R.id.negative_btn).performClick();
        Dialog subscription = dialog(activity, "SubscriptionDialog");
        assertNotNull(subscription);
        // Subscribing completes nothing: the app stays non-premium and the subscription pack 7777
        // stays locked.
        subscription.findViewById(R.id.subscribe_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppContextProvider.isPremium());
        assertTrue(store().isLocked(7777));

        // without the app's own switch the store's support is not enough
        AppContextProvider.getSettings().putString("SUB_SUPPORTED", "0");
        // The subscription message is reused, yet with SUB_SUPPORTED at "0" the button offers the
        // pro app again.
        PackPurchaseDialogs.showBuyProAlert(activity, message, STARS, "stickers", null);
        assertEquals(activity.getString(R.string.buy_pro), negativeText(dialog(activity, "BuyPackDialog")));
        // Nothing was started after the market intent was taken off the queue, including by the
        // subscribe click.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
