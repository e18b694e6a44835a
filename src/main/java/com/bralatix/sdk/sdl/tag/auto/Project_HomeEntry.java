/*
 * Supplies AbstractNormalEntryTag with the entry it renders: the current project's home entry,
 * fetched through a loader helper that applies the default handling of unexpected errors.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

public final class Project_HomeEntry extends AbstractNormalEntryTag {
	public Project_HomeEntry(Configuration config) {
		super(config);
	}

	/**
	 * The calling journal, not journal, is handed to getHomeEntry. The signature lets
	 * AuthenticationException and JournalException reach the caller.
	 */
	@Override
	protected Entry getSingleEntry(Scope scope, CJournalRequest journal, CJournalRequest callingJournal) throws AuthenticationException, JournalException {
		return applyLoaderWithDefaultUnexpectedErrorHandling(scope, () -> scope.getCurrentProject().getHomeEntry(callingJournal));
	}
}
