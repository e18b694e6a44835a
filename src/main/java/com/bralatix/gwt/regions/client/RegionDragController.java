/*
 * Runs one page-wide drag at a time through a single lazily created instance that previews native
 * mouse events. startDraggingRegion, called on mouse down, captures events on the panel and sets
 * the body cursor; the first move fires state 0, each move fires state 1, and mouse up fires state
 * 2 only after a move, then releases capture.
 */
package com.bralatix.gwt.regions.client;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.RootPanel;
import com.bralatix.gwt.traction.client.Global;

/**
 * RegionDragController handles the start and stop as well communicate the drag
 * event to the dragged region.
 */
final class RegionDragController implements Event.NativePreviewHandler {

	/**
	 * Ensure initialization after construction.
	 */
	public static final void ensureInitialized() {
		if (instance == null) {
			instance = new RegionDragController();
			// Registration sits inside the null check so the handler is added once, however many
			// panels call this.
			Event.addNativePreviewHandler(instance);
		}
	}

	public static final RegionDragController getInstance() {
		ensureInitialized();
		return instance;
	}
	
	private static RegionDragController instance = null;

	/*
	 * Fields
	 */
	private boolean ignoreNextMouseClick;
	private Region dragging = null;
	private boolean didDragStart = false;
	
	private RegionAwarePanel panel;

	/**
	 * Constructor
	 */
	private RegionDragController() {

	}

	@Override
	public final void onPreviewNativeEvent(Event.NativePreviewEvent event) {
		switch (event.getTypeInt()) {
		case Event.ONMOUSEMOVE:
			onMouseMove(event);
			break;
		case Event.ONMOUSEUP:
			onMouseUp(event);
			break;
		}
	}
	
	/**
	 * Return true when we should ignore the next mouse click, e.g. following a drag-release.
	 */
	public final boolean ignoreMouseClick() {
		boolean wasIgnore = this.ignoreNextMouseClick;
		// Reading clears the flag, so one drop suppresses exactly one following click.
		if (wasIgnore) {
			this.ignoreNextMouseClick = false;
			return true;
		}
		return false;
	}

	public final boolean isDragging() {
		return dragging != null && didDragStart;
	}

	public final Region getDraggingRegion() {
		return dragging;
	}

	public final void startDraggingRegion(Region dragging, RegionAwarePanel panel) {
		this.dragging = dragging;

		// A null region still replaces any earlier one but captures nothing; panel is kept only
		// here because stopDraggingRegion needs it to release capture.
		if (dragging != null) {
			this.panel = panel;
			DOM.setCapture(panel.getElement());
			setBodyCursor(dragging.getDragCursor());
		}

		// Reset so a mouse down with no later move fires no drop.
		didDragStart = false;
	}

	public final void stopDraggingRegion() {
		if (dragging != null) {
			DOM.releaseCapture(panel.getElement());
			setBodyCursor("default");
			panel = null;
			dragging = null;
		}
	}

	private final void onMouseUp(Event.NativePreviewEvent event) {
		if (isDragging()) {
			ignoreNextMouseClick = true;
			// drop
			fireEvent(event, 2);
		}
		stopDraggingRegion();
	}

	private final void onMouseMove(Event.NativePreviewEvent event) {
		if (dragging != null && !didDragStart) {
			didDragStart = true;
			// start
			if (!fireEvent(event, 0)) {
				//cancel the drag.
				stopDraggingRegion();
			}
		}

		// Re-checked because a rejected start clears dragging; a rejected move also stops the
		// drag, while an accepted one stops propagation.
		if (dragging != null) {
			// continue
			if (!fireEvent(event, 1)) {
				//cancel the drag.
				stopDraggingRegion();
			} else {
				event.getNativeEvent().stopPropagation();
			}
		}
	}

	private final void setBodyCursor(String cursor) {
		RootPanel.getBodyElement().getStyle().setProperty("cursor", cursor);
	}

	private boolean fireEvent(final Event.NativePreviewEvent event, final int state) {
		// Fires against the panel last hovered, which may differ from the one where the drag
		// began.
		final RegionAwarePanel currentRegionPanel = RegionAwarePanel.getCurrentRegionPanel();
		return dragging.getEvents().fireDragRegionEvent(Global.events, event.getNativeEvent(), state, dragging, currentRegionPanel);
	}
}
