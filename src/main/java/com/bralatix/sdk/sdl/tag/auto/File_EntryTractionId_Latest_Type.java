/*
 * Prints the type of the latest entry resolved through the current file's entry traction id and
 * the scope context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Latest_Type extends Tag {
	public File_EntryTractionId_Latest_Type(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		try {
			// getType takes no context; its value is converted with String.valueOf before writing.
			write_if_not_null(out, String.valueOf(scope.getCurrentFile()
					.getEntryTractionId().getLatest(scope.getContext())
					.getType()));
		} catch (NullPointerException e) {
			// A null link anywhere in the chain is logged here, and nothing is written.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
