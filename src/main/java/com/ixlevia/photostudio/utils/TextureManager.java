/*
 * Keeps one registry of textures from three sources: built-in ids from the TextureSource, user
 * images whose paths are saved in the CUSTOM_TEXTURE_PATH preferences under ids 1000–1099, and
 * files of installed texture packs, whose id ranges packRanges records. Every texture is found
 * through texturesById. Built-in and user textures also go into customTextures, which getTextures
 * filters and sorts. Bitmap and path lookups resolve a texture to a pack file, an app resource for
 * a pathless texture, or its own file. Static helpers classify ids, store last-use times and show
 * delete dialogs.
 */
package com.ixlevia.photostudio.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.Texture;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class TextureManager {
	/**
	 * Created eagerly when the class loads, so the constructor runs then and needs
	 * AppContextProvider's context and packages store to be ready.
	 */
	private final static TextureManager instance = new TextureManager();
	
	// Starting id for custom textures
	private final static int CUSTOM_ID_START = 1000;
	// Ending id for custom textures
	private final static int CUSTOM_ID_END = 1099;
	
	/**
	 * These two ids count as user textures in isUserTextureId but lie outside the custom range, so
	 * deletion, clearing and the delete menu item leave them registered.
	 */
	private final static int FG_INVERTED_TEXTURE_ID = 1999;
	private final static int BG_INVERTED_TEXTURE_ID = 2000;
	
	/**
	 * Starts after the highest user texture saved earlier, or at CUSTOM_ID_START.
	 */
	private int nextCustomId = CUSTOM_ID_START;
	
	private TextureSource provider = new DefaultTextureSource();
	/**
	 * Pack id mapped to the first and last content id of that pack, both inclusive; only
	 * loadPackTextures fills it.
	 */
	private Hashtable<Integer,Pair<Integer,Integer>> packRanges = new Hashtable<Integer,Pair<Integer,Integer>>();
	/**
	 * Every registered texture by id; putTexture keeps the first entry for an id, so replacing one
	 * needs removeTexture first.
	 */
	private Hashtable<Integer,Texture> texturesById = new Hashtable<Integer,Texture>();
	/**
	 * Despite its name this also holds the built-in textures; getTextures lists from it, while
	 * pack textures only reach texturesById.
	 */
	private Hashtable<Integer,Texture> customTextures = new Hashtable<Integer,Texture>();
	
	/**
	 * Registers the built-in textures and the user textures saved earlier (whose files still
	 * exist); the next user id follows the highest one found.
	 */
	protected TextureManager() {
		// Built-in textures get a null path, which makes the loaders fall back to app resources.
		for (int id : provider.getIds()) {
			Texture texture = new Texture(id, null);
			addCustomTexture(texture);
			putTexture(texture);
		}
		Map<String, ?> saved = customTexturePaths().getAll();
		for (Map.Entry<String, ?> entry : saved.entrySet()) {
			// Keys are the ids that saveCustomTexture wrote with String.valueOf; a non-numeric key
			// would make parseInt throw out of the constructor.
			int id = Integer.parseInt(entry.getKey());
			String path = String.valueOf(entry.getValue());
			// Entries outside 1000–1099, or whose file is gone, are skipped but stay in the
			// preferences. Example: saved ids 1000 and 1004 leave nextCustomId at 1005.
			if (isCustomRange(id) && new File(path).exists()) {
				Texture texture = new Texture(id, path);
				addCustomTexture(texture);
				putTexture(texture);
				nextCustomId = Math.max(nextCustomId, id + 1);
			}
		}
		loadPackTextures();
	}

	/**
	 * Registers the textures of the installed texture packs: a pack's range runs from its first
	 * content id, one id for each of its files in order, each file in the pack's folder. The
	 * textures of packs no longer installed go.
	 */
	public void loadPackTextures() {
		// Earlier ranges are unregistered first, through removeTexture so Texture's cache is
		// cleared too; without this step an uninstalled pack's textures would stay in
		// texturesById.
		for (Pair<Integer, Integer> range : packRanges.values()) {
			for (int id = range.first; id <= range.second; id++) {
				removeTexture(id);
			}
		}
		packRanges.clear();
		BasePackagesStore packagesStore = AppContextProvider.getPackagesStore();
		for (int packId : packagesStore.getPackIdsByType(BasePackagesStore.ContentType.TEXTURES)) {
			int[] ids = packagesStore.getContentIds(packId);
			String[] files = packagesStore.getPackFiles(packId);
			// Files are paired with ids by index, so getPackFiles must list at least as many
			// entries as getContentIds. The stored range runs from the first id to the last, gaps
			// included.
			if (packagesStore.isPackInstalled(packId) && ids.length > 0) {
				packRanges.put(packId, new Pair<Integer, Integer>(ids[0], ids[ids.length - 1]));
				for (int i = 0; i < ids.length; i++) {
					putTexture(new Texture(ids[i], new File(packagesStore.getPackPath(packId), files[i]).getPath()));
				}
			}
		}
	}
	
	public static TextureManager getInstance() {
		return instance;
	}

	// Helper method, return textures for specific range of ids.
	private Vector<Miniature> getTexturesInRange(Pair<Integer,Integer> range) {
		Vector<Miniature> textures = new Vector<Miniature>();
		// Bounds are inclusive, and ids in the range that are not registered are skipped.
		for (int i = range.first; i <= range.second; i++) {
			if (texturesById.containsKey(i)) {
				textures.add(texturesById.get(i));
			}
		}
		return textures;
	}

	// Returns the textures ordered by their stored last use time (most recent first),
	// followed by the remaining ones
    private Vector<Miniature> sortByLastUsed(Vector<Miniature> presetList) {
    	Iterator<String> iterator;
    	Set<String> keySet;
    	
        Vector<Miniature> result = new Vector<Miniature>();
        SettingsStore settingsStore = AppContextProvider.getSettings();
        
        // Keys are the stored times as strings, so they sort as text, which matches numeric order
        // only for equal digit counts. Textures sharing a value, such as all never-used ones with
        // "", collide and only the last stays in the map; the second loop appends the others.
        SortedMap<String, Miniature> hash = new TreeMap<String, Miniature>();
        for (int i = 0; i < presetList.size(); i++) {
            Miniature miniature = presetList.elementAt(i);
			String textureValue = settingsStore.getString("LAST_USED:" + miniature.getId(), "");
			hash.put(textureValue, miniature);
        }
        keySet = hash.keySet();
        iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String time = iterator.next();
            Miniature miniature = hash.get(time);
            // Inserting each at index 0 reverses the ascending keys: times "100", "200" and ""
            // come out as 200, 100, then the "" texture.
            result.insertElementAt(miniature, 0);
        }
        
        for (int i = 0; i < presetList.size(); i++) {
            if (result.contains(presetList.get(i)) == false) {
                result.addElement(presetList.get(i));
            }
        }
        
        return result;
    }
	
    /**
     * Any id below 1000 counts, including zero and negatives, and no lookup is made.
     */
    public static boolean isBuiltInTexture(int textureId) {
    	return textureId < CUSTOM_ID_START;
    }

    public static boolean isTextureAvailable(int textureId) {
    	return instance.provider.isAvailable(textureId);
    }

    public static boolean isUserTextureId(int textureId) {
    	return (textureId >= CUSTOM_ID_START && textureId <= CUSTOM_ID_END)
    			|| textureId == FG_INVERTED_TEXTURE_ID
    			|| textureId == BG_INVERTED_TEXTURE_ID;
    }
    
    public static boolean isCustomRange(int textureId) {
    	return (textureId >= CUSTOM_ID_START && textureId <= CUSTOM_ID_END);
    }
    
    /**
     * Checks packRanges for each pack the store lists as background content; a pack with no
     * registered range is skipped.
     */
    public static boolean isBackgroundTexture(int textureId) {
    	BasePackagesStore packagesStore = AppContextProvider.getPackagesStore();
    	int[] packs = packagesStore.getPackIdsByType(BasePackagesStore.ContentType.BACKGROUNDS);
    	for (Integer packId: packs) {
    		Pair<Integer, Integer> pair = instance.packRanges.get(packId);
    		if (pair != null && textureId >= pair.first && textureId <= pair.second) {
    			return true;
    		}
    	}
    	return false;
    }

	// Marks texture as recently used by storing its last use time
    public static void markTextureUsed(int textureId) {
    	// The id must be registered, because getTexture returns null for an unknown id and the
    	// next line would then throw. The time is saved as a string under LAST_USED: plus the id,
    	// which sortByLastUsed reads back.
    	Texture lastTexture = getInstance().getTexture(textureId);
		lastTexture.updateLastUsed();
		long at = lastTexture.getLastUsed();

		SettingsStore settingsStore = AppContextProvider.getSettings();
		settingsStore.putString("LAST_USED:" + textureId, String.valueOf(at));
    }
    
    // Checks if the texture is ready (ie. file exists), removes a missing user texture otherwise.
    public static boolean isTextureReady(int textureId) {
		// Pack and gradient ids always report ready. Other ids are ready only if their file exists
		// (user ids) or their pack, if any, is installed.
		if (!isPackTexture(textureId) && !GradientPacks.isGradientId(textureId)) {
			Texture texture = getInstance().getTexture(textureId);
			if (texture == null) return false;
			
			if (isUserTextureId(textureId)) {
				String path = texture.getPath();
				if (TextUtils.isEmpty(path) || !new File(path).exists()) {
					// A missing file unregisters a custom-range texture and removes its saved
					// path; for the two inverted ids only the HAS_CUSTOM_TEXTURES count changes.
					getInstance().deleteCustomTexture(textureId);
					return false;
				}
			} else {
		    	BasePackagesStore packagesStore = AppContextProvider.getPackagesStore();
				// A texture's own pack id is 99, which no store holds: its pack is the one whose
				// range holds the id, and built-in textures have none.
				int packId = getInstance().getPackIdForTexture(textureId);
				// packId 0 means no registered range holds the id, and that case counts as ready.
				if (packId != 0 && packagesStore.isPackInstalled(packId) == false) {
					return false;
				}
			}
		}
		return true;
	}
	
    @SuppressLint("NewApi")
    public static void showPopupMenu(View anchor, final Context context, final int textureId, final Callback callback) {
		// The menu uses the application context, while the dialogs get the caller's context.
		PopupMenu popupMenu = new PopupMenu(AppContextProvider.getContext(), anchor);
		popupMenu.getMenuInflater().inflate(R.menu.textures, popupMenu.getMenu());
		// Delete is offered only for a registered id in the custom range.
		popupMenu.getMenu().findItem(R.id.delete).setVisible(isCustomRange(textureId) && getInstance().getTexture(textureId) != null);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				if (itemId == R.id.remove_all) {
					confirmRemoveAll(context, callback);
				} else if (itemId == R.id.delete) {
					confirmRemoveTexture(context, textureId, callback);
				}
				// Returning false reports the click as unhandled, after the dialog has already
				// been shown.
				return false;
			}
		});
		popupMenu.show();
    }
    
    private static void confirmRemoveTexture(final Context context, final int textureId, final Callback callback) {
 
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.remove_texture_confirmation).setCancelable(true).setPositiveButton(context.getResources()
                .getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// On yes, the texture is deleted before the callback runs, so the callback sees
            	// the updated lists; no closes the dialog without calling back.
            	TextureManager.getInstance().deleteCustomTexture(textureId);
            	callback.onComplete();
    			Toast.makeText(AppContextProvider.getContext(), R.string.removed_item, Toast.LENGTH_LONG).show();
                dialog.cancel();
            }

        }).setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private static void confirmRemoveAll(final Context context, final Callback callback) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.remove_all_textures_confirmation).setCancelable(true).setPositiveButton(context.getResources()
                .getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Same flow as confirmRemoveTexture, but it clears every custom-range texture.
            	TextureManager.getInstance().clearCustomTextures();
            	callback.onComplete();
    			Toast.makeText(AppContextProvider.getContext(), R.string.removed_items_all, Toast.LENGTH_LONG).show();
    					
                dialog.cancel();
            }

        }).setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static boolean isPackTexture(int textureId) {
    	return instance.provider.isPackTexture(textureId);
    }

	private void addCustomTexture(Texture texture) {
		// Keeps the first texture for an id, so saveCustomTexture removes the old one first.
		if (customTextures.containsKey(texture.getId()) == false)
			customTextures.put(texture.getId(), texture);
	}
	
	private void clearCustomTextures() {
		// Removes ids 1000–1099 from both maps, wipes every saved path and sets the count to 0.
		// nextCustomId is not reset, so numbering continues where it was.
		for (int i = CUSTOM_ID_START; i <= CUSTOM_ID_END; i++) {
			removeCustomTexture(i);
			removeTexture(i);
		}
		customTexturePaths().edit().clear().apply();
		AppContextProvider.getSettings().putLong("HAS_CUSTOM_TEXTURES", 0);
	}

	/** The saved paths of the custom textures, keyed by the id as a string. */
	private static SharedPreferences customTexturePaths() {
		return AppContextProvider.getContext().getSharedPreferences("CUSTOM_TEXTURE_PATH", Context.MODE_PRIVATE);
	}

	private void removeCustomTexture(int textureId) {
		customTextures.remove(textureId);
	}
	
	private void deleteCustomTexture(int textureId) {
		// Maps and the saved path change only inside the custom range, but the count below is
		// decremented on every call, whatever the id.
		if (textureId >= CUSTOM_ID_START && textureId <= CUSTOM_ID_END) {
			removeCustomTexture(textureId);
			removeTexture(textureId);
			customTexturePaths().edit().remove(String.valueOf(textureId)).apply();
		}
		SettingsStore settingsStore = AppContextProvider.getSettings();
    	settingsStore.putLong("HAS_CUSTOM_TEXTURES", settingsStore.getIntOrZero("HAS_CUSTOM_TEXTURES") - 1);

	}
	
	public int saveCustomTexture(String path) {
    	// When nextCustomId reaches 1099 it restarts at 1000, so this method never hands out 1099
    	// and the oldest slot is overwritten: after 1098 is saved, the next save reuses 1000.
    	if (CUSTOM_ID_END == nextCustomId)
    		nextCustomId	= CUSTOM_ID_START;
    	
    	SharedPreferences.Editor editor = customTexturePaths().edit();
    	editor.putString(String.valueOf(nextCustomId), path);
    	editor.apply();
    	
    	SettingsStore settingsStore = AppContextProvider.getSettings();
    	settingsStore.putLong("HAS_CUSTOM_TEXTURES", settingsStore.getIntOrZero("HAS_CUSTOM_TEXTURES") + 1);

    	// Any texture already in this slot is removed first, because addCustomTexture and
    	// putTexture keep an existing entry.
    	removeCustomTexture(nextCustomId);
    	removeTexture(nextCustomId);
    	Texture texture = new Texture(nextCustomId, path);
		addCustomTexture(texture);
		putTexture(texture);
		
    	nextCustomId++;
    	
    	// The id just used, one below the advanced counter.
    	return nextCustomId - 1;
	}
	
	public Bitmap loadBitmap(int textureId) {
		return loadBitmapScaled(textureId, 0, 0);
	}

	public Bitmap loadBitmapScaled(int textureId, int widthHint, int heightHint) {
		// A pack file is used when both the pack folder and the file name resolve. Otherwise a
		// pathless texture loads from the resource named by the provider's format with the id, and
		// a texture with a path loads its own file. An unknown id yields a blank 100x100 bitmap,
		// and an exception while locating the pack file yields null.
		String packDir = getPackDir(textureId);
		String textureFile = getTextureFileName(textureId);
		if (packDir == null || textureFile == null) {
			Texture texture = getTexture(textureId);
			if (texture != null) {
				if (texture.hasPath() == false) {
					Context context = AppContextProvider.getContext();
					// Try loading from resources
					int resourceId = context.getResources().getIdentifier(String.format(Locale.ENGLISH,
							provider.getTexturesDir(context), Integer.toString(textureId)), null, null);
					
					return BitmapFactory.decodeResource(context.getResources(), resourceId, BitmapUtils2.getResourceDecodeOptions(resourceId, widthHint, heightHint));
				} else {
					return BitmapFactory.decodeFile(texture.getPath(), BitmapUtils2.getFileDecodeOptions(texture.getPath(), widthHint, heightHint));
				}
			}
			// ARGB_8888 pixels start at zero, so this placeholder is fully transparent.
			return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		}
		
		try {
			String dataDir = FileIOTools.getDataDir(AppContextProvider.getContext());
			String packPath = FileIOTools.createDirectoryForPack(dataDir, packDir);
			String filePath = packPath + textureFile;
			return BitmapFactory.decodeFile(filePath, BitmapUtils2.getFileDecodeOptions(filePath, widthHint, heightHint));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getTexturesDir(Context context) {
		return provider.getTexturesDir(context);
	}
	
	public static int[] getTextureIds() {
		return instance.provider.getIds();
	}
	
	public Vector<Miniature> getPackTextures(int packId) {
		// An unknown pack gives an empty list rather than null.
		Pair<Integer,Integer> range = packRanges.get(packId);
		if (range == null) {
			return new Vector<Miniature>();
		}
		return getTexturesInRange(range);
	}
	
	public Vector<Miniature> getTextures(final boolean builtIn, boolean sortByLastUsed) {
		Vector<Miniature> customList = new Vector<Miniature>();
		Vector<Miniature> textureList = new Vector<Miniature>();
		
		Enumeration<Texture> textureEnumeration = customTextures.elements();
		while (textureEnumeration.hasMoreElements()) {
			Texture texture = textureEnumeration.nextElement();
			// Big textures, every id from 1000 up and ids in a background pack range count as
			// backgrounds; builtIn true selects the rest, false selects these.
			boolean isBackground = texture.isBig() || texture.getId() >= CUSTOM_ID_START || isBackgroundTexture(texture.getId());
			if (builtIn ? !isBackground : isBackground) {
				customList.addElement(texture);
			}
		}
		
		
		// Sorted by last use, otherwise by ascending id.
		if (sortByLastUsed) {
			textureList = sortByLastUsed(customList);
		} else {
			textureList.addAll(customList);
			Comparator<Miniature> miniatureComparator = new Comparator<Miniature>() {
				@Override
				public int compare(Miniature lhs, Miniature rhs) {
					return lhs.getId() - rhs.getId();
				}
	        };
			Collections.sort(textureList, miniatureComparator);
		}
		
		return textureList;
	}
	
	protected void putTexture(Texture texture) {
		if (texturesById.containsKey(texture.getId()) == false)
			texturesById.put(texture.getId(), texture);
	}
	
	public String getDrawableUri(int textureId) {
		// The URI ends in the provider's numeric resource id after a drawable segment.
		int resourceId = provider.getDrawableId(textureId);
		return "android.resource://" + AppContextProvider.getContext().getPackageName() + "/drawable/" + resourceId;			
	}

	public Texture getTexture(int textureId) {
		return texturesById.get(textureId);
	}

	// The file of a texture that has one (a saved or user texture), else null.
	public String getPath(int textureId) {
		Texture texture = getTexture(textureId);
		return texture != null && texture.hasPath() ? texture.getPath() : null;
	}

	protected void removeTexture(int textureId) {
		// Texture's cache is cleared only when the id was registered.
		if (texturesById.remove(textureId) != null) {
			Texture.removeFromCache(textureId);
		}
	}
	
	public String getPackDir(int textureId) {
		// Resolves through the pack id stored on the texture and returns the pack's name as the
		// folder, or null for an unregistered id or unknown pack.
		Texture texture = getTexture(textureId);
		if (texture != null) {
	    	BasePackagesStore packagesStore = AppContextProvider.getPackagesStore();
			Pack pack = packagesStore.getPack(texture.getPackId());
			if (pack != null) {
				return pack.getName();
			}
		}
		return null;
	}
	
	public String getTextureFileName(int textureId) {
		Texture texture = getTexture(textureId);
		String result = null;
		if (texture != null) {
	    	BasePackagesStore packagesStore = AppContextProvider.getPackagesStore();
			Pack pack = packagesStore.getPack(texture.getPackId());
			if (pack != null) {
				// The range and file list are looked up under pack.getVersion(), and packRanges
				// must hold that key or range.first throws. With a range starting at 5000, id 5003
				// maps to file index 3.
				Pair<Integer,Integer> range = packRanges.get(pack.getVersion());
				int textureIndex = textureId - range.first;
				String[] textureFiles = packagesStore.getPackFiles(pack.getVersion());
				if (textureIndex >= 0 && textureIndex < textureFiles.length) {
					result = textureFiles[textureIndex];
				}
			}
		}
		return result;
	}
	
	public boolean hasTextureFile(int textureId) {
		String dirName = getPackDir(textureId);
		String textureFile = getTextureFileName(textureId);
		// Only checks that both names resolve, not that the file exists on disk.
		if (dirName == null || textureFile == null) return false;
		return true;
	}
	
	public String getTexturePathUri(int textureId) {
		// Resolves like loadBitmapScaled but returns a location: the pack file path, an
		// android.resource URI from the numeric resource id, or the texture's own path. It returns
		// null when the id is unknown, the resource is missing or the pack folder cannot be
		// resolved.
		String packDir = getPackDir(textureId);
		String textureFile = getTextureFileName(textureId);
		if (packDir == null || textureFile == null) {
			Texture texture = getTexture(textureId);
			if (texture != null) {
				if (texture.hasPath() == false) {
					Context context = AppContextProvider.getContext();
					// Try loading from resources
					String resourcePath = String.format(Locale.ENGLISH, provider.getTexturesDir(context),
							Integer.toString(textureId));
					
					int resourceId = context.getResources().getIdentifier(resourcePath, null, null);
					if (resourceId != 0) {
						return "android.resource://" + AppContextProvider.getContext().getPackageName() + "/" + resourceId;			
					}
				} else {
					return texture.getPath();
				}
			}
			return null;
		}
		
		try {
			String dataDir = FileIOTools.getDataDir(AppContextProvider.getContext());
			String packPath = FileIOTools.createDirectoryForPack(dataDir, packDir);
			return packPath + textureFile;
		} catch (Exception e) {
			return null;
		}
	}

	public int getPackIdForTexture(int textureId) {
		// Returns the first range that holds the id, or 0 if none does; Hashtable order is
		// unspecified, so overlapping ranges have no fixed winner.
		for (Integer key: packRanges.keySet()) {
			Pair<Integer,Integer> range = packRanges.get(key);
			if (textureId >= range.first && textureId <= range.second) return key;
		}
		return 0;
	}

	/**
	 * Run after a confirmed delete or clear so the caller can refresh.
	 */
	public static interface Callback {
		void onComplete();
	}

}
