/*
 * Writes the URL of the latest object for the current entry's draft id, built by getURL from the
 * scope's current URL generator rather than its context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Latest_URL extends Tag {
	public Entry_CurrentDraftId_Latest_URL(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final void eval(final Scope scope, final PrintWriter writer)
			throws IOException {
		try {
			write_if_not_null(
					writer,
					scope.getCurrentEntry().getCurrentDraftId()
							.getLatest(scope.getContext())
							.getURL(scope.getCurrentUrlGenerator()));
		} catch (NullPointerException e) {
			// A null entry, draft id or latest object throws before getURL runs and is logged
			// here.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
