/*
 * Keeps one process-wide provider in a static field that initialize creates and configure
 * completes, so the library can reach app-level objects without passing them around. Almost every
 * static getter dereferences that instance, so any of them called before initialize throws a
 * NullPointerException. The getters for packs, purchases, loggers, the key and metrics read fields
 * that stay null until configure runs. Several getters are aliases that return the same settings
 * store, pack store, pack manager or bundle cache. Layout queries read the live resource
 * configuration on each call, so they follow rotation without any stored state.
 */
package com.ixlevia.photostudio.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.ixlevia.cameraplus.pack.FilterPackManager;
import com.ixlevia.photostudio.utils.AppComponentDefaults;
import com.ixlevia.photostudio.utils.AppResourceDefaults;
import com.ixlevia.photostudio.utils.BundleCacheBase;
import com.ixlevia.photostudio.utils.events.EventLogger;
import com.ixlevia.photostudio.utils.gridSpacing;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.utils.prefs.DefaultsSource;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The library's view of the hosting app: its context, settings, pack store, purchase state,
 * operation store and layout metrics. The app calls initialize(...).configure(...) once in
 * Application.onCreate, before anything reads settings.
 */
public class AppContextProvider {

    /**
     * Each initialize call replaces this, and later static calls see only the newest provider and
     * its settings store.
     */
    private static AppContextProvider instance;

    private final Context context;
    private final SettingsStore settings;
    private final String mediaDir;
    private final String filePrefix;
    private final String fileProviderAuthority;

    /**
     * Set by configure and null before it runs.
     */
    private FilterPackManager packManager;
    private BasePackagesStore packStore;
    private EventLogger eventLogger;
    private EventLogger trackLogger;
    private AppComponentDefaults componentDefaults;
    private BundleCacheBase bundleCache;
    private AppResourceDefaults resourceDefaults;
    private gridSpacing keyProvider;
    private boolean debug;
    /**
     * Held weakly so the provider does not keep a finished activity in memory.
     */
    private WeakReference<Activity> currentActivity;

    private AppContextProvider(Context context, String prefsName, String mediaDir, String filePrefix,
                               String fileProviderAuthority) {
        // The application context outlives any activity passed in, so storing it avoids holding an
        // activity for the life of the process; the given context is kept when
        // getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.mediaDir = mediaDir;
        this.filePrefix = filePrefix;
        this.fileProviderAuthority = fileProviderAuthority;
        this.settings = new SettingsStore(this.context, prefsName);
    }

    public static AppContextProvider initialize(Context context, String prefsName, String mediaDir, String filePrefix,
                                                String fileProviderAuthority, DefaultsSource defaults) {
        instance = new AppContextProvider(context, prefsName, mediaDir, filePrefix, fileProviderAuthority);
        // Defaults may ask the provider for paths, so they load once it is in place.
        instance.settings.loadDefaults(defaults);
        return instance;
    }

    /**
     * eventLogger receives logEvent calls and trackLogger trackEvent calls; either may be null.
     */
    public AppContextProvider configure(FilterPackManager packManager, BasePackagesStore packStore,
                                        EventLogger eventLogger, EventLogger trackLogger,
                                        AppComponentDefaults componentDefaults, BundleCacheBase bundleCache,
                                        AppResourceDefaults resourceDefaults, gridSpacing keyProvider, boolean debug) {
        // Fields are stored before packStore.load() runs, and packStore must be non-null because
        // load() is called on it unconditionally.
        this.packManager = packManager;
        this.packStore = packStore;
        this.eventLogger = eventLogger;
        this.trackLogger = trackLogger;
        this.componentDefaults = componentDefaults;
        this.bundleCache = bundleCache;
        this.resourceDefaults = resourceDefaults;
        this.keyProvider = keyProvider;
        this.debug = debug;
        packStore.load();
        // Returning this lets initialize(...).configure(...) be chained in one statement.
        return this;
    }

