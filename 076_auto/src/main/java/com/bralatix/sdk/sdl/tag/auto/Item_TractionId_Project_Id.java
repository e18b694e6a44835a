/*
 * Writes the project id for the current item's traction id, converted with String.valueOf so the
 * id is passed on as text; failures are logged as warnings.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_TractionId_Project_Id extends Tag {
	public final void eval(final Scope scope, final PrintWriter out) throws IOException {	
		try {
			write_if_not_null(out, String.valueOf(scope.getCurrentItem().getTractionId().getProject().getId()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
