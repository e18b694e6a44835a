package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.InlineHyperlink;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;

/**
 * A navigation list item (an LI element) whose click action may be a script, a link or a handler,
 * and which can be marked current for a view state.
 */
public abstract class NavItem<W extends Widget> extends ElementPanel {
	
	public static interface Creator<N extends NavItem<?>> {
		/**
		 * 
		 * @param obj - the JSON description for the menu item.<p>
		 * 
		 * A menu item can be specified as an object with properties:<p>
		 * 
		 * <ul>
		 * <li> t (string) - the text to display
		 * <li> j (string) - JavaScript to execute (either this or the url, l, must be specified)
		 * <li> l (string) - a url which the application will navigate to (either this or the javascript, j, must be specified)
		 * <li> x (boolean) - (optional) if set to true, this menu item is marked as selected.
		 * <li> m (boolean) - (optional) a constant that indicates if this item is under the "more" button.
		 * <li> n (string)  - the name of this item. This is displayed as the class of the li element. It has its own 
		 *     display properties.
		 * <li> c (string)  - an auxiliary style for this item. This is the same as the 'n' element, except
		 *     it can be abused by anyone.
		 * <li> i (string) - an icon name for this item. If specified, 
		 *     this will be displayed as the first part of the html, prior to the text.
		 * <li> r (string) - an optional name of the frame in which the "l" property should be loaded. If none is provided, 
		 *     the URL will be loaded in the current frame.
		 * </ul>
		 * 
		 * @return a created item from the given "JSON" description.
		 */
		public N create(JSONObject obj);
		
		/**
		 * Creates a component that serves as the "More" button for the area where this item makes part.
		 */
		public default N createMore(ClickHandler onMore) {
			// The "more" name also gives the item the "tab-more" style class.
			return createInstanceForClickHandler(i18n.core.More(), "more", onMore);
		}
		
		/**
		 * 
		 * @param text - the text for this item, if it has a text to be rendered.
		 * @param n - the name which is presented as an attribute value for this item.
		 * @param handler - a ClickHandler that is called when the item is clicked.
		 * @return a new item that has a similar effect to the item created with the create(JSONObject) method,
		 *   with the exception that its current state will not be computed, and the item does not directly 
		 *   execute a JavaScript code.
		 */
		public N createInstanceForClickHandler(String text, String n, ClickHandler handler);
	}
	
	public static abstract class AbstractCreator<N extends NavItem<?>> implements Creator<N> {

		@Override
		public final N create(JSONObject obj) {
			
			// Missing keys become null, and "m" and "x" default to false.
			String text = Options.getString(obj.get("t"), null);
			String name = Options.getString(obj.get("n"), null);
			String link = Options.getString(obj.get("l"), null);
			String js = Options.getString(obj.get("j"), null);
			String cls = Options.getString(obj.get("c"), null);
			String iconClass = Options.getString(obj.get("i"), null);
			String targetFrameName = Options.getString(obj.get("r"), null);
			boolean isUnderMore = Options.getBoolean(obj.get("m"), false);
			
			// When both "j" and "l" are given, the script wins; see createOnClick.
			N item = createImpl(text, name, link, js, targetFrameName, isUnderMore, cls, iconClass);
			boolean isSelected = Options.getBoolean(obj.get("x"), false);
			if (isSelected) {
				item.setSelected(true);
			}
			
			onCreated(obj, item);
			return item;
		}
		
		abstract N createImpl(String text, String name, String link, String js, String targetFrameName, boolean isUnderMore, String cls, String iconClass);
		
		void onCreated(JSONObject obj, N item) { }
	}
	
	private static final String getWidgetHtml(String text, String iconClass) {
		// The text is escaped; the icon class is inserted into the markup without escaping.
		String span = "<span>" + GwtUtil.textToHtml(text) + "</span>";
		if (iconClass == null) {
			return span;
		}
		return "<i class=\"fa-icon fa-icon-" + iconClass + "\"></i>" + span;
	}
	
	static interface OnClick {
		public abstract Widget getWidget(String text, String iconClass);
		public abstract int getMatchScore(ViewState state);
		
		public default boolean canBeCurrent() { return false; }
		public default void navigate() { }
	}
	
	private static final class ExecuteScriptOnClick implements OnClick {
		
		private final String js;
		
		private ExecuteScriptOnClick(String js) {
			this.js = js;
		}
		
		@Override
		public final Widget getWidget(String text, String iconClass) {
			Anchor anchor = new Anchor(getWidgetHtml(text, iconClass), true);
			// Script items only run their inline onclick, are never matched to a state and are
			// never eligible to be current.
			anchor.getElement().setAttribute("onclick", js);
			return anchor;
		}
		
		@Override
		public final int getMatchScore(ViewState state) {
			return 0;
		}
		
	}
	
	private static final class NavigationOnClick implements OnClick {
		
		private final String url;
		private final String targetFrameName;
		private final ViewState state;
		
		private NavigationOnClick(String url, String targetFrameName) {
			this.url = url;
			this.targetFrameName = targetFrameName;
			// The URL is parsed once, and the result serves for matching as well as for navigate.
			this.state = ViewState.fromLocalUrl(url);
		}

