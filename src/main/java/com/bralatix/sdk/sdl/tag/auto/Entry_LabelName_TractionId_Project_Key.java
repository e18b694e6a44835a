/*
 * Writes the key of the project reached through the current entry's label name and traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_LabelName_TractionId_Project_Key extends Tag {
	public Entry_LabelName_TractionId_Project_Key(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// The key is passed through unconverted, so a null key produces no output.
			write_if_not_null(out, scope.getCurrentEntry().getLabelName().getTractionId().getProject().getKey());
		} catch (NullPointerException e) {
			// A null entry, label name, traction id or project is reported here as a missing
			// object, and the output is left untouched.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
