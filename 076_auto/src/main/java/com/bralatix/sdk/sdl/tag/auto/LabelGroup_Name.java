/*
 * Writes the name of the label group held in the scope variable "current.LabelGroup"; the variable
 * is fetched again on every evaluation rather than kept between calls.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class LabelGroup_Name extends Tag {
	public final void eval(final Scope scope, final PrintWriter out) throws IOException {	
		try {
			final LabelGroup v = (LabelGroup)scope.getVariable("current.LabelGroup", LabelGroup.class);
			write_if_not_null(out, v.getName());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
