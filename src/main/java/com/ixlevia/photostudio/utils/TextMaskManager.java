/*
 * At construction, tries the raw resource names text_mask_00 to text_mask_15, adding a mask for
 * each one found, or for its _tile variant with true as TextMask's second argument. Lookups and
 * the sorted listing also take in the masks held by CustomTextMaskManager.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.TextMask;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Lazily created singleton that holds the text masks found in the raw resources, keyed by mask id
 * in insertion order; the masks of CustomTextMaskManager (image files) are listed and found with
 * them.
 */
public class TextMaskManager {
	private static TextMaskManager instance;
    private Map<Integer, TextMask> masks = new LinkedHashMap<Integer, TextMask>();
    
    private TextMaskManager() {		
        init();
    }
    
	public static TextMaskManager getInstance() {
		if (instance == null) {
			instance = new TextMaskManager();
		}
		return instance;
	}
	
	public static int getMaskResourceId(int maskId) {
		// The id is padded to two digits, so id 7 gives "text_mask_07" and then
		// "text_mask_07_tile"; the result is 0 when neither name resolves.
		String maskName = String.format(Locale.US, "text_mask_%1$02d", maskId);
		int resId = AppContextProvider.getResourceId(maskName, "raw");
		if (resId == 0) {
			maskName = String.format(Locale.US, "text_mask_%1$02d_tile", maskId);
			resId = AppContextProvider.getResourceId(maskName, "raw");
		}
		return resId;
	}

	private void loadMasks() {
		// Only ids 0 to 15 are tried.
		for (int i = 0; i < 16; i++) {
			TextMask mask;
			String maskName = String.format(Locale.US, "text_mask_%1$02d", i);
			int resId = AppContextProvider.getResourceId(maskName, "raw");
			// Id 0 skips the resource lookup and is always added with false; any other id without
			// a plain resource tries the _tile name and is skipped if that is missing too.
			if (i > 0 && resId == 0) {
				maskName = String.format(Locale.US, "text_mask_%1$02d_tile", i);
				resId = AppContextProvider.getResourceId(maskName, "raw");
				if (resId != 0) {
					mask = new TextMask(i, true);
				} else {
					continue;
				}
			} else {
				mask = new TextMask(i, false);
			}			
			addMask(mask);
		}
	}
	
	public TextMask getMask(int maskId) {
		TextMask mask = masks.get(maskId);
		// Ids not loaded from resources are passed on to CustomTextMaskManager, whose answer is
		// returned as is.
		return mask != null ? mask : CustomTextMaskManager.getInstance().getMask(maskId);
    }

	protected void addMask(TextMask mask) {
        // The first mask added for an id wins; later adds with the same id are ignored.
        if (!masks.containsKey(mask.getId())) {
    	    masks.put(mask.getId(), mask);
        }
    }
	
	public Vector<Miniature> getSortedMasks() {
		Comparator<Miniature> comparator = new Comparator<Miniature>() {
	        public int compare(Miniature d1, Miniature d2) {
	        	return d1.getId() - d2.getId();
	        }
	    };
	    
	    Vector<Miniature> list = new Vector<Miniature>();
		for (Miniature h : masks.values()) {
			list.addElement(h);
		}
		// Custom masks are appended before the sort, so built-in and custom masks end up mixed
		// together in id order.
		list.addAll(CustomTextMaskManager.getInstance().getMasks());
		
		Collections.sort(list, comparator);
		
		return list;
    }
	
	protected void init() {
        loadMasks();
    }
}
