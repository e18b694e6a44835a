/*
 * Loads the entry that follows the current one and hands it to AbstractNormalEntryTag as the
 * single entry the tag then works on.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Description of the SDL Tag "entry.nextversion".
 * 
 */

public final class Entry_NextVersion extends AbstractNormalEntryTag {

	public Entry_NextVersion(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final Entry getSingleEntry(Scope scope, CJournalRequest request, CJournalRequest subRequest) throws AuthenticationException, JournalException {

		// The loader passes subRequest to getNextVersion, so the lookup runs with the sub-request
		// rather than the outer request.
		return applyLoaderWithDefaultUnexpectedErrorHandling(
				scope,
				() -> scope.getCurrentEntry().getNextVersion(subRequest));
	}

}
