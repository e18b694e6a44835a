/*
 * Writes the original entry of the current file's entry traction id, converted to text with
 * String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Original extends Tag {
	public File_EntryTractionId_Original(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		try {
			// Unlike the Latest tags, getOriginal is called without the scope context.
			write_if_not_null(out, String.valueOf(scope.getCurrentFile()
					.getEntryTractionId().getOriginal()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			// Other runtime failures are logged with the fixed message; output stays empty.
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
