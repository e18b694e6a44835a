/*
 * Base add menu with a primary area holding a hidden "open" link and an empty drop-down panel
 * beside it. Clicks on the link are forwarded to the subclass through openClick.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

public abstract class AbstractAddMenu  extends Composite {

	public FlowPanel more;
	public Anchor open;
	public FlowPanel primary;
	
	public AbstractAddMenu() {
		FlowPanel container = new FlowPanel();
		primary = new FlowPanel();
		primary.addStyleName("add-button");
		// The anchor is built from HTML, holding an empty icon and span. It stays invisible until
		// a subclass shows it.
		open = new Anchor("<i></i><span></span>",true);
		open.addStyleName("add-open");
		open.setVisible(false);
		open.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				openClick(event);
			}
		});
		primary.add(open);
		container.add(primary);
		// The drop-down panel starts empty and follows the primary area in the container.
		more = new FlowPanel();
		more.addStyleName("add-drop");
		container.add(more);
		
		initWidget(container);
		addStyleName("add-menu");
	}
	
	protected abstract void openClick(ClickEvent event);
}
