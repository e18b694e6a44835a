package com.bralatix.sdk.util.html;

import java.util.List;

/** An option that represents a group of {@link SelectOption}s.  Implementors should override
 * {@link #equals(Object) equals(Object)}.
 */
public interface SelectOptionGroup extends SelectOption {

	/** @return The options in the group. Note that for null-safety of implementors, this should never return null. */
	public List<? extends SelectOption> getOptions();
}
