/*
 * Builds a page's title header as one tree whose root gets the id ttl. Item count, controls,
 * author info and tags sit directly in the root. After them comes a title-info panel holding
 * heading, the H2 title, details, sticky, avatar, user card and ui, in that order. Apart from
 * itemcount and title, every public panel starts hidden, so code that fills one must also make it
 * visible.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class BodyHeading extends Composite {
	
	public ElementPanel title;
	public FlowPanel ui;
	public FlowPanel sticky;
	public FlowPanel tags;
	public FlowPanel usercard;
	public FlowPanel details;
	public FlowPanel author;
	public FlowPanel controls;
	public FlowPanel avatar;
	public FlowPanel itemcount;
	public FlowPanel heading;
	
	public BodyHeading() {
		FlowPanel topper = new FlowPanel();
		
		// An empty t div with one nested empty div, added first so it comes before every other
		// part of the heading.
		FlowPanel tdiv = new FlowPanel();
		tdiv.addStyleName("t");
		FlowPanel thdiv = new FlowPanel();
		tdiv.add(thdiv);
		topper.add(tdiv);
		
		itemcount = new FlowPanel();
		itemcount.getElement().setId("item-count");
		topper.add(itemcount);
		
		controls = new FlowPanel();
		controls.getElement().setId("ctrl");
		controls.addStyleName("actrl");
		controls.setVisible(false);
		topper.add(controls);
		
		// contains author info
		author = new FlowPanel();
		author.addStyleName("author-info");
		author.setVisible(false);
		topper.add(author);
		
		tags = new FlowPanel();
		tags.addStyleName("tags");
		tags.setVisible(false);
		topper.add(tags);
		
		FlowPanel titlePanel = new FlowPanel();
		// Added to topper before its id and children are set; since this is the same widget
		// object, the later changes still show in place.
		topper.add(titlePanel);
		titlePanel.getElement().setId("title-info");
		
		heading = new FlowPanel();
		heading.addStyleName("title-heading");
		heading.setVisible(false);
		titlePanel.add(heading);
		
		title = new ElementPanel("H2");
		titlePanel.add(title);
		
		details = new FlowPanel();
		details.addStyleName("entry-details");
		details.setVisible(false);
		titlePanel.add(details);
		
		sticky = new FlowPanel();
		sticky.addStyleName("sticky-entry");
		sticky.setVisible(false);
		titlePanel.add(sticky);
		
		avatar = new FlowPanel();
		avatar.getElement().setId("avatar");
		avatar.setVisible(false);
		titlePanel.add(avatar);
		usercard = new FlowPanel();
		usercard.getElement().setId("user-card");
		usercard.setVisible(false);
		titlePanel.add(usercard);
		
		ui = new FlowPanel();
		ui.getElement().setId("title-ui");
		ui.setVisible(false);
		titlePanel.add(ui);
		
		initWidget(topper);
		getElement().setId("ttl");
	}
	
}
