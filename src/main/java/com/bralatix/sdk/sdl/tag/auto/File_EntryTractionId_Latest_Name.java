/*
 * Outputs the name of the latest entry linked to the current file through its entry traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Latest_Name extends Tag {
	public File_EntryTractionId_Latest_Name(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		try {
			// The name is passed to write_if_not_null as is, with no String.valueOf conversion.
			write_if_not_null(out, scope.getCurrentFile().getEntryTractionId()
					.getLatest(scope.getContext()).getName());
		} catch (NullPointerException e) {
			// A missing file, traction id or latest entry surfaces as this warning, and nothing is
			// written.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
