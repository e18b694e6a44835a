package com.bralatix.sdk.sdl.tag.html;

import java.util.List;

/** Represents an option group (<optgroup/>) */
public interface SelectOptionGroup extends SelectOption {

	/**
	 * The options nested inside this group.
	 */
	public List<? extends SelectOption> getOptions();

}
