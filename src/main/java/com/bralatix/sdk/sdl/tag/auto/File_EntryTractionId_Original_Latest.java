/*
 * Writes the latest entry of the original: the chain runs from the current file to its entry
 * traction id, then getOriginal without context, then getLatest with the scope context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Original_Latest extends Tag {
	public File_EntryTractionId_Original_Latest(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		try {
			// This is the reverse of the Latest_Original tag's order, so the two tags can write
			// different values.
			write_if_not_null(out, String.valueOf(scope.getCurrentFile()
					.getEntryTractionId().getOriginal()
					.getLatest(scope.getContext())));
		} catch (NullPointerException e) {
			// A null original or traction id makes getLatest throw here; the warning is logged and
			// nothing is written.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
