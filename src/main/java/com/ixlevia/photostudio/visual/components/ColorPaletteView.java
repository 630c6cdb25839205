/*
 * Draws a grid of colour cells from one static list shared by all instances, ordered as vignette
 * colours when present, then user slots saved in settings, then the built-in defaults, and turns
 * taps into selection events. A first tap on a cell focuses it and reports its colour to the
 * ColorListener. A second tap on the same cell either asks the ColorChangeListener to edit a user
 * slot, passing its strip colour, or tells the ColorActionListener to confirm. Adding or editing a
 * slot writes it to settings and asks the owning ColorPickerPanel to resize the view. onDraw and
 * selectAt walk the same cell geometry, so they must change together.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixlevia.core.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.listeners.ColorActionListener;
import com.ixlevia.photostudio.listeners.ColorChangeListener;
import com.ixlevia.photostudio.listeners.ColorListener;
import com.ixlevia.photostudio.utils.ColorUtils;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;

import java.util.ArrayList;
import java.util.Random;

/**
 * Grid of palette colors: vignette colors, user-saved dropper slots, then the default colors.
 */
public class ColorPaletteView extends View {
	/**
	 * Put in front of the shared list by the constructor, and only when the view is created with
	 * the vignette editor activity as its context.
	 */
	public static final int[] vignetteColors = new int[] {
		-13287086, -11520687, -11578264, -9412795, -6055543, -7491936, -12426154,
		-13606295, -14608877, -3393987, -6135710, -6856542, -10524510, -10516831, -10444127, -10509696, -8937121,
		-6185377, -6125216, -6131105, -6135692, -12375997, -5330248, -6379068, -6506559, -6437958, -6372187,
		-5586018, -3949411, -4020323, -3957078, -4481341, -6316348 };
	
	/**
	 * Appended after the user slots; getColorGroup and getScrollPositionOf split this range into
	 * groups by slotGroupSizes.
	 */
	public static final int[] defaultColors = new int[] {
		-13828091, -10485749, -7208939, -4063203, -1048535, -131020, -121511, -43654,
		-32611, -86851, -141859, -13893631, -10551296, -7274496, -4063232, -1048575, -131072, -56026, -44204,
		-98175, -21848, -10540, -13826560, -10414592, -7199744, -3983872, -899840, -43776, -36066, -28848, -86656,
		-21125, -14937, -13824768, -10410239, -7193088, -4041728, -890112, -98048, -21426, -16004, -76119, -71992,
		-135969, -14019584, -10603263, -7450368, -4297471, -1275136, -23040, -84736, -15030, -11396, -7766, -69678,
		-14017535, -10862336, -7838463, -4683776, -1791488, -13824, -11263, -8890, -137351, -4440, -2350, -14277888,
		-11120896, -8161024, -5201664, -2373632, -4095, -69120, -3005, -2184, -1368, -812, -14802431, -12235520,
		-12235520, -9529344, -4996352, -2626816, -2626816, -1707712, -1247883, -853849, -590636, -15326975,
		-13415679, -11504896, -9529600, -9464063, -7815423, -5970687, -4986368, -3871163, -2756232, -1837401,
		-16770048, -16760064, -11504896, -9529344, -7815423, -5970687, -4920832, -3871419, -2821514, -4264023,
		-2165035, -16771072, -16697343, -16747264, -16739328, -16666112, -16663040, -16724919, -13837958, -7543130,
		-3542058, -16771323, -16763372, -16755678, -16747726, -16674752, -16732593, -16729235, -16725876, -13314648,
		-7412536, -3477277, -16772075, -16698313, -16756396, -16683405, -16741488, -16734291, -16730438, -16661304,
		-12921642, -7413020, -3674128, -16772067, -16764090, -16756629, -16683631, -16741963, -16734504, -16665377,
		-16661530, -12725782, -12856597, -7413259, -16706523, -16764331, -16756862, -16749649, -16742696, -16670209,
		-16665858, -16727554, -12791297, -7413251, -3477507, -16775398, -16704704, -16700319, -16761213, -16691292,
		-16752444, -16745266, -12478761, -8932635, -5780499, -2889993, -16710635, -16708301, -16770737, -16767379,
		-16764279, -16761179, -13475659, -10452540, -7691821, -5062175, -2694927, -16448492, -15660492, -14806448,
		-13820050, -13031542, -12176731, -10070091, -7898684, -5923887, -3949088, -2105616, -15989994, -14547148,
		-13234863, -11856020, -10412151, -9230427, -7451211, -5868347, -4286765, -2770974, -1451024, -15400426,
		-13499341, -11597999, -9761427, -8055670, -6349915, -4963659, -3839035, -2715439, -1788190, -926736,
		-14482923, -11664845, -8912559, -6224785, -3668600, -1112666, -642635, -42044, -96811, -85791, -76046,
		-13958897, -10551254, -7405502, -4390822, -1245070, -65398, -55907, -109391, -98105, -86822, -76051,
		-14024694, -10616544, -7405261, -4259770, -1245094, -65426, -55927, -174671, -32840, -152110, -76058, -1,
		-16777216, -14277082, -12566464, -10921639, -9211021, -7566196, -5855578, -4210753, -2500135, -855310,
		-11908534, -10131871, -7897732, -8815487, -6775904, -4805210, -4344406, -4802638, -4342087, -3749950,
		-2764344, -2499108
	};

