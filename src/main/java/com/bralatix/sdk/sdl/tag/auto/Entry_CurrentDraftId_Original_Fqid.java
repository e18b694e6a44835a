/*
 * Writes the text form of getFqid from the original object of the current entry's draft id; this
 * path needs no context, unlike the getLatest-based tags.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Original_Fqid extends Tag {
	public Entry_CurrentDraftId_Original_Fqid(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final void eval(final Scope scope, final PrintWriter writer)
			throws IOException {
		try {
			write_if_not_null(
					writer,
					String.valueOf(scope.getCurrentEntry().getCurrentDraftId()
							.getOriginal().getFqid()));
		} catch (NullPointerException e) {
			// Logged when the entry, draft id or original object is null; nothing is written.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
