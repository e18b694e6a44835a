/*
 * Writes the entry of the current label name's traction id to the output as text; lookup failures
 * are logged, not thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class
Label_LabelName_TractionId_Entry
	extends Tag
{
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// The whole chain is evaluated before write_if_not_null runs, so an exception leaves
			// the output untouched.
			write_if_not_null(out, String.valueOf(scope.getCurrentLabel().getLabelName().getTractionId().getEntry()));
		} catch (NullPointerException npe) {
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException rte) {
			logWarning(scope, rte, "Unexpected SDL tag evaluation error");
		}
	}
}
