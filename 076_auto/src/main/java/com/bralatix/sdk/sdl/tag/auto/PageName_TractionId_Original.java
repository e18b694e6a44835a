/*
 * Writes, as text, getOriginal of current.PageName's traction id, a call that takes no context,
 * unlike getLatest on the same traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the value of PageName.getTractionId().getOriginal()
 */
public final class PageName_TractionId_Original extends Tag {

	public final void eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// String.valueOf converts the original object to text; any runtime failure while
			// building this argument skips the write and is logged below.
			write_if_not_null(writer,
					String.valueOf(scope
							.getVariable("current.PageName", PageName.class)
							.getTractionId()
							.getOriginal())
			);
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}

}
