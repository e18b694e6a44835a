/*
 * Wraps region data for a checkbox as a Region whose checked state is read live from its element;
 * every instance shares one static event dispatcher.
 */
package com.bralatix.gwt.regions.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

public class CheckboxRegion extends Region {
	
	public static final RegionEventDispatcher<CheckboxRegion> events = new RegionEventDispatcher<CheckboxRegion>();
	
	/**
	 * Create a Region around the passed data. 
	 * Assumes that the represented region is a checkbox.
	 */
	public CheckboxRegion(RegionData data) {
		super(data);
	}
	
	@Override
	public RegionEventDispatcher<CheckboxRegion> getEvents() {
		return events;
	}
	
	public boolean isChecked() {
		Element chk = getElement();
		// Only an input element can be cast to InputElement; any other tag is reported as checked.
		if ( chk.getTagName().equalsIgnoreCase("input") ) {
			return ((InputElement) chk).isChecked();
		}
		return true;
	}
	
	@Override
	public CheckboxRegion isCheckboxRegion() { return this; }
}
