/*
 * Builds the top navigation bar as a list of hyperlinks that each sit in their own "li", with the
 * list's element id set to "loc". addHome adds a hidden start-page link and a home link, and
 * addSpace adds a place link. The place link then follows project-change events on the global
 * event bus, showing the current project or "All Projects". setStartPage, setHomeStyleCurrent and
 * the public updatePlaceLink assume the matching add method ran first.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineHyperlink;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;
import com.bralatix.gwt.view.client.event.ProjectChangeEvent;
import com.bralatix.gwt.view.client.event.ProjectChangeHandler;

public class TopNav extends Composite{
	public InlineHyperlink startlink;
	public InlineHyperlink homelink;
	private InlineHyperlink placelink;
	
	private UnorderedList container = new UnorderedList();

	public TopNav() {
		initWidget(container);
		getElement().setId("loc");
	}
	
	/**
	 * For example, rs "abc" gives "/home&rs=abc".
	 */
	public String getStartpageToken(String rs) {
		return "/home&rs=" + rs;
	}
	
	public void setStartPage(String rs) {
		startlink.setTargetHistoryToken(getStartpageToken(rs));
		// A null rs hides the link, although its token is still set to "/home&rs=null".
		startlink.setVisible(rs != null);
	}
	
	public void addHome() {
		startlink = addHyperlink("loc-start loc-icon", i18n.core.startpage_textbox_label(), null, getStartpageToken(""));
		startlink.setVisible(false);
		homelink = addHyperlink("loc-home loc-icon", i18n.core.viewname_home(), i18n.core.gwtctrl_topnav_home_link_title(), "/home");
	}

	public void addSpace() {
		// The place link starts empty and points to "/home" until the first project-change event
		// or a call to the public updatePlaceLink.
		this.placelink = addHyperlink("loc-place", "", null, "/home");
		
		Global.events.addHandler(ProjectChangeEvent.getType(), new ProjectChangeHandler() {
			
			@Override
			public void onProjectChange(ProjectChangeEvent event) {
				updatePlaceLink(event.getProject());
			}
		});
	}
	
	private void updatePlaceLink(Project proj) {
		if (proj == null) {
			// With no project, the link shows "All Projects" and leads home. Otherwise the
			// project's display name is HTML-escaped before being set as HTML, and the link leads
			// to "/np&proj=" followed by the project id.
			placelink.setHTML(i18n.core.All_Projects());
			placelink.setTargetHistoryToken("/home");
		} else {
			placelink.setHTML(SafeHtmlUtils.htmlEscape(proj.getDisplayName()));
			placelink.setTargetHistoryToken("/np&proj=" + proj.getId());
		}
	}
	
	public void updatePlaceLink(String html, String historyToken) {
		// Unlike the project path, html is set as markup unchanged.
		this.placelink.setHTML(html);
		this.placelink.setTargetHistoryToken(historyToken);
	}

	public void setHomeStyleCurrent(boolean current) {
		// The "current" style goes on the link's "li" parent, not on the link. Before addHome has
		// run, this does nothing.
		if (this.homelink != null)
			ElementPanel.toggleStyleName(homelink.getParent(), "current", current);
	}
	
	public InlineHyperlink addHyperlink(String styleName, String linkText, String titleText, String historyToken) {
		// The text is treated as HTML, with linkText placed inside a span after an empty "i"
		// element. The title attribute is set only when titleText is given.
		InlineHyperlink link = new InlineHyperlink("<i></i><span>" + linkText + "</span>", true, historyToken);
		if (titleText != null) {
			link.getElement().setAttribute("title", titleText);
		}
		addLinkItem(styleName, link);
		return link;
	}
	
	private void addLinkItem(String styleName, Widget widget) {
		ElementPanel li = new ElementPanel("li");
		li.addStyleName(styleName);
		li.add(widget);
		container.add(li);
	}
}
