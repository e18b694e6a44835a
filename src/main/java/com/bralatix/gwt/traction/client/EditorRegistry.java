/*
 * Keeps one static map from editor id to editor so that editors can be found by id. The map is
 * created on the first register call, so lookups and removals before that return null or false.
 */
package com.bralatix.gwt.traction.client;

import com.google.gwt.core.client.GWT;

import java.util.HashMap;

public class EditorRegistry {

	private static HashMap<String,Editor> editorRegistry;

	/**
	 * A second editor registered under the same id replaces the first one.
	 */
	public static final void register(Editor editor) {
		GWT.log("[EditorRegistry] registered "+editor.getId()+" -> "+editor);
		registry().put(editor.getId(), editor);
	}

	private static final HashMap<String,Editor> registry() {
		if(editorRegistry == null)
			editorRegistry = new HashMap<String,Editor>();
		return editorRegistry;
	}

	public static final Editor get(String editorId) {
		GWT.log("[EditorRegistry] looking up "+editorId+" in "+editorRegistry);
		if(editorRegistry == null)
			return null;
		return editorRegistry.get(editorId);
	}

	/**
	 * Removal goes by id, so it removes whatever editor is currently registered under this
	 * editor's id, even a different instance.
	 */
	public static final boolean unregister(Editor editor) {
		if(editorRegistry == null)
			return false;
		GWT.log("[EditorRegistry] unregistering "+editor.getId()+" -> "+editor);
		return editorRegistry.remove(editor.getId()) != null;
	}

	/**
	 * The id must already be registered, because the result of get is dereferenced directly.
	 */
	public static final boolean isEdit(String editorId) {
		return EditorRegistry.get(editorId).getEditTargetId() != null;
	}
}
