/*
 * Wraps native DOM events in typed region events and fires each one on a bus the caller supplies.
 * Afterwards it copies what the handlers flagged back onto the DOM event (prevent default, stop
 * propagation) and rebroadcasts the region event on the global bus. Each public fire method builds
 * one region event type and passes it to the shared fireEvent, whose boolean result tells the
 * caller whether the native event still needs handling. The type keys are instance fields, and
 * region events find them through region.getEvents().
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.Event;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;
import com.bralatix.gwt.traction.client.Global;

public class RegionEventDispatcher<T extends Region> {

    /**
     * These are instance fields rather than static ones, and GwtEvent.Type keys compare by
     * identity. So a handler registered under one dispatcher's FOCUS does not receive events whose
     * associated type is another dispatcher's FOCUS.
     */
    public final GwtEvent.Type<FocusRegionHandler<T>> FOCUS = new GwtEvent.Type<FocusRegionHandler<T>>();
    public final GwtEvent.Type<BlurRegionHandler<T>> BLUR = new GwtEvent.Type<BlurRegionHandler<T>>();
    public final GwtEvent.Type<ClickRegionHandler<T>> CLICK = new GwtEvent.Type<ClickRegionHandler<T>>();
    public final GwtEvent.Type<KeyPressRegionHandler<T>> KEYPRESS = new GwtEvent.Type<KeyPressRegionHandler<T>>();
    public final GwtEvent.Type<ContextMenuRegionHandler<T>> CONTEXTMENU = new GwtEvent.Type<ContextMenuRegionHandler<T>>();
    public final GwtEvent.Type<DragRegionHandler<T>> DRAG = new GwtEvent.Type<DragRegionHandler<T>>();
    public final GwtEvent.Type<TouchEndRegionHandler<T>> TOUCHEND = new GwtEvent.Type<TouchEndRegionHandler<T>>();


    /**
     * Returns TRUE if the event is to be handled further,
     * FALSE if it is handled (i.e. sink event, return FALSE)
     */
    public boolean fireFocusEvent(EventBus internalBus, Event event, T region, RegionManager manager, boolean allowEventManage) {
        // With allowEventManage false, handlers can mark the event handled without the DOM default
        // being prevented or propagation being stopped; the return value still reflects the
        // handled flag.
        return fireEvent(internalBus, event, new FocusRegionEvent<T>(event, region, manager), allowEventManage);
    }

    public boolean fireBlurEvent(EventBus internalBus, Event event, T region, RegionManager manager, boolean allowEventManage) {
        return fireEvent(internalBus, event, new BlurRegionEvent<T>(event, region, manager), allowEventManage);
    }

    /**
     * Click, key press, context menu, drag and touch end go through the overload that always
     * passes allowEventManage as true.
     */
    public boolean fireClickEvent(EventBus internalBus, Event event, T region, RegionManager manager) {
        return fireEvent(internalBus, event, new ClickRegionEvent<T>(event, region, manager));
    }

    public boolean fireKeyPressEvent(EventBus internalBus, NativeEvent event, T region, RegionManager manager) {
        return fireEvent(internalBus, event, new KeyPressRegionEvent<T>(event, region, manager));
    }

    public boolean fireContextMenuEvent(EventBus internalBus, Event event, T region, RegionManager manager) {
        return fireEvent(internalBus, event, new ContextMenuRegionEvent<T>(event, region, manager));
    }

	public boolean fireDragRegionEvent(EventBus internalBus, NativeEvent event, int dragEvent, T region, RegionManager manager) {
		// The dragEvent code is handed to the DragRegionEvent unchanged; this dispatcher does not
		// interpret it.
		return fireEvent(internalBus, event, new DragRegionEvent<T>(event, dragEvent, region, manager));
	}

    public boolean fireTouchEndEvent(EventBus internalBus, Event event, T region, RegionManager manager) {
        return fireEvent(internalBus, event, new TouchEndRegionEvent<T>(event, region, manager));
    }





    protected final boolean fireEvent(EventBus internalBus, NativeEvent event, RegionEvent<?, ?, ?> regionEvent) {
        return fireEvent(internalBus, event, regionEvent, true);
    }

    protected final boolean fireEvent(EventBus internalBus, NativeEvent event, RegionEvent<?, ?, ?> regionEvent, boolean allowEventManage) {
        // With a null bus nothing is fired locally or globally, so the result is just the negation
        // of whatever handled state the new event starts with.
        if (internalBus != null) {
            internalBus.fireEvent(regionEvent);
            if (allowEventManage) {
				// The handled and stopped flags map separately to preventDefault and
				// stopPropagation, so a handler can cancel the browser default while still letting
				// the event bubble, or the reverse.
				if (regionEvent.isHandled()) event.preventDefault();
				if (regionEvent.isStopped()) event.stopPropagation();
			}

			// TODO:  should we not do this if handled/stopped (?)
            Global.events.fireEvent(new BroadcastRegionEvent(regionEvent));
        }
        // True means no handler marked the event handled, so the caller should keep processing;
        // for example, a click handler that flags handled makes this false.
        return !regionEvent.isHandled();
    }

}
