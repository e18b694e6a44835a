/*
 * Builds one item of a navigation list: an LI element holding a link whose behaviour comes from an
 * OnClick strategy chosen by the factory methods. The strategy either runs a script, follows a URL
 * or calls a ClickHandler. The item hands link markup, scoring against a ViewState, eligibility to
 * be current and navigate to that strategy. Callers set the current, selected and last flags and
 * attach sub-items, and only the current and last flags change CSS classes.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.InlineHyperlink;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;

import java.util.ArrayList;

public final class NavItem extends ElementPanel
{
	public static final NavItem createInstance(String text, String name, String url, String js, String targetFrameName) {
		return new NavItem(text, name, createOnClick(url, js, targetFrameName));
	}

	public static final NavItem createInstanceForClickHandler(String text, String name, ClickHandler handler) {
		return new NavItem(text, name, new HandlerOnClick(handler));
	}

	/**
	 * A non-null js always wins: with js set, the item runs the script, and url and
	 * targetFrameName are used only when js is null.
	 */
	private static final OnClick createOnClick(String url, String js, String targetFrameName) {
		if (js != null) {
			return new ExecuteScriptOnClick(js);
		} else {
			return new NavigationOnClick(url, targetFrameName);
		}
	}

	/**
	 * Strategy behind each item's link. The defaults make an item never eligible to be current and
	 * make navigate do nothing; only NavigationOnClick overrides them.
	 */
	private interface OnClick {
		Widget getWidget(String text);
		int getMatchScore(ViewState otherState);
		default boolean canBeCurrent() { return false; }
		default void navigate() {
		}
	}

	private static final class ExecuteScriptOnClick
	implements OnClick
	{
		private final String js;

		private ExecuteScriptOnClick(String js) {
			this.js = js;
		}

		@Override
		public final Widget getWidget(String text) {
			Anchor anchor = new Anchor("<span>" + GwtUtil.textToHtml(text) + "</span>", true);
			// The script text goes into the element's onclick attribute as given, so the browser
			// runs it when the link is clicked.
			anchor.getElement().setAttribute("onclick", js);
			return anchor;
		}

		/**
		 * Script items never match a view state, so they score 0 and cannot become current by
		 * matching.
		 */
		@Override
		public final int getMatchScore(ViewState otherState) {
			return 0;
		}
	}

	private static final class NavigationOnClick
	implements OnClick
	{
		private final String url;
		private final String targetFrameName;
		private final ViewState state;

		private NavigationOnClick(String url, String targetFrameName) {
			this.url = url;
			this.targetFrameName = targetFrameName;
			// This is the ViewState stored on the navigation link which can be matched against
			// the current navigation to select the appropriate link.
			this.state = ViewState.fromLocalUrl(url);
		}

		@Override
		public final Widget getWidget(String text) {
			String linkHtml = "<span>" + GwtUtil.textToHtml(text) + "</span>";
			Widget widget;
			// A URL starting with "#" is an in-app history token: "#reports" becomes an
			// InlineHyperlink to token "reports". Other URLs become plain anchors, opened in
			// targetFrameName when one is given.
			if (url.startsWith("#")) {
				widget = new InlineHyperlink(linkHtml, true, url.substring(1));
			} else if (targetFrameName != null) {
				widget = new Anchor(linkHtml, true, url, targetFrameName);
			} else {
				widget = new Anchor(linkHtml, true, url);
			}
			return widget;
		}

		@Override
		public final int getMatchScore(ViewState otherState) {
			// A link that switches to a different skin never counts as matching the current view,
			// whatever its other parameters.
			if (stateUsesOtherSkin()) {
				return 0;
			}
			// The score comes from ViewState.matches on the view being shown, compared with the
			// state parsed from this link's url.
			return otherState.matches(state);
		}

		@Override
		public final void navigate() {
			// Replaces the current view with the state parsed from url, without following the
			// link.
			ViewEngine.replace(state);
		}

		@Override
		public final boolean canBeCurrent() {
			if (stateUsesOtherSkin()) {
				return false;
			}
			return true;
		}

		/**
		 * True only when the link's url carries a skin parameter that differs from
		 * ViewEngine.skinName; a url without one counts as using the current skin.
		 */
		private final boolean stateUsesOtherSkin() {
			String stateSkin = this.state.getParameter("skin");
			if (stateSkin == null) {
				return false;
			}
			return !ViewEngine.skinName.equals(stateSkin);
		}
	}

	private static final class HandlerOnClick
	implements OnClick
	{
		private final ClickHandler handler;

		private HandlerOnClick(ClickHandler handler) {
			this.handler = handler;
		}

		@Override
		public final Widget getWidget(String text) {
			Anchor anchor = new Anchor("<span>" + GwtUtil.textToHtml(text) + "</span>", true);
			anchor.addClickHandler(handler);
			return anchor;
		}

		/**
		 * Handler items, like script items, carry no view state and always score 0.
		 */
		@Override
		public final int getMatchScore(ViewState otherState) {
			return 0;
		}
	}

	protected final OnClick onClick;

	protected final String name;

	protected final String text;

	protected boolean isCurrent = false;

	protected boolean isSelected = false;

	protected ArrayList<NavItem> subitems = null;

	/**
	 * The OnClick builds the child link here, so the text is fixed for the item's life; the text
	 * also becomes the link's tooltip.
	 */
	private NavItem(String text, String name, OnClick onClick) {
		super("LI");
		this.text = text;
		// A null name is stored as "" and adds no class; name "home" adds class "tab-home".
		if (name == null) {
			this.name = "";
		} else {
			this.name = name;
			this.addStyleName("tab-" + name);
		}
		this.onClick = onClick;

		Widget widget = onClick.getWidget(text);
		widget.setTitle(text);
		add(widget);
	}

	public int matches(ViewState otherState) {
		return onClick.getMatchScore(otherState);
	}

	public final String getName()
	{
		return name;
	}

	@Override
	public String getText()
	{
		return text;
	}

	public final void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
	}

	public final boolean isSelected()
	{
		return isSelected;
	}

	public void setLast(boolean isLast)
	{
		setStyleName(getElement(), "last", isLast);
	}

	/**
	 * The class is touched only when the flag changes, so calling again with the same flag but a
	 * different currentStyleName leaves the class as it was.
	 */
	public void setCurrent(boolean isCurrent, String currentStyleName)
	{
		if (isCurrent != this.isCurrent)
		{
			setStyleName(getElement(), currentStyleName, isCurrent);
			this.isCurrent = isCurrent;
		}
	}

	public boolean isCurrent()
	{
		return isCurrent;
	}

	/**
	 * The list is created on first use, so subitems stays null for an item without sub-items.
	 */
	public void addSubItem(NavItem subitem)
	{
		if (subitems == null)
			subitems = new ArrayList<NavItem>();
		subitems.add(subitem);
	}

	public void navigate() {
		onClick.navigate();
	}

	public boolean isEligibleToBeCurrent() {
		return onClick.canBeCurrent();
	}

}
