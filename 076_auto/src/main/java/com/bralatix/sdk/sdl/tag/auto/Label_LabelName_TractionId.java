/*
 * Writes the current label name's traction id to the output as text, and logs lookup failures as
 * warnings.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class
Label_LabelName_TractionId
	extends Tag
{
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// String.valueOf turns the traction id into text before it is written.
			write_if_not_null(out, String.valueOf(scope.getCurrentLabel().getLabelName().getTractionId()));
		} catch (NullPointerException npe) {
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException rte) {
			logWarning(scope, rte, "Unexpected SDL tag evaluation error");
		}
	}
}
