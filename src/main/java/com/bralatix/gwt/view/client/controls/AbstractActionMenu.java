/*
 * Base widget for an action menu: one styled anchor inside a flow panel, with this instance as its
 * click handler, so subclasses supply onClick as well as renderCustom.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public abstract class AbstractActionMenu extends Composite implements ClickHandler {

	protected final Anchor link;
	public AbstractActionMenu() {
		FlowPanel container = new FlowPanel();
		link = new Anchor();
		link.addStyleName("button");
		link.addClickHandler(this);
		container.add(link);
		initWidget(container);
	}
	
	/**
	 * Sets the link label from the data's html property, behind an empty i element, as HTML, and
	 * then hands off to the subclass.
	 */
	public final void render(ViewRequest request,  ViewData vd, Panel container) {
		String html = vd.getProperty("html");
		link.setHTML("<i></i>"+html);
		renderCustom(request, vd, container); 
	}
	
	protected abstract void renderCustom(ViewRequest request, ViewData vd, Panel container);
	
}