    /**
     * Every cell in display order. Because it is static, all instances and the static helpers
     * share one grid, and focusPos, selectedPos and lastClickedPos are indices into it.
     */
    public static final ArrayList<Integer> colors = new ArrayList<>();
    /**
     * Parallel to the user slots: entry 0 belongs to colors[vignetteColorCount]. A slot without a
     * saved strip holds 0 here, so the list matches the user area in length.
     */
    private static final ArrayList<Integer> stripColors = new ArrayList<>();
    
    // sizes of the default color groups
    public static final int[] slotGroupSizes = {33, 22, 22, 54, 55, 33, 33, 23};

    // colors order: VIGNETTE, USER, DEFAULT; userColorCount includes the vignette colors
    private static int userColorCount, vignetteColorCount;
    private int viewWidth;
    private Paint fillPaint, selectionPaint, overlayPaint;
    private ColorListener colorListener;
    private ColorChangeListener colorViewEventListener;
    private int padding;
    private float paddingY;
    private int itemSize, gradientItemSize;
    private float touchDownX, touchDownY;
    private int itemsPerRow = 6;
    /**
     * Cell tapped once, or -1; another tap on this index counts as the second tap.
     */
    private int lastClickedPos = -1;
    /**
     * previousSelectedPos is the selection before the current one, which toggleLastSelection can
     * swap back to.
     */
    private int selectedPos = -1, previousSelectedPos;
	private int focusPos = -1;
    private static Bitmap cellBitmap;
    private boolean closeIfSameColor;
    private ColorActionListener colorActionListener;
    private int lastColor;
    private float startX;
    private Drawable editIcon;
    private Paint borderPaint;
    private RelativeLayout parentLayout;
    /**
     * Set once 255 user slots exist; addColor then overwrites slots in turn from nextWrapSlot
     * instead of growing the list. Both are static, so the rotation carries over between views.
     */
    private static boolean slotsWrapped;
    private static int nextWrapSlot;
    private boolean borderPicker;
    private boolean locked;
    private ColorPickerPanel panel;
    
    static {
		// Walking keys 254 down to 0 and inserting each saved slot at the front leaves the list in
		// ascending slot order, with stripColors built at the same positions. A missing, empty or
		// "0" value skips the slot, so only saved slots become cells.
		SettingsStore settings = AppContextProvider.getSettings();
		int color;
		String hexString;
		for (int i = 254; i >= 0; i--) {
			hexString = settings.getString("DROPPER_SLOT_COLOR_" + i, "0");
			if (!TextUtils.isEmpty(hexString) && !"0".equals(hexString)) {
				String stripString = settings.getString("DROPPER_SLOT_STRIP_COLOR_" + i, "0");
				if (!TextUtils.isEmpty(stripString) && !"0".equals(stripString)) {
					stripColors.add(0, Integer.parseInt(stripString));
				} else {
					stripColors.add(0, 0);
				}
				color = Integer.parseInt(hexString);
				colors.add(0, color);
				userColorCount++;
			}
		}

    	for (int defaultColor: defaultColors)
    		colors.add(defaultColor);
    }
    
