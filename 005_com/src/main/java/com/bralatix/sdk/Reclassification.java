package com.bralatix.sdk;

import java.util.List;

public interface Reclassification
	extends
	Reference
{
	// [instance]: *Traction Methods

	/**
	 * Returns a list of labels that were added by this reclassification
	 *
	 * @return a list of labels added by this reclassification
	 */
	public List<? extends LabelName> getAdded();

	/**
	 * Returns a list of labels that were removed by this reclassification
	 *
	 * @return a list of labels removed by this reclassification
	 */
	public List<? extends LabelName> getRemoved();

	/**
	 * This is true when at least one label was added or removed. Both lists are expected to be
	 * non-null.
	 */
	default public boolean hasVisibleLabels()
	{
		return !this.getAdded().isEmpty() || !this.getRemoved().isEmpty();
	}
	
}
