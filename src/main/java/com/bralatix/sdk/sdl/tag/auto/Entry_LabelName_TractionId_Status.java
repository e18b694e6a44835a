/*
 * Writes, as text, the status of the current entry's label name id, looked up against the scope's
 * context. Null links in the chain and other runtime failures are logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Tag to get entry label name id status. */
public final class Entry_LabelName_TractionId_Status extends Tag {
	public Entry_LabelName_TractionId_Status(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter output) throws IOException {
		try {
			// String.valueOf never returns null, so a null status is written as the text null
			// rather than skipped.
			final String value = String.valueOf(scope.getCurrentEntry().getLabelName().getTractionId()
					.getStatus(scope.getContext()));
			write_if_not_null(output, value);
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
