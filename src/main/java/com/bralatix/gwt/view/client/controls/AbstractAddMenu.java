/*
 * Builds an add menu whose open and close handling comes from AbstractOpenOnHoverPanel. It holds a
 * "primary" block with a hidden open anchor, followed by an empty "more" block that subclasses
 * fill. Clicks on the anchor go to the abstract openClick.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;

abstract public class AbstractAddMenu extends AbstractOpenOnHoverPanel {
	
	public FlowPanel primary;
	public Anchor open;
	public FlowPanel more;
	
	public AbstractAddMenu() {
		final FlowPanel content = new FlowPanel();
		
		primary = new FlowPanel();
		primary.addStyleName("add-button");  // div
			// The true argument makes the string parse as HTML, which creates empty i and span
			// elements. The anchor stays hidden until a subclass makes it visible.
			open = new Anchor("<i></i><span></span>", true);  // a
			open.addStyleName("add-open");
			open.setVisible(false);
			open.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					openClick(event);
				}
			});
			primary.add(open);
		content.add(primary);
		
		more = new FlowPanel();  // div
		more.addStyleName("add-drop");
		content.add(more);
		
		// The parent's final initWidget also adds "auto" on non-touch user agents, so it must run
		// after the whole tree is built.
		initWidget(content);
		addStyleName("add-menu");
	}
	
	protected abstract void openClick(ClickEvent event);
	
}
