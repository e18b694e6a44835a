package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.controls.PathControls;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;

/**
 * Fills the path menu: the "title" property is the menu title, and each child view under
 * "views" is one path item with the properties "name" and "token".
 */
public final class PathControlsRenderer extends PersistentRenderer<PathControls> {

	@Override
	public PathControls create(ViewRequest request, ViewData view, Panel container) {
		return new PathControls();
	}

	@Override
	public void render(PathControls controls, ViewRequest request, ViewData view, Panel container) {
		controls.clear();
		controls.setPathTitle(view.getProperty("title", ""));

		final ArrayList<ViewContent> items = view.getContent("views");
		if (items != null) {
			for (ViewContent content : items) {
				final ViewData item = (ViewData) content;
				controls.addPathItem(item.getProperty("name", ""), item.getProperty("token", ""));
			}
		}
	}
}
