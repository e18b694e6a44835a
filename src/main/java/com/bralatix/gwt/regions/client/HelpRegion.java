/*
 * Reads help content from region data. The key names a resource, and an empty key is turned into
 * null so callers test only one case. The m, t and c properties give the message, title and class
 * name. getEvents declares the raw dispatcher type.
 */
package com.bralatix.gwt.regions.client;

import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

public class HelpRegion extends Region {

	public static final RegionEventDispatcher<HelpRegion> events = new RegionEventDispatcher<HelpRegion>();
	
	public HelpRegion(RegionData data) {
		super(data);
	}

	public final RegionEventDispatcher getEvents() {
		return events;
	}
	
	public final String getResourceName() {
		final String key = data.getKey();
		return (key != null && key.length() > 0 ? key : null);
	}
	
	public final String getMessage() {
		return getProperty("m");
	}

	public final String getTitle() {
		return getProperty("t");
	}

	public final String getClassName() {
		return getProperty("c");
	}

	@Override
	public HelpRegion isHelpRegion() {
		return this;
	}
	
}
