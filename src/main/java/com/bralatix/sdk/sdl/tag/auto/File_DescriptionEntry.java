/*
 * Entry tag that loads the current file's description entry. getSingleEntry receives a text
 * request and a PDF request, passes requestPdf to getDescriptionEntry, and runs that load as a
 * lambda through applyLoaderWithDefaultUnexpectedErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_DescriptionEntry extends AbstractNormalEntryTag {

	// Construction

	public File_DescriptionEntry(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	protected final Entry getSingleEntry(Scope s, CJournalRequest requestText, CJournalRequest requestPdf) throws AuthenticationException, JournalException {
		return this.applyLoaderWithDefaultUnexpectedErrorHandling(s, () -> {
			return s.getCurrentFile().getDescriptionEntry(requestPdf);
		});
	}
}
