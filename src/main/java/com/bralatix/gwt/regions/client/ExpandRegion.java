/*
 * Wraps RegionData as an expand region with a shared static dispatcher. It also offers a static
 * search, from a DOM element, for a region that can expand.
 */
package com.bralatix.gwt.regions.client;

import com.google.gwt.dom.client.Element;
import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

import java.util.ArrayList;

public class ExpandRegion extends Region {

	public static final RegionEventDispatcher<ExpandRegion> events = new RegionEventDispatcher<ExpandRegion>();
	
	public ExpandRegion(final RegionData data) {
		super(data);
	}

	public final RegionEventDispatcher<ExpandRegion> getEvents() {
		return events;
	}
	
	public ExpandRegion isExpandRegion() {
		return this;
	}

	/** 
	 * locates the first expandable region in the parent hierarchy, if it exists
	 */

	public static final Region findExpandableRegion(final Element sourceElement) {
		
		Region expand = null;
		
		final ArrayList<RegionData> regions = new ArrayList<RegionData>();
		// Collects region data for the element and its ancestors into regions, passing 10 as the
		// last argument; the list is then scanned in the order findRegions filled it.
		RegionAwarePanel.findRegions(sourceElement, null, regions, 10);
		
		// Each RegionData is wrapped by Region.create, and the first region whose isExpandable is
		// true wins. Comment, feed and generic regions answer true. null comes back when none
		// qualifies or the list is empty.
		for (final RegionData rg: regions) {
			final Region region = Region.create(rg);
			if (region.isExpandable()) {
				expand = region;
				break;
			}
		}
		
		return expand;
		
	}
	
}
