package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;

/**
 * Iterates over the list of {@link LabelName}s added to an entry in
 * a reclassification operation.
 */

public class EntryReclassificationAdded extends EntryReclassificationLabelNames {

	/**
	 * Returns only the LabelNames the reclassification added.
	 */
	@Override
	protected final Collection<? extends LabelName> getLabelNames(Scope scope, ReclassificationSummary summary) {
		return summary.getAdded();
	}

}
