/*
 * Supplies the current version of the current entry as the single entry for the normal entry tag
 * base class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentVersion extends AbstractNormalEntryTag {

	public Entry_CurrentVersion(Configuration _c_) {
		super(_c_);
	}

	@Override
	protected final Entry getSingleEntry(Scope s, CJournalRequest rq_cj, CJournalRequest rq_cj_v) throws AuthenticationException, JournalException {
		// The lookup uses rq_cj_v and runs inside a lambda handed, together with scope s, to the
		// inherited loader helper.
		return applyLoaderWithDefaultUnexpectedErrorHandling(s, () -> s.getCurrentEntry().getCurrentVersion(rq_cj_v));
	}

}
