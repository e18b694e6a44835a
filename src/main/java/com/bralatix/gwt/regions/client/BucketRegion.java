/*
 * Wraps RegionData as a bucket region with one static dispatcher shared by all instances.
 * getEncodedFilter returns the "filter" property through plain getProperty, while getName reads
 * "name" through getEncodedProperty.
 */
package com.bralatix.gwt.regions.client;

import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

public class BucketRegion extends Region {

	public static final RegionEventDispatcher<BucketRegion> events = new RegionEventDispatcher<BucketRegion>();
	
	public BucketRegion(RegionData data) {
		super(data);
	}

	public final RegionEventDispatcher<BucketRegion> getEvents() {
		return events;
	}
	
	public final String getEncodedFilter() {
		return getProperty("filter");
	}
	
	@Override
	public final String getName() {
		return getEncodedProperty("name");
	}
	
	@Override
	public BucketRegion isBucketRegion() {
		return this;
	}
		
}
