/*
 * Writes getName of the traction id itself, one level below current.PageName, with no latest or
 * original step in between.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the value of PageName.getTractionId().getName()
 */
public final class PageName_TractionId_Name extends Tag {

	public final void eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			write_if_not_null(writer,
					scope
							.getVariable("current.PageName", PageName.class)
							.getTractionId()
							.getName()
			);
		} catch (NullPointerException ne) {
			// Catches a null current.PageName or traction id, logs a missing-object warning, and
			// leaves the writer untouched.
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}

}
