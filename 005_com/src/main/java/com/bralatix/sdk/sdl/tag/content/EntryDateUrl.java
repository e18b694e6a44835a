package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Interrogates the Entry on the Scope stack for its date and outputs a url that centers on the date. */
public class EntryDateUrl extends Tag {
	@Override
	public final void eval(final Scope scope, final PrintWriter out) throws IOException {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return;
		}
		
		// The entry is read again from the scope after the null check, not from the local.
		out.print(scope.getCurrentUrlGenerator().centerOnDate(scope.getCurrentEntry().getDate()));
	}
}
