/*
 * Writes the status of the current item's traction id original as text, looked up with the scope's
 * context; a null link or other runtime error is logged instead.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_TractionId_Original_Status extends Tag {
	public Item_TractionId_Original_Status(Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) throws IOException {	
		try {
			// String.valueOf converts the status to text before it is written.
			write_if_not_null(out, String.valueOf(scope.getCurrentItem().getTractionId().getOriginal().getStatus(scope.getContext())));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
