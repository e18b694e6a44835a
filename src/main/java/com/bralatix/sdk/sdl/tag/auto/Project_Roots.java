/*
 * Gives the Entries tag the current project's root entry set, looked up with the calling journal
 * rather than journal. The lookup goes through the error-handling helper, with null as its
 * default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

public final class Project_Roots extends Entries {
	public Project_Roots(Configuration config) {
		super(config);
	}

	@Override
	protected EntrySet getEntrySet(Scope scope, CJournalRequest journal, CJournalRequest callingJournal) {
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentProject().getRoots(callingJournal), null);
	}
}
