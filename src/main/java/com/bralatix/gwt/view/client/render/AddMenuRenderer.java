/*
 * Builds an add menu whose primary section holds the view's "views" children and whose "more"
 * section holds its "more" children, then shows the menu and its open control only when there is
 * something to show.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.AddMenu;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class AddMenuRenderer extends ContainerRenderer<AddMenu> {

	@Override
	public final AddMenu create(ViewRequest request, ViewData view, Panel container) {
		return new AddMenu();
	}

	@Override
	public final void render(AddMenu menu, ViewRequest request, ViewData view, Panel container) {
		renderChildren(request, view, menu.primary);
		renderChildren("more", request, view , menu.more, true);
		// The "more" panel was synced with hide-if-empty just above, so its visibility already
		// says whether it has children; the menu shows if either section has content.
		menu.setVisible(hasChildren(view) || menu.more.isVisible());
		menu.open.setVisible(menu.more.isVisible());
	}
}
