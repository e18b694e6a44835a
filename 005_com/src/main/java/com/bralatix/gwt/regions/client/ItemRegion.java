/*
 * Region subtype for items that returns the key as Traction id, the raw p property as permissions,
 * and single, exact and topLevel flags that are true only when the property is exactly "1".
 */
package com.bralatix.gwt.regions.client;

import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

public class ItemRegion extends Region {

	public static final RegionEventDispatcher<ItemRegion> events = new RegionEventDispatcher<ItemRegion>();

	public ItemRegion(RegionData data) {
		super(data);
	}

	public final String getTractionId() {
		return data.getKey();
	}

	public final String getItemId() {
		// Takes the text after the last period of the key: a.b.42 gives 42, a key with no period
		// gives null, and a null key throws on lastIndexOf.
		final String tractionId = getTractionId();
		final int period = tractionId.lastIndexOf('.');
		return (period >= 0 ? tractionId.substring(period + 1) : null);
	}

	public final boolean isSingleEntry() {
		return "1".equals(data.getProperty("single"));
	}

	public final boolean isExactEntry() {
		return "1".equals(data.getProperty("exact"));
	}

	public final boolean isTopLevel() {
		return "1".equals(data.getProperty("topLevel"));
	}

	public final String getPermissions() {
		return data.getProperty("p");
	}

	@Override
	public final RegionEventDispatcher<ItemRegion> getEvents() {
		return events;
	}

	@Override
	public ItemRegion isItemRegion() {
		return this;
	}

}
