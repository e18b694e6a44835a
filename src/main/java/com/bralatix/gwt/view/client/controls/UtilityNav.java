/*
 * Builds the page header as a wrapper holding a main bar and a hidden extra area. The caller adds
 * the top nav, search box and user nav to the bar, and they appear in call order. simpleMode is
 * fixed at construction and selects the top nav type. The public fields stay null until their add
 * method runs.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.view.client.rs.SearchBox;

public class UtilityNav extends Composite {
	
	public AbstractTopNav<?> topnav;
	public UserNav usernav;
	public SearchBox search;
	
	private final FlowPanel container;
	private final FlowPanel extra;
	private final boolean simpleMode;
	
	public UtilityNav(boolean simpleMode) {
		this.simpleMode = simpleMode;
		FlowPanel wrapper = new FlowPanel();
		wrapper.getElement().setId("newheader-wrapper");
		
		container = new FlowPanel();
		container.getElement().setId("newheader"); 
		wrapper.add(container);
		
		extra = new FlowPanel();
		// Hidden until setExtraHtml receives non-null HTML.
		extra.setVisible(false);
		extra.getElement().setId("newheader-extra");
		wrapper.add(extra);
		
		initWidget(wrapper);
	}
	
	// --------------------------------------------------------------------------------------------
	// Public
	// --------------------------------------------------------------------------------------------
	
	public AbstractTopNav<?> addTopNav() {
		topnav = createTopNav();
		container.add(topnav);
		return topnav;
	}
	
	public void addSearchBox() {
		search = new SearchBox();
		search.getElement().setId("search");
		container.add(search);
	}
	
	public UserNav addUserNav() {
		usernav = new UserNav();
		container.add(usernav);
		return usernav;
	}
	
	/**
	 * Does nothing before addTopNav has run.
	 */
	public void setHomeStyleCurrent(boolean isCurrent) {
		if (topnav != null) {
			topnav.setHomeStyleCurrent(isCurrent);
		}
	}
	
	/**
	 * Null hides the area and keeps its old content. Non-null HTML is written as raw inner HTML
	 * and shown.
	 */
	public void setExtraHtml(String html) {
		if (html != null) {
			extra.getElement().setInnerHTML(html);
		}
		extra.setVisible(html != null);
	}
	
	private final AbstractTopNav<?> createTopNav() {
		// Simple mode uses SimpleTopNav, otherwise TopNav.
		if (simpleMode) {
			return new SimpleTopNav();
		}
		return new TopNav();
	}
	
}
