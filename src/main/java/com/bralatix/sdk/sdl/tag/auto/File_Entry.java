/*
 * Entry tag that loads an entry of the current file. getSingleEntry reads the tag's "type"
 * attribute, with null given as its default, and passes it with requestPdf to getEntry, all inside
 * applyLoaderWithDefaultUnexpectedErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_Entry extends AbstractNormalEntryTag {

	// Construction

	public File_Entry(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	protected final Entry getSingleEntry(Scope s, CJournalRequest requestText, CJournalRequest requestPdf) throws AuthenticationException, JournalException {
		return this.applyLoaderWithDefaultUnexpectedErrorHandling(s, () -> {
			return s.getCurrentFile().getEntry(requestPdf, this.getAttributeValue("type", s, null));
		});
	}
}
