package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.util.SequencedSet;

/**
 * Builds an {@link EntrySet} from an Entry's attached {@link ReclassificationSummary}.
 * 
 */
public final class EntryReclassificationTargets extends Entries {

	/**
	 * Returns a <code>EntryReclassificationTargets</code> with the specified parent
	 * configuration.
	 * 
	 * @param config the parent configuration for the new object
	 */
	public EntryReclassificationTargets(Configuration config) {
		super(config);
	}

	// inherit javadoc
	@Override
	protected final String getType(Scope scope) {
		// The type is fixed, so the set is always built from the explicit IDs returned below.
		return "multi";
	}

	// inherit javadoc
	@Override
	protected final SequencedSet<? extends TractionId> getTractionIds(Scope scope) {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}

		ReclassificationSummary summary = entry.getReclassificationSummary();
		if (summary == null) {
			Debug.sdl.println("No ReclassificationSummary available for ", entry);
			return null;
		}

		// The returned set keeps the summary's order, and that order is the order the entries come
		// out in.
		return summary.getTargetIds();
	}

}
