/*
 * Writes the icon height for the label name in "current.LabelName" and the current journal
 * request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class LabelName_Icon_Height extends Tag {
	public final void eval(final Scope scope, final PrintWriter out) throws IOException {	
		try {
			final LabelName v = (LabelName)scope.getVariable("current.LabelName", LabelName.class);
			// String.valueOf turns the height into text before it is written.
			write_if_not_null(out, String.valueOf(v.getIcon(scope.getCurrentJournalRequest()).getHeight()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
