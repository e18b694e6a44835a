/*
 * Wraps RegionData as an entry region whose traction id is the data key, and getTractionIdSpec
 * returns that same key. isQuoted is true only when "quoted" is exactly the string "1", so "true"
 * or "yes" read as false. getPermissions returns the raw "p" string unparsed.
 */
package com.bralatix.gwt.regions.client;

import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

public class EntryRegion extends Region {

	public static final RegionEventDispatcher<EntryRegion> events = new RegionEventDispatcher<EntryRegion>();
	
	public EntryRegion(RegionData data) {
		super(data);
	}
	
	public final String getTractionId() {
		return data.getKey();
	}
	
	public final boolean isQuoted() {
		return "1".equals(data.getProperty("quoted"));
	}
	
	public final String getPermissions() {
		return data.getProperty("p");
	}

	public final RegionEventDispatcher<EntryRegion> getEvents() {
		return events;
	}
	
	@Override
	public EntryRegion isEntryRegion() {
		return this;
	}
	
	@Override
	public String getTractionIdSpec() {
		return getKey();
	}
	
}
