/*
 * Writes the section id of the latest version of the current file's entry, resolved with the
 * scope's context; failures are caught and logged, so the tag writes nothing and never throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SectionId is passed without String.valueOf, so a null SectionId writes nothing rather than the
 * text "null".
 */
public final class File_EntryTractionId_Latest_SectionId extends Tag {
	public File_EntryTractionId_Latest_SectionId(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		try {
			write_if_not_null(out, scope.getCurrentFile().getEntryTractionId()
					.getLatest(scope.getContext()).getSectionId());
		} catch (NullPointerException e) {
			// A null current file, entry id or latest version reaches this branch before any
			// output is written.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
