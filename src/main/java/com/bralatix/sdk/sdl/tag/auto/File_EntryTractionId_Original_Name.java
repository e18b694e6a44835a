/*
 * Outputs the name of the original entry linked to the current file through its entry traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Original_Name extends Tag {
	public File_EntryTractionId_Original_Name(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		try {
			// The name is written as returned, with no String.valueOf conversion.
			write_if_not_null(out, scope.getCurrentFile().getEntryTractionId()
					.getOriginal().getName());
		} catch (NullPointerException e) {
			// A missing file, traction id or original is logged here, and the output stays empty.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
