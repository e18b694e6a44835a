/*
 * Prints the current entry's attribution type as a lowercase enum name, so a constant FOO prints
 * "foo"; a missing entry logs a warning and prints nothing.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class EntryDisplayAuthorType extends Tag {
	@Override
	public final void eval(final Scope scope, final PrintWriter out) throws IOException {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return;
		}
		out.print(((Entry.AttributionDisplayType) entry.getAttribution().getType())
			.name().toLowerCase());
	}
}
