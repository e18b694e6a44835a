/*
 * Builds an ActionMenu for a view, adds the view's optional "class" property as a style name, lets
 * the menu render itself into the container, and returns it.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.ActionMenu;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class ActionMenuRenderer extends ViewRenderer<ActionMenu> {

	@Override
	public final ActionMenu render(final ViewRequest request,
			final ViewData view, final Panel container) {
		ActionMenu menu = new ActionMenu();

		String className = view.getProperty("class", null);
		if (className != null) {
			menu.addStyleName(className);
		}

		menu.render(request, view, container);

		return menu;
	}
}
