/*
 * Wraps RegionData as a copy region; events is a single static dispatcher shared by every
 * instance, and isCopyRegion returns this for narrowing.
 */
package com.bralatix.gwt.regions.client;

import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

public class CopyRegion extends Region {

	public static final RegionEventDispatcher<CopyRegion> events = new RegionEventDispatcher<CopyRegion>();
	
	public CopyRegion(RegionData data) {
		super(data);
	}

	@Override
	public RegionEventDispatcher<CopyRegion> getEvents() {
		return events;
	}
		
	@Override
	public CopyRegion isCopyRegion() {
		return this;
	}
			
}
