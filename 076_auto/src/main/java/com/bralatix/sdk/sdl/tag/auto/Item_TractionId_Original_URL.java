/*
 * Writes the URL of the current item's traction-id original, built with the scope's current URL
 * generator; runtime errors are logged rather than thrown to the caller.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_TractionId_Original_URL extends Tag {
	public final void eval(final Scope scope, final PrintWriter out) throws IOException {	
		try {
			write_if_not_null(out, scope.getCurrentItem().getTractionId().getOriginal().getURL(scope.getCurrentUrlGenerator()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
