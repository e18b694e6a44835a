/*
 * Region subtype that reports the checked state of its element when that element is an input, with
 * one static dispatcher shared by all instances.
 */
package com.bralatix.gwt.regions.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

public class CheckboxRegion extends Region {

	public static final RegionEventDispatcher<CheckboxRegion> events = new RegionEventDispatcher<CheckboxRegion>();
	
	public CheckboxRegion(RegionData data) {
		super(data);
	}

	@Override
	public RegionEventDispatcher<CheckboxRegion> getEvents() {
		return events;
	}
	
	/**
	 * Starts from true, so a region whose element tag is not input (compared ignoring case)
	 * reports checked; only an input element's own state can make it false.
	 */
	public boolean isChecked() {
		boolean checked = true;
		final Element chk = getElement();
		if (chk.getTagName().equalsIgnoreCase("input")) {
			final InputElement input = (InputElement)chk;
			checked = input.isChecked();
		}
		return checked;
	}
	
	@Override
	public CheckboxRegion isCheckboxRegion() {
		return this;
	}
	
}
