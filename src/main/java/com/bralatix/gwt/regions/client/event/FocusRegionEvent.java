/*
 * Wraps a native event as a focus on a region. It dispatches to FocusRegionHandler.onFocus under
 * the FOCUS type from the region's events.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.Event;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;

public class FocusRegionEvent<T extends Region> extends RegionEvent<Event, T, FocusRegionHandler<T>> {
	
	public FocusRegionEvent(Event event, T region, RegionManager manager) {
		super(event, region, manager);
	}

	@Override
	public GwtEvent.Type<FocusRegionHandler<T>> getAssociatedType() {
		return region.getEvents().FOCUS;
	}

	@Override
	public void dispatch(FocusRegionHandler<T> handler) { 
		handler.onFocus(this);
	}

	@Override
	public String getType() {
		return "focus";
	}
}
