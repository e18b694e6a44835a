/*
 * Wraps RegionData as a hover region; events is one static dispatcher shared by every instance,
 * and isHoverRegion returns this for narrowing.
 */
package com.bralatix.gwt.regions.client;

import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

public class HoverRegion extends Region {

	public static final RegionEventDispatcher<HoverRegion> events = new RegionEventDispatcher<HoverRegion>();
	
	public HoverRegion(RegionData data) {
		super(data);
	}
	
	@Override
	public final RegionEventDispatcher<HoverRegion> getEvents() {
		return events;
	}
	
	public HoverRegion isHoverRegion() {
		return this;
	}
		
}
