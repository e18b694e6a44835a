/*
 * Renders a tabbed project list from view data, with one TabItem per content child and a
 * TabManager handling tab switching. render rebuilds all tabs, selects the tab whose name starts
 * with the character saved in a cookie, and keeps each tab's optional "more" state in partials.
 * The more control fetches that state once and replaces the tab's content. The favorites dialog
 * refreshes the "favorites" tab after it completes. onSelection writes the chosen tab's first
 * character back to the cookie.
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

/**
 * #top-projects widget.
 */
public class TopProjects extends AbstractTopProjects implements TabbedWidget, HasActionHandler, SelectionHandler<TabItem> {

    /**
     * Created under the name "topprojects"; this instance receives its selections through
     * onSelection.
     */
    public TabManager tabman = new TabManager("topprojects");

    private FavoriteProjectsDialog dialog;

    /** Stores the url state needed to get the dynamic content of tabs. */
    private HashMap<String, String> partials = new HashMap<String, String>();

    public TopProjects() {
        tabman.addSelectionHandler(this);
    }

    @Override public void add(TabItem item, boolean isLast) {
        tabs.add(item);
        tabman.add(item, isLast);
    }

    /**
     * The more control is updated only when a tab is selected, so it shows whether the newly shown
     * tab still has a pending partial state.
     */
    public void setSelected(TabItem item, boolean isSelected) {
        item.setSelected(isSelected, isSelected);
        item.content.setVisible(isSelected);
        if (isSelected) {
            morediv.setVisible(partials.get(item.name) != null);
        }
    }

    /**
     * render calls this first, so tabs, panels and stored partial states from an earlier render
     * are dropped instead of accumulating.
     */
    @Override public void clear() {
        tabs.clear();
        panels.clear();
        tabman.clear();
        partials.clear();
    }

    /**
     * Tabs without a name are ignored here, leaving both the more control and the cookie
     * unchanged.
     */
    public void onSelection(SelectionEvent<TabItem> event) {
        TabItem item = event.getSelectedItem();
        if (item.name != null) {
            morediv.setVisible(partials.get(item.name) != null);
            CookiePrefs.set(        // remember in cookie which character tab user is on
                CookiePrefs.Preference.SpacesTabChar,
                String.valueOf(item.name.charAt(0))
            );
        }
    }

    /**
     * Runs after the favorites dialog's completion command, and does nothing if no tab named
     * "favorites" exists.
     */
    private void refreshFavorites() {
        TabItem favorites = tabman.getTabItemByName("favorites");
        if (favorites != null) {
        refreshTab(favorites, "/projects_&tab=favorites");
    }
    }

    /**
     * Uses the state saved for the selected tab; once refreshTab has consumed it, nothing is left
     * and the click does nothing.
     */
    @Override public void moreClick(ClickEvent event)
    {
        TabItem item = tabman.getSelectedItem();
        if (item.name != null)
        {
            String state = partials.get(item.name);
            if (state != null)
            {
                refreshTab(item, state);
            }
        }
    }

    /**
     * Only the child view whose name equals the tab name is written into that tab. If the tab is
     * still selected when the response arrives, its partial state is removed and the more control
     * hidden, so each tab's extra content loads once per render.
     */
    private void refreshTab(final TabItem item, String state) {
        ViewEngine.get(state, new SimpleViewCallback() {
            @Override public boolean beforeRender(ViewRequest request, ViewData data) {
                ViewData match = data.getChildByName(item.name); // quick NPE check
                if (match != null) {
                    String output = match.getOutput();
                    item.content.getElement().setInnerHTML(output);
                }
                if (item.isSelected()) {
                    partials.remove(item.name); // TODO: refresh only happens once...
                    morediv.setVisible(false);
                }
                return false; // Don't render to regular views
            }
            @Override public boolean onFailure(ViewRequest request, Throwable t) {
                return false;
            }
        });
    }

    public void render(ViewData data) {
        clear();
        // character of the tab the user was last on, remembered in a cookie
        char selectedTabChar = CookiePrefs.get(CookiePrefs.Preference.SpacesTabChar).charAt(0);
        // Falls back to the first tab, index 0, when no tab matches the remembered character.
        TabItem defaultSelected = null;
        int defaultIndex = 0;
        boolean matched = false;
        ArrayList<ViewContent> tabs = data.getContent();
        for (int i = 0; i < tabs.size(); i++) {
            ViewData tab = (ViewData) tabs.get(i);
            HTML html = new HTML(tab.getOutput());
            panels.add(html);
            TabItem item = new TabItem(tab.getProperty("title"), html);
            item.name = tab.getName();
            boolean isLastTab = (i == tabs.size() -1);
            add(item, isLastTab);
            String more = tab.getProperty("more");
            if (more != null) {
                partials.put(tab.getName(), more);
            }
            // Only the first tab whose first letter matches the cookie is marked selected.
            boolean isSelected = !matched && tab.getName().charAt(0) == selectedTabChar;
            setSelected(item, isSelected);
            // Example: with cookie "f" and tabs "all", "favorites", "feed", only "favorites" is
            // selected. "all" is first kept as the default, then dropped when the match is found,
            // and "feed" is skipped because matched is already true.
            if (i == defaultIndex) {
                defaultSelected = item;
            }
            if (isSelected) {
                defaultSelected = null;
                matched = true;
            }
        }
        // Non-null only when nothing matched, so the first tab is selected as the fallback.
        if (defaultSelected != null) {
            setSelected(defaultSelected, true);
        }
    }

    @Override public void onAction(SideBoxWidget<?> box) {
        showFavoritesDialog(box);
    }

    /**
     * The dialog is created on first use and then reused. The box shows loading until the first
     * command runs, and the second command refreshes the favorites tab.
     */
    public void showFavoritesDialog(final SideBoxWidget<?> box) {
        if (dialog == null) {
            dialog = new FavoriteProjectsDialog();
    }
        box.setLoading(true);
        dialog.loadFavoritesThenShow(box.title, ViewEngine.getSingleProject(), new Command(){
            @Override public void execute() {
                box.setLoading(false);
            }}, new Command(){
                @Override public void execute() {
                    refreshFavorites();
                }});
    }

    public void activeMoreClick(ClickEvent e) {
        ViewEngine.navigate("/spaces/index"); /* points to Space Index */
    }

    /**
     * The tab manager is notified before the superclass unload runs.
     */
    @Override public void onUnload() {
        tabman.onRemove();
        super.onUnload();
    }
}
