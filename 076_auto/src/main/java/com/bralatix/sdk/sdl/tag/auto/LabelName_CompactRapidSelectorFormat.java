/*
 * Writes the compact rapid-selector format of the label name in the scope variable
 * "current.LabelName"; a null variable surfaces as a missing-object warning rather than an
 * exception.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class LabelName_CompactRapidSelectorFormat extends Tag {
	public final void eval(final Scope scope, final PrintWriter out) throws IOException {	
		try {
			final LabelName v = (LabelName)scope.getVariable("current.LabelName", LabelName.class);
			write_if_not_null(out, v.getCompactRapidSelectorFormat());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
