/*
 * Shows an On/Off pair of anchors whose clicks go to draftClick and publishClick, then a paragraph
 * with a history link to the drafts moderation page.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHyperlink;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public abstract class AbstractDraftSelector extends Composite {

	public Anchor draft, publish;
	public InlineHyperlink recent;
	
	public AbstractDraftSelector() {
		FlowPanel container = new FlowPanel();
		FlowPanel buttonBar = new FlowPanel();
		buttonBar.addStyleName("buttonbar");
		draft = new Anchor(""+i18n.core.On(), true);
		// The draft (On) anchor starts selected; nothing here changes the selected style, so
		// subclasses must move it on click.
		draft.addStyleName("first selected");
		draft.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				draftClick(event);
			}
		});
		buttonBar.add(draft);
		publish = new Anchor(""+i18n.core.Off(), true);
		publish.addStyleName("last");
		publish.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				publishClick(event);
			}
		});
		buttonBar.add(publish);
		container.add(buttonBar);
		
		ElementPanel recentPanel =  new ElementPanel("P");
		// InlineHyperlink sets a history token rather than a page address, so following it changes
		// the application's history state instead of loading a new page. The link text is treated
		// as HTML.
		recent = new InlineHyperlink(""+i18n.core.gwtctrl_draft_selector_link_text(), true, "/moderation/drafts&drafts=true");
		recentPanel.add(recent);
		container.add(recentPanel);
		
		initWidget(container);
		addStyleName("clear");
	}
	
	protected abstract void draftClick(ClickEvent event);
	
	protected abstract void publishClick(ClickEvent event);
}
