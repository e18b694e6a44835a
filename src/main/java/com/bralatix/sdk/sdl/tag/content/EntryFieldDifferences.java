package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;

/**
 * Provides the values added to or removed from an EntryField, taken from the
 * EntryField.ValueDifferences in scope.  The optional 'show' property selects
 * which: "removed" gives the removed values, anything else the added values.
 */
public final class EntryFieldDifferences extends EntryFieldValues {

	private final boolean showAdded;
	
	public EntryFieldDifferences(Configuration config) {
		super(config);
		// Read once when the tag is built. Any value other than "removed" (case-insensitive),
		// including a missing one, shows the added values.
		this.showAdded = !("removed".equalsIgnoreCase(config.getProperty("show")));
	}

	@Override
	protected final EntryField.ValueSet<?> getEntryFieldValues(Scope scope, Entry entry, EntryField entryField) {

		EntryField.ValueDifferences<?> diffs = scope.getCurrent(EntryField.ValueDifferences.class);
		// The ValueDifferences are only set by EntryDiffsField when a change was found; without
		// them, a warning is logged and null is returned.
		if (diffs == null) {
			logMissingObjectWarning(scope, EntryField.ValueDifferences.class);
			return null;
		}
		
		if (this.showAdded) return diffs.added();
		else return diffs.removed();
	}
}