		@Override
		public final Widget getWidget(String text, String iconClass) {
			String linkHtml = getWidgetHtml(text, iconClass);
			Widget widget;
			// "#" URLs become history tokens without the hash; other URLs are plain links, opened
			// in the named frame when one is given.
			if (url.startsWith("#")) {
				widget = new InlineHyperlink(linkHtml, true, url.substring(1));
			}
			else if (targetFrameName != null) {
				widget = new Anchor(linkHtml, true, url, targetFrameName);
			}
			else {
				widget = new Anchor(linkHtml, true, url);
			}
			return widget;
		}
		
		@Override
		public final int getMatchScore(ViewState state) {
			if (stateUsesOtherSkin()) {
				// Items having URLs with a different skin will never be shown as active.
				return 0;
			}
			// Returns the score from ViewState.matches; only navigation items can score above
			// zero.
			return state.matches(this.state);
		}

		@Override
		public final void navigate() {
			ViewEngine.replace(state);
		}
		
		@Override
		public final boolean canBeCurrent() { 
			if (stateUsesOtherSkin()) {
				// Items having URLs with a different skin will never be shown as active.
				return false; 
			}
			return true;
		}
		
		private final boolean stateUsesOtherSkin() {
			String stateSkin = state.getParameter("skin");
			if (stateSkin == null) {
				return false;
			}
			// No skin parameter counts as the current skin.
			return !ViewEngine.skinName.equals(stateSkin);
		}
	}
	
	private static final class HandlerOnClick implements OnClick {

		private final ClickHandler handler;
		
		private HandlerOnClick(ClickHandler handler) {
			this.handler = handler;
		}
		
		@Override
		public final Widget getWidget(String text, String iconClass) {
			Anchor anchor = new Anchor(getWidgetHtml(text, iconClass), true);
			anchor.addClickHandler(handler);
			return anchor;
		}
		
		@Override
		public final int getMatchScore(ViewState state) {
			return 0;
		}
	}
	
	/**
	 * A non-null script takes priority over the URL.
	 */
	static final OnClick createOnClick(String url, String js, String targetFrameName) {
		if (js != null) {
			return new ExecuteScriptOnClick(js);
		}
		return new NavigationOnClick(url, targetFrameName);
	}
	
	static final OnClick createOnClick(ClickHandler handler) {
		return new HandlerOnClick(handler);
	}
	
	private boolean isCurrent = false;
	private boolean isSelected = false;
	private final boolean isUnderMore;
	private final OnClick onClick;
	private final String text;
	private final String name;
	
	NavItem(String text, String name, OnClick onClick, boolean isUnderMore, String widgetClass, String iconClass) {
		super("LI");
		
		this.text = text;
		// A null name is stored as "" and adds no "tab-" class.
		if (name == null) {
			this.name = "";
		}
		else {
			this.name = name;
			// A class derived from the item name lets skins style individual items.
			this.addStyleName("tab-" + name);
		}
		
		this.onClick = onClick;
		if (widgetClass != null) {
			this.addStyleName(widgetClass);
		}
		
		this.isUnderMore = isUnderMore;
		// The widget is built in the constructor, so onClick must be non-null.
		Widget widget = onClick.getWidget(text, iconClass);
		widget.setTitle(text);
		add(widget);
		if (isUnderMore) {
			this.addStyleName("more");
		}
	}
	
	/**
	 * @return true iff this item is under the "More" button, if there is one.
	 */
	public final boolean isUnderMore() { return isUnderMore; }
	
	/**
	 * @return a number greater than zero if the item has data representing
	 *         the given state. In excess of that minimum score, the higher the
	 *         returned value is, the best match to the state would be that item.
	 */
	public int matches(ViewState state) { return onClick.getMatchScore(state); }
	
	public final String getName() { return name; }
	
	/**
	 * @return the text associated with this item, if any.
	 */
	@Override
	public String getText() { return text; }
	
	/**
	 * Indicates if this element is selected.
	 */
	public final void setSelected(boolean selected) {
		// Only records the flag; no style is changed here.
		this.isSelected = selected;
	}
	
	public final boolean isSelected() {
		return isSelected;
	}
	
	public void setLast(boolean isLast) {
		setStyleName(getElement(), "last", isLast);
	}
	
	/**
	 * This is stylistic and has no impact on the item's enabled state.
	 */
	public final void setCurrent(W container, boolean isCurrent, String currentStyleName, ViewState state) {
		// The style is toggled only when the state changes, but onSetCurrent is called every time.
		if (isCurrent != this.isCurrent) {
			setStyleName(getElement(), currentStyleName, isCurrent);
			this.isCurrent = isCurrent;
		}
		this.onSetCurrent(container, isCurrent, currentStyleName, state);
	}
	
	public boolean isCurrent() {
		return this.isCurrent;
	}
	
	public void navigate() { onClick.navigate(); }
	
	public boolean isEligibleToBeCurrent() { return onClick.canBeCurrent(); }
	
	void onSetCurrent(W container, boolean isCurrent, String currentStyleName, ViewState state) { }
	
}
