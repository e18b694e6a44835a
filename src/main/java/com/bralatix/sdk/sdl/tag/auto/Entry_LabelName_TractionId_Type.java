/*
 * Writes the type of the current entry's label name id as text; unlike the status tag, no context
 * is passed. Failures during the lookup are logged, and eval then returns without writing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Tag to get entry label name id type. */
public final class Entry_LabelName_TractionId_Type extends Tag {
	public Entry_LabelName_TractionId_Type(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter output) throws IOException {
		try {
			final String value = String.valueOf(scope.getCurrentEntry().getLabelName().getTractionId().getType());
			write_if_not_null(output, value);
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
