/*
 * Builds a notification dropdown as one container holding, in order, a hidden refresh link, an
 * empty body panel and a footer row of four links separated by middle dots. Each link forwards its
 * click to its own abstract method. A subclass decides what refresh, mark-all-read, clear-read,
 * open and settings do, and it fills the body itself.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.bralatix.gwt.traction.client.i18n;

/**
 * Notification dropdown shell: refresh link, body filled by subclasses, and a footer of four
 * action links.
 */
public abstract class AbstractNotificationMenu extends Composite
{
	public Anchor refresh;
	/**
	 * Left empty here for a subclass to add notification entries; it sits between the refresh link
	 * and the footer.
	 */
	public FlowPanel body;
	public Anchor allread;
	public Anchor clearread;
	public Anchor open;
	public Anchor settings;

	public AbstractNotificationMenu() 
	{
		FlowPanel container = new FlowPanel();
		// refresh
		this.refresh = new Anchor("", true);
		this.refresh.addStyleName("notifications-refresh");
		// The link is built with asHTML but no content, and setText then inserts the message as
		// plain text, so any markup in the message is not parsed.
		this.refresh.setText("" + i18n.core.Refresh());
		// Hidden at start; a subclass must show it when a refresh makes sense.
		this.refresh.setVisible(false);
		this.refresh.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				AbstractNotificationMenu.this.refreshClick(event);
			}
		});
		container.add(this.refresh);

		// notifications body
		this.body = new FlowPanel();
		this.body.addStyleName("notifications-body");
		container.add(this.body);
		// notifications footer
		FlowPanel footer = new FlowPanel();
		footer.addStyleName("notifications-footer");
		this.allread = new Anchor("", true);
		this.allread.setText("" + i18n.core.notification_menu_link_text_allread());
		this.allread.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				AbstractNotificationMenu.this.allreadClick(event);
			}
		});
		footer.add(this.allread);
		// Each separator is a new widget because one widget can only have one parent.
		InlineHTML separator1 = new InlineHTML(" &middot; ");
		footer.add(separator1);
		this.clearread = new Anchor("", true);
		this.clearread.setText("" + i18n.core.notification_menu_link_text_clearread());
		this.clearread.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				AbstractNotificationMenu.this.clearreadClick(event);
			}
		});
		footer.add(this.clearread);
		InlineHTML separator2 = new InlineHTML(" &middot; ");
		footer.add(separator2);
		this.open = new Anchor("", true);
		this.open.setText("" + i18n.core.notification_menu_link_text_open());
		this.open.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				AbstractNotificationMenu.this.openClick(event);
			}
		});
		footer.add(this.open);
		InlineHTML separator3 = new InlineHTML(" &middot; ");
		footer.add(separator3);
		this.settings = new Anchor("", true);
		this.settings.setText("" + i18n.core.Settings());
		this.settings.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				AbstractNotificationMenu.this.settingsClick(event);
			}
		});
		footer.add(this.settings);
		// The footer is added after the body, so it renders below the notifications.
		container.add(footer);
		// initWidget comes last so the Composite wraps the container with the refresh link, body
		// and footer already attached.
		initWidget(container);
	}

	/**
	 * Called from the refresh link's click handler; that link stays hidden until a subclass shows
	 * it.
	 */
	protected abstract void refreshClick(ClickEvent event);

	protected abstract void allreadClick(ClickEvent event);

	protected abstract void clearreadClick(ClickEvent event);

	protected abstract void openClick(ClickEvent event);

	protected abstract void settingsClick(ClickEvent event);
}
