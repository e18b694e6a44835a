/*
 * Fills an AddMenu through the ContainerRenderer create-then-render sequence: unnamed child views
 * go into the primary panel, the "more" content goes into the more panel, and visibility follows
 * from what was rendered.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.AddMenu;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class AddMenuRenderer extends ContainerRenderer<AddMenu> {

	@Override
	public AddMenu create(final ViewRequest request, final ViewData view,
			final Panel container) {
		AddMenu widget = new AddMenu();
		return widget;
	}

	@Override
	public void render(final AddMenu menu, final ViewRequest request,
			final ViewData view, final Panel container) {
		renderChildren(request, view, menu.primary);
		renderChildren("more", request, view, menu.more, true);
		
		// The menu shows if it has child views or the more panel is visible after the call above;
		// the open control shows only together with the more panel.
		menu.setVisible(hasChildren(view) || menu.more.isVisible());

		menu.open.setVisible(menu.more.isVisible());
	}
}
