/*
 * Adds a public description string to a display-value pair.
 */
package com.bralatix.gwt.traction.client;

public class DisplayValuePairWithDescription extends DisplayValuePair {

	public String desc;

	/**
	 * No-arg constructor for GWT.
	 */
	public DisplayValuePairWithDescription() {
	}

	/**
	 * The display comes first here, but the superclass takes the value first, so the two are
	 * swapped on the way up.
	 */
	public DisplayValuePairWithDescription(String display, String value, String desc) {
		super(value, display);
		this.desc = desc;
	}

	public String getDescription() {
		return desc;
	}
}
