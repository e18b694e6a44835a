package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;

/**
 * Partial {@link ReclassificationSummary} Tag: Lists labels that are in the "changedFrom" set
 * from the attached summary (if present).
 * 
 */
public class EntryReclassificationChangedFrom extends EntryReclassificationLabelNames {

	/**
	 * Returns a <code>EntryReclassificationChangedFrom</code> with the specified parent
	 * configuration.
	 * 
	 * @param config the parent configuration for the new object
	 */
	public EntryReclassificationChangedFrom(Configuration config) {
		// Only passes the parent configuration on; all entry and summary lookup lives in the base
		// class.
		super(config);
	}

	// inherit javadoc
	@Override
	protected final Collection<? extends LabelName> getLabelNames(Scope scope,
			ReclassificationSummary summary) {
		// Returns the summary's changed-from set as is; the base class has already returned null
		// when the entry or summary is missing.
		return summary.getChangedFrom();
	}

}
