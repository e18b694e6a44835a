/*
 * Writes the type of the current item's traction id as text, with null links and other runtime
 * errors logged as warnings.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_TractionId_Type extends Tag {
	public Item_TractionId_Type(Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) throws IOException {	
		try {
			// String.valueOf turns the type into text for write_if_not_null.
			write_if_not_null(out, String.valueOf(scope.getCurrentItem().getTractionId().getType()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