	public ColorPaletteView(Context context, ColorPickerPanel panel, int width) {
		super(context, null);
        this.panel = panel;
		try {
			// Matched by the context's class name. On a match the vignette colours are prepended
			// and counted in userColorCount, with vignetteColorCount marking where the editable
			// slots start; any exception here is swallowed and the grid is built without them.
			if (context.getClass().getName().equalsIgnoreCase("com.ixlevia.photostudio.visual.EditorVignetteActivity")) {
				ArrayList<Integer> newColors = new ArrayList<>();
				for (int defaultColor: vignetteColors)
		    		newColors.add(defaultColor);
				colors.addAll(0, newColors);
				vignetteColorCount = newColors.size();
				userColorCount += vignetteColorCount;
			}
		} catch (Exception ignored) {
		}

		viewWidth = width;
		
		selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectionPaint.setStyle(Paint.Style.STROKE);
		selectionPaint.setColor(getResources().getColor(R.color.selection_color));
		selectionPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.one_dp) * 3);
		
		overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		overlayPaint.setStyle(Paint.Style.FILL);
		overlayPaint.setAlpha(50);
		
		lastColor = 0x0;
		padding = context.getResources().getDimensionPixelSize(R.dimen.color_padding);
		paddingY = context.getResources().getDimensionPixelSize(R.dimen.color_padding);
		Resources resources = AppContextProvider.getContext().getResources();
		gradientItemSize = resources.getDimensionPixelSize(R.dimen.gradient_item_size);
		itemSize = gradientItemSize;
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		// Needs itemSize and padding set first. For example width 600, itemSize 48 and padding 4
		// give 600 / 56 = 10 cells per row, and getLeftOffset then gives (600 - 52 * 10) / 2 = 40.
		itemsPerRow = getItemPerRow();
		startX = (int) getLeftOffset();

		borderPaint = new Paint();
		editIcon = context.getResources().getDrawable(R.drawable.ic_edit);
		
		if (cellBitmap == null)
			cellBitmap = createCheckerboard(itemSize - padding);
	}

	public static boolean containsColor(int color) {
		return colors.contains(color);
	}

	/**
	 * Draws random entries until one differs from color. A drawn entry whose int value lies within
	 * 1000 of param makes the labelled continue restart the search. Seeding from the current time
	 * means calls within one millisecond draw the same sequence.
	 */
	public static int pickRandomColor(int color, int param) {
		Random rand = new Random(System.currentTimeMillis());
		int count = colors.size();

		pick:
		while (true) {
			int tmp = color;
			while (color == tmp) {
				tmp = colors.get(rand.nextInt(count));

				// don't pick similar color
				if (param <= tmp + 1000 && param >= tmp - 1000)
					continue pick;
			}
			return tmp;
		}
	}

	public static int getRandomColor(int exceptColor) {
		return pickRandomColor(exceptColor, 0);
	}

	public int getLastColor() {
		return lastColor;
	}

    private void notifyColorSelected(int color) {
    	if (colorListener == null)
    		return;
        colorListener.onColorSelected(color);
    }

    public ColorListener getColorListener() {
		return colorListener;
	}

	public void setColorListener(ColorListener colorListener) {
		this.colorListener = colorListener;
	}

	public void setColorViewEventListener(ColorChangeListener listener) {
		colorViewEventListener = listener;
	}

	/**
	 * If focus has moved off the selected cell, focus and lastClickedPos return to it and false is
	 * returned. Otherwise, if previousSelectedPos differs, selection and focus swap back to it and
	 * true is returned. Both paths read colors at the stored index, so it must be valid.
	 */
	public boolean toggleLastSelection() {
		boolean selectionToggled = false;
		if (focusPos != selectedPos) {
			focusPos = selectedPos;
			lastClickedPos = selectedPos;
			notifyColorSelected(colors.get(selectedPos));
			invalidate();
		} else if (previousSelectedPos != selectedPos) {
			selectedPos = previousSelectedPos;
			focusPos = previousSelectedPos;
			lastClickedPos = -1;
			notifyColorSelected(colors.get(previousSelectedPos));
			invalidate();
			selectionToggled = true;
		}
		return selectionToggled;
    }

	/**
	 * Builds a 5 by 5 black and white checkerboard shown in transparent cells. Squares are side /
	 * 5 px, so the bitmap can be a little smaller than side: side 44 gives 8 px squares and a 40
	 * px bitmap.
	 */
	private static Bitmap createCheckerboard(int side) {
		// cell of checkerboard
		int squareSize = side / 5;
		int count = 5;
		int mSize = squareSize * count;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);;
        Rect r = new Rect(0, 0, squareSize, squareSize);
		Bitmap mBitmap = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(mBitmap);
		
		
		int color;
		for (int posy = 0, i = 0; posy < count; posy++) {
			for (int posx = 0; posx < count; i++, posx++) {
				// i keeps counting across rows and 5 is odd, so rows alternate their starting
				// colour: row 0 starts at i = 0, white, and row 1 at i = 5, black.
				color = (i % 2 == 0) ? Color.WHITE : Color.BLACK;
				paint.setColor(color);
				canvas.drawRect(r, paint);
				r.offset(squareSize, 0);
			}
			r.offset(-mSize, squareSize);
		}
		return mBitmap;
	}
	
	private int getItemPerRow() {
		return viewWidth / (itemSize + padding * 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = startX, top = paddingY;
        int colorIndex = 0, pos = 0;
        int color;
                
        // draw color grid
        borderPaint.setARGB(195, 255, 255, 255);
        
        for (int i = 0; i < colors.size(); i++) {
        	color = colors.get(i);
        	pos++;
        	
        	if (color == 0x0) {
        		canvas.drawBitmap(cellBitmap, left + padding, top + padding, borderPaint);
        		
        		Paint.Style curStyle = borderPaint.getStyle();
        		borderPaint.setStyle(Paint.Style.STROKE);
        		canvas.drawRect(left + padding / 2, top + padding / 2, itemSize + left - padding / 2, itemSize + top - padding / 2, borderPaint);
        		borderPaint.setStyle(curStyle);
        	} else {
	            // draw background
	            fillPaint.setColor(color);
	            canvas.drawRect(left, top, left + itemSize, top + itemSize, fillPaint);
	            
	            // background for slot color
	            canvas.drawRect(left + padding / 2, top + padding / 2, itemSize + left - padding / 2, itemSize + top - padding / 2, fillPaint);
	            
	            // border
	            canvas.drawRect(left + padding / 2, top + padding / 2, itemSize + left - padding / 2, itemSize + top - padding / 2, borderPaint);

	            // The border above is a filled translucent white rectangle, since borderPaint
	            // keeps the default fill style. This smaller fill at the full padding inset covers
	            // its middle, leaving a white ring between padding / 2 and padding.
	            canvas.drawRect(left + padding, top + padding, itemSize + left - padding, itemSize + top - padding, fillPaint);
        	}

            // focus selection
            if (colorIndex == focusPos) {
    			// Editable user slots, those after the vignette colours and before userColorCount,
    			// also get the overlay and edit icon, because a second tap there opens the editor
    			// instead of confirming.
    			canvas.drawRect(left + padding, top + padding, itemSize + left - padding, itemSize + top - padding, selectionPaint);
    			
    			// in user area
    			if (i < userColorCount && i >= vignetteColorCount) {
    				// overlay
    				canvas.drawRect(left + padding, top + padding, itemSize + left - padding, itemSize + top - padding, overlayPaint);
				
    				// icon
    				editIcon.setBounds((int) (left + padding), (int) (top + padding), (int) (itemSize + left - padding), (int) (itemSize + top - padding));
    				editIcon.draw(canvas);
    			}
    		}

    	    colorIndex++;
            left += itemSize + padding;
            if (pos == itemsPerRow) {
            	pos = 0;
                top += itemSize + padding;
                left = startX;
            }
        }
		
		super.onDraw(canvas);
	}
	
	/**
	 * Hit-tests with the same geometry as onDraw. Bounds are strict and span only itemSize, so a
	 * point in the padding between cells or past the last cell matches nothing and changes
	 * nothing.
	 */
	private void selectAt(float x, float y) {
		float left = startX;
		float top = paddingY;

        int counter = 0;
        int strip = 0;
        
        for (int i = 0; i < colors.size(); i++) {
            counter++;

            if (left < x && x < left + itemSize && top < y  && y < top + itemSize) {
            	focusPos = i;
            	
            	// A tap on the cell already in lastClickedPos selects it, keeping the old
            	// selection for toggleLastSelection; otherwise the tap only focuses and reports.
            	if (focusPos == lastClickedPos) {
            		previousSelectedPos = selectedPos;
            		selectedPos = i;
            		
            		int vignetteColorStartIndex = vignetteColorCount;
            		int vignetteColorEndIndex = vignetteColorStartIndex + stripColors.size();
            		
            		if (i < userColorCount && i >= vignetteColorStartIndex) {
            			
            			if (i >= vignetteColorStartIndex && i < vignetteColorEndIndex) {
                			strip = stripColors.get(i - vignetteColorStartIndex);
                		}
               			if (colorViewEventListener != null) {
                			colorViewEventListener.onEditColor(colors.get(i), strip);
                		}
            		} else {
						if (colorActionListener != null) {
							colorActionListener.onColorConfirmed();
						}	
            		}
            	} else {
                	lastClickedPos = i;
                	notifyColorSelected(colors.get(i));
            	}
            	invalidate();
                break;
            }

        	left += itemSize + padding;
            if (counter == itemsPerRow) {
            	counter = 0;
                top += itemSize + padding;
                left = startX;
            }
        }
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every action, ACTION_DOWN included, keeps the view receiving the
        // ACTION_UP that completes a tap.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchDownX = event.getX();
            touchDownY = event.getY();
            break;
        case MotionEvent.ACTION_UP:
                // A tap counts only if the finger moved less than one cell size on each axis, so a
                // drag of the parent does not select. The down point is the one hit-tested: down
                // at (100, 50) and up at (130, 60) with itemSize 48 selects at (100, 50).
                if (event.getX() < touchDownX + itemSize && 
                        event.getX() > touchDownX - itemSize && 
                        event.getY() < touchDownY + itemSize &&
                        event.getY() > touchDownY - itemSize) {
                	selectAt(touchDownX, touchDownY);
                }
            break;
        default:
        }
        return true;
    }

	// check if new color exceed MAX
	public void addColor(int color, int _stripColor) {
		// Only vignette and user cells are searched. A match just moves focus there, and a colour
		// present only among the defaults is still saved as a new slot.
		boolean notExcept = true;
		for (int i = 0; i < userColorCount; i++) {
			if (colors.get(i) == color) {
				notExcept = false;
				focusPos = i;
				break;
			}
		}

		if (notExcept) {
			// At most 255 slots, matching the keys 0..254 loaded at startup. Once full, later adds
			// overwrite slots in place from slot 0 onward instead of growing the list.
			int slot = userColorCount - vignetteColorCount;
			// Before wrapping, slot is the count of user slots and also the new colour's slot
			// number. With 33 vignette colours and userColorCount 288, slot is 255, so the colour
			// overwrites slot 0 at colors index 33 and nextWrapSlot becomes 1.
			if (slot == 255) {
				slotsWrapped = true;
			}

			if (slotsWrapped) {
				slot = nextWrapSlot;
				nextWrapSlot = (nextWrapSlot + 1) % 255;
				colors.set(slot + vignetteColorCount, color);
				stripColors.set(slot, _stripColor);
			} else {
				// append after the last user slot, matching the load order
				colors.add(userColorCount, color);
				stripColors.add(_stripColor);
				userColorCount++;
			}

			focusPos = slot + vignetteColorCount;
			
			// store color
			AppContextProvider.getSettings().putLong("DROPPER_SLOT_COLOR_" + slot, color);
			
			// store strip color
			AppContextProvider.getSettings().putLong("DROPPER_SLOT_STRIP_COLOR_" + slot, _stripColor);
		}

		notifyColorSelected(color);
		
		panel.updateHeight();
		
		invalidate();
	}

	/**
	 * Overwrites the focused cell and its strip and persists them under slot focusPos -
	 * vignetteColorCount, an offset that assumes focusPos is in the user slots; with -1 nothing
	 * happens.
	 */
	public void updateFocusedColor(int color, int strip) {
		if (focusPos != -1) {
			colors.set(focusPos, color);
			stripColors.set(focusPos - vignetteColorCount, strip);
			
			// store color
			AppContextProvider.getSettings().putLong("DROPPER_SLOT_COLOR_" + (focusPos - vignetteColorCount), color);				
			
			// store strip color
			AppContextProvider.getSettings().putLong("DROPPER_SLOT_STRIP_COLOR_" + (focusPos - vignetteColorCount), strip);			
			
			notifyColorSelected(color);

			panel.updateHeight();	
			invalidate();
		}
	}
	
	public void setParent(RelativeLayout parent) {
		parentLayout = parent;
	}

	public void setBorderPicker(boolean val) {
		borderPicker = val;
	}

	/**
	 * Rows times the row step, plus padding above and below: 300 cells at 10 per row, itemSize 48
	 * and padding 4 give 30 * 52 + 8 = 1568 px, the height ColorPickerPanel gives the view.
	 */
	public int getContentHeight() {
		return (getRowCount()) * (itemSize + padding) + padding * 2;
	}
	
	private int getRowCount() {
		return (int) Math.ceil(((double)colors.size()) / itemsPerRow);
	}
	
	public void setNeedCloseIfSameColorSelected(boolean value) {
		closeIfSameColor = value;
	}
	
	public float getLeftOffset() {
		return (viewWidth - (itemSize + padding) * itemsPerRow) / 2;
	}

	public void setOnColorActionListener(ColorActionListener listener) {
		colorActionListener = listener;
	}

	/**
	 * Tries the exact value among vignette and user cells, then its opaque form across the whole
	 * list, and otherwise saves it as a new slot. Setting lastClickedPos to the selection
	 * afterwards means a single tap on that cell already confirms it or opens its editor.
	 */
	public void setSelectedColor(int color) {
		if (locked) {
			return;
		}
		int gridColor = 0xFF000000 | color;
		boolean found = false;
		for (int i = 0; i < userColorCount; i++) {
			if (colors.get(i) == color) {
				lastColor = color;
				selectedPos = i;
				focusPos = i;
				
				found = true;
				break;
			}
		}
		
		if (!found) {
			for (int i = 0; i < colors.size(); i++) {
				if (colors.get(i) == gridColor) {
					lastColor = color;
					selectedPos = i;
					focusPos = i;
					
					found = true;
					break;
				}
			}
			
			if (!found) {
				if (!locked) {
					focusPos = -1;
					addColor(color, ColorUtils.getStripColor(color));
					
					selectedPos = focusPos;
				}
			}
		}
        
		previousSelectedPos = selectedPos;
		lastClickedPos = selectedPos;
	}

	public int getCurrentFocusPos() {
        // Top of the focused row as a scroll target: focusPos 45 at 10 per row, itemSize 48 and
        // padding 4 gives 4 * 52 + 4 = 212. Integer division puts focusPos -1 in row 0.
        return (int) (getRowOf(focusPos) * (itemSize + padding) + paddingY + itemSize / 2 - gradientItemSize / 2);
	}

	private int getRowOf(int index) {
		return index / itemsPerRow;
	}

	public static int getColorGroup(int color) {
		// Finds the colour's opaque form and walks running totals of slotGroupSizes: an index 40
		// past the user area passes 33 but is under 55, so it is in group 1. A colour that is not
		// found, is in the user area or is past the last group gives 0.
		int tmp = colors.indexOf(0xff000000 | color);

		// only colors after the user colors belong to a group
		if (tmp != -1) {
			if (tmp >= userColorCount) {
				int total = 0;

				for (int i = 0; i < slotGroupSizes.length; i++) {
					total += slotGroupSizes[i];
					if (tmp - userColorCount < total) {
						return i;
					}
				}
			}
		}
		
		return 0;
	}

	/**
	 * The group's first cell index is userColorCount plus the earlier group sizes: 5 user cells
	 * and group 2 give 5 + 33 + 22 = 60, which is row 6 at 10 per row.
	 */
	public int getScrollPositionOf(int groupPos) {
		// user colors at first always
		int tmp = userColorCount;
		
		for (int i = 0; i < groupPos; i++) {
			tmp += slotGroupSizes[i];
		}
		
        return (int) (getRowOf(tmp) * (itemSize + padding) + paddingY + itemSize / 2 - gradientItemSize / 2);
	}

	/** The colour of the focused cell, the one a second tap confirms. */
	public int getFocusedColor() {
		return colors.get(focusPos);
	}

	public void clearLastClicked() {
		lastClickedPos = -1;
	}

	public void setFocusedElement(int pos) {
		focusPos = pos;
	}

	public void setLastColor(int lastColor) {
		this.lastColor = lastColor;
	}
}
