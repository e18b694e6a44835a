/*
 * Keeps two name-keyed maps, one of renderers and one of modules, and answers lifecycle questions
 * about a view name from them. Registering a name again replaces the earlier entry. The flag
 * queries check the renderer map first and consult the module only when no renderer is registered.
 */
package com.bralatix.gwt.view.client;

import com.bralatix.gwt.view.client.render.ViewRenderer;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.HashMap;

public class ViewRegistry {

	private HashMap<String, ViewRenderer> viewRenderers = new HashMap<String,ViewRenderer>();
	private HashMap<String, ViewModule> viewModules = new HashMap<String,ViewModule>();
	
	public void register(String name, ViewRenderer renderer) {
		viewRenderers.put(name, renderer);
	}
	
	public void registerModule(String name, ViewModule module) {
		viewModules.put(name, module);
	}
	
	public ViewRenderer get(String name) {
		return viewRenderers.get(name);
	}
	
	public ViewModule getModule(String name) {
		return viewModules.get(name);
	}
	
	/**
	 * A renderer counts as persistent when either flag is set, so a permanent renderer is also
	 * persistent. An unknown name yields false.
	 */
	public final boolean isPersistent(String name) {
		ViewRenderer renderer = get(name);
		if(renderer != null) {
			return renderer.isPersistent() || renderer.isPermanent();
		}
		ViewModule module = getModule(name);
		return module != null ? module.isPersistent(name) : false;
	}
	
	/**
	 * Unlike the other two queries, modules are never consulted here.
	 */
	public final boolean isRetained(String name, ViewData nextView) {
		ViewRenderer renderer = get(name);
		if(renderer != null) {
			return renderer.isRetained(nextView);
		}
		return false;
	}
	
	public final boolean isPermanent(String name) {
		ViewRenderer renderer = get(name);
		if(renderer != null) {
			return renderer.isPermanent();
		}
		ViewModule module = getModule(name);
		return module != null ? module.isPermanent(name) : false;
	}
	
}
