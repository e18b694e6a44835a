/*
 * Keeps an item's regions in the page, such as its labels, task feed and entry heading, in step
 * with changes to the item. The constructor publishes position, refresh_wakeup and
 * processCustomAction on window.LabelManager for page scripts and subscribes to checkbox region
 * clicks. Those clicks go to the page's processCustomActionRc with on_checkbox_fail as the failure
 * callback. refresh_wakeup replaces or refetches the item's labels, then refreshes the calendar,
 * task feed or entry heading. Refetches go through ViewEngine.get with a copied or token-built
 * ViewState, and updateRegion writes returned markup into every matching region.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.http.client.URL;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.regions.client.CheckboxRegion;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.event.ClickRegionEvent;
import com.bralatix.gwt.regions.client.event.ClickRegionHandler;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.rpc.WebSocket;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.Geometry;
import com.bralatix.gwt.view.client.GetCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class LabelManager
    implements ClickRegionHandler<CheckboxRegion>
{
	/**
	 * Overlay for a page JavaScript panel object, which must itself provide getPanelElement and
	 * moveTo; the native methods forward to them.
	 */
	private static final class ReclassifyPanel extends JavaScriptObject
    {
		protected ReclassifyPanel() {}

		// Position the reclassify tooltip next to the item's labels region.
		private void position(String opttype, String urlEncodedItemId) {
			String itemId = URL.decodeQueryString(urlEncodedItemId);
			GQuery regions = Region.findRegions('t', itemId);
			if (regions.size() > 0) {
				Element region = regions.get(0);
				Element panel = getPanelElement();
				// Aligns the panel's right edge with the region's, then shifts 20 px right and 7
				// px up: a region at x 100, width 200, with a panel 150 wide gives x 170.
				int x = Geometry.getX(region) + Geometry.getW(region) - Geometry.getW(panel);
				int y = Geometry.getY(region);
				x += 20;
				y -= 7;
				moveTo(x, y);
			} else {
				GWT.log("position: can't find tags region for " + urlEncodedItemId, null);
			}
		}

		private native Element getPanelElement() /*-{
			return this.getPanelElement();
		}-*/;

		private native void moveTo(int x, int y) /*-{
			this.moveTo(x, y);
		}-*/;
	}

    public LabelManager()
    {
        setupJavascript();
        Global.events.addHandler(CheckboxRegion.events.CLICK, this);
    }

    /**
     * Publishes three static Java methods on window.LabelManager so page scripts can call them;
     * each construction replaces that object.
     */
    public native static void setupJavascript()
    /*-{
        var that = this;
        $wnd.LabelManager = {};
        $wnd.LabelManager.position = @com.bralatix.gwt.view.client.controls.LabelManager::position(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;);
        $wnd.LabelManager.refresh_wakeup = @com.bralatix.gwt.view.client.controls.LabelManager::refresh_wakeup(Ljava/lang/String;Ljava/lang/String;);
        $wnd.LabelManager.processCustomAction = @com.bralatix.gwt.view.client.controls.LabelManager::processCustomActionInline(Ljava/lang/String;Ljava/lang/String;);
    }-*/;

    /**
     * Picks the region's "d" action when the checkbox reads as checked and its "t" action
     * otherwise, then stops propagation so no later handler gets the click.
     */
    public void onClick(ClickRegionEvent<CheckboxRegion> event)
    {
        CheckboxRegion region = event.getRegion();
        String actionUniqueId = region.getProperty(region.isChecked() ? "d" : "t");
        processCustomActionInline(region.getKey(), actionUniqueId);
        event.stopPropagation();
    }

    /**
     * Failure callback for checkbox actions: toggles the first checkbox region for the decoded id
     * back, and only when that region is an INPUT element.
     */
    public static void on_checkbox_fail(String id)
    {
        id = URL.decodeQueryString(id);
        GQuery regions = Region.findRegions('o', id);
        if (regions.size() > 0)
        {
            com.google.gwt.dom.client.Element e = regions.get(0);
            if (e.getTagName().equalsIgnoreCase("INPUT"))
            {
                InputElement input = (InputElement) e;
                input.setChecked(!input.isChecked());
            }
        }
    }

    /**
     * Delegates to the page function processCustomActionRc, passing on_checkbox_fail so a failed
     * action restores the checkbox.
     */
    public static native void processCustomActionInline(String key, String actionUniqueId)
    /*-{
        $wnd.processCustomActionRc(key, actionUniqueId, 
                                   true, 
                                   @com.bralatix.gwt.view.client.controls.LabelManager::on_checkbox_fail(Ljava/lang/String;), 
                                   true);
    }-*/;

    /**
     * Entry point for page scripts; obj must be the panel's JavaScript object, since the overlay
     * cast checks nothing.
     */
    private static void position(Object obj, String opttype, String urlEncodedItemId) {
        ReclassifyPanel p = (ReclassifyPanel) obj;
        p.position(opttype, urlEncodedItemId);
    }
   
    /**
     * Empty or null content means the labels are fetched from the server; otherwise the content is
     * written directly. Label regions use the full id, but feed lookups use the entry id with a
     * trailing ".00" removed, so "1234.00" becomes "1234". A page holding a .calendar element is
     * refreshed as a whole. Otherwise only the item's task feed is refreshed, and the entry
     * heading too when it holds this item's checkbox.
     */
    private static void refresh_wakeup(String content, String urlEncodedItemId)
    {
        GWT.log("refresh_wakeup: " + urlEncodedItemId + " content=" + content, null);

        if (content == null || content.length() == 0)
        {
            System.err.println("******************** LabelManager.refresh_wakeup ********************");
            refreshLabels(urlEncodedItemId);
        } else {
            updateLabels(content, urlEncodedItemId);
        }
        
        String entryId = urlEncodedItemId;
        if (entryId.endsWith(".00"))
            entryId = entryId.substring(0, entryId.length() - 3);
        
        if (GQuery.$(".calendar").size() > 0)
        {
            GWT.log("Refreshing calendar view.");
            ViewEngine.refresh();
        } else {
            Region feedRegion = getTaskFeedRegion(entryId);
            if (feedRegion != null) {
                refreshTasks(entryId, feedRegion.getProperty("taskctx"));
            }
                       
            // Refresh the entry heading if it holds a checkbox for this item
            if (LabelManager.hasEntryHeadingCheckboxRegion(urlEncodedItemId)) {
                LabelManager.updateEntryHeading();
            }
        }      
    }
    
    /**
     * True when some checkbox region ('o') for the decoded id has an "e" property and lies inside
     * an ancestor found by the id "ttl"; false when none matches.
     */
    private static boolean hasEntryHeadingCheckboxRegion(String urlEncodedItemId) {
    	String _itemId = URL.decodeQueryString(urlEncodedItemId);
        Element[] elements = Region.findRegionElements('o', _itemId);
        GWT.log("(hasEntryHeadingCheckboxRegion) Found " + elements.length + " region elements of type checkbox and ID " + _itemId, null);
        for (Element elm : elements)
        {
            Region rg = Region.create(elm);
            if (rg != null)
            {
            	if(rg.getProperty("e") != null) {
            		GWT.log("Found one with an e= property", null);
            		if(ElementPanel.findParentById(elm, "ttl") != null) {
            			GWT.log("Found one with a ttl ancestor element", null);
            			return true;
            		}
            	}
            }
        }
        GWT.log("Did not find a entry heading checkbox region.",  null);
        return false;
    }
    
    private static void updateEntryHeading() {
    	// Works on a copy so the global ViewEngine state keeps its type; no callback is passed.
    	ViewState state = ViewEngine.state.copy();
    	state.setType("singleheader_");
    	ViewEngine.get(state, null);
    }

    /**
     * Returns the first feed region ('f') for the decoded id whose "m" property is "task", or
     * null.
     */
    private static Region getTaskFeedRegion(String urlEncodedItemId)
    {
        String _itemId = URL.decodeQueryString(urlEncodedItemId);
        Element[] elements = Region.findRegionElements('f', _itemId);
        GWT.log("(getTaskFeedRegion) Found " + elements.length + " region elements of type feed and ID " + _itemId, null);
        for (Element elm : elements)
        {
            Region rg = Region.create(elm);
            if (rg != null && "task".equals(rg.getProperty("m")))
            {
                GWT.log("Found one with m=task", null);
                return rg;
            }
        }
        GWT.log("None with m=task", null);
        return null;
    }

    /**
     * Refetches only when some feed region for the item is outside a list context, or when
     * WebSocket is unsupported; otherwise nothing is requested.
     */
    public static void refreshTasks(String urlEncodedItemId, String taskctx)
    {
        // Refresh the task list in this region
        if (LabelManager.hasNonOrderedListElement(urlEncodedItemId) || !WebSocket.isSupported())
            refreshEntries(urlEncodedItemId, "task_", "taskctx", taskctx);
    }
    
    /**
     * Determines if there is a feed region for the item in the current view that is not part of a list.
     * @param urlEncodedItemId
     * @return true if such a feed region exists, otherwise false
     */
    public static boolean hasNonOrderedListElement(String urlEncodedItemId) {
    	String _itemId = URL.decodeQueryString(urlEncodedItemId);
    	Element[] elements = Region.findRegionElements('f', _itemId);
    	boolean hasNonListElement = false;
    	for (Element elm : elements)
    	{
    		// Returns on the first feed element with no list context; no elements at all gives
    		// false.
    		String list = ListManager.getListContextOfFeedElement(elm);
    		if(list == null)
    			return true;
    	}
    	return false;
    }

    /**
     * Unlike refreshTasks, this always refetches, whatever the list context or WebSocket support.
     */
    public static void refreshEvents(String urlEncodedItemId, String eventctx)
    {
        // Refresh the event list in this region
        refreshEntries(urlEncodedItemId, "event_", "eventctx", eventctx);
    }

    /**
     * Builds the request from a copy of the current state: the current type goes in as fromtype,
     * the decoded id as tractionid, the context parameter is added, then the type becomes
     * viewType. On render the same output is written into each feed region for the item that has
     * no list context, or into all of them without WebSocket support, and each rewritten region is
     * collapsed.
     */
    public static void refreshEntries(String urlEncodedItemId, String viewType, final String ctxParamName, final String ctxParamValue)
    {
        final String _itemId = URL.decodeQueryString(urlEncodedItemId);
        ViewState state = ViewEngine.state.copy();
        state.setParameter("fromtype", state.getType());
        state.setParameter("tractionid", _itemId);
        state.setParameter(ctxParamName, ctxParamValue);
        state.setType(viewType);
        ViewEngine.get(state, new GetCallback() {
                public void render(ViewRequest request, ViewData view) {
                    Element[] elements = Region.findRegionElements('f', _itemId);
                    GWT.log("(refreshEntries GetCallback.render) Found " + elements.length + " region elements of type feed and ID " + _itemId, null);
                    for (Element elm : elements)
                    {
                    	if(ListManager.getListContextOfFeedElement(elm) == null || !WebSocket.isSupported()) {
		                    String output = view.getOutput();
		                    if (output == null) {
		                        GWT.log("Failed to find updated content in the response for refreshEntries for request "+ request.getState()+ " (ViewData: " + view + ")");
		                    } else {
		                        elm.setInnerHTML(output);
	
		                        Region rg = Region.create(elm);						
		                        if (rg != null)
		                            rg.setExpanded(false);
							}
                    	}
                    }
                }
            });
    }

    /**
     * Uses region type 't', the same as updateLabels, and never scrolls.
     */
    public static void refreshLabels(String urlEncodedItemId)
    {
        refreshEntryRegion('t', urlEncodedItemId, "/itemlabels_", false, true);
    }

    public static void refreshItemTasks(String urlEncodedItemId, boolean topLevel)
    {
        refreshEntryRegion('k', urlEncodedItemId, "/itemtasks_", true, topLevel);
    }

    public static void refreshItemEvents(String urlEncodedItemId, boolean topLevel)
    {
        refreshEntryRegion('V', urlEncodedItemId, "/itemevents_", true, topLevel);
    }

    /**
     * Unlike refreshEntries, the state starts from the given history token rather than the current
     * state, and tractionid gets the id still URL-encoded. topLevel is sent as "true" or "false",
     * and proj only when a project is set. A null view is skipped, and a null output is logged and
     * skipped.
     */
    public static void refreshEntryRegion(final char regionType,
                                          final String urlEncodedItemId, String refreshHistoryToken, 
                                          final boolean scrollToUpdate,
                                          boolean topLevel)
    {
        ViewState state = ViewState.fromHistoryToken(refreshHistoryToken);
        state.setParameter("fromtype", ViewEngine.state.getType());
        state.setParameter("tractionid", urlEncodedItemId);
        state.setParameter("topLevel", String.valueOf(topLevel));
        if (ViewEngine.getProject() != null)
            state.setParameter("proj", ViewEngine.getProject().getName());

        ViewEngine.get(state, new GetCallback() {
                public void render(ViewRequest request, ViewData view) {
                    if (view!= null)
                    {
                        String output = view.getOutput();
                        if (output == null) {
                            GWT.log("Failed to find updated content in the response for refreshEntryRegion for request "+ request.getState()+ " (ViewData: " + view + ")");
                        } else {					
                            updateRegion(regionType, output, urlEncodedItemId, scrollToUpdate);
                        }
                    }
                }
            });
    }

    public static void updateLabels(String content, String urlEncodedItemId)
    {
        updateRegion('t', content, urlEncodedItemId, false);
    }
    
    /**
     * The decoded id passes through ItemHover.ensureItemId before lookup. Every matching region
     * gets the content and is made visible, the last one is scrolled to when asked, and one DOM
     * change is fired. Any exception is logged and swallowed, so callers such as refresh_wakeup
     * carry on.
     */
    public static void updateRegion(char regionType, String content, String urlEncodedItemId, boolean scrollToUpdate) {
    	try {
	        String _itemId = URL.decodeQueryString(urlEncodedItemId);
	        _itemId = ItemHover.ensureItemId(_itemId);
	        GQuery regions = Region.findRegions(regionType, _itemId);
	        GWT.log("[updateRegion] Found " + regions.size() + " regions for type " + regionType + " and ID " + _itemId, null);
	        GWT.log("[updateRegion] Using content = " + content);
	        Element lastElement = null;
	        for (Element e : regions.elements())
	        {
	        	e.setInnerHTML(content);
	            UIObject.setVisible(e, true);
	        	lastElement = e;
	        }
	        if (scrollToUpdate && lastElement != null) lastElement.scrollIntoView();
	        ViewEngine.fireDOMChange();
    	} catch(Exception e) {
    		GWT.log("Exception during updateRegion", e);
    	}
    }
}
