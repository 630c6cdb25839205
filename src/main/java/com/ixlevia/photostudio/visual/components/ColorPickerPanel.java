/*
 * Builds the colour picker inside the activity's root layout: a hidden panel with a translucent
 * backdrop, a ScrollView holding the ColorPaletteView grid, and a ColorPaletteView2 shade palette
 * on top. Editing starts with showEditColorPalette or showNewColorPalette, which save the
 * background categories' visibility, show the palette and put a PaletteScrollbar in the bottom
 * bar. Scrollbar changes come back through onColorChanged to set the palette's base colour.
 * commitColor writes the shade back to the grid, editing the focused slot or adding a new one,
 * hides the palette and restores the saved visibility, so a show method has to run first to create
 * the scrollbar it reads.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ixlevia.core.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.listeners.ColorActionListener;
import com.ixlevia.photostudio.listeners.ColorChangeListener;
import com.ixlevia.photostudio.utils.ColorUtils;

public class ColorPickerPanel implements PaletteScrollbar.ColorChangeListener {
    private Activity activity;
    private ScrollView scrollView;

    private PaletteScrollbar scrollbar;
    private ColorActionListener colorActionListener;
    private RelativeLayout colorPanel;
    private ColorPaletteView colorView;
    private ColorPaletteView2 paletteView;
    private RelativeLayout rootLayout;
    private boolean paletteShown;
    private int savedVisibility;
    private View backgroundCategories;

	public ColorPickerPanel(Activity activity, RelativeLayout.LayoutParams params) {
        this.activity = activity;

        // The activity doubles as the ColorActionListener handed to the grid for confirmations;
        // any other activity is rejected with a ClassCastException before any view is built.
        if (activity instanceof ColorActionListener) {
        	colorActionListener = (ColorActionListener) activity;
        	 
        } else
        	throw new ClassCastException(activity.getClass().getSimpleName()+ " must implement OnColorActionListener");
        
        rootLayout = (RelativeLayout) activity.findViewById(R.id.root_layout);
        buildLayout(params);
    }

	private void buildLayout(RelativeLayout.LayoutParams params) {
		RelativeLayout.LayoutParams lp;
		backgroundCategories = rootLayout.findViewById(R.id.background_categories);
		
    	colorView = new ColorPaletteView(activity, this, params.width);
    	// Selecting the saved shapes colour can add it as a new user slot, which already calls
    	// back into updateHeight on this panel.
    	colorView.setSelectedColor(AppContextProvider.getSettings().getIntOrZero("SHAPES_COLOR"));    	
    	colorView.setOnColorActionListener(colorActionListener);

		paletteView = new ColorPaletteView2(activity);
		paletteView.setId(R.id.paletteView);
		paletteView.setVisibility(View.GONE);

		lp = new RelativeLayout.LayoutParams(params.width, params.height);
		// In the side layout the palette is narrowed by the grid's left offset less one padding
		// and pinned to the right edge; otherwise it sits at the bottom.
		if (AppContextProvider.isSideLayout()) {
			lp.width = (int) (lp.width - (colorView.getLeftOffset() - activity.getResources().getDimensionPixelSize(R.dimen.color_padding)));
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		paletteView.setLayoutParams(lp);

    	
    	// create root color layout
    	colorPanel = new RelativeLayout(activity);
    	colorPanel.setId(R.id.color_component);
    	colorPanel.setLayoutParams(params);
    	colorPanel.setGravity(Gravity.BOTTOM);
    	// Panel and grid stay hidden until setVisible(true).
    	colorPanel.setVisibility(View.GONE);
    	colorView.setVisibility(View.INVISIBLE);
    	
        rootLayout.addView(colorPanel);
    	
    	// add background
    	FrameLayout customParent = new FrameLayout(activity);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        customParent.setLayoutParams(lp);
        // The translucent backdrop, alpha 77 of 255, is used only when there is no background
        // categories view or it is visible.
        if (backgroundCategories == null || backgroundCategories.getVisibility() == View.VISIBLE) {
        	customParent.setBackgroundColor(activity.getResources().getColor(R.color.color_picker_background_color));
        	customParent.getBackground().setAlpha(77);
        }
        colorPanel.addView(customParent);
        
        // if portrait
        if (!AppContextProvider.isLandscape()) {
        	lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
        	// landscape
        	lp = new RelativeLayout.LayoutParams(params.width, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        
        scrollView = new ScrollView(activity);
        scrollView.setLayoutParams(lp);
        colorPanel.addView(scrollView);
        
        // if portrait
        if (!AppContextProvider.isLandscape()) {
        	lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        } else {
        	// landscape
        	lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        
        RelativeLayout scrollViewChild = new RelativeLayout(activity);
        scrollViewChild.setLayoutParams(lp);
        scrollView.addView(scrollViewChild);
        
        // add color view
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, colorView.getContentHeight());
        colorView.setLayoutParams(lp);
		colorView.setParent(colorPanel);
		
        scrollViewChild.addView(colorView);

        if (paletteView != null) {
        	colorPanel.addView(paletteView);
        }
	}

	/**
	 * Replaces whatever the bottom bar held with a palette scrollbar starting at color, registers
	 * this panel for its changes and shows the apply button. This is where scrollbar, which
	 * commitColor reads, gets assigned.
	 */
	private void setupBottomBar(int color) {
		BottomBar bottomBar = (BottomBar) rootLayout.findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();
            
        scrollbar = bottomBar.addPaletteScrollbar();
        scrollbar.setSelectedColor(color);
        scrollbar.setListener(this);
        
        bottomBar.showApplyButton();
	}

	public void setPaletteViewListener(ColorPaletteView2.PaletteViewListener listener) {
		if (paletteView != null) {
			paletteView.setPaletteViewListener(listener);
		}
	}

    public void setColorViewEventListener(ColorChangeListener listener) {
    	colorView.setColorViewEventListener(listener);
    }
    
	// used in Gradient, etc
	public void setVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		
		colorPanel.setVisibility(visibility);
		colorView.setVisibility(visibility);
		
		if (paletteView != null) {
			paletteView.hide(false);
		}
	}
	
	public boolean isVisible() {
		return colorPanel.getVisibility() == View.VISIBLE;
	}

	public ColorPaletteView getColorView() {
		return colorView;
	}
	
	/**
	 * A transparent 0 is ignored. addColor either focuses an existing match or stores a new slot,
	 * with the strip colour computed by ColorUtils.
	 */
	public void addColorAt(int color) {
		if (color == 0x0)
			return;

    	colorView.setFocusedElement(-1);
        colorView.addColor(color, ColorUtils.getStripColor(color));
	}

	public void scrollToFocus(final int groupPos) {
		// Posted rather than run at once, so the scroll happens after the current work on the UI
		// thread, such as a height change from updateHeight, has been queued for layout.
		scrollView.post(new Runnable() {
			@Override
	        public void run() {
				// groupPos is a default colour group number as returned by getColorGroup.
				scrollView.scrollTo(0, colorView.getScrollPositionOf(groupPos));
	        }
	    });
	}

	@Override
	public void onColorChanged(int color) {
		paletteView.setBaseColor(color, true);
	}

	public void scrollToFocusPos() {
		scrollView.post(new Runnable() {
			@Override
	        public void run() {
				scrollView.scrollTo(0, colorView.getCurrentFocusPos());
	        }
	    });
	}

	public void scrollToCurrentFocus() {
		scrollView.post(new Runnable() {
			@Override
	        public void run() {
				scrollView.scrollTo(0, colorView.getCurrentFocusPos());
	        }
	    });
	}

	public void setColorBackground(int color) {
		colorView.setBackgroundColor(color);
	}

	public boolean isPaletteVisible() {
		return paletteView != null && paletteView.getVisibility() == View.VISIBLE;
	}

	/**
	 * savedVisibility is captured only by the show methods; before either has run it is 0, which
	 * is View.VISIBLE.
	 */
	public void hidePalette() {
		if (paletteView != null) {
			paletteView.hide(false);
		}

    	if (backgroundCategories != null) {
    		backgroundCategories.setVisibility(savedVisibility);
    	}
	}

	/**
	 * paletteShown marks an edit of the focused slot, so commitColor overwrites it instead of
	 * adding; the scrollbar starts at the slot's strip colour.
	 */
	public void showEditColorPalette(int color, int stripColor) {
		if (backgroundCategories != null) {
			savedVisibility = backgroundCategories.getVisibility();
		}

		if (paletteView != null) {
			paletteShown = true;
			paletteView.setVisibility(View.VISIBLE);
			paletteView.postSetColor(color, stripColor, true);
			setupBottomBar(stripColor);
		}
	}

	public void showNewColorPalette() {
		if (backgroundCategories != null) {
			savedVisibility = backgroundCategories.getVisibility();
		}
        		
		if (paletteView != null) {
			// A new colour starts the scrollbar at 0 and makes commitColor append a slot.
			paletteShown = false;
			paletteView.setVisibility(View.VISIBLE);
			setupBottomBar(0);
		}
	}

	public void commitColor() {
		if (paletteView != null) {
			if (paletteShown) {
				// The palette's colour becomes the cell colour and the scrollbar's colour is
				// stored as its strip.
				colorView.updateFocusedColor(paletteView.getSelectedColor(), scrollbar.getSelectedColor());
			} else {
				colorView.addColor(paletteView.getSelectedColor(), scrollbar.getSelectedColor());
			}

			paletteView.hide(true);
		}
		
    	if (backgroundCategories != null) {
    		backgroundCategories.setVisibility(savedVisibility);
    	}
	}

	/** Shows the grid again after its selection changed: its height and the focused row. */
	public void refreshColors() {
		updateHeight();
		colorView.invalidate();
		scrollToCurrentFocus();
	}

	/** The shade picked on the palette becomes the chosen colour, as a tap on the grid would. */
	public void applyPaletteColor() {
		if (paletteView != null && colorView.getColorListener() != null) {
			colorView.getColorListener().onColorSelected(paletteView.getSelectedColor());
		}
	}

	/** The colour at this position of the bottom bar's colour strip becomes the chosen colour. */
	public void selectPaletteItem(int position) {
		BottomBar bottomBar = (BottomBar) rootLayout.findViewById(R.id.configuration_component_layout);
		// The adapter's items are boxed ints. setSelectedColor may save the colour as a new slot
		// when it is not in the grid, so refreshColors resizes and scrolls after it.
		int color = (Integer) bottomBar.getListAdapter().getItem(position);
		colorView.setSelectedColor(color);
		refreshColors();
		if (colorView.getColorListener() != null) {
			colorView.getColorListener().onColorSelected(color);
		}
	}

	public void updateHeight() {
		// update height
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) colorView.getLayoutParams();
		
		// Before the view is attached it has no params, so fresh ones are made. An unchanged
		// height returns early, since setLayoutParams requests a new layout pass.
		if (layoutParams == null) {
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, colorView.getContentHeight());
		} else {
			if (layoutParams.height == colorView.getContentHeight()) {
				return;
			}
			
			layoutParams.height = colorView.getContentHeight();
		}

		colorView.setLayoutParams(layoutParams);		
	}
}
