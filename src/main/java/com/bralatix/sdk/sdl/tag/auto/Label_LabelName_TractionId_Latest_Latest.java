/*
 * Writes the text form of getLatest applied twice, first to the current label's name's traction id
 * and then to that result, each time with the scope context. Failures are logged and nothing is
 * written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class
Label_LabelName_TractionId_Latest_Latest
	extends Tag
{
	public Label_LabelName_TractionId_Latest_Latest(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// A null first getLatest result makes the second call throw, and that is logged as a
			// missing object.
			write_if_not_null(out, String.valueOf(scope.getCurrentLabel().getLabelName().getTractionId().getLatest(scope.getContext()).getLatest(scope.getContext())));
		} catch (NullPointerException npe) {
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException rte) {
			logWarning(scope, rte, "Unexpected SDL tag evaluation error");
		}
	}
}
