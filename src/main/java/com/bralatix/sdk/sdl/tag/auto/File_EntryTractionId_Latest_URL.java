/*
 * Writes the URL of the latest entry behind the current file's entry traction id, built with the
 * scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Latest_URL extends Tag {
	public File_EntryTractionId_Latest_URL(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		try {
			// getURL receives the scope's URL generator rather than the context, and its result is
			// written without String.valueOf.
			write_if_not_null(out, scope.getCurrentFile().getEntryTractionId()
					.getLatest(scope.getContext()).getURL(
							scope.getCurrentUrlGenerator()));
		} catch (NullPointerException e) {
			// Any null link in the chain is logged here, and the tag writes nothing.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
