/*
 * Builds a SideBox from view data. The id and title come from view properties and fall back to the
 * constructor values. The view's output becomes the body HTML. The collapse, collapsed and visible
 * flags are read as booleans, and then renderChildren is called with the same container.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.SideBox;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * renderer for a SideBox whose content is the view's output, with optional
 * id, title, collapse, collapsed and visible properties
 * 
 */
public class GenericSideBoxRenderer extends ViewRenderer<SideBox> {

	protected String title;
	protected String id;

	public GenericSideBoxRenderer(String title, String id) {
		super();
		this.title = title;
		this.id = id;
	}

	@Override
	public SideBox render(ViewRequest request, ViewData view, Panel container) {
		SideBox box = new SideBox();
		DOM.setElementProperty(box.getElement(), "id", view.getProperty("id", id));
		box.title.getElement().setInnerHTML(view.getProperty("title", title));
		String output = view.getOutput();
		box.content.getElement().setInnerHTML(output);
		box.content.setStyleName("content clear");
		box.setCollapseVisible(view.getPropertyBoolean("collapse",false));
		// Only a true value calls setCollapsed, so a false or missing property makes no call and
		// the SideBox keeps its own state.
		if (view.getPropertyBoolean("collapsed",false)) {
			box.setCollapsed(true);
		}
		box.setVisible(view.getPropertyBoolean("visible",true));
		renderChildren(request, view, container);
		return box;
	}

}
