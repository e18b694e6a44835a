/*
 * Shows section tabs as a list and marks the one matching the current view state. setup builds the
 * NavItems from JSON, and sync copies them into the list. update needs setup to have run first. It
 * selects the best match, extends the window title and handles a tab named more that reveals the
 * remaining tabs. items, more and moreExpanded are shared between update and the click handler.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;

import java.util.ArrayList;

public class BodyTabs extends Composite {
	
	public UnorderedList tabs;
	
	public BodyTabs() {
		FlowPanel divans = new FlowPanel();
		tabs = new UnorderedList();
		tabs.addStyleName("tabs clear");
		divans.add(tabs);
		initWidget(divans);
		getElement().setId("page-tabs");
	}
	
	/**
	 * Field initializers run before the constructor body, so items exists even though it is
	 * declared after the constructor.
	 */
	private final ArrayList<NavItem> items = new ArrayList<NavItem>();
	private NavItem more;
	private boolean moreExpanded;
	
	/**
	 * Use the tab content to create {@link NavItem}s.
	 * 
	 * @see {@link #sync()}
	 */
	public void setup(JSONArray tabs) {
		SectNav.createTabs(tabs, items, new MoreClickHandler());
		sync();
	}
	
	private final void sync() {
		tabs.clear();
		for (NavItem item : items) {
			tabs.add(item);
		}
	}
	
	public void update(ViewState state) {
		final NavItem best = SectNav.getBestMatch(state, items, false);
		this.more = null;
		boolean bond = false;
		for (NavItem item : items) {
			final boolean yes = (item == best);
			item.setCurrent(yes, "selected");
			// The selected tab drops the more class; the more reference ends up as the last item
			// named more.
			if (yes) item.removeStyleName("more");
			bond = ("more".equals(item.getName()));
			if (bond) more = item;
		}
		if (best != null) {
			// Appends to the existing title on each call: a title Home and a best tab Docs give
			// Home > Docs.
			Window.setTitle(Window.getTitle() + " > " + best.getText());
		}
		if (more == null || moreExpanded) {
			for (NavItem item : items) item.removeStyleName("more");
		}
		// The more link is hidden once expanded, or when no tab in the list still carries the more
		// class.
		if (more != null && (moreExpanded || ElementPanel.findChildByClassName(tabs.getElement(), "more") == null)) {
			more.setVisible(false);
		}
	}
	
	private final class MoreClickHandler implements ClickHandler {
	
		public final void onClick(ClickEvent event) {
			moreLinkClick();
		}
		
	}

	private final void moreLinkClick() {
		if (more != null && ! moreExpanded) {
			for (NavItem item : items) {
				item.removeStyleName("more");
			}
			more.setVisible(false);
			// This is the only assignment in the class, so after the first click, later updates
			// keep every tab's more class removed and the link hidden.
			moreExpanded = true;
		}
	}
	
}
