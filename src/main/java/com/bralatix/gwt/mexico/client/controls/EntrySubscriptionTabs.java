/*
 * Builds the tab panel of the entry dialog: four tabs in fixed order (entry, user, project,
 * labels), each with a styled content panel and an HTML label. EntryDialog fills the content
 * panels with its controls, hands the label widgets to them, and relies on this order for tab
 * indexes 0 to 3.
 */
package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TabPanel;
import com.bralatix.gwt.traction.client.i18n;

/**
 * Tab scaffolding for entry subscriptions.
 **/

public class EntrySubscriptionTabs extends Composite {

	/**
	 * Public so EntryDialog can select tabs and reach the tab bar to enable or disable the labels
	 * tab.
	 */
	public  TabPanel tabs;	

	public  FlowPanel entry;	
	public  FlowPanel user;	
	public  FlowPanel project;	
	public  FlowPanel tags;	

	/**
	 * These label widgets go to the controls, which mark them according to the subscriptions.
	 */
	public  HTML entryTab;
	public  HTML userTab;
	public  HTML projectTab;
	public  HTML tagsTab;

	public EntrySubscriptionTabs() {
		FlowPanel container = new FlowPanel();

		tabs = new TabPanel();

		entry = new FlowPanel();
		entry.addStyleName("subscribe-entry");
		entryTab = new HTML(""+i18n.core.subscriptions_target_entry());
		tabs.add(entry, entryTab);

		user = new FlowPanel();
		user.addStyleName("subscribe-user");
		userTab = new HTML(""+i18n.core.subscriptions_target_user());
		tabs.add(user, userTab);

		project = new FlowPanel();
		project.addStyleName("subscribe-project");
		projectTab = new HTML(""+i18n.core.subscriptions_target_project());
		tabs.add(project, projectTab);

		tags = new FlowPanel();
		tags.addStyleName("subscribe-tags");
		tagsTab = new HTML(""+i18n.core.subscriptions_target_labels());
		tabs.add(tags, tagsTab);

		container.add(tabs);
		// Opens on the entry tab; EntryDialog.show may select another tab each time the dialog is
		// shown.
		tabs.selectTab(0);
		tabs.setAnimationEnabled(false);

		initWidget(container);
	}
}
