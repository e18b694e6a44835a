/*
 * Writes the id of the original of the current entry's current draft id as text, logging instead
 * of throwing when the lookup fails at runtime.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the id of the original of the current draft id, converted to text with String.valueOf.
 */
public final class Entry_CurrentDraftId_Original_Id extends Tag {
	public Entry_CurrentDraftId_Original_Id(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final void eval(final Scope scope, final PrintWriter writer)
			throws IOException {
		try {
			// A null entry, draft id or original raises a NullPointerException, which the first
			// catch reports as a missing object; other runtime errors get the generic warning.
			write_if_not_null(
					writer,
					String.valueOf(scope.getCurrentEntry().getCurrentDraftId()
							.getOriginal().getId()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
