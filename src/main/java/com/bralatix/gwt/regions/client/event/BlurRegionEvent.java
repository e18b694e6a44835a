/*
 * Wraps a native event as a blur on a region. It is dispatched to BlurRegionHandler.onBlur under
 * the BLUR type taken from the region's own events object.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.Event;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;
import com.bralatix.gwt.traction.client.util.Geometry;

public class BlurRegionEvent<T extends Region> extends RegionEvent<Event, T, BlurRegionHandler<T>> {
	
	public BlurRegionEvent(Event event, T region, RegionManager manager) {
		super(event, region, manager);
	}

	@Override
	public GwtEvent.Type<BlurRegionHandler<T>> getAssociatedType() {
		return region.getEvents().BLUR;
	}

	@Override
	public void dispatch(BlurRegionHandler<T> handler) {
		handler.onBlur(this);
	}

	/**
	 * True when the wrapped event's mouse position lies outside the manager's container element.
	 */
	public boolean isOutsidePanel() {
		return !Geometry.isMouseInside(event, manager.getContainerElement());
	}

	@Override
	public String getType() {
		// Blur events report the type "blur".
		return "blur";
	}
	
}
