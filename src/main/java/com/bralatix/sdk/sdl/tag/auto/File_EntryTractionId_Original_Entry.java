/*
 * Writes, as text, the value getEntry returns on the original entry resolved from the current
 * file's entry traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Original_Entry extends Tag {
	public File_EntryTractionId_Original_Entry(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		try {
			// String.valueOf converts whatever getEntry returns before write_if_not_null writes
			// it.
			write_if_not_null(out, String.valueOf(scope.getCurrentFile()
					.getEntryTractionId().getOriginal().getEntry()));
		} catch (NullPointerException e) {
			// A missing file, traction id or original is logged here, and nothing is output.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
