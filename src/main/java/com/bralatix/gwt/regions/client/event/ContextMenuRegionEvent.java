/*
 * Wraps a native event as a context menu request on a region and hands it to
 * ContextMenuRegionHandler.onContextMenu. The type is looked up through region.getEvents().
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.Event;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;

public class ContextMenuRegionEvent<T extends Region> extends RegionEvent<Event, T, ContextMenuRegionHandler<T>> {
	
	public ContextMenuRegionEvent(Event event, T region, RegionManager manager) {
		super(event, region, manager);
	}

	@Override
	public GwtEvent.Type<ContextMenuRegionHandler<T>> getAssociatedType() {
		return region.getEvents().CONTEXTMENU;
	}

	@Override
	public void dispatch(ContextMenuRegionHandler<T> handler) { 
		handler.onContextMenu(this);
	}

	/**
	 * This string is what BroadcastRegionEvent passes on as regionEventType.
	 */
	@Override
	public String getType() {
		return "contextmenu";
	}
}
