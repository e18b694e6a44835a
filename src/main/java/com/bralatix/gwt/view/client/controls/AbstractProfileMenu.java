/*
 * Builds a profile dropdown as a container of three parts in order: a menu of six anchors, a
 * StatusForm and an empty panel for recent items. Each anchor is built from markup that places an
 * empty italic element before its localized label. Each anchor's click goes to a matching abstract
 * method, so subclasses decide what every item does and fill the recent panel.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.i18n;

/**
 * Profile dropdown: six action links, a status form and a recent-items panel.
 */
public abstract class AbstractProfileMenu extends Composite
{
	public Anchor worklist;
	public Anchor profile;
	public Anchor drafts;
	public Anchor collector;
	public Anchor usersetup;
	public Anchor logout;
	public StatusForm form;
	/**
	 * Empty after construction; filling it is left to a subclass.
	 */
	public FlowPanel recent;

	public AbstractProfileMenu() 
	{
		FlowPanel container = new FlowPanel();
		// main menu
		FlowPanel menu = new FlowPanel();
		// Each item pairs a short letter class with a descriptive menuitem class for styling.
		menu.addStyleName("m");
		// worklist item
		this.worklist = new Anchor("<i></i>" + i18n.core.View_Worklist(), true);
		// The worklist and profile items share the first class letter, so any style rule on that
		// letter applies to both.
		this.worklist.addStyleName("p menuitem-worklist");
		this.worklist.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				AbstractProfileMenu.this.worklistClick(event);
			}
		});
		menu.add(this.worklist);
		// profile item
		this.profile = new Anchor("<i></i>" + i18n.core.View_Profile(), true);
		this.profile.addStyleName("p menuitem-profile");
		this.profile.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				AbstractProfileMenu.this.profileClick(event);
			}
		});
		menu.add(this.profile);
		// drafts item
		this.drafts = new Anchor("<i></i>" + i18n.core.gwtrpc_tab_workinprogress(), true);
		this.drafts.addStyleName("d menuitem-drafts");
		this.drafts.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				AbstractProfileMenu.this.draftsClick(event);
			}
		});
		menu.add(this.drafts);
		// collector item
		this.collector = new Anchor("<i></i>" + i18n.core.action_show_collector(), true);
		this.collector.addStyleName("c menuitem-collector");
		this.collector.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				AbstractProfileMenu.this.collectorClick(event);
			}
		});
		menu.add(this.collector);
		// setup item
		this.usersetup = new Anchor("<i></i>" + i18n.core.Account_Settings(), true);
		this.usersetup.addStyleName("u menuitem-user-setup");
		this.usersetup.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				AbstractProfileMenu.this.usersetupClick(event);
			}
		});
		menu.add(this.usersetup);
		// logout item
		this.logout = new Anchor("<i></i>" + i18n.core.action_SignOut_tool(), true);
		this.logout.addStyleName("l menuitem-logout");
		this.logout.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				AbstractProfileMenu.this.logoutClick(event);
			}
		});
		menu.add(this.logout);
		container.add(menu);
		// status form
		this.form = new StatusForm();
		// Each of the three top-level parts carries a single-letter class: m for the menu, n for
		// the status form and s for the recent panel.
		this.form.addStyleName("n");
		container.add(this.form);
		// recent items
		this.recent = new FlowPanel();
		this.recent.addStyleName("s");
		container.add(this.recent);
		// Called after all children are added so the wrapped container is complete.
		initWidget(container);
	}

	/**
	 * Each abstract method below is bound to exactly one anchor's click handler in the
	 * constructor.
	 */
	protected abstract void worklistClick(ClickEvent event);

	protected abstract void profileClick(ClickEvent event);

	protected abstract void draftsClick(ClickEvent event);

	protected abstract void collectorClick(ClickEvent event);

	protected abstract void usersetupClick(ClickEvent event);

	/**
	 * Called when the sign-out item is clicked; what signing out involves is left to the subclass.
	 */
	protected abstract void logoutClick(ClickEvent event);
}
