package com.bralatix.gwt.regions.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.Geometry;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.traction.client.util.UserAgent;

import java.util.ArrayList;

/**
 * A RegionAwarePanel handles the interaction of the cursor with the HTML
 * elements of the panel and identifies the rects of interest (regions).
 * <br /><br />
 * It also maintains a dynamic list of current Regions
 */
public class RegionAwarePanel extends FlowPanel implements RegionManager, HasClickHandlers {
	/**
	 * The events we care about in the RegionAwarePanel: mouse move, out, up, down, click and touch start, move, end.
	 */
	private static final int EVENTS_MASK = 7340141;

	private static final String[] LINK_ELEMENT = new String[] { "a" };
	private static final String[] FUNCTIONAL_ELEMENTS = new String[] {"a", "button", "input"};
	/** Elements for which we should not intervene with the browser's handling of right click and the context menu. **/
	private static final String[] KEEP_BROWSER_CONTEXT_MENU = new String[] { "a", "img" };
	
	private static RegionAwarePanel currentRegionPanel = null;
	/**
	 * Get the panel that was last hovered by the mouse.
	 * This can be handy for actions that are not mouse events.
	 */
	public static RegionAwarePanel getCurrentRegionPanel() { return currentRegionPanel; }
	
	/** 
	 * Find all the Regions around the passed start stopping at the terminal and stopping after limit 
	 */
	public static final void findRegions(Element start, final Element stop, ArrayList<RegionData> regions, int limit){
		if ( start == null ) return;
		if ( start == stop ) return;
		
		RegionData rg = RegionData.create(start);
		if ( rg != null ) {
			regions.add(rg);
			limit--;
		}
		// The limit is decremented only when a region is found, so a limit of 0 means no limit is
		// reached before the stop element or the document root.
		if ( limit == 0) return;
		
		// Walks up through ancestors, so the list runs from the innermost region to the outermost.
		findRegions(start.getParentElement(),stop,regions,limit);
	}
	
	public static final boolean hasRegion(Element elm) { return elm.hasAttribute("rg"); }
	public static final boolean hasNoRegion(Element elm) { return !elm.hasAttribute("rg"); }
	
	/**
	 * Checks if the event's target element is or is inside an anchor element without a region linking to a functional URL.
	 * 
	 * @param event
	 * @return true if the event's target is or is inside a functional link with no region, false otherwise
	 */
	private static final boolean targetIsOrIsInsideFunctionalLinkWithNoRegion(Event event) {
		return isOrIsInsideFunctionalLinkWithNoRegion(DOM.eventGetTarget(event));
	}
	
