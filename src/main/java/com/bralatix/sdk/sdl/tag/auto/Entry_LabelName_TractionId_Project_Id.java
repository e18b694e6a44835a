/*
 * Writes the id of the project attached to the traction id of the current entry's label name,
 * converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_LabelName_TractionId_Project_Id extends Tag {
	public Entry_LabelName_TractionId_Project_Id(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// String.valueOf converts the id to text. Any null link before getId is caught and
			// logged.
			write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getLabelName().getTractionId().getProject().getId()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			// Other runtime failures are logged with the general message; an IOException from
			// writing is not caught here and passes to the caller of eval.
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
