/*
 * Renders one translated "more results" link inside a panel styled chunk-more and forwards its
 * clicks to the subclass through moreLinkClick.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.i18n;

public abstract class AbstractChunkNavigation extends Composite {

	public Anchor moreLink;
	
	public AbstractChunkNavigation() {
		FlowPanel container = new FlowPanel();
		// The true argument makes the anchor treat the translated text as HTML.
		moreLink = new Anchor(""+i18n.core.chunknav_more_results(), true);
		moreLink.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				moreLinkClick(event);
			}
		});
		container.add(moreLink);
		
		initWidget(container);
		addStyleName("chunk-more");
	}
	
	protected abstract void moreLinkClick(ClickEvent event);
	
}
