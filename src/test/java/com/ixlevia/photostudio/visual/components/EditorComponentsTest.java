/*
 * Robolectric tests that run the editor components inside a small host activity and check what
 * they report back. The host appends a string to one shared events list from each callback it
 * overrides. Most tests build a component, force a size with layout(), send synthetic touches
 * through touch() or tap(), and then check either the events list or a listener the test installs
 * itself. The dialog tests idle the main looper, because results and delayed shows arrive as
 * posted work. Colour slots are read back from AppContextProvider settings.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.listeners.ColorActionListener;
import com.ixlevia.photostudio.listeners.ColorChangeListener2;
import com.ixlevia.photostudio.listeners.ColorListener;
import com.ixlevia.photostudio.listeners.CustomScrollBarValueListener;
import com.ixlevia.photostudio.listeners.GlowListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shared editor components in a small host activity that implements the callbacks the editors
 * implement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorComponentsTest {

    /**
     * Acts as the context for every component under test; the tests expect components built with
     * this activity to report clicks, colour confirmation and scroll-bar changes to it.
     */
    public static class HostActivity extends Activity implements View.OnClickListener, ColorActionListener,
            ColorChangeListener2, CustomScrollBarValueListener, GlowListener {
        /**
         * An ordered log of callbacks in the form "click <id>", "value <n>" and so on; tests read
         * the last entry or compare the whole list, so any extra callback shows up in the
         * assertions.
         */
        final List<Object> events = new ArrayList<>();
        BottomBar bottomBar;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The root gets the id root_layout so that tests can find it and attach or detach
            // views such as the picker layout and the colour panel.
            RelativeLayout root = new RelativeLayout(this);
            root.setId(R.id.root_layout);
            bottomBar = new BottomBar(this);
            bottomBar.setId(R.id.configuration_component_layout);
            root.addView(bottomBar, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            setContentView(root);
        }

        @Override
        public void onClick(View v) {
            // The view id is recorded so that the order of several clicks can be checked.
            events.add("click " + v.getId());
        }

        @Override
        public void onColorConfirmed() {
            events.add("confirmed");
        }

        @Override
        public void onScrollEnded(CustomScrollBar scrollBar) {
            // The progress is read when the callback runs, so the entry shows the value at that
            // moment and not the final value.
            events.add("ended " + scrollBar.getProgress());
        }

        @Override
        public void onValueChanged(CustomScrollBar scrollBar) {
            events.add("value " + scrollBar.getProgress());
        }

        @Override
        public void onProgressChanged(CustomScrollBar scrollBar) {
            events.add("progress " + scrollBar.getProgress());
        }
    }

    /**
     * A new activity is created for each test; setup() takes it through create, start and resume
     * before any test code runs.
     */
    private HostActivity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * Exact measure specs force the given size whatever the view's layout params are, and the view
     * is then placed at the origin, so touch coordinates are relative to the view's own top left.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * The down time and the event time are both taken from one clock reading, and the meta state
     * is 0; the event is recycled right after dispatch, so the view has to handle it
     * synchronously.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A down and an up at the same point with no move between them, which the components treat as
     * a tap rather than a drag.
     */
    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void bottomBarButtonsReachTheHostsClickHandler() {
        host.bottomBar.showApplyButton();
        host.bottomBar.showCloseButton();

        // Cross is clicked before apply, and the assertions below depend on that order.
        host.findViewById(R.id.bottom_bar_cross_button).performClick();
        host.findViewById(R.id.bottom_bar_apply_button).performClick();

        assertEquals(2, host.events.size());
        assertEquals("click " + R.id.bottom_bar_cross_button, host.events.get(0));
        assertEquals("click " + R.id.bottom_bar_apply_button, host.events.get(1));
    }

    @Test
    public void scrollBarReportsItsValueAndTheEndOfADrag() {
        ScrollBarContainer container = host.bottomBar.addScrollBar(0, R.id.menu_zero_angle, 0);
        CustomScrollBar bar = (CustomScrollBar) container.getChildAt(0);
        layout(bar, 320, 90);

        // Index 1 is used both to set and to read the bar; only the last event is checked, because
        // setting a value may log more than one entry.
        container.setBarValue(1, 20);
        assertEquals("value 20", host.events.get(host.events.size() - 1));

        // A drag in the middle band to the right end gives the maximum.
        touch(bar, MotionEvent.ACTION_DOWN, 160, 45);
        // x 400 lies beyond the 320 px width, so the expected 50 is the end of the range, not a
        // value proportional to 400.
        touch(bar, MotionEvent.ACTION_MOVE, 400, 45);
        touch(bar, MotionEvent.ACTION_UP, 400, 45);
        // The "ended" entry is logged when the finger lifts, after the value entries from the
        // move.
        assertEquals("ended 50", host.events.get(host.events.size() - 1));
        assertEquals(50, container.getBarProgress(1));
    }

    @Test
    public void aNarrowScrollBarReadsBackTheValueItWasSet() {
        ScrollBarContainer container = host.bottomBar.addScrollBar(0, R.id.menu_zero_angle, 0);
        CustomScrollBar bar = (CustomScrollBar) container.getChildAt(0);
        // 200 px between the paddings: two pixels a step
        int padding = host.getResources().getDimensionPixelSize(R.dimen.padding_left);
        layout(bar, 200 + 2 * padding, 90);

        // With only two pixels a step, setting 0 and reading it back checks that the round trip
        // through pixels neither drifts nor goes below the range.
        container.setBarValue(1, 0);
        assertEquals("value 0", host.events.get(host.events.size() - 1));
        assertEquals(0, container.getBarProgress(1));
    }

    @Test
    public void paletteReportsTheTappedColourAndConfirmsOnASecondTap() {
        final List<Integer> selected = new ArrayList<>();
        int width = 720;
        ColorPickerPanel panel = new ColorPickerPanel(host, new RelativeLayout.LayoutParams(width, 600));
        ColorPaletteView palette = panel.getColorView();
        palette.setColorListener(new ColorListener() {
            @Override
            public void onColorSelected(int color) {
                selected.add(color);
            }
        });
        // The panel is shown before its palette is laid out, and the height comes from
        // getContentHeight() so that every row fits.
        panel.setVisible(true);
        layout(palette, width, palette.getContentHeight());

        // The cell in row 1, column 2 of the grid.
        int itemSize = host.getResources().getDimensionPixelSize(R.dimen.gradient_item_size);
        int padding = host.getResources().getDimensionPixelSize(R.dimen.color_padding);
        // For example, with itemSize 60 and padding 10, perRow is 720 / 80 = 9 and startX is (720
        // - 70 * 9) / 2 = 45, which centres the grid.
        int perRow = width / (itemSize + 2 * padding);
        int startX = (width - (itemSize + padding) * perRow) / 2;
        // The tap lands in the middle of column 2, and one row step below the top padding, in the
        // middle of row 1.
        float x = startX + 2 * (itemSize + padding) + itemSize / 2f;
        float y = padding + (itemSize + padding) + itemSize / 2f;

        tap(palette, x, y);
        // The colours list is read row by row, so row 1, column 2 is index perRow + 2.
        assertEquals(Collections.singletonList(ColorPaletteView.colors.get(perRow + 2)), selected);

        // A second tap on the cell that is already selected sends "confirmed" to the host; this
        // must be the only host event in the test.
        tap(palette, x, y);
        assertEquals(Collections.<Object>singletonList("confirmed"), host.events);
    }

    @Test
    public void loupeReportsTheColourUnderTheFinger() {
        // A 400 × 400 layout with blue in x 0–199 and red, aligned to the right, in x 200–399.
        ColorPickerLayout pickerLayout = new ColorPickerLayout(host, null);
        View left = new View(host);
        left.setBackgroundColor(Color.BLUE);
        View right = new View(host);
        right.setBackgroundColor(Color.RED);
        right.setId(View.generateViewId());
        pickerLayout.addView(left, new RelativeLayout.LayoutParams(200, 400));
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(200, 400);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pickerLayout.addView(right, rightParams);
        ((ViewGroup) host.findViewById(R.id.root_layout)).addView(pickerLayout);
        layout(pickerLayout, 400, 400);

        final List<Integer> picked = new ArrayList<>();
        pickerLayout.setListener(new ColorPickerLoupe.LoupeListener() {
            @Override
            public void onStateChanged(boolean apply) {
                picked.add(apply ? 1 : 0);
            }

            @Override
            public void onColorPicked(int pickedColor) {
                picked.add(pickedColor);
            }
        });
        pickerLayout.reset();

        // The finger goes down over red at x 300 and moves to x 100 over blue.
        touch(pickerLayout, MotionEvent.ACTION_DOWN, 300, 300);
        touch(pickerLayout, MotionEvent.ACTION_MOVE, 100, 300);
        assertEquals(Color.BLUE, pickerLayout.getColor());
        pickerLayout.setPickerActive(true);

        int n = picked.size();
        // The first report is the colour under the down point; the last two are the colour under
        // the final point and then state 1, from onStateChanged(true).
        assertEquals(Color.RED, (int) picked.get(0));
        assertEquals(Color.BLUE, (int) picked.get(n - 2));
        assertEquals(1, (int) picked.get(n - 1));
        assertFalse(pickerLayout.isColorPicked());
    }

    @Test
    public void colourListInTheBottomBarShowsTheColoursGroupAndReportsTaps() {
        final List<Integer> clicked = new ArrayList<>();
        // groupStart is 77; the list is expected to show, from index groupStart on, the group that
        // holds defaultColors[groupStart + 5].
        int groupStart = 33 + 22 + 22;
        host.bottomBar.addListView(ColorPaletteView.defaultColors[groupStart + 5], new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked.add((Integer) parent.getAdapter().getItem(position));
            }
        });
        // The horizontal list is the bar's first child after addListView().
        HorizontalListView list = (HorizontalListView) host.bottomBar.getChildAt(0);
        assertEquals(ColorPaletteView.slotGroupSizes[3], list.getAdapter().getCount());
        int item = host.getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
        // Four items wide and one item tall, so x = item * k + item / 2 is the centre of position
        // k while the list is unscrolled.
        layout(list, 4 * item, item);

        // The first tap lands at 1.5 item widths, on position 1, which gives
        // defaultColors[groupStart + 1].
        tap(list, item * 1.5f, item / 2f);
        // Dragged left by two and a half items, the same spot shows the item three further on.
        touch(list, MotionEvent.ACTION_DOWN, item * 3.5f, item / 2f);
        // The move happens in two steps, 3.5 → 2.5 → 1, so the list is scrolled by 2.5 items in
        // total.
        touch(list, MotionEvent.ACTION_MOVE, item * 2.5f, item / 2f);
        touch(list, MotionEvent.ACTION_MOVE, item * 1f, item / 2f);
        touch(list, MotionEvent.ACTION_UP, item * 1f, item / 2f);
        // A second layout pass makes the list apply the scroll before the next tap.
        layout(list, 4 * item, item);
        // 1.5 + 2.5 = 4.0 item widths into the content, which is the start of position 4; with the
        // offset at 2.5 items, the first visible position is 2.
        tap(list, item * 1.5f, item / 2f);

        assertEquals(2, list.getFirstVisiblePosition());
        assertEquals(ColorPaletteView.defaultColors[groupStart + 1], (int) clicked.get(0));
        assertEquals(ColorPaletteView.defaultColors[groupStart + 4], (int) clicked.get(1));
    }

    /** The panel shown with its shade palette, which is returned. */
    private ColorPaletteView2 showShades(ColorPickerPanel panel) {
        // showNewColorPalette() is followed by idling the main looper, so posted work runs before
        // the palette is looked up by id in the host.
        panel.setVisible(true);
        panel.showNewColorPalette();
        shadowOf(Looper.getMainLooper()).idle();
        return (ColorPaletteView2) host.findViewById(R.id.paletteView);
    }

    @Test
    public void aColourPickedInTheShadePaletteIsCommittedAsAUserSlot() {
        final List<Integer> selected = new ArrayList<>();
        ColorPickerPanel panel = new ColorPickerPanel(host, new RelativeLayout.LayoutParams(300, 300));
        panel.getColorView().setColorListener(new ColorListener() {
            @Override
            public void onColorSelected(int color) {
                selected.add(color);
            }
        });
        ColorPaletteView2 shades = showShades(panel);
        // The hue strip starts in its middle (cyan); the top right of the shade field is the full colour.
        tap(shades, shades.getWidth() - 1, 0);
        // The check allows a tolerance of 8 in each channel instead of requiring exact cyan.
        int picked = shades.getSelectedColor();
        assertTrue(Color.red(picked) < 8 && Color.green(picked) > 248 && Color.blue(picked) > 248);

        // After the commit, the listener, the first entry of the colours list and the settings key
        // of the highest numbered slot must all hold the picked colour, the last as a decimal
        // string.
        panel.commitColor();
        assertEquals(picked, (int) selected.get(selected.size() - 1));
        assertEquals(picked, (int) ColorPaletteView.colors.get(0));
        assertEquals(String.valueOf(picked), AppContextProvider.getSettings().getString("DROPPER_SLOT_COLOR_"
                + (countUserSlots() - 1), null));
    }

    @Test
    public void theShadePaletteStillPicksAfterItsPanelIsTakenOutAndPutBack() {
        // The colour picked before the panel is detached is the reference for the check after it
        // is put back.
        ColorPaletteView2 shades = showShades(new ColorPickerPanel(host, new RelativeLayout.LayoutParams(300, 300)));
        tap(shades, shades.getWidth() - 1, 0);
        int picked = shades.getSelectedColor();

        ViewGroup root = (ViewGroup) host.findViewById(R.id.root_layout);
        View colorPanel = (View) shades.getParent();
        // Removing and re-adding the panel detaches and reattaches the palette; idling lets any
        // posted work from that run.
        root.removeView(colorPanel);
        root.addView(colorPanel);
        shadowOf(Looper.getMainLooper()).idle();

        // The tap at 0, 0 first changes the selection, so the final equality shows that a new pick
        // happened and not that the old value was left in place.
        tap(shades, 0, 0);
        tap(shades, shades.getWidth() - 1, 0);
        assertEquals(picked, shades.getSelectedColor());
    }

    @Test
    public void fileChooserReturnsTheTappedFileOrEveryListedFile() throws Exception {
        // A folder with a subfolder holding c.ttf, two font files in different cases, and one text
        // file that the filter must drop.
        File dir = new File(host.getCacheDir(), "fonts");
        new File(dir, "sub").mkdirs();
        new File(dir, "sub/c.ttf").createNewFile();
        new File(dir, "a.ttf").createNewFile();
        new File(dir, "B.TTF").createNewFile();
        new File(dir, "notes.txt").createNewFile();
        final List<List<File>> results = new ArrayList<>();
        FileChooserDialog.FileSelectListener listener = new FileChooserDialog.FileSelectListener() {
            @Override
            public void onFilesSelected(ArrayList<File> files) {
                // The list is copied, so later changes to the list that was passed in cannot alter
                // what the test recorded.
                results.add(new ArrayList<>(files));
            }
        };

        // An upper-case ".TTF" filter still lists a.ttf, so the match ignores case; position 2 is
        // a.ttf because a sorts before B.
        new FileChooserDialog(host, listener, dir.getPath(), new String[] {".TTF"}, "Fonts");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // "..", then the folder, then the files by name.
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        assertEquals(Collections.singletonList(new File(dir, "a.ttf")), results.get(0));

        new FileChooserDialog(host, listener, dir.getPath(), new String[] {".ttf"}, "Fonts");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button returns every listed file; the test compares sets, so order does not
        // matter, and it idles the looper because the result arrives as posted work.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList(new File(dir, "a.ttf"), new File(dir, "B.TTF"))),
                new HashSet<>(results.get(1)));

        // A folder with one file offers no "Add all".
        dialog.getListView().performItemClick(null, 1, 1);
        // Position 1 is the folder "sub", which holds only c.ttf.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void loadingDialogAskedOffTheMainThreadShowsHalfASecondLater() throws Exception {
        // show() is called on a worker thread, and join() makes sure the call has returned before
        // the looper's clock is advanced.
        final LoadingDialog dialog = new LoadingDialog(host);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
        worker.start();
        worker.join();

        // After 400 ms the dialog must still be hidden, and after 600 ms in total it must be
        // showing.
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadingDialogAskedTwiceOffTheMainThreadStaysAwayOnceDismissed() throws Exception {
        // Two shows are requested off the main thread, and dismiss() is called before either delay
        // has passed; idling 600 ms then checks that neither delayed show brings the dialog back.
        final LoadingDialog dialog = new LoadingDialog(host);
        Runnable show = new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        };
        for (int i = 0; i < 2; i++) {
            Thread worker = new Thread(show);
            worker.start();
            worker.join();
        }

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void scrollBarValuesFollowTheOperationsTables() {
        // Each line pairs one value with one table code; the zero delta means any change in
        // rounding makes the test fail.
        assertEquals(3f, CustomScrollBar.scaleValue(-50, 103), 0f);
        assertEquals(90f, CustomScrollBar.scaleValue(50, 103), 0f);
        assertEquals(4f, CustomScrollBar.scaleValue(0, 101), 0f);
        assertEquals(50f, CustomScrollBar.scaleValue(0, 13), 0f);
        assertEquals(25f, CustomScrollBar.scaleValue(50, 15), 0f);
        assertEquals(-20f, CustomScrollBar.scaleValue(-10, 20), 0f);
        assertEquals(7f, CustomScrollBar.scaleValue(7, 1), 0f);
    }

    /**
     * Keys are counted up from 0 and the count stops at the first missing key, so count - 1 is the
     * last slot in the unbroken run.
     */
    private static int countUserSlots() {
        int count = 0;
        while (AppContextProvider.getSettings().contains("DROPPER_SLOT_COLOR_" + count)) {
            count++;
        }
        return count;
    }
}
