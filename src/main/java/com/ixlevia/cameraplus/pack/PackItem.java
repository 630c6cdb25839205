package com.ixlevia.cameraplus.pack;

import com.ixlevia.cameraplus.utils.EmptyPackFactory;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.packs.PackData;

import java.util.Hashtable;

/**
 * Pack of filters.
 */
public class PackItem implements Pack {
	/** Key for id. */
	private final String idKey = "ID";
	/** Key for url. */
	private final String urlKey = "URL";
	/** Key for pack size. */
	private final String sizeKey = "SIZE";
	/** Key for installed attribute. */
	private final String installedKey = "INSTALLED";
	/** Key for locked attribute. */
	private final String lockedKey = "LOCKED";
	/** Key for sku. */
	private final String skuKey = "SKU";
	/** Key for uninstalled pack attribute. */
	private final String uninstallInProgressKey = "UNINSTALL_IN_PROGRESS";
	/** Key for received bytes attribute. */
	private final String receivedBytesKey = "RECEIVED_BYTES";
	/** Key for pack installation attribute. */
	private final String wasInstalledKey = "WAS_INSTALLED";
	
	/** Pack data. */
	private com.ixlevia.photostudio.utils.packs.PackData pack;
	/** Attributes of the pack. */
	private Hashtable<String, Object> props;

	/**
	 * Constructor.
	 * 
	 * @param id Id of a pack.
	 * @param url URL to download the pack from.
	 * @param sku SKU title of the pack.
	 * @param size Size of the pack.
	 */
	public PackItem(int id, String url, String sku, int size) {
		// Every key is filled here, so the casting getters never meet a missing entry. A new pack
		// starts not installed, locked, with 0 bytes received.
		props = new Hashtable<String, Object>();
		props.put(urlKey, url);
		props.put(sizeKey, size);
		props.put(installedKey, false);
		props.put(lockedKey, true);
		props.put(skuKey, sku);
		props.put(idKey, id);
		props.put(receivedBytesKey, 0);
		props.put(uninstallInProgressKey, false);
		props.put(wasInstalledKey, false);
	}


	public PackData getPack() {
		if (pack == null) {
			// Built on first request; its count then replaces the size given to the constructor.
			pack = new EmptyPackFactory().createEmptyPackInfo(this);
			setSize(pack.count);
		}
		return pack;
	}

	/**
	 * Sets what the pack holds, so that it is not built empty on the first request.
	 * @param pack Content ids, file names and their count.
	 */
	public void setPack(PackData pack) {
		this.pack = pack;
	}

	/**
	 * Sets the bytes of the pack received so far by its download.
	 * @param bytes Received bytes.
	 */
	public void setReceivedBytes(int bytes) {
		props.put(receivedBytesKey, bytes);
	}

	/**
	 * Sets size of the pack.
	 * @param size Size of the pack.
	 */
	public void setSize(int size) {
		props.put(sizeKey, size);
	}

	@Override
	public void setExpanded(boolean isExpanded) {
		props.put(installedKey, isExpanded);
	}

	/**
	 * Reads the received-bytes entry, not the id entry; getOrder uses it as the progress
	 * numerator.
	 */
	@Override
	public int getPackId() {
        if (props.containsKey(receivedBytesKey)) {
            Object bytes = props.get(receivedBytesKey);
            return (Integer)(bytes);
        } else {
            return 0;
        }
	}

	@Override
	public void setSelected(boolean isSelected) {
		props.put(lockedKey, isSelected);
	}

	/**
	 * Returns the id entry; getDescription looks descriptions up by it.
	 */
	@Override
	public int getVersion() {
		return (int) props.get(idKey);
	}

	@Override
	public String getName() {
		return (String) props.get(skuKey);
	}

	@Override
	public String getDescription() {
		return AppContextProvider.getInstance().getPackDescription(getVersion());
	}
	
	/**
	 * Equality uses the SKU alone, so packs with different ids but equal SKUs match; a null SKU
	 * here throws NullPointerException.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof PackItem) {
			PackItem other = (PackItem) o;
			return getName().equals(other.getName());
		} else {
			return false;
		}
	}

	@Override
	public String getUrl() {
		return (String) props.get(urlKey);
	}
	
	public int getSize() {
		return (int) props.get(sizeKey);
	}


	/**
	 * Reads the installed flag set by setExpanded.
	 */
	@Override
	public boolean isPurchased() {
		return (boolean) props.get(installedKey);
	}


	/**
	 * Reads the uninstall-in-progress flag.
	 */
	@Override
	public boolean isFree() {
		return (boolean) props.get(uninstallInProgressKey);
	}


	/**
	 * Reads the locked flag set by setSelected.
	 */
	@Override
	public boolean isNew() {
		return ((Boolean) props.get(lockedKey)).booleanValue();
	}

	@Override
	public boolean isSelected() {
		return isNew();
	}

	@Override
	public boolean isExpanded() {
		return isPurchased();
	}
	
	/**
	 * Percent of size received: 512 of 2048 gives 25. Size 0 returns 0 to avoid dividing by zero.
	 * The product is computed as a long, so large byte counts do not wrap.
	 */
	@Override
	public int getOrder() {
		if (getSize() == 0) {
			return 0;
		} else {
			return (int) ((long) getPackId() * 100 / getSize());
		}
	}


	@Override
	public Object getData() {
		return getPack();
	}

}
