package com.bralatix.gwt.regions.client;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.RootPanel;
import com.bralatix.gwt.traction.client.Global;

/**
 * Drag Controller for Regions
 */
public class RegionDragController implements Event.NativePreviewHandler {
// ------------------------------ FIELDS ------------------------------

    private Region dragging = null;

    // There is a difference of the event happening (mousedown) so we don't mix up mouse down with drag-n-drop
    private boolean didDragStart = false;
    /**
     * This holds the panel that captured the mouse, so release happens on the same element even if
     * the current panel changes.
     */
    private RegionAwarePanel panel;
    private boolean ignoreNextMouseClick;

// --------------------------- CONSTRUCTORS ---------------------------

    public RegionDragController() {
        Event.addNativePreviewHandler( this );
    }

// ------------------------ INTERFACE METHODS ------------------------


// --------------------- Интерфейс NativePreviewHandler ---------------------

    @Override
    public void onPreviewNativeEvent( final Event.NativePreviewEvent event ) {
        switch ( event.getTypeInt() ) {
        // Mouse up ends any drag, wherever it happens
        case Event.ONMOUSEUP: {
            // A press without any movement is not a drag, so no drop fires and the following click
            // is handled normally.
            if ( isDragging() ) {
                // The click that follows the drop must not be handled as a click
                ignoreNextMouseClick = true;

                // drop
                fireEvent( event, 2 );
            }

            stopDraggingRegion();

            break;
        }
        // Mouse moves while a region is held start and then continue the drag
        case Event.ONMOUSEMOVE: {

            if ( dragging != null ) {
                // The start event fires on the first move after mouse down, not on the press
                // itself.
                if ( !didDragStart ) {
                    didDragStart = true;

                    // start - dragging is interrupted or something says DONT drag ...
                    boolean isStillDragging = fireEvent( event, 0 );
                    if ( !isStillDragging ) {
                        stopDraggingRegion();
                    }
                }
            }

            // This checks again because a rejected start clears dragging, so no drag event follows
            // a refused start.
            if ( dragging != null ) {
                // We either stop dragging or we are still dragging and we continue upward
                boolean isStillDragging = fireEvent( event, 1 );
                if ( !isStillDragging ) {
                    stopDraggingRegion();  // Stop being notified - the drag was aborted
                } else {
                    // DONT propagate further - the drag is still happening
                    event.getNativeEvent().stopPropagation();
                }
            }

            break;
        }
        }
    }

    public boolean ignoreNextMouseClick() {
        return ignoreNextMouseClick;
    }

    public void clearIgnoreNextMouseClick() {
        ignoreNextMouseClick = false;
    }

// -------------------------- OTHER METHODS --------------------------

    /**
     * Determines if we are in the middle of drag/dropping
     *
     * @return true if currently dragging something somewhere thats *not* just a simple click
     */
    public boolean isDragging() {
        return dragging != null && didDragStart;
    }

    /**
     * Returns the underlying region that was dragged when the drag began.
     *
     * @return the region that being dragged or null if not being dragged. Primarily used to determine who to send the drag/drop events to
     */
    public Region getDraggingRegion() {
        return dragging;
    }

    public void startDraggingRegion( final Region dragging, final RegionAwarePanel panel ) {
        this.dragging = dragging;
        if ( dragging != null ) {
            this.panel = panel;
            // Capture keeps mouse events flowing to the panel even when the pointer leaves it.
            DOM.setCapture( panel.getElement() );

            // Show the drag cursor everywhere on the page
            String cursor = dragging.getDragCursor();
            setBodyCursor( cursor );
        }

        didDragStart = false;
    }

    public void stopDraggingRegion() {
        if ( dragging != null ) {
            // Release mouse capture
            DOM.releaseCapture( panel.getElement() );

            // Set the cursor
            setBodyCursor( "default" );

            panel = null;
            dragging = null;
        }
    }

    private void setBodyCursor( final String cursor ) {
        DOM.setStyleAttribute( RootPanel.getBodyElement(), "cursor", cursor );
    }

    /**
     * Fires a drag event for the dragged region
     *
     * @param event         The native event
     * @param dragOperation The drag state: 0 start, 1 drag, 2 drop
     *
     * @return false if the drag should stop
     */
    private boolean fireEvent( final Event.NativePreviewEvent event, final int dragOperation ) {
        RegionAwarePanel currentRegionPanel = RegionAwarePanel.getCurrentRegionPanel();
        // Drag events go to the global bus, not the panel's getEventBus, and report the panel
        // under the mouse, which may differ from the captured one.
        return dragging.getEvents().fireDragRegionEvent( Global.events, event.getNativeEvent(), dragOperation, dragging, currentRegionPanel );
    }
}
