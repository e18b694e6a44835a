/*
 * Wraps RegionData as a pill region that reports itself selectable, shares one static dispatcher
 * across all instances and returns itself from isPillRegion for narrowing.
 */
package com.bralatix.gwt.regions.client;

import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

public class PillRegion extends Region {

	public static final RegionEventDispatcher<PillRegion> events = new RegionEventDispatcher<PillRegion>();
	
	public PillRegion(RegionData data) {
		super(data);
	}

	@Override
	public RegionEventDispatcher<PillRegion> getEvents() {
		return events;
	}
		
	@Override
	public boolean isSelectable() {
		return true;
	}
	
	@Override
	public PillRegion isPillRegion() {
		return this;
	}
		
}