    public static AppContextProvider getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.context;
    }

    // settings

    public static SettingsStore getSettings() {
        // getSettings, getPreferences, getSettingsStore and getConfig all return this one store.
        return instance.settings;
    }

    public static SettingsStore getPreferences() {
        return instance.settings;
    }

    public static SettingsStore getSettingsStore() {
        return instance.settings;
    }

    public static SettingsStore getConfig() {
        return instance.settings;
    }

    public static String getMediaDirectory() {
        return instance.mediaDir;
    }

    public static String getFilePrefix() {
        return instance.filePrefix;
    }

    public static String getFileProviderAuthority() {
        return instance.fileProviderAuthority;
    }

    /** The public key that purchases are verified with. */
    public static String getPublicKey() {
        // keyProvider comes from configure; the key is fetched from it on every call, not cached
        // here.
        return instance.keyProvider.getKey();
    }

    // packs and purchases

    public static BasePackagesStore getPackageStore() {
        // These four getters all return the pack store passed to configure.
        return instance.packStore;
    }

    public static BasePackagesStore getPackStore() {
        return instance.packStore;
    }

    public static BasePackagesStore getPackagesStore() {
        return instance.packStore;
    }

    public static BasePackagesStore getPackRegistry() {
        return instance.packStore;
    }

    public static FilterPackManager getPackManager() {
        return instance.packManager;
    }

    /**
     * The same manager that getPackManager returns.
     */
    public static FilterPackManager getPremiumController() {
        return instance.packManager;
    }

    public String getPackDescription(int packId) {
        // An instance method, so it reads the pack store of the provider it is called on, not
        // necessarily the current static instance.
        return packStore.getPackTitle(packId);
    }

    /** Premium means the subscription (pack 7777) has been bought. */
    public static boolean isPremium() {
        return instance.packManager.isUnlocked(7777);
    }

    public static boolean isSavingUnlocked() {
        // Saving, full version and hidden banner all follow isPremium, so they switch together
        // when the purchase state changes.
        return isPremium();
    }

    public static boolean isFullVersion() {
        return isPremium();
    }

    public static boolean isBannerHidden() {
        return isPremium();
    }

    /** 1 for a premium user, 0 for the free version. */
    public static int getVersionType() {
        return isPremium() ? 1 : 0;
    }

    public static boolean isWatermarkEnabled() {
        // Read from settings on each call, so a change to CONFIG_DRAW_WATERMARK applies at once.
        return instance.settings.getBoolean("CONFIG_DRAW_WATERMARK");
    }

    public static AppComponentDefaults getStickerDefaults() {
        return instance.componentDefaults;
    }

    // operations

    public static BundleCacheBase getBundleCache() {
        return instance.bundleCache;
    }

    public static BundleCacheBase getOperationsManager() {
        // Same cache object as getBundleCache.
        return instance.bundleCache;
    }

    // events

    public static void logEvent(String event, String[] keyValues) {
        // logEvent goes to eventLogger and trackEvent to trackLogger, both through send.
        send(instance.eventLogger, event, keyValues);
    }

    public static void trackEvent(String event, String[] keyValues) {
        send(instance.trackLogger, event, keyValues);
    }

    public static void logEventWithParams(String event, Map<String, String> params) {
        // With no eventLogger the event is dropped without error.
        if (instance.eventLogger != null) {
            instance.eventLogger.logEventWithParams(event, params);
        }
    }

    private static void send(EventLogger logger, String event, String[] keyValues) {
        // A missing logger drops the event before the map is built.
        if (logger == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        // keyValues is read as key, value pairs; a trailing key without a value is skipped, so
        // {"a","1","b"} sends {a=1}. A repeated key keeps its last value, and keyValues must be
        // non-null.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        logger.logEventWithParams(event, params);
    }

    // activities

    public static void openMarket(Activity activity, String packageName) {
        try {
            // The market scheme opens an installed store app; when no activity handles it, the web
            // page is opened instead, and an exception from that second start propagates to the
            // caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static boolean isDestroyed(Activity activity) {
        // A null activity counts as destroyed, and the null check comes first so no call is made
        // on it.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static void attachActivity(Activity activity) {
        // Replaces any earlier activity.
        instance.currentActivity = new WeakReference<>(activity);
    }

    public static Activity getCurrentActivity() {
        // Null when no activity was attached or the attached one has been collected.
        return instance.currentActivity == null ? null : instance.currentActivity.get();
    }

    /** Menu buttons shown outside the list act like the list's items. */
    public static boolean forwardMenuClicks() {
        return true;
    }

    public static boolean hasStoragePermission() {
        return hasStoragePermission(instance.context);
    }

    public static boolean hasStoragePermission(Context context) {
        // Only the external-storage write permission is checked; other storage permissions are not
        // considered.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionGranted() {
        return hasStoragePermission();
    }

    public static int getResourceId(String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists in the app
        // package.
        return instance.context.getResources().getIdentifier(name, type, instance.context.getPackageName());
    }

    public static boolean isDebug() {
        return instance.debug;
    }

    // layout

    private static Configuration configuration() {
        return instance.context.getResources().getConfiguration();
    }

    public static boolean isLandscape() {
        // Anything other than landscape, including an undefined orientation, makes isPortrait
        // true.
        return configuration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait() {
        return !isLandscape();
    }

    public static boolean isTablet() {
        // Uses the smallest width so rotation does not change the answer: a 360dp-wide phone gives
        // false, a 600dp or wider screen true.
        return configuration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    public static boolean isTabletLayout() {
        return isTablet();
    }

    public static boolean isLargeScreen() {
        // Masks the size bits; both large and xlarge pass, since xlarge has the higher constant.
        return (configuration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isSmallScreen() {
        // Only the small size class matches, not normal or larger.
        return (configuration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /** Tools stand beside the photo rather than below it. */
    public static boolean isSideLayout() {
        // isSideLayout, isVerticalMenu and hasVerticalList all follow orientation alone.
        return isLandscape();
    }

    public static boolean isVerticalMenu() {
        return isLandscape();
    }

    public static boolean hasVerticalList() {
        return isLandscape();
    }

    /** The text editor's layout for small screens has no category row: the bar takes its buttons. */
    public static boolean hasBottomToolButtons() {
        return isSmallScreen();
    }

    public static boolean hasBottomBarMenu() {
        // Portrait is the only condition for showing the bottom bar menu.
        return isPortrait();
    }

    public static boolean isLightTheme() {
        // Fixed to false; no setting changes it.
        return false;
    }

    public static boolean isGridModeEnabled() {
        // Read from settings on each call.
        return instance.settings.getBoolean("DISPLAY_GRID");
    }

    public static int getLoupeRadius() {
        // These metrics come from the resourceDefaults given to configure, with the application
        // context passed in, so they depend on configure having run.
        return instance.resourceDefaults.getLoupeRadius(instance.context);
    }

    public static int getPreviewSize() {
        return instance.resourceDefaults.getPreviewSize(instance.context);
    }

    public static int getMenuCellSize() {
        return instance.resourceDefaults.getMenuCellSize(instance.context);
    }

    public static int getMiniatureSize() {
        return instance.resourceDefaults.getMiniatureSize(instance.context);
    }

    public static int getRowHeight() {
        return instance.resourceDefaults.getRowHeight(instance.context);
    }

    public static int getPaddingUnit() {
        return instance.resourceDefaults.getPaddingUnit(instance.context);
    }

    public static int getElementPadding() {
        return instance.resourceDefaults.getElementPadding(instance.context);
    }
}
