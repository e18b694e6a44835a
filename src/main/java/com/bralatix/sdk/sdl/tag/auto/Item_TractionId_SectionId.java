/*
 * Writes the section id of the current item's traction id, logging a warning when the item or
 * traction id is null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_TractionId_SectionId extends Tag {
	public Item_TractionId_SectionId(Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) throws IOException {	
		try {
			write_if_not_null(out, scope.getCurrentItem().getTractionId().getSectionId());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
