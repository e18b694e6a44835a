/*
 * Writes the section id of the current entry's label name id to the output, skipping a null value.
 * A null anywhere in the getter chain is logged as a missing object, other runtime failures as a
 * warning, and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Tag to get entry label name id section id. */
public final class Entry_LabelName_TractionId_SectionId extends Tag {
	public Entry_LabelName_TractionId_SectionId(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter output) throws IOException {
		try {
			final String value = scope.getCurrentEntry().getLabelName().getTractionId().getSectionId();
			write_if_not_null(output, value);
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
