/*
 * Writes the section id reached through the current item's traction id and its original, logging a
 * warning rather than failing when the chain breaks.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_TractionId_Original_SectionId extends Tag {
	public Item_TractionId_Original_SectionId(Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) throws IOException {	
		try {
			write_if_not_null(out, scope.getCurrentItem().getTractionId().getOriginal().getSectionId());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
