/*
 * A billing implementation with no purchasable content: checkPack always answers false, handlePack
 * does nothing and createKeyFragment returns null.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;

import com.ixlevia.photostudio.billing.BillingBase;
import com.ixlevia.photostudio.visual.components.BaseKeyFragment;
import com.ixlevia.photostudio.visual.components.PackOptions;

public class BillingHelper extends BillingBase {

	public BillingHelper(Context context) {
		super(context);
	}

	/**
	 * Constructs a helper only while the inherited instance field is still null; the new object
	 * itself is not kept here.
	 */
	public static void initialize(Context context) {
		if (instance == null) {
			new BillingHelper(context);
		}
	}

	@Override
	public boolean checkPack(PackOptions packOptions) {
		return false;
	}

	@Override
	public void handlePack(int packId) {

	}

	@Override
	public BaseKeyFragment createKeyFragment(PackOptions packOptions, Flags flags, int stringId, boolean bNote, boolean shouldBuy,
							  boolean systemActionBar) {
		return null;
	}
}
