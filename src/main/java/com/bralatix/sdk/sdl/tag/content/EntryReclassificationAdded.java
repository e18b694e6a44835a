package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;

/**
 * This SDL tag iterates over the collection of "added" {@link LabelName}s of the given
 * {@link ReclassificationSummary} object.
 * 
 * @see EntryReclassificationLabelNames
 */
public class EntryReclassificationAdded extends EntryReclassificationLabelNames {

	public EntryReclassificationAdded(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final Collection<? extends LabelName> getLabelNames(Scope scope, ReclassificationSummary summary) {
		return summary.getAdded();
	}
	
}
