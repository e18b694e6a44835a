/*
 * Writes the text form of the traction id's getLatest result, reached through the current label's
 * name, and writes nothing when the chain fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class
Label_LabelName_TractionId_Latest
	extends Tag
{
	public Label_LabelName_TractionId_Latest(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// String.valueOf turns a null getLatest result into the text "null", which is then
			// passed on as a non-null string.
			write_if_not_null(out, String.valueOf(scope.getCurrentLabel().getLabelName().getTractionId().getLatest(scope.getContext())));
		} catch (NullPointerException npe) {
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException rte) {
			logWarning(scope, rte, "Unexpected SDL tag evaluation error");
		}
	}
}
