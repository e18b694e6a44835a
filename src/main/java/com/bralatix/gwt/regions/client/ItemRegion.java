package com.bralatix.gwt.regions.client;

import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

public class ItemRegion extends Region {
	
	public static final RegionEventDispatcher<ItemRegion> events = new RegionEventDispatcher<ItemRegion>();
	
	/**
	 * Create a Region around the passed data. 
	 * Assumes that the represented region is an item.
	 */
	public ItemRegion(RegionData data) {
		super(data);
	}
	
	/**
	 * The identifying key for this item region.
	 */
	public final String getTractionId() {
		return data.getKey();
	}

	/**
	 * The identifying key (id) for the item this region represents, stripped of any relational information
	 * that may have been added for specificity.
	 */
	public final String getItemId() {
		String tractionId = getTractionId();
		int period = tractionId.lastIndexOf(".");
		// Returns the whole key when it has no period; for "a.b.42" the result is
		// "42".
		return period >= 0 ? tractionId.substring(period + 1) : tractionId;
	}
	
	public final boolean isSingleEntry() {
		// Flags are true only when the property is exactly "1"; a missing property reads as false.
		return "1".equals( data.getProperty("single") );
	}
	
	public final boolean isExactEntry() {
		return "1".equals( data.getProperty("exact") );
	}
	
	public final boolean isTopLevel() {
		return "1".equals( data.getProperty("topLevel") );
	}
	
	public final String getPermissions() {
		return data.getProperty("p");
	}
	
	@Override
	public final RegionEventDispatcher<ItemRegion> getEvents() {
		return events;
	}
	
	@Override
	public ItemRegion isItemRegion() { return this; }
	
}
