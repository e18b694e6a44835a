/*
 * Writes the Fqid of the latest entry reached from the current file's entry traction id to the
 * tag's output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Latest_Fqid extends Tag {
	public File_EntryTractionId_Latest_Fqid(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		try {
			// String.valueOf turns the getter's result into text before write_if_not_null writes
			// it to out.
			write_if_not_null(out, String.valueOf(scope.getCurrentFile()
					.getEntryTractionId().getLatest(scope.getContext())
					.getFqid()));
		} catch (NullPointerException e) {
			// A null anywhere along the chain lands here; the tag writes nothing and returns
			// normally.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
