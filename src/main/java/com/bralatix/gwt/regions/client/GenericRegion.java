/*
 * Wraps RegionData as a generic region that reports itself expandable, which makes it a candidate
 * for ExpandRegion.findExpandableRegion. Its dispatcher is static and shared by all instances.
 */
package com.bralatix.gwt.regions.client;

import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

public class GenericRegion extends Region {

	public static final RegionEventDispatcher<GenericRegion> events = new RegionEventDispatcher<GenericRegion>();
	
	public GenericRegion(RegionData data) {
		super(data);
	}
	
	public final RegionEventDispatcher<GenericRegion> getEvents() {
		return events;
	}
	
	@Override
	public GenericRegion isGenericRegion() {
		return this;
	}

	/**
	 * makes generic regions available for expansion
	 */
	
	@Override
	public boolean isExpandable() {
		return true;
	}

}
