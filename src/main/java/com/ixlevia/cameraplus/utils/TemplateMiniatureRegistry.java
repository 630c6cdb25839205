/*
 * Singleton observer that keeps a miniature for each template cookie, keyed by the cookie's unique
 * id in insertion order. When notified with a TemplateCookie, it stores a new miniature for that
 * template id, replacing any entry under the same id, and only then requests its thumbnail load.
 * Other notification arguments are ignored, and entries stay until removeMiniature is called.
 */
package com.ixlevia.cameraplus.utils;

import com.ixlevia.cameraplus.data.TemplateCookie;
import com.ixlevia.cameraplus.data.TemplateMiniature;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

public final class TemplateMiniatureRegistry implements Observer {
	
	private static final TemplateMiniatureRegistry INSTANCE = new TemplateMiniatureRegistry();
	private Map<UUID, TemplateMiniature> miniatures;

	private TemplateMiniatureRegistry() {
		miniatures = new LinkedHashMap<UUID, TemplateMiniature>();
	}
	
	public static TemplateMiniatureRegistry getInstance() {
		return INSTANCE;
	}
	
	private void putMiniature(UUID uid, TemplateMiniature miniature) {
		miniatures.put(uid, miniature);
	}
	
	public void removeMiniature(UUID uid) {
		miniatures.remove(uid);
	}
	
	public TemplateMiniature getMiniature(UUID uid) {
		return miniatures.get(uid);
	}
	
	@Override
	public void update(Observable obs, Object arg) {
		if (arg instanceof TemplateCookie) {
			TemplateCookie cookie = (TemplateCookie) arg;
			TemplateMiniature miniature = new TemplateMiniature(cookie.getTemplateId());
			putMiniature(cookie.getUniqueId(), miniature);
			TemplateThumbnailLoader.getInstance().load(cookie.getUniqueId());
		}
	}
}
