/*
 * Prints a URL from the scope's current URL generator, centered on the current Entry's date. If no
 * Entry is in scope, it logs a warning and prints nothing.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Renders a URL centered on the date of the current
 * {@link com.bralatix.sdk.Entry Entry}.
 */
public class EntryDateUrl extends Tag {

	
	public EntryDateUrl(Configuration config) {super(config);}
	

	@Override
	public final void eval(Scope scope, PrintWriter writer) throws IOException {

		Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			// Returning early stops the getDate call below from running on a null entry.
			return;
		}
		
		writer.print(scope.getCurrentUrlGenerator().centerOnDate(scope.getCurrentEntry().getDate()));
	}
}
