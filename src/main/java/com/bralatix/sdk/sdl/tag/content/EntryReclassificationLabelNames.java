package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.LabelNameCollectionTag;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collection;

/**
 * Partial {@link ReclassificationSummary} Tag: Lists out a subset labels from the attached
 * summary (if present).
 * 
 */
abstract public class EntryReclassificationLabelNames extends LabelNameCollectionTag {

	/**
	 * Returns a <code>EntryReclassificationLabelNames</code> with the specified parent
	 * configuration.
	 * 
	 * @param config the parent configuration for the new object
	 */
	public EntryReclassificationLabelNames(Configuration config) {
		super(config);
	}

	// inherit javadoc
	@Override
	protected final Collection<? extends LabelName> getLabelNames(Scope scope) {
		// Null is returned, not an empty collection, when the entry or summary is missing; how
		// null is shown is up to LabelNameCollectionTag.
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}

		ReclassificationSummary summary = entry.getReclassificationSummary();
		if (summary == null) {
			Debug.sdl.println("No ReclassificationSummary available for " + entry);
			return null;
		}

		// Subclasses get a summary that is never null and only choose which of its label sets to
		// present.
		return getLabelNames(scope, summary);
	}

	/**
	 * Returns the list of label names to present.
	 */
	abstract protected Collection<? extends LabelName> getLabelNames(Scope scope,
			ReclassificationSummary summary);

}
