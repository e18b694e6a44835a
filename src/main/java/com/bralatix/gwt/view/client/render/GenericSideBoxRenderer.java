/*
 * Builds a new side box on every render, taking its id and title from view properties, with the
 * constructor values as fallbacks, and its content HTML from the view output.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.SideBox;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * View renderer for View Engine (renders contents into a generic SideBox)
 */
public class GenericSideBoxRenderer extends ViewRenderer<SideBox> {

	protected String title;
	protected String id;
	
	public GenericSideBoxRenderer(String title, String id) {
		this.title = title;
		this.id = id;
	}

	@Override
	public SideBox render(ViewRequest request, ViewData view, Panel container) {
		final SideBox box = new SideBox();
		DOM.setElementProperty(box.getElement(), "id", view.getProperty("id", id));
		box.title.getElement().setInnerHTML(view.getProperty("title", title));
		final String output = view.getOutput();
		box.content.getElement().setInnerHTML(output);
		box.content.setStyleName("content clear");
		applyCollapse(box, view);
		box.setVisible(view.getPropertyBoolean("visible", true));
		// Child views are rendered into the passed container rather than into the new box.
		renderChildren(request, view, container);
		return box;
	}
}
