/*
 * Bridges page JavaScript and the view engine for item labels, tasks and entry headings. The
 * constructor installs the global window functions position and refresh_wakeup, and it listens for
 * checkbox region clicks, which it forwards to the page's ajx.customActionInline. refresh_wakeup
 * either fetches fresh label HTML or applies the content it is given. It then refreshes the whole
 * calendar view if one is shown, or otherwise the task feed and entry heading of the item. The
 * refresh methods request a view from ViewEngine, and their callbacks write the returned output
 * into every matching region's element.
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
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.GetCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class LabelManager implements ClickRegionHandler<CheckboxRegion> {
	
	/**
	 * JavaScript overlay over whatever object page script passes to window.position. It may be an
	 * object exposing getElement, one exposing get (moveTo only), or a plain DOM element.
	 */
	private static final class ReclassifyPanel extends JavaScriptObject {

		protected ReclassifyPanel() { }
		
		/**
		 * Returns the result of getElement when the object has such a function; otherwise it
		 * treats the object itself as the element.
		 */
		private native Element getPanelElement() /*-{
			var panel = this;
			if (panel != null && typeof(panel.getElement) == "function")
				return panel.getElement();
			return panel;
		}-*/;
		
		/**
		 * Resolves the element by trying getElement first, then get(0), then the object itself. It
		 * then writes pixel left/top styles, so the element must be positioned by CSS for the move
		 * to show.
		 */
		private native void moveTo(int x, int y) /*-{
			var panel = this;
			if (panel != null && typeof(panel.getElement) == "function")
				panel = panel.getElement();
			else if (panel != null && typeof(panel.get) == "function")
				panel = panel.get(0);
			
			panel.style.left = x + 'px';
			panel.style.top = y + 'px';
		}-*/;

		
		/**
		 * Aligns the panel's right edge with the right edge of the first 't' region for the
		 * decoded item, then shifts it 20px right and 7px up. Example: region x=100, w=300, panel
		 * w=150 gives x=100+300-150+20=270; region y=40 gives y=33.
		 */
		private void position(String opttype, String urlEncodedItemId) {
			String itemId = URL.decodeQueryString(urlEncodedItemId);
			GQuery regions = Region.findRegions('t', itemId);
			if (!regions.isEmpty()) {
				Element region = regions.get(0);
				Element panel = getPanelElement();
				int x = Geometry.getX(region) + Geometry.getW(region) - Geometry.getW(panel);
				int y = Geometry.getY(region);
				x += 20;
				y -= 7;
				moveTo(x,y);
			}
			else {
				// When no region matches, the panel is not moved and only a log entry is written.
				GWT.log("position: can't find tags region for "+urlEncodedItemId, null); 
			}
			
		}
	}
	
	public LabelManager() {
		// The window functions must exist before page script calls them; every construction
		// assigns them again.
		setupJavascript();
		
		Global.events.addHandler(CheckboxRegion.events.CLICK, this);
	}
	
	@Override
	public void onClick(ClickRegionEvent<CheckboxRegion> event) {
		CheckboxRegion region = event.getRegion();
		// A checked box sends its "d" property as the action and an unchecked one sends "t",
		// together with the region key and its "refresh" property. The event is then stopped from
		// propagating further.
		processCustomActionInline(region.getKey(), region.getProperty(region.isChecked() ? "d" : "t"), region.getProperty("refresh"));
		event.stopPropagation();
	}
	
	/**
	 * Inverts the checked state of the first 'o' region for the decoded id, but only if that
	 * element is an INPUT; otherwise nothing changes.
	 */
	public static void on_checkbox_fail(String id) {
		String itemId = URL.decodeQueryString(id);
		GQuery regions = Region.findRegions('o', itemId);
		if (!regions.isEmpty()) {
			Element e = regions.get(0);
			if (e.getTagName().equalsIgnoreCase("INPUT")) {
				InputElement input = (InputElement) e;
				input.setChecked(!input.isChecked());
			}
		}
	}
	
	/**
	 * Requires window.ajx.customActionInline to exist on the page; otherwise the call throws in
	 * JavaScript.
	 */
	public static native void processCustomActionInline(String key, String action, String refresh) /*-{
	  	$wnd.ajx.customActionInline(key, action, refresh);
	}-*/;
	
	/**
	 * The JSNI signatures must match the Java methods exactly. position takes the panel object
	 * first, then opttype and the URL-encoded item id.
	 */
	public static native void setupJavascript() /*-{
		$wnd.position = @com.bralatix.gwt.view.client.controls.LabelManager::position(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;);
		$wnd.refresh_wakeup = @com.bralatix.gwt.view.client.controls.LabelManager::refresh_wakeup(Ljava/lang/String;Ljava/lang/String;);
	}-*/;
	
	private static void position(Object obj, String opttype, String urlEncodedItemId) {
		ReclassifyPanel p = (ReclassifyPanel)obj;
		p.position(opttype, urlEncodedItemId);
	}
	
	/**
	 * Empty content triggers a server fetch through refreshLabels; non-empty content is written
	 * directly into the 't' regions. The follow-up refresh below runs in both cases.
	 */
	private static void refresh_wakeup(String content, String urlEncodedItemId) {
		GWT.log("refresh_wakeup: "+urlEncodedItemId+" content="+content, null);
		if (GwtUtil.isEmpty(content)) {
			System.err.println("******************** LabelManager.refresh_wakeup ********************");
			refreshLabels(urlEncodedItemId);
		}
		else {
			updateLabels(content, urlEncodedItemId);
		}
		
		String entryId = urlEncodedItemId;
		// Strips a trailing ".00", for example "1234.00" becomes "1234". Only the task feed lookup
		// uses the stripped id; the heading check still uses the original.
		if (entryId.endsWith(".00")) {
			entryId = entryId.substring(0, entryId.length() - 3);
		}
		
		// Any element with the calendar class present means the whole view is refreshed instead of
		// the task feed and heading.
		if (!GQuery.$(".calendar").isEmpty()) {
			GWT.log("Refreshing calendar view.");
			ViewEngine.refresh();
		}
		else {
			Region feedRegion = getTaskFeedRegion(entryId);
			if (feedRegion != null) {
				refreshTasks(entryId, feedRegion.getProperty("taskctx"));
			}
			
			if (hasEntryHeadingCheckboxRegion(urlEncodedItemId)) {
				updateEntryHeading();
			}
		}
	}
	
	/**
	 * True only when some 'o' region for the item carries an "e" property and has a "ttl" parent
	 * element; the first such match returns immediately.
	 */
	private static boolean hasEntryHeadingCheckboxRegion(String urlEncodedItemId) {
		String itemId = URL.decodeQueryString(urlEncodedItemId);
		Element[] elements = Region.findRegionElements('o', itemId);
		GWT.log("(hasEntryHeadingCheckboxRegion) Found "+elements.length+" region elements of type checkbox and ID "+itemId, null);
		for (Element elm : elements) {
			Region rg = Region.create(elm);
			if (rg != null && rg.getProperty("e") != null) {
				GWT.log("Found one with an e= property", null);
				if (ElementPanel.findParentById(elm, "ttl") != null) {
					GWT.log("Found one with a ttl ancestor element", null);
					return true;
				}
			}
		}
		
		GWT.log("Did not find a entry heading checkbox region.", null);
		return false;
	}
	
	private static void updateEntryHeading() {
		// Works on a copy, so the engine's current state keeps its type while the header view is
		// requested with no callback.
		ViewState state = ViewEngine.state.copy();
		state.setType("singleheader_");
		
		ViewEngine.get(state, null);
	}
	
	/**
	 * Returns the first 'f' region whose "m" property equals "task", or null when there is none,
	 * including when no regions are found.
	 */
	private static Region getTaskFeedRegion(String urlEncodedItemId) {
		String itemId = URL.decodeQueryString(urlEncodedItemId);
		Element[] elements = Region.findRegionElements('f', itemId);
		GWT.log("(getTaskFeedRegion) Found "+elements.length+" region elements of type feed and ID "+itemId, null);
		for (Element elm : elements) {
			Region rg = Region.create(elm);
			if (rg != null && "task".equals(rg.getProperty("m"))) {
				GWT.log("Found one with m=task", null);
				return rg;
			}
		}
		GWT.log("None with m=task", null);
		return null;
	}
	
	
	/**
	 * Refreshes the tasks under the entry having the given identification.
	 * <p>
	 * If every feed region of this entry is an ordered list and real-time updates
	 * are supported, nothing is refreshed here, since the list manager already
	 * keeps those task entries up to date.
	 * 
	 * @param urlEncodedItemId - the item identification with URL encoding.
	 * @param taskctx - the context for the task feed.
	 */	
	public static void refreshTasks(final String urlEncodedItemId, String taskctx) {
		// When the item has no feed regions at all, hasNonOrderedListElement is false, so with
		// WebSocket support nothing is requested either.
		if (	!hasNonOrderedListElement(urlEncodedItemId) && WebSocket.isSupported() ) {
			// The list manager is already handling these entries.
			return;
		}
		refreshEntries(urlEncodedItemId, "task_", "taskctx", taskctx);
	}

	
	/**
	 * Returns true iff there's a traction region representing the feed of entries
	 * under the entry of the given ID and NOT an ordered list. If no such element exists,
	 * it's very likely that it's all handled by the {@link ListManager}.
	 */
	public static boolean hasNonOrderedListElement(String urlEncodedItemId) {
		// Returns true at the first feed element without a list context; an empty result gives
		// false.
		String itemId = URL.decodeQueryString(urlEncodedItemId);
		Element[] elements = Region.findRegionElements('f', itemId);
		boolean hasNonListElement = false;
		for (Element elm : elements) {
			String list = ListManager.getListContextOfFeedElement(elm);
			if (list == null) {
				return true;
			}
		}
		
		return false;
	}
	
	
	public static void refreshEvents(String urlEncodedItemId, String eventctx) {
		// Unlike refreshTasks, this always sends the request, with no list or WebSocket check.
		refreshEntries(urlEncodedItemId, "event_", "eventctx", eventctx);
	}

	
	public static void refreshEntries(final String urlEncodedItemId, String viewType, String ctxParamName, String ctxParamValue) {
		final String itemId = URL.decodeQueryString(urlEncodedItemId);
		// "fromtype" is read before setType, so it records the type the view had before the
		// request, and tractionid carries the decoded id.
		ViewState state = ViewEngine.state.copy();
		state.setParameter("fromtype", state.getType());
		state.setParameter("tractionid", itemId);
		state.setParameter(ctxParamName, ctxParamValue);
		state.setType(viewType);
		
		ViewEngine.get(state, new GetCallback() {
			@Override
			public final void render(ViewRequest request, ViewData view){
				// Feed elements are looked up when the response arrives, so the DOM at render time
				// decides which elements are updated.
				Element[] elements = Region.findRegionElements('f', itemId);
				GWT.log("(refreshEntries GetCallback.render) Found "+elements.length+" region elements of type feed and ID "+itemId, null);
				for (Element elm : elements) {
					// List-managed feeds are skipped only while WebSockets are supported;
					// otherwise they are overwritten like the others.
					if (	(ListManager.getListContextOfFeedElement(elm) != null) &&
							WebSocket.isSupported()) {
						continue;
					}
					
					// The same output is written into every remaining feed element for the item.
					String output = view.getOutput();
					if (output == null) {
						GWT.log("Failed to find updated content in the response for refreshEntries for request " + request.getState() + " (ViewData: " + view + ")");
						continue;
					}
					
					elm.setInnerHTML(output);
					Region rg = Region.create(elm);
					if (rg != null) {
						// The region is rebuilt from the element after its content changes and
						// then collapsed.
						rg.setExpanded(false);
					}
				}
			}
		});
	}
	
	public static void refreshLabels(String urlEncodedItemId) {
		// Labels never scroll into view and always ask for the top-level form.
		refreshEntryRegion('t', urlEncodedItemId, "/itemlabels_", false, true);
	}
	
	public static void refreshItemTasks(String urlEncodedItemId, boolean topLevel) {
		refreshEntryRegion('k', urlEncodedItemId, "/itemtasks_", true, topLevel);
	}
	
	public static void refreshItemEvents(String urlEncodedItemId, boolean topLevel) {
		refreshEntryRegion('V', urlEncodedItemId, "/itemevents_", true, topLevel);
	}
	
	/**
	 * Starts from a fresh state built from the history token rather than a copy of the current
	 * state. Here tractionid stays URL-encoded, and "proj" is added only in single-project mode.
	 */
	public static void refreshEntryRegion(final char regionType, final String urlEncodedItemId, String refreshHistoryToken, final boolean scrollToUpdate, boolean topLevel) {
		ViewState state = ViewState.fromHistoryToken(refreshHistoryToken);
		state.setParameter("fromtype", ViewEngine.state.getType());
		state.setParameter("tractionid", urlEncodedItemId);
		state.setParameter("topLevel", String.valueOf(topLevel));
		if (ViewEngine.isSingleProject()) {
			state.setParameter("proj", ViewEngine.getSingleProject().getName());
		}
		ViewEngine.get(state, new GetCallback() {
			
			@Override
			public final void render(ViewRequest request, ViewData view){
				// A null view or null output leaves the page untouched.
				if (view == null) {
					return;
				}
				
				String output = view.getOutput();
				if (output == null) {
					GWT.log("Failed to find updated content in the response for refreshEntryRegion for request " + request.getState() + " (ViewData: " + view + ")");
					return;
				}
				
				updateRegion(regionType, output, urlEncodedItemId, scrollToUpdate);
			}
		});
	}
	
	public static void updateLabels(String content, String urlEncodedItemId) {
		updateRegion('t', content, urlEncodedItemId, false);
	}
	
	/**
	 * Decodes the id and passes it through ItemHover.ensureItemId. It writes the content into
	 * every matching region and makes each one visible, then scrolls the last one when asked.
	 * fireDOMChange runs even when no region matched. Exceptions are logged and swallowed, so
	 * JavaScript callers such as refresh_wakeup keep running.
	 */
	public static void updateRegion(char regionType, String content, String urlEncodedItemId, boolean scrollToUpdate) {
		try {
			String itemId = URL.decodeQueryString(urlEncodedItemId);
			itemId = ItemHover.ensureItemId(itemId);
			GQuery regions = Region.findRegions(regionType, itemId);
			
			GWT.log("[updateRegion] Found " + regions.size() + " regions for type " + regionType + " and ID " + itemId, null);
			GWT.log("[updateRegion] Using content = " + content);
			
			Element lastElement = null;
			for (Element e : regions.elements()) {
				e.setInnerHTML(content);
				UIObject.setVisible(e, true);
				lastElement = e;
			}
			
			if (scrollToUpdate && lastElement != null) {
				lastElement.scrollIntoView();
			}
			
			ViewEngine.fireDOMChange();
		}
		catch (Exception e) {
			// Just eat it... from now on we want to continue.
			GWT.log("Exception during updateRegion", e);
		}
	}
}
