/*
 * Writes the content id of the icon of the LabelName held in the scope variable current.LabelName,
 * the icon being looked up with the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class LabelName_Icon_ContentId extends Tag {
	public LabelName_Icon_ContentId(Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) throws IOException {	
		try {
			final LabelName v = scope.getVariable("current.LabelName", LabelName.class);
			// A null v or icon throws NullPointerException here, which is logged as a
			// missing-object warning.
			write_if_not_null(out, v.getIcon(scope.getCurrentJournalRequest()).getContentId());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
