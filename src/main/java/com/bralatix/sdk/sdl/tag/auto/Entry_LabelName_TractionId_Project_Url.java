/*
 * Writes the URL of the traction id's project for the current entry's label name, built with the
 * scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_LabelName_TractionId_Project_Url extends Tag {
	public Entry_LabelName_TractionId_Project_Url(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// If getUrl throws, the exception is logged and nothing is written, because the
			// argument is computed before write_if_not_null runs.
			write_if_not_null(out, scope.getCurrentEntry().getLabelName().getTractionId().getProject().getUrl(scope.getCurrentUrlGenerator()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
