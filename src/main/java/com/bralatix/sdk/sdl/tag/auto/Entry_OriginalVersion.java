/*
 * Loads the original version of the current entry and hands it to AbstractNormalEntryTag as the
 * single entry that the tag then works on.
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
 * Description of the SDL Tag "entry.originalversion".
 * 
 */

public final class Entry_OriginalVersion extends AbstractNormalEntryTag {

	public Entry_OriginalVersion(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final Entry getSingleEntry(Scope scope, CJournalRequest request, CJournalRequest subRequest) throws AuthenticationException, JournalException {

		// The loader passes subRequest, not request, to getOriginalVersion. The method declares
		// the checked AuthenticationException and JournalException.
		return applyLoaderWithDefaultUnexpectedErrorHandling(
				scope,
				() -> scope.getCurrentEntry().getOriginalVersion(subRequest));
	}

}
