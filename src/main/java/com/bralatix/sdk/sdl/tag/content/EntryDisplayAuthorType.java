package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Renders the display author type of current Entry in lower case.
 * 
 * <p>Note that the display author type is distinct from the display author and should not generally be used
 * to render the display author's name.</p>
 *
 * @see Entry
 */
public final class EntryDisplayAuthorType extends Tag {
	
	
	public EntryDisplayAuthorType(Configuration config) {super(config);}
	
	@Override
	public final void eval(Scope scope, PrintWriter writer) throws IOException {

		Entry entry = scope.getCurrentEntry();

		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return;
		}

		writer.print(entry.getAttribution().getType().name().toLowerCase());	
	}
}
