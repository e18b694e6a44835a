/*
 * Writes the DomId of the original entry reached from the current file's entry traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Original_DomId extends Tag {
	public File_EntryTractionId_Original_DomId(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		try {
			// getDomId's result is handed to write_if_not_null directly, with no String.valueOf
			// step.
			write_if_not_null(out, scope.getCurrentFile().getEntryTractionId()
					.getOriginal().getDomId());
		} catch (NullPointerException e) {
			// A null anywhere in the chain is logged, and the tag writes nothing.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
