/*
 * Wraps RegionData as an action region. events is one static dispatcher shared by every instance,
 * and isActionRegion returns this so code holding a Region can reach the subtype.
 */
package com.bralatix.gwt.regions.client;

import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

public class ActionRegion extends Region {

	public static final RegionEventDispatcher<ActionRegion> events = new RegionEventDispatcher<ActionRegion>();
	
	public ActionRegion(RegionData data) {
		super(data);
	}

	public final RegionEventDispatcher<ActionRegion> getEvents() {
		return events;
	}
	
	@Override
	public ActionRegion isActionRegion() {
		return this;
	}
		
}
