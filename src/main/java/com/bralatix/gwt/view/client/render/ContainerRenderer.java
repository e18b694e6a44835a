/*
 * Base for renderers whose widgets hold lists of child views: each content key of the view data
 * gets its own ChildManager, which removes, keeps and renders the child widgets for that key's
 * list. Managers live until destroy, which destroys their children and empties the map.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.controls.TabbedWidget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * View renderer for View Engine (renders multiple child views)
 */
public abstract class ContainerRenderer<T extends Widget> extends PersistentRenderer<T> {

	/**
	 * Keyed by content key; a manager stays bound to the panel passed on the first renderChildren
	 * call for that key.
	 */
	protected HashMap<String, ChildManager> managers = new HashMap<>();

    protected boolean hasChildren(ViewData view) {
		return hasChildren("views", view);
	}

	protected boolean hasChildren(String key, ViewData view) {
		final ArrayList<ViewContent> views = view.getContent(key);
		if (views == null || views.isEmpty())
			return false;
		return true;
	}
	
	@Override
	public void renderChildren(ViewRequest request, ViewData view, Panel container) {
		renderChildren("views", request, view, container);
	}
	@Override
	public void renderChildren(String key, ViewRequest request, ViewData view, Panel container) {
		renderChildren(key, request, view, container, false);
	}
	@Override
	public void renderChildren(String key, ViewRequest request, ViewData view, Panel container, boolean hideContainerIfEmpty) {
		ChildManager manager = managers.get(key);
		if (manager == null) {
			manager = new ChildManager(container);
			managers.put(key, manager);
		}
		// With "clear" defaulting to true, children without a new match marked keep or retained
		// are removed first; "update" then selects update, which renders new views without
		// recording them as children, over sync.
		final ArrayList<ViewContent> views = view.getContent(key);
		// only if this is intentional, clear the manager
		if (view.getPropertyBoolean("clear", true))
			manager.clear(views);
		if (view.getPropertyBoolean("update", false))
			manager.update(request, views);
		else
			manager.sync(request, views, hideContainerIfEmpty);
	}

	public void renderTabs(String key, TabbedWidget widget) {
		// Tabs always come from the "views" manager; before any renderChildren for it, nothing is
		// added.
		final ChildManager childman = managers.get("views");
		if (childman != null)
			childman.addTabs(widget);
	}

	@Override
	public void destroy(T widget) {
		destroyChildren();
		super.destroy(widget);
	}
	private void destroyChildren() {
		for(ChildManager manager : this.managers.values())
			manager.destroy();
		this.managers.clear();
	}

}
