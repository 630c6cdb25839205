package com.ixlevia.cameraplus.utils;

import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.packs.PackData;

public class EmptyPackFactory {
	
	/**
	 * Returns empty arrays rather than null. pack is not read.
	 */
	public PackData createEmptyPackInfo(Pack pack) {
		PackData packData = new PackData();
		
		packData.names = new String[0];
		packData.ids = new int[0];
		
		return packData;
	}
}
