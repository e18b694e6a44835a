/*
 * Prints the lower-cased name of the current Entry's display date type. If no Entry is in scope,
 * it logs a warning and prints nothing.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Renders the display date type of current Entry in lower case.
 * 
 * @see Entry
 */
public final class EntryDisplayDateType extends Tag {

	
	public EntryDisplayDateType(Configuration config) {super(config);}
	
	@Override
	public final void eval(Scope scope, PrintWriter writer) throws IOException {

		Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			// Returning here keeps the getDisplayDate call below from running on a null entry.
			return;
		}

		writer.print(entry.getDisplayDate().getType().getName().toLowerCase());
		
	}
}
