/*
 * Builds a fixed heading layout: a "t" title wrapper, item count, controls, author and tags
 * panels, then a "title-info" block holding heading, H2 title, details, sticky, avatar, user card
 * and UI panels. Every panel starts hidden except the wrapper, item count, title-info block and
 * title.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class SimpleBodyHeading extends AbstractBodyHeading {

	public SimpleBodyHeading() {
		FlowPanel container = new FlowPanel();

		FlowPanel titleWrapper = new FlowPanel();
		titleWrapper.addStyleName("t");

		FlowPanel titleSpacer = new FlowPanel();
		titleWrapper.add(titleSpacer);

		container.add(titleWrapper);

		itemcount = new FlowPanel();
		itemcount.getElement().setId("item-count");
		container.add(itemcount);

		controls = new FlowPanel();
		controls.getElement().setId("ctrl");
		controls.addStyleName("actrl");
		controls.setVisible(false);
		container.add(controls);
		
		author = new FlowPanel();
		author.addStyleName("author-info");
		author.setVisible(false);
		container.add(author);
		
		tags = new FlowPanel();
		tags.addStyleName("tags");
		tags.setVisible(false);
		container.add(tags);
		
		FlowPanel titleInfo = new FlowPanel();
		titleInfo.getElement().setId("title-info");

		heading = new FlowPanel();
		heading.addStyleName("title-heading");
		heading.setVisible(false);
		titleInfo.add(heading);
		
		// The H2 title is the one panel in the info block that starts visible.
		title = new ElementPanel("H2");
		titleInfo.add(title);

		details = new FlowPanel();
		details.addStyleName("entry-details");
		details.setVisible(false);
		titleInfo.add(details);
		
		sticky = new FlowPanel();
		sticky.addStyleName("sticky-entry");
		sticky.setVisible(false);
		titleInfo.add(sticky);

		avatar = new FlowPanel();
		avatar.getElement().setId("avatar");
		avatar.setVisible(false);
		titleInfo.add(avatar);
		
		usercard = new FlowPanel();
		usercard.getElement().setId("user-card");
		usercard.setVisible(false);
		titleInfo.add(usercard);
		
		ui = new FlowPanel();
		ui.getElement().setId("title-ui");
		ui.setVisible(false);
		titleInfo.add(ui);
		
		container.add(titleInfo);
		
		initWidget(container);
		// The id is set after initWidget, because getElement needs the wrapped widget to exist.
		getElement().setId("ttl");
	}
}
