package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.log.Debug;

/**
 * Partial {@link ReclassificationSummary} Tag: Determines if a {@link ReclassificationSummary}
 * has a particular {@link LabelName} (checks by short name) in it, looking in the "added" and
 * "changedTo" sets.  Subclasses must define which name to match.
 * 
 */
abstract public class EntryReclassificationHasLabelName extends BooleanTag {

	/**
	 * Returns a <code>EntryReclassificationHasLabelName</code> with the specified parent
	 * configuration.
	 * 
	 * @param config the parent configuration for the new object
	 */
	public EntryReclassificationHasLabelName(Configuration config) {
		super(config);
	}

	// inherit javadoc
	@Override
	public final boolean isTrue(Scope scope) {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return false;
		}

		ReclassificationSummary summary = entry.getReclassificationSummary();
		if (summary == null) {
			Debug.sdl.println("No ReclassificationSummary available for " + entry);
			return false;
		}

		// see if we have what we are matching
		if (hasLabelName(scope, entry.getTractionId().getProject(), summary)) {
			return true;
		}

		return false;
	}

	private final boolean hasLabelName(Scope scope, final Project entryProject,
			ReclassificationSummary summary) {
		// get the name to match
		String nameToMatch = getNameToMatch(scope);

		// search the added list and changedTo
		if (!hasLabelName(entryProject, summary.getAdded(), nameToMatch)
				&& !hasLabelName(entryProject, summary.getChangedTo(), nameToMatch)) {
			return false;
		}

		return true;
	}

	private static final boolean hasLabelName(final Project entryProject,
			final Iterable<? extends LabelName> labelNames, final String nameToMatch) {
		for (LabelName ln : labelNames) {
			Project lnProject = ln.getProject();
			// The project test comes first, so a label whose short name matches but whose project
			// differs is skipped.
			if (lnProject.equals(entryProject)) {
				// it's on the right project
				if (ln.isSameShortName(nameToMatch)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the name to match.  Must not be null
	 */
	abstract protected String getNameToMatch(Scope scope);

}
