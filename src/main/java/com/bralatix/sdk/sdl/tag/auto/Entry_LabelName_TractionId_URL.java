/*
 * Writes the URL of the current entry's label name id, built with the scope's current URL
 * generator, and writes nothing when that URL is null. Missing objects and other runtime errors
 * are logged instead of thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Tag to get entry label name id URL. */
public final class Entry_LabelName_TractionId_URL extends Tag {
	public Entry_LabelName_TractionId_URL(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter output) throws IOException {
		try {
			final String value = scope.getCurrentEntry().getLabelName().getTractionId()
					.getURL(scope.getCurrentUrlGenerator());
			write_if_not_null(output, value);
		} catch (NullPointerException ex) {
			// Reached when any link of the getter chain is null.
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
