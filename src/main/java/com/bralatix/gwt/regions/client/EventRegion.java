/*
 * Wraps RegionData as an event region. isDraggable answers true for any target and current
 * selection, and the traction id spec comes from the "id" property rather than from the key as in
 * entry and feed regions. The dispatcher is static and shared.
 */
package com.bralatix.gwt.regions.client;

import com.google.gwt.dom.client.Element;
import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

import java.util.ArrayList;

public class EventRegion extends Region {

	public static final RegionEventDispatcher<EventRegion> events = new RegionEventDispatcher<EventRegion>();
	
	public EventRegion(RegionData data) {
		super(data);
	}
	
	public final RegionEventDispatcher<EventRegion> getEvents() {
		return events;
	}


	public EventRegion isEventRegion() {
		return this;
	}

	@Override
	public boolean isDraggable(Element target, ArrayList<Region> current) {
		return true;
	}
	
	@Override
	public String getTractionIdSpec() {
		return data.getProperty("id");
	}

}
