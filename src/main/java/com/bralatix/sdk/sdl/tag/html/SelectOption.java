package com.bralatix.sdk.sdl.tag.html;

/**
 * Represents an option that can be selected in an <select/> element.
 */
public interface SelectOption {

	/**
	 * The value written into the option's value attribute.
	 */
	public String getValue();

	public String getLabel();

}
