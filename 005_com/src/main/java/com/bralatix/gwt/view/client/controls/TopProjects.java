/*
 * Builds a tabbed box from a ViewData whose children each become one tab of HTML, managed by a
 * TabManager. For each tab that has a "more" state, it keeps an entry in partials, and it shows
 * morediv only while the selected tab has one. render clears all state, rebuilds the tabs and
 * picks the selected one from a character kept in a cookie, which onSelection rewrites on every
 * tab change. The more link and the favorites dialog both go through refreshTab, which fetches a
 * view state and swaps in the child with the same name as the tab.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.HTML;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.controls.FavoriteProjectsDialog;
import com.bralatix.gwt.traction.client.util.CookiePrefs;
import com.bralatix.gwt.view.client.SimpleViewCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class TopProjects extends AbstractTopProjects implements TabbedWidget, HasActionHandler, SelectionHandler<TabItem> {
	/**
	 * This object registers itself in the constructor to receive selection events from tabman.
	 */
	public TabManager tabman = new TabManager("topprojects");
	
	private FavoriteProjectsDialog dialog;
	/**
	 * Maps a tab name to the view state that loads more of it; a missing key means the tab has no
	 * more link.
	 */
	private HashMap<String,String> partials = new HashMap<String,String>();
	
	public TopProjects() {
		tabman.addSelectionHandler(this);
	}

	public void add(TabItem item, boolean isLast) {
		this.tabs.add(item);
		tabman.add(item, isLast);
	}

	public void setSelected(TabItem item, boolean isSelected) {
		item.setSelected(isSelected, isSelected);
		item.content.setVisible(isSelected);
		// Only a selection updates morediv, so a deselect never hides the link that the newly
		// selected tab may need.
		if (isSelected) {
			morediv.setVisible(partials.get(item.name) != null);
		}
	}

	public void clear() {
		tabs.clear();
		this.panels.clear();
		tabman.clear();
		partials.clear();
	}

	public void onSelection(SelectionEvent<TabItem> event) {
		TabItem item = event.getSelectedItem();
		if (item.name != null) {
			morediv.setVisible(partials.get(item.name) != null);
			// Only the first character of the tab name is stored, so render selects the first
			// tab starting with that letter.
			CookiePrefs.set(CookiePrefs.Preference.SpacesTabChar, String.valueOf(item.name.charAt(0)));
		}
	}
	
	private void refreshFavorites() {
		TabItem favorites = tabman.getTabItemByName("favorites");
		if (favorites != null) {
			// Does nothing when the current view has no tab named "favorites".
			refreshTab(favorites, "/projects_&tab=favorites");
		}
	}

	public void moreClick(ClickEvent e) {
		TabItem item = tabman.getSelectedItem();
		if (item.name != null) {
			String state = partials.get(item.name);
			// Tabs without a stored state ignore the click.
			if (state != null) {
				refreshTab(item, state);
			}
		}
	}
	
	private void refreshTab(final TabItem item, String state) {
		ViewEngine.get(state, new SimpleViewCallback() {
			@Override
			public boolean beforeRender(ViewRequest request, ViewData data) {
				// The reply is searched for the child whose name equals the tab's name; if there
				// is none, the old content stays.
				ViewData match = data.getChildByName(item.name);
				if (match != null) {
					String output = match.getOutput();
					item.content.getElement().setInnerHTML(output);
				}
				// The entry is dropped only for the selected tab, so refreshing a hidden favorites
				// tab keeps its more state.
				if (item.isSelected()) {
					partials.remove(item.name);
					morediv.setVisible(false);
				}
				return false;
			}

			public boolean onFailure(ViewRequest request, Throwable t) {
				return false;
			}
		});
	}

	public void render(ViewData view) {
		this.clear();

		char selectedTabChar = CookiePrefs.get(CookiePrefs.Preference.SpacesTabChar).charAt(0);

		TabItem defaultSelected = null;
		int defaultIndex = 0;
		boolean matched = false;
		
		ArrayList<ViewContent> tabs = view.getContent();
		for (int i = 0; i < tabs.size(); i++) {
			ViewData tab = (ViewData)tabs.get(i);
			HTML html = new HTML(tab.getOutput());
			this.panels.add(html);
			
			TabItem item = new TabItem(tab.getProperty("title"), html);
			item.name = tab.getName();
			
			// Lets tabman know which tab is added last.
			boolean isLastTab = i == (tabs.size()-1);
			add(item, isLastTab);
			
			String more = tab.getProperty("more");
			if (more != null) {
				partials.put(tab.getName(), more);
			}

			// The first tab matching the cookie's character cancels the fallback; otherwise the first tab
			// is selected after the loop.
			boolean isSelected = !matched && tab.getName().charAt(0) == selectedTabChar;
			setSelected(item, isSelected);
			// With tabs "all", "favorites", "recent" and cookie 'f', "all" becomes the fallback at
			// i=0, "favorites" matches at i=1 and clears it, and "recent" stays unselected. With
			// cookie 'x' nothing matches and "all" is selected after the loop.
			if (i == defaultIndex) {
				defaultSelected = item;
			}
			if (isSelected) {
				defaultSelected = null;
				matched = true;
			}
		}
		if (defaultSelected != null) {
			setSelected(defaultSelected, true);
		}
	}
	
	@Override
	public void onAction(final SideBoxWidget<?> box){
		showFavoritesDialog(box);
	}
	
	public void showFavoritesDialog(final SideBoxWidget<?> box) {
		// The dialog is created on first use and reused afterwards.
		if (dialog == null) {
			dialog = new FavoriteProjectsDialog();
		}
		box.setLoading(true);
		// The first command ends the box's loading state; the second reloads the favorites tab.
		dialog.loadFavoritesThenShow(box.title, ViewEngine.getProject(), new Command() {
			public void execute() { box.setLoading(false); } 
		}, new Command() {
			public void execute() { refreshFavorites(); } 
		});
	}

	public void activeMoreClick(ClickEvent e) {
		ViewEngine.navigate("/spaces/index");
	}
	
	@Override public void onUnload() {
		// Detaches tabman before the usual unload.
		tabman.onRemove();
		super.onUnload();
	}
}
