/*
 * Wraps a native event as a click on a region and dispatches it to ClickRegionHandler.onClick. Its
 * type object comes from region.getEvents().CLICK, not from a static field here.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.Event;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;

public class ClickRegionEvent<T extends Region> extends RegionEvent<Event, T, ClickRegionHandler<T>> {
	
	public ClickRegionEvent(Event event, T region, RegionManager manager) {
		super(event, region, manager);
	}

	@Override
	public GwtEvent.Type<ClickRegionHandler<T>> getAssociatedType() {
		return region.getEvents().CLICK;
	}

	@Override
	public void dispatch(ClickRegionHandler<T> handler) { 
		handler.onClick(this);
	}

	@Override
	public String getType() {
		// Click events report the type "click".
		return "click";
	}
}
