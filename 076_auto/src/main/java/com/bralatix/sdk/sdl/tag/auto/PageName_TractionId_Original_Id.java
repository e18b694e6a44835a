/*
 * Writes, as text, getId of the original object reached from current.PageName through
 * getTractionId and getOriginal, logging runtime failures instead of rethrowing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the value of PageName.getTractionId().getOriginal().getId()
 */
public final class PageName_TractionId_Original_Id extends Tag {

	public final void eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// String.valueOf converts the id to a String first, and any runtime failure while
			// building it skips the write entirely.
			write_if_not_null(writer,
					String.valueOf(scope
							.getVariable("current.PageName", PageName.class)
							.getTractionId()
							.getOriginal()
							.getId())
			);
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}

}
