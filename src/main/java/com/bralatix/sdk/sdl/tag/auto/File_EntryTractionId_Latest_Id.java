/*
 * Prints the id of the latest entry resolved from the current file's entry traction id and the
 * scope context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Latest_Id extends Tag {
	public File_EntryTractionId_Latest_Id(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		try {
			// String.valueOf renders the id as text for write_if_not_null.
			write_if_not_null(out, String.valueOf(scope.getCurrentFile()
					.getEntryTractionId().getLatest(scope.getContext()).getId()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			// Other runtime failures are logged with a fixed message; a checked IOException is not
			// a RuntimeException, so it leaves eval to the caller.
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
