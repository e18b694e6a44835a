/*
 * Writes the description of the label name in "current.LabelName"; the description depends on the
 * scope's current journal request, which is passed through, and runtime failures are logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class LabelName_Description extends Tag {
	public final void eval(final Scope scope, final PrintWriter out) throws IOException {	
		try {
			final LabelName v = (LabelName)scope.getVariable("current.LabelName", LabelName.class);
			write_if_not_null(out, v.getDescription(scope.getCurrentJournalRequest()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
