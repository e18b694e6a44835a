/*
 * A simpler add menu. A hidden opener anchor sits inside an "opener" div, followed by an empty
 * "menu" div for subclasses to fill. Opener clicks go to the abstract openerClick. Opening,
 * closing and outside-press closing come from AbstractOpenOnHoverPanel's setOpen.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;

abstract public class AbstractSimpleAddMenu extends AbstractOpenOnHoverPanel {
	
	public Anchor opener;
	public FlowPanel menu;
	
	public AbstractSimpleAddMenu() {
		final FlowPanel content = new FlowPanel();
		
		final FlowPanel opener_container = new FlowPanel();  // div
		opener_container.addStyleName("opener");
			opener = new Anchor("<i></i><span></span>", true);  // a
			// Stays hidden until a subclass makes it visible; its empty i and span get no text
			// here.
			opener.setVisible(false);
			opener.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					openerClick(event);
				}
			});
		opener_container.add(opener);
		content.add(opener_container);
		
		menu = new FlowPanel();  // div
		menu.addStyleName("menu");
		content.add(menu);
		
		initWidget(content);
		addStyleName("add-menu");
	}
	
	protected abstract void openerClick(ClickEvent event);
	
}