	private static final boolean targetIsOrIsInsideFunctionalElementWithNoRegion(final Event event) {
		final Element elm = ElementPanel.getOrGetAncestorAnyTag(DOM.eventGetTarget(event), FUNCTIONAL_ELEMENTS);
		if (elm == null) {
			return false;
		}
		final String tagName = elm.getTagName();
		// An anchor is skipped only when it has no region and a real href or onclick; a button
		// needs only to lack a region.
		if ("a".equalsIgnoreCase(tagName)) {
			// An anchor element that only exists for its href/onclick.
			if (hasNoRegion(elm) && isFunctionalLink(elm)) {
				// Bail, the browser will handle it.
				return true;
			}
		} else if (GwtUtil.isButton(elm)) {
			if (hasNoRegion(elm)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if the element is or is inside an anchor element without a region linking to a functional URL.
	 * We don't want to preventDefault() or stopPropagation() for functional URLs. Instead, the browser should process the event.
	 * 
	 * @param elm
	 * @return true if the element is or is inside a functional link with no region, false otherwise
	 */
	private static final boolean isOrIsInsideFunctionalLinkWithNoRegion(Element elm) {
		final Element link = ElementPanel.getOrGetAncestorAnyTag(elm, LINK_ELEMENT);
		if (link != null && hasNoRegion(link) && isFunctionalLink(link)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the link has an href that is not a javascript no-op or "#", or has an onclick attribute.
	 * 
	 * @param linkElm
	 * @return true if the link is functional, false otherwise
	 */
	private static final boolean isFunctionalLink(Element linkElm) {
		final String href = linkElm.getAttribute("href");
		// A missing href or a no-op href such as "#" or "javascript:void(0)" counts as functional
		// only when an onclick is present.
		if ((href == null || "".equals(href) || "javascript:".equals(href) ||
				"javascript:;".equals(href) || "javascript:void(0)".equals(href) ||
				"javascript:void(0);".equals(href) || "#".equals(href))) {
			if (linkElm.hasAttribute("onclick")) {
				// Only the onclick is functional
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Predicate for handling a mouse motion event
	 * 
	 * @param event
	 * @return true if the event should be skipped by this panel, false otherwise
	 */
	private static final boolean shouldSkipMouseMotionHandling(Event event) {
		// Only iOS skips motion handling over functional links without a region.
		if (UserAgent.isIOS() && targetIsOrIsInsideFunctionalLinkWithNoRegion(event)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Predicate for handling a click event
	 * 
	 * @param event
	 * @return true if the event should be skipped by this panel, false otherwise
	 */
	private static final boolean shouldSkipClickHandling(Event event) {
		if (GwtUtil.isModifiedOrOtherButtonClick(event) || targetIsOrIsInsideFunctionalElementWithNoRegion(event)) {
			return true;
		}
		return false;
	}
	
	private static final boolean shouldSkipContextMenuHandling(Event event) {
		// Right clicks with modifier keys, or on links and images, keep the browser's own context
		// menu.
		if (GwtUtil.hasModifierKeys(event) || ElementPanel.isOrIsInsideAnyTag(DOM.eventGetTarget(event), KEEP_BROWSER_CONTEXT_MENU)) {
			return true;
		}
		return false;
	}
	
	/*
	 * Fields
	 */
	private ArrayList<Region> current = new ArrayList<Region>();
	/**
	 * Reused across calls and cleared on each one; the isNextFirstOfType checks read it, so it
	 * must hold the latest lookup.
	 */
	private final ArrayList<RegionData> nextdata = new ArrayList<RegionData>();
	private final RegionTouch2ClickConverter touch2click = new RegionTouch2ClickConverter();
	
	private Region selection = null;

	/**
	 * Constructor
	 */
	public RegionAwarePanel() {
		this(EVENTS_MASK);
	}
	
	public RegionAwarePanel(int eventsToSink) {
		super();
		// Both singletons register global handlers once, however many panels are built.
		RegionSpecialHandler.ensureInitialized();
		RegionDragController.ensureInitialized();
		sinkEvents(eventsToSink);
	}
	
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return this.addDomHandler(handler, ClickEvent.getType());
	}
	
	/**
	 * Sets this panel as the current RegionAwarePanel so that actions are run in the correct context
	 */
	public void setCurrentRegionPanel() {
		RegionAwarePanel.currentRegionPanel = this;
	}
	
	@Override
	public Region getSelectedRegion() {
		return selection;
	}

	@Override
	public Region getDraggingRegion() {
		return RegionDragController.getInstance().getDraggingRegion();
	}

	@Override
	public void setSelectedRegion(Region region) {
		if (region == null) {
			clearSelection();
		} else {
			if(selection != null) {
				selection.setSelected(false);
			}
			selection = region;
			selection.setSelected(true);
		}
	}

	@Override
	public ArrayList<Region> getCurrentRegions() {
		return current;
	}

	@Override
	public Element getContainerElement() {
		return getElement();
	}

	/**
	 * Find all the Regions around the passed start stopping at this panel's element
	 */
	public final void findRegions(Element start, ArrayList<RegionData> regions) {
		RegionAwarePanel.findRegions(start, getElement(), regions, Integer.MAX_VALUE);
	}
	
	@Override
	public void onBrowserEvent(Event event) {
		super.onBrowserEvent(event);
		switch (DOM.eventGetType(event)) {
		case Event.ONMOUSEMOVE:
			onMouseMove(event);
			break;
		case Event.ONMOUSEDOWN:
			onMouseDown(event);
			break;
		case Event.ONMOUSEOUT:
			onMouseOut(event);
			break;
		case Event.ONCLICK:
			onClick(event);
			break;
		case Event.ONTOUCHSTART:
			onTouchStart(event);
			break;
		case Event.ONTOUCHMOVE:
			onTouchMove(event);
			break;
		case Event.ONTOUCHEND:
			onTouchEnd(event);
			break;
		case Event.ONCONTEXTMENU:
			onContextMenu(event);
			break;
		}
	}

	public void setSelectedRegion(Region region, boolean on) {
		if (on) {
			setSelectedRegion(region);
		} else {
			// Turning off a region other than the current selection deselects it but leaves the
			// selection unchanged.
			region.setSelected(false);
			if (region.equals(selection)) {
				selection = null;
			}
		}
	}

	public void clearSelection() {
		if (selection != null) {
			selection.setSelected(false);
			selection = null;
		}
	}

	public EventBus getEventBus() {
		return Global.events;
	}
	
	public boolean onRegionKeyPress(NativeEvent event, Region region) {
		return region.getEvents().fireKeyPressEvent(getEventBus(), event, region, this);
	}

	public boolean onRegionFocus(Event event, Region region, boolean allowEventManage) {
		return region.getEvents().fireFocusEvent(getEventBus(), event, region, this, allowEventManage);
	}

	public boolean onRegionBlur(Event event, Region region, boolean allowEventManage) {
		return region.getEvents().fireBlurEvent(getEventBus(), event, region, this, allowEventManage);
	}

	public boolean onRegionClick(Event event, Region region) {
		return region.getEvents().fireClickEvent(getEventBus(), event, region, this);
	}
	public boolean onRegionContextMenu(Event event, Region region) {
		return region.getEvents().fireContextMenuEvent(getEventBus(), event, region, this);
	}
	public boolean onRegionTouchEnd(Event event, Region region) {
		return region.getEvents().fireTouchEndEvent(getEventBus(), event, region, this);
	}

	@Override
	protected void onDetach() {
		super.onDetach();

		// Clears the static reference so a detached panel is no longer used as the current
		// context.
		if (currentRegionPanel == this) {
			currentRegionPanel = null;
		}

		selection = null;
	}

	
	
	/**
	 * Subclasses can override this if they really, really know what they are doing with regard to handling
	 * a GWT click event.
	 */
	protected void handleClick(Event event) {
		if (GwtUtil.isUnmodifiedLeftClick(event)) {
			defaultHandleClick(event);
		}
	}

	/**
	 * The default handling for a click event
	 */
	protected final void defaultHandleClick(Event event) {

		// Recomputes the current regions from the click target first, without letting focus or
		// blur handlers manage the event.
		verifyCurrentRegions(event);

		// There is a current hovering region. Process the click.
		for (Region r : current) {

			// Only top most elements can handle the click.
			if (!isNextFirstOfType(r)) {
				continue;
			}

			// since each region carries its own unique set of click handlers we
			// need to loop through all the current regions and fire their
			// handlers.
			boolean keepFiring = onRegionClick(event, r);

			// select the things that can be selected.
			if (r.isSelectable()) {
				setSelectedRegion(r);
			}

			//if any of the regions canceled the propagation we need to stop
			//firing.
			if (!keepFiring) break;
		}
	}

	/**
	 * Process a touch end event that is not converted to a click.
	 */
	protected void handleTouchEnd(Event event) {

		verifyCurrentRegions(event);

		// There is a current hovering region. Process the touch end.
		for (Region r : current) {

			// Only top most elements can handle the touch end.
			if (!isNextFirstOfType(r)) {
				continue;
			}

			// since each region carries its own unique set of touch end handlers we
			// need to loop through all the current regions and fire their
			// handlers.
			boolean keepFiring = onRegionTouchEnd(event, r);

			// select the things that can be selected.
			if (r.isSelectable()) {
				setSelectedRegion(r);
			}

			//if any of the regions canceled the propagation we need to stop
			//firing.
			if (!keepFiring) break;
		}
	}

	/*
	 * Helper methods
	 */

	/**
	 * Checks the for regions and verifies the current set.
	 */
	private void verifyCurrentRegions(Event event) {
		blurAndFocusRegions(event, false);
	}

	private final void onMouseMove(Event event) {
		if (shouldSkipMouseMotionHandling(event)) {
			return;
		}
		currentRegionPanel = this;
		handleMouseMove(event);

	}

	private final void onMouseOut(Event event) {
		if (shouldSkipMouseMotionHandling(event)) {
			return;
		}
		// A mouseout into a child element still counts as inside, so regions stay current.
		if (Geometry.isMouseInside(event, getElement())) {
			return;
		}

		for (Region r : current) {
			if (isCurrentFirstOfType(r)) {
				if (!onRegionBlur(event, r, true)) {
					break;
				}
			}
		}

		current.clear();
	}

	/**
	 * Handle a GWT touch start event.
	 */
	private final void onTouchStart(Event event) {
		touch2click.onTouchStart(event);
	}

	/**
	 * Handle a GWT touch move event.
	 */
	private final void onTouchMove(Event event) {
		touch2click.onTouchMove(event);
	}

	/**
	 * Handle a GWT touch end event.
	 */
	private final void onTouchEnd(Event event) {
		// Touches on functional links without a region are left to the browser, before any
		// touch-to-click conversion.
		if (targetIsOrIsInsideFunctionalLinkWithNoRegion(event)) {
			return;
		}
		if (touch2click.shouldConvertTouchEnd(event)) {
			handleClick(event);
		} else {
			handleTouchEnd(event);
		}
	}

	/**
	 * Handle a GWT click event.
	 */
	private final void onClick(Event event) {
		if (shouldSkipClickHandling(event)){
			return;
		}
		// Consumes the click that follows a drag release so a drop is not also seen as a click.
		if (RegionDragController.getInstance().ignoreMouseClick()) {
			return;
		}
		if (touch2click.shouldHandleOnClick(event)) {
			handleClick(event);
		}
	}

	private final void onMouseDown(Event event) {
		// Button 2 is the right button in GWT's button constant values; it is routed to
		// context-menu handling.
		if (2 == event.getButton()) {
			onContextMenu(event);
			return;
		}
		if (GwtUtil.isUnmodifiedLeftClick(event)) {
			Region dragging = findDraggableRegion(DOM.eventGetTarget(event));
			// Called even with null, which resets any previous drag state.
			RegionDragController.getInstance().startDraggingRegion(dragging, this);
			if (dragging != null) {
				// Stops the browser's native drag or text selection only when a region will be
				// dragged.
				event.preventDefault();
			}
		}
	}

	private final void onContextMenu(Event event) {
		if (shouldSkipContextMenuHandling(event)) {
			return;
		}

		for (Region r : current) {

			// Only top most elements can handle the click.
			if (!isNextFirstOfType(r)) {
				continue;
			}

			// since each region carries its own unique set of click handlers we
			// need to loop through all the current regions and fire their
			// handlers.
			boolean keepFiring = onRegionContextMenu(event, r);

			// select the things that can be selected.
			if (r.isSelectable()) {
				setSelectedRegion(r);
			}

			//if any of the regions canceled the propagation we need to stop
			//firing.
			if (!keepFiring) break;
		}
	}

	/*
	 * Private helper methods
	 */

	/**
	 * Finds a draggable Region (if any) for the given target element.
	 */
	private final Region findDraggableRegion(Element target) {
		if (current != null) {
			for (Region r : current) {
				if (r.isDraggable(target, current)) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * Manage the current state of regions on mouse move.
	 */
	private final void handleMouseMove(Event event) {
		blurAndFocusRegions(event, true);
	}

	private final void blurAndFocusRegions(Event event, boolean allowEventManage) {
		Element target = DOM.eventGetTarget(event);

		// next is built in nextdata order, innermost first, and existing Region objects are reused
		// so their state survives across moves.
		ArrayList<Region> next = new ArrayList<Region>();
		nextdata.clear();
		findRegions(target, nextdata);

		ArrayList<Region> focus = new ArrayList<Region>();
		ArrayList<Region> blur = new ArrayList<Region>();

		// Create the list of regions for blur
		for (Region r : current) {
			// This reads the new nextdata against the old current list: regions no longer
			// innermost of their type get blurred.
			if(isCurrentFirstOfType(r) && !isNextFirstOfType(r)) {
				blur.add(r);
			}
		}

		for (RegionData rd : nextdata) {
			Region cur = getCurrent(rd);
			// the region was current.
			if(cur != null) {
				next.add(cur);
				// Focus goes only to regions that become innermost of their type now and were not
				// before.
				if (isNextFirstOfType(cur) && !isCurrentFirstOfType(cur)) {
					focus.add(cur);
				}
			} else {
				// Create a new region
				cur = Region.create(rd);
				next.add(cur);
				if(isNextFirstOfType(cur)) {
					focus.add(cur);
				}
			}
		}

		// current is replaced before the blur and focus handlers run, so the handlers see the new
		// list.
		current = next;

		for (Region b : blur) {
			// Any handler returning false stops the rest of the blur list; focus handlers still
			// run.
			if (!onRegionBlur(event, b, allowEventManage)) {
				break;
			}
		}

		for (Region f : focus) {
			if (!onRegionFocus(event, f, allowEventManage)) {
				break;
			}
		}
	}
	/**
	 * Get the current Region for this RegionData if one exists
	 * @return null means this data is not found in current
	 */
	private final Region getCurrent(RegionData data) {
		for (Region r : current) {
			if (r.data.equals(data)) {
				return r;
			}
		}

		return null;
	}

	/**
	 * We are the first one of our type in the current list.
	 */
	private final boolean isCurrentFirstOfType(Region r) {
		for (Region cur : current) {
			// Types are chars, so == compares values; the first region of a matching type decides
			// the result.
			if(cur.data.getType() == r.data.getType()) {
				return cur.data.equals(r.data);
			}
		}

		return false;
	}

	/**
	 * We are the first one of our type in the next list.
	 */
	private final boolean isNextFirstOfType(Region r) {
		for (RegionData rd : nextdata) {
			if(r.data.getType() == rd.getType()) {
				return r.data.equals(rd);
			}
		}

		return false;
	}
}
