/*
 * Exercises the camera screen's filter panel: picking a group and a filter by the label on its
 * button, tuning it with the sliders, and meeting a locked pack. The chosen filter's number is
 * kept under CURRENT_FILTER_3 and each filter's slider values under FILTER_TUNE_VALUES followed by
 * that number, so switching filters must save and restore the sliders separately. Tapping a locked
 * filter opens a BuyPackDialog instead of applying it, and here only
 * FilterPackManager.markPurchased unlocks the pack.
 */
package com.ixlevia.cameraplus.visual;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.pack.FilterPackManager;
import com.ixlevia.gv.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class FilterPanelTest {
    /**
     * The preference store the panel writes to; the tests read the stored filter number and tune
     * values from it.
     */
    private final SettingsStore prefs = CameraApplication.getInstance().getPhotoStudioPrefs();

    /**
     * Clicks the first child of the row whose text equals the given label exactly, including any "
     * (locked)" suffix; each child is cast to TextView, and an AssertionError is thrown when no
     * label matches.
     */
    private static void click(CameraActivity activity, int rowId, String text) {
        ViewGroup row = activity.findViewById(rowId);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (text.equals(((TextView) row.getChildAt(i)).getText().toString())) {
                row.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static SeekBar bar(CameraActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void choosingAndTuningAFilterStoresItsValuesPerFilter() {
        CameraActivity activity = CameraActivityTest.startCamera();
        activity.findViewById(R.id.filter_name).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_panel).getVisibility());

        click(activity, R.id.filter_groups, "P1");
        click(activity, R.id.filter_names, "Lili");
        // Lili is filter 5, so its tune values are kept under FILTER_TUNE_VALUES5.
        assertEquals(5, prefs.getInt("CURRENT_FILTER_3"));
        assertEquals("Lili", ((TextView) activity.findViewById(R.id.filter_name)).getText().toString());

        activity.findViewById(R.id.filter_tune).performClick();
        bar(activity, R.id.filter_brightness).setProgress(70);
        bar(activity, R.id.filter_level).setProgress(80);
        bar(activity, R.id.filter_shadows).setProgress(45);
        // Each slider stores its progress minus 50: level 80 gives 30, brightness 70 gives 20,
        // shadows 45 gives -5, and untouched ones stay 0.
        assertEquals("[30,0,20,0,0,-5]", prefs.getString("FILTER_TUNE_VALUES5"));

        click(activity, R.id.filter_names, "Warm");
        assertEquals(4, prefs.getInt("CURRENT_FILTER_3"));
        // Warm has no values of its own yet, so its sliders show the neutral 50.
        assertEquals(50, bar(activity, R.id.filter_brightness).getProgress());
        // The same level as the last filter's still reaches this one.
        bar(activity, R.id.filter_level).setProgress(80);
        assertEquals("[30,0,0,0,0,0]", prefs.getString("FILTER_TUNE_VALUES4"));
        click(activity, R.id.filter_names, "Lili");
        // Returning to Lili reloads its stored values into the sliders.
        assertEquals(70, bar(activity, R.id.filter_brightness).getProgress());
        assertEquals(80, bar(activity, R.id.filter_level).getProgress());
    }

    /**
     * A filter's type names its pack; the curves packs (C1, C2) are sold, so they start locked. A
     * locked filter's tap offers its pack; the store stand-in leaves it unpaid.
     */
    @Test
    public void lockedPacksReportLockedAndTheirFiltersAreOfferedForSaleAndNotApplied() {
        BasePackagesStore packs = AppContextProvider.getPackStore();
        assertTrue(packs.isLocked(2));
        assertTrue(packs.isLocked(3));

        // Bold, in the locked pack C1: the screen starts with an unlocked filter instead.
        prefs.setInt("CURRENT_FILTER_3", 203);
        CameraActivity activity = CameraActivityTest.startCamera();
        int current = prefs.getInt("CURRENT_FILTER_3");
        assertNotEquals(203, current);
        activity.findViewById(R.id.filter_name).performClick();
        click(activity, R.id.filter_groups, "C1 (locked)");
        // The group's first filters are free.
        click(activity, R.id.filter_names, "Fresh");
        assertEquals(201, prefs.getInt("CURRENT_FILTER_3"));
        click(activity, R.id.filter_names, "Bold (locked)");
        // Runs the posted fragment transaction so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog buy = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BuyPackDialog")).getDialog();
        assertEquals("Filters Pack C1", ((TextView) buy.findViewById(R.id.pack_name)).getText().toString());
        // Dismissing the dialog leaves the pack locked and the selection at Fresh, 201.
        buy.findViewById(R.id.neutral_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(packs.isLocked(2));
        assertEquals(201, prefs.getInt("CURRENT_FILTER_3"));

        // Bought (the billing stand-in sells nothing; only this call marks it), the pack's filters apply.
        assertTrue(FilterPackManager.getInstance().markPurchased("curves_filters1"));
        // Reselecting the group lists its filters again, now without the locked suffix, so Bold
        // can be applied as 203.
        click(activity, R.id.filter_groups, "C1 (locked)");
        click(activity, R.id.filter_names, "Bold");
        assertEquals(203, prefs.getInt("CURRENT_FILTER_3"));
        assertEquals("Bold", ((TextView) activity.findViewById(R.id.filter_name)).getText().toString());
    }
}
