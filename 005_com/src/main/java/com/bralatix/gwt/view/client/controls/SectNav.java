/*
 * Two-level tab navigation built from JSON tab descriptors. Primary items go into the primary
 * panel along with a refresh item, and the highlighted item's sub-items fill the secondary panel.
 * The constructor builds from initial options. Later server responses go through the renderer: it
 * rebuilds tabs with setup, highlights the best match for the global view state with update, and
 * may navigate to the current tab. Matching scores items against a ViewState, and an explicitly
 * selected item is taken at once.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONException;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.render.ViewRenderer;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;

public class SectNav extends AbstractSectNav
{
    /*
     * Handles server responses for sectnav.
     */
    private final class Renderer extends ViewRenderer<SectNav>
    {
        @Override
        public final SectNav render(ViewRequest request, ViewData view, Panel container)
        {
            // Re-enables the refresh button disabled by refreshClick before parsing, so it comes
            // back even when parsing throws.
            GwtUtil.setEnabled(SectNav.this.refresh, true);
            
            final String json = view.getOutput();
            try
            {
                final Options options = Options.parse(json);                
                if (options != null) applyOptions(request, view, options);
                // Returns null because the navigation is updated in place rather than producing a
                // new widget.
                return null;
            }
            catch (final JSONException e)
            {
                // Logs the raw output and rethrows, leaving tabs and tools unchanged.
                GWT.log("[SectNav] error parsing json: " + json, e);
                throw e;
            }
        }
        
        private final void applyOptions(ViewRequest request, ViewData view, Options options)
        {
            // The home icon is marked current only when the requested state's type is home.
            ViewEngine.components.setHomeIconStyleCurrent("home".equals(request.getState().getType()));
        
            final JSONArray array = options.getArray("tabs");
            // Without a tabs array, the earlier tabs and tools stay as they were.
            if (array == null) { GwtUtil.consoleWarn("No SectNav 'tabs' data (options = " + options + ")"); return; }
            
            // setup must run before update, because update matches against the rebuilt items.
            SectNav.this.setup(array);
            
            SectNav.this.update(ViewEngine.state);
    
            // autoselect is off unless the response sets it.
            if (view.getPropertyBoolean("autoselect", false)) selectCurrentOrDefault();
    
            // find and insert tools
            final String toolsHtml = view.getProperty("tools", "");
            // A response without tools clears any earlier tools HTML.
            SectNav.this.tools.setHTML(toolsHtml);
        }
        
        private final void selectCurrentOrDefault()
        {
            final NavItem cur = SectNav.this.getCurrent();
            if (cur == null)
            {    
                // Reached when getCurrent finds no current or eligible tab: replaces the view with
                // a copy of the current state whose type is /feed/everyone.
                final ViewState fallback = ViewEngine.state.copy();
                fallback.setParameter("type", "/feed/everyone");
                ViewEngine.replace(fallback);
            }
            else
            {
                cur.navigate();
            }
        }
    }
    
    public final ViewRenderer<SectNav> renderer = new Renderer();
    
    private final ArrayList<NavItem> items = new ArrayList<NavItem>();
    
    public SectNav()
    {
        setup(Options.get(this).getArray("tabs"));
    }
    
    /*
     * Rebuilds the tab items from the given JSON data.
     */
    public void setup(final JSONArray tabs)
    {
        // createTabs clears items first, so each call replaces the whole set; sync then rebuilds
        // the panels from it.
        createTabs(tabs, items, null);
        sync();
    }
    
    public void update(ViewState state)
    {
        // Without forced selection an item needs a positive score or an explicit selection; if
        // none qualifies, setPrimary(null) clears every highlight.
        final NavItem best = getBestMatch(state, items, false);
        
        setPrimary(best);
                
        if (best != null)
        {
            final NavItem secbest = getBestMatch(state, best.subitems, false);
            if (secbest != null)
            {
                // setPrimary has just reset every sub-item, so only this one ends up current.
                secbest.setCurrent(true, "current");
            }
        }
    }
    
    //==========================================================================
    //
    // create time:
    //
    //==========================================================================
    
    public static final void createTabs(JSONArray tabs, ArrayList<NavItem> list, ClickHandler onMore)
    {
        // The target list is cleared first, so the same list can be refilled on every response.
        list.clear();
        
        final int sz = tabs.size();
        boolean hasMore = false;
        for (int i = 0; i < sz; i++)
        {
            final JSONObject obj = tabs.get(i).isObject();
            // Entries that are not JSON objects are skipped.
            if (obj == null) continue;
            
            // 't', 'n', 'l', 'j', 'c', 'm', 'r', 's'
            final String text            = Options.getString (obj.get("t"), null /* def */);
            final String name            = Options.getString (obj.get("n"), null /* def */);
            final String link            = Options.getString (obj.get("l"), null /* def */);
            final String js              = Options.getString (obj.get("j"), null /* def */);
            final String cls             = Options.getString (obj.get("c"), null /* def */);
            final String targetFrameName = Options.getString (obj.get("r"), null /* def */);
            
            final NavItem item = NavItem.createInstance(text, name, link, js, targetFrameName);
            
            if (cls != null) item.addStyleName(cls);
            
            // Any entry flagged m sets hasMore, which appends a trailing More item only when a
            // handler is passed.
            if (Options.getBoolean(obj.get("m"), false)) { item.addStyleName("more"); hasMore = true; }
            
            if (Options.getBoolean(obj.get("x"), false)) item.setSelected(true);
            
            list.add(item);
            
            final JSONArray subtabs = Options.getArray(obj.get("s"));
            if (subtabs != null)
            {
                item.subitems = new ArrayList<NavItem>();
                // Sub-levels are built with no handler, so they never get a More item.
                createTabs(subtabs, item.subitems, null);
            }
        }
        
        if (hasMore && onMore != null)
        {
            final NavItem moreItem = NavItem.createInstanceForClickHandler(i18n.core.More(), "more", onMore);
            list.add(moreItem);
        }
    }
    
    public static final NavItem getBestMatch(ViewState state, ArrayList<NavItem> items, boolean forceSelection)
    {
        if (items == null) return null;
        
        // With forceSelection a score of zero is enough, so some item is picked even when none
        // scores higher. Ties keep the earlier item: scores 0, 2, 2 select the second.
        int bestScore = forceSelection ? -1 : 0;
        NavItem best = null;
        
        for (NavItem cur : items)
        {
            // An explicit selection returns at once, even if an earlier item scored higher.
            if (cur.isSelected()) return cur; // one that's explicitly selected wins
            
            int score = cur.matches(state);
            if (score > bestScore)
            {
                bestScore = score;
                best = cur;
            }
        }
        return best;
    }
    
    /*
     * Takes the list of items and instantiates the relevant panels.
     */
    private final void sync()
    {
        primary.clear();
        
        boolean addedRefresh = false;
        boolean first = true;
        for (NavItem item : items)
        {
            if (first) { item.addStyleName("first"); first = false; }
            
            // The refresh item goes in front of the first item styled notabr, or at the end if no
            // item has that style.
            if (!addedRefresh && ElementPanel.hasStyleName(item.getElement(), "notabr"))
            {
                primary.add(refreshItem); addedRefresh = true;
            }
            
            primary.add(item);
        }
        if (!addedRefresh) primary.add(refreshItem);
        
        // Secondary stays hidden until setPrimary finds sub-items.
        secondary.setVisible(false);    
    }
    
    /*
     * Highlights the given NavItem (fed to parent's container).
     */
    private final void setPrimary(NavItem primary)
    {
        // Passing null clears every highlight and leaves the secondary panel as it is.
        for (NavItem item : items) item.setCurrent(item == primary, "current");
        
        if (primary != null)
        {
            final ArrayList<NavItem> subitems = primary.subitems;
            if (subitems != null)
            {
                secondary.clear();
                
                final int sz = subitems.size();
                for (int i = 0; i < sz; i++)
                {
                    final NavItem subitem = subitems.get(i);
                    
                    secondary.add(subitem);
                    
                    // Sub-items start not current, and only the last is flagged, so the caller can
                    // then mark one current.
                    subitem.setCurrent(false, "current");
                    subitem.setLast(i == sz - 1);
                }
                secondary.setVisible(true);
            }
            else
            {
                secondary.setVisible(false);
            }
        }
    }
    
    public NavItem getCurrent()
    {
        if (items.isEmpty()) return null;
        
        for (NavItem item : items)
        {
            if (item.isCurrent()) return item;
        }
        
        for (NavItem item : items)
        {   
            // When no item is current, this getter highlights the first eligible one as a side
            // effect.
            if (item.isEligibleToBeCurrent()) { setPrimary(item); return item; }
        }
        return null;
    }
    
    //==========================================================================
    //
    // runtime:
    //
    //==========================================================================

    @Override
    protected void refreshClick(final ClickEvent event)
    {
        // Stays disabled until the renderer handles the refreshed response.
        GwtUtil.setEnabled(refresh, false);
        refresh.setFocus(false);
        ViewEngine.refresh();
    }
}
