/*
 * Base for image filters whose six tone parameters live both in instance fields and in a static
 * array kept per filter id, so the values outlive any one instance. The constructor fills the
 * fields from the given intensities or zeros, then either registers a new array for the id or
 * overwrites the fields from the stored one. Each setter writes one field and its slot in the
 * stored array, then calls the subclass's applyFilter, so slot order must match loadParams.
 */
package com.ixlevia.cameraplus;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixlevia.cameraplus.utils.NDKBridge;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Advanced filter class.
 */
public abstract class AdjustableFilter {

	/**
	 * Parameters are kept per filter id across instances, so a new filter with an id seen before
	 * takes the stored values instead of intensities. Slots: 0 level (intensity), 1 contrast, 2
	 * brightness (warmth), 3 highlights (tint), 4 mid-tones (gamma), 5 shadows (fade).
	 */
	private static final HashMap<Integer, int[]> paramsById = new HashMap<Integer, int[]>();

	protected Bitmap bitmap;
	protected NDKBridge bridge;

	protected int height;
	protected int width;

	protected int contrast;
	protected int intensity;
	protected int warmth;
	protected int tint;
	protected int gamma; 
	protected int fade;

	protected int[] params;

	protected int filterId;
	protected Context context;

    private int type;

	public AdjustableFilter (int filterId, int[] intensities, Bitmap bitmap, Context context, int type) {
		this.bitmap = bitmap;
		this.filterId = filterId;
		this.context = context;
		if (intensities != null) {
			this.intensity = intensities[0];
			this.contrast = intensities[1];
			this.warmth = intensities[2];
			this.tint = intensities[3];
			this.gamma = intensities[4];
			this.fade = intensities[5];
		} else {
			this.intensity = 0;
			this.contrast = 0;
			this.warmth = 0;
			this.tint = 0;
			this.gamma = 0;
			this.fade = 0;
		}
		this.type = type;
		// With a null bitmap, width and height stay 0.
		if (bitmap != null) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
		bridge = new NDKBridge();
		// Registering here is what lets the setters below index the stored array without a null
		// check; a fresh array keeps only the level in slot 0.
		if (!paramsById.containsKey(filterId)) {
			int[] params = new int[6];
            params[0] = intensity;
            paramsById.put(filterId, params);
		} else {
			loadParams(paramsById.get(filterId));
		}
	}
	
	/**
	 * Stores the caller's array itself, not a copy, so later writes by either side are shared;
	 * null becomes six zeros. Called before construction, it presets what the constructor loads.
	 */
	public static void prepareValues(int filterId, int[] params) {
		if (params == null) {
			params = new int[6];
		}
		paramsById.put(filterId, params);
	}
	
	private void loadParams(int[] params) {
		intensity = params[0];
		contrast = params[1];
		warmth = params[2];
		tint = params[3];
		gamma = params[4];
		fade = params[5];
	}
	
	/**
	 * Adds 5 per level only while below 50, then clamps: level 40 with 3 levels gives 55, stored
	 * as 50.
	 */
	public void increaseLevel(int levels) {
		if (intensity < 50) {
			intensity += 5 * levels;
			if (intensity > 50) {
				intensity = 50;
			}
			paramsById.get(filterId)[0] = intensity;
			applyFilter();
		}
	}
	
	public void setValues(int[] params) {
		if (params == null) {
			params = new int[6];
		}
		loadParams(params);
		// The stored copy keeps the caller's array separate from the kept values.
		int[] copy = new int[params.length];
		System.arraycopy(params, 0, copy, 0, params.length);
		paramsById.put(filterId, copy);
		applyFilter();
	}

	protected abstract void applyFilter();

	public void decreaseLevel(int levels) {
		if (intensity > -50) {
			intensity -= 5 * - levels;
			if (intensity < -50) {
				intensity = -50;
			}
			paramsById.get(filterId)[0] = intensity;
			applyFilter();
		}
	}
	
	public abstract void release();

	public void setLevel(int value) {
		intensity = value;
		paramsById.get(filterId)[0] = value;
		applyFilter();
	}
	
	public int getId() {
		return filterId;
	}
	
	public void setShadows(int value) {
		fade = value;
		paramsById.get(filterId)[5] = value;
		applyFilter();
	}
	
	/**
	 * Zeroes the stored array and hands it to setValues, which reloads the fields, replaces the
	 * entry with a fresh copy and redraws.
	 */
	public void reset() {
		int[] params = paramsById.get(filterId);
		if (params != null) {
			Arrays.fill(params, 0);
			setValues(params);
		}
	}
	
	public void setMiddleTones(int value) {
		gamma = value;
		paramsById.get(filterId)[4] = value;
		applyFilter();
	}

    public int getType() {
        return type;
    }

    public void setHighlights(int value) {
        tint = value;
        paramsById.get(filterId)[3] = value;
        applyFilter();
    }

	public int getLevel() {
		return intensity;
	}

	public void setBrightness(int value) {
		warmth = value;
		paramsById.get(filterId)[2] = value;
		applyFilter();
	}

	public void setContrast(int value) {
		contrast = value;
		paramsById.get(filterId)[1] = value;
		applyFilter();
	}

	/**
	 * Returns the stored array itself, so writes into it change the kept values without updating
	 * the fields or redrawing.
	 */
	public int[] getValues() {
		return paramsById.get(filterId);
	}
}
