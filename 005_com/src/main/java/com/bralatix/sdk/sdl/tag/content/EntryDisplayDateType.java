/*
 * Prints the lowercase name of the current entry's display date type; a missing entry logs a
 * warning and prints nothing.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class EntryDisplayDateType extends Tag {
	@Override
	public final void eval(final Scope scope, final PrintWriter out) throws IOException {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return;
		}
		out.print(entry.getDisplayDate().getType().getName().toLowerCase());
	}
}
